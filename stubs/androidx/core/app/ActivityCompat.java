// Replacement for androidx.core.app.ActivityCompat (an AAR no registry here serves):
// runtime permission requests through the platform Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
