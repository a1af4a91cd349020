package core;

import android.content.Context;

/**
 * One-time start of the imaging libraries: remembers the application context they work in.
 */
public class Bootstrap {

    public static Context context;

    public static synchronized void init(Context context) {
        if (Bootstrap.context == null && context != null) {
            Bootstrap.context = context.getApplicationContext();
        }
    }
}
