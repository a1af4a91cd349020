package app.dicom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;

import com.calnozo.wirelessusg4.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pictures of the screen: a view drawn into a bitmap (captureView, also capture and toBitmap), the
 * magnifier's crop and zoom, images and thumbnails kept as files or bytes, and sharing a saved file.
 */
public class BitmapUtil {
    /** Side of the square the magnifier crops, in mm; it is shown twice as large. */
    public static final float CROP_MM = 5;
    public static final int MAGNIFY = 2;

    /**
     * The view as it is drawn now, at its size; null before it is laid out.
     */
    public static Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap capture(View view) {
        return captureView(view);
    }

    public static Bitmap toBitmap(View view) {
        return captureView(view);
    }

    /**
     * The CROP_MM square whose top left corner is at (x, y), moved inside the bitmap.
     */
    public static Bitmap crop(Bitmap source, float x, float y) {
        if (source == null) {
            return null;
        }
        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, CROP_MM, Resources.getSystem().getDisplayMetrics());
        side = Math.max(1, Math.min(side, Math.min(source.getWidth(), source.getHeight())));
        int left = Math.max(0, Math.min((int) x, source.getWidth() - side));
        int top = Math.max(0, Math.min((int) y, source.getHeight() - side));
        return Bitmap.createBitmap(source, left, top, side, side);
    }

    public static Bitmap magnify(Bitmap source) {
        if (source == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(source, source.getWidth() * MAGNIFY, source.getHeight() * MAGNIFY, true);
    }

    /** The app's folder for saved images and videos. */
    public static File getFolder(Context context) {
        File folder = MyApplication.getStorageDir() != null ? new File(MyApplication.getStorageDir()) : context.getExternalFilesDir(null);
        folder.mkdirs();
        return folder;
    }

    /**
     * Saves the bitmap as name.jpg in the app's folder; its path, or null when it cannot be written.
     */
    public static String saveImage(Context context, Bitmap bitmap, String name) {
        return saveBitmap(context, bitmap, name + ".jpg");
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File file = new File(getFolder(context), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** PNG bytes of the bitmap, as thumbnails are kept in the records. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static byte[] encodeThumbnail(Bitmap bitmap) {
        return toBytes(bitmap);
    }

    public static Bitmap loadBitmap(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A path in the app's folder named after model and the time, with the extension of file (a file
     * name or an extension). When file names an existing file, it is moved there.
     */
    public static String buildFilePath(Context context, String file, String model) {
        String ext = file.substring(file.lastIndexOf('.') + 1);
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File target = new File(getFolder(context), model + "_" + time + "." + ext);
        File source = new File(file);
        if (source.isFile() && !source.renameTo(target)) {
            if (!copyFile(source, target)) {
                return source.getPath();
            }
            source.delete();
        }
        return target.getPath();
    }

    private static boolean copyFile(File from, File to) {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            to.delete();
            return false;
        }
    }

    public static void shareUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
