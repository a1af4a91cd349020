package ultrasound;

import android.content.Context;

/**
 * The application context the probe classes run in; DeviceHub sets it on start and clears it on
 * release.
 */
public class AppState {

    public static Context context;

    public static void setContext(Context context) {
        AppState.context = context;
    }
}
