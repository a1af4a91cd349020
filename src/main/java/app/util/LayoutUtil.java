package app.util;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The layout the screen uses: 2 in landscape, 1 in portrait (MainActivity's orientationMode).
 */
public class LayoutUtil {
    public static int getLayoutType(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }
}
