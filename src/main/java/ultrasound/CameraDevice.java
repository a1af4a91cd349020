package ultrasound;

import settings.SettingsStore;

/**
 * Holds the logger the ultrasound stack is given when the app starts watching for a probe.
 */
public class CameraDevice {
    public static SettingsStore.Logger logger;

    public static void setLogger(SettingsStore.Logger log) {
        logger = log;
    }
}
