package dicom;

import android.content.Context;

import java.io.File;

import com.calnozo.wirelessusg4.AppResources;

/**
 * Prepares the folders the DICOM code works in, under the app's external files directory:
 * "dcm" for saved and sent files (also the certificate location of verifyConnection), and the
 * worklist folder that queries write their results to.
 */
public class DicomInitializer {
    public DicomInitializer(Context context) {
        File root = context.getExternalFilesDir(null);
        new File(root, "dcm").mkdirs();
        new File(root, context.getResources().getString(AppResources.StringIds.worklistDirectory)).mkdirs();
    }
}
