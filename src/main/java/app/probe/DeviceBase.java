/*
 * Provides a base type whose accessors return fixed defaults and whose copyFrom does nothing, plus
 * nested enums that pair each constant with a string label. The defaults are an empty label,
 * disabled, no next element, no value and no options. Each enum sets its label field in its
 * constructor and returns it from toString. Each also has an all() method that builds a new array
 * of its constants in declaration order.
 */
package app.probe;

import java.util.List;

public class DeviceBase {
    /**
     * No state is held, so the constructor has nothing to set up.
     */
    public DeviceBase() {

    }

    /**
     * The base returns an empty string, not null.
     */
    public String getLabel() {
        return "";
    }

    /**
     * Does nothing in the base, and src is never read, so even a null argument passes without
     * error.
     */
    public void copyFrom(DeviceBase src) {
    }

    /**
     * Reports disabled by default.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Returns null in the base, so callers must handle a null result.
     */
    public DeviceBase getNext() {
        return null;
    }

    /**
     * Also null in the base.
     */
    public Object getValue() {
        return null;
    }

    /**
     * Returns null rather than an empty list, so a caller must check before iterating or calling
     * size().
     */
    public List<String> getOptions() {
        return null;
    }

    /* Wi-Fi module types. */
    public enum WifiModule {
        /**
         * Labels keep the spelling of the constant names, so a lookup by string must use
         * wifi_modual exactly as written.
         */
        WIFI_MODUAL_3200("wifi_modual_3200"),
        WIFI_MODUAL_BM23("wifi_modual_bm23"),
        WIFI_MODUAL_3235("wifi_modual_3235");

        public final String label;

        WifiModule(String label) {
            this.label = label;
        }

        /**
         * Builds a new array on every call, in declaration order like values(), so a caller may
         * change the returned array without touching the enum.
         */
        public static WifiModule[] all() {
            return new WifiModule[]{WIFI_MODUAL_3200, WIFI_MODUAL_BM23, WIFI_MODUAL_3235};
        }

        @Override
        public String toString() {
            // Printing or concatenating a constant yields its label, not its name; for example
            // WIFI_MODUAL_BM23 prints as wifi_modual_bm23, while name() still gives the constant
            // name.
            return label;
        }
    }

    /* Wi-Fi settings: channel and probe serial number. */
    public enum WifiSetting {
        WIFI_CHANNEL("wifi_channel"),
        /**
         * Unlike the other labels this one is upper case, so a case-sensitive lookup by label must
         * use PROBE_SN.
         */
        PROBE_SN("PROBE_SN");

        public final String label;

        WifiSetting(String label) {
            this.label = label;
        }

        public static WifiSetting[] all() {
            return new WifiSetting[]{WIFI_CHANNEL, PROBE_SN};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /* PW parameters. */
    public enum PowerParam {
        PW_FOCUS("pw_focus"),
        PW_F0("pw_f0"),
        PW_PRF("pw_prf"),
        PW_VOLUME("pw_volume"),
        PW_STEER("pw_steer"),
        PW_GAIN("pw_gain"),
        PW_DYNAMIC_RANGE("pw_dynamic_range"),
        PW_ANGLE("pw_angle"),
        PW_SINGLE_TASK("pw_single_task");

        public final String label;

        PowerParam(String label) {
            this.label = label;
        }

        public static PowerParam[] all() {
            // Lists all nine constants; a constant added above must also be added here, or it will
            // be missing from the result.
            return new PowerParam[]{PW_FOCUS, PW_F0, PW_PRF, PW_VOLUME, PW_STEER, PW_GAIN, PW_DYNAMIC_RANGE, PW_ANGLE,
                    PW_SINGLE_TASK};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /* Color power parameters. */
    public enum ColorParam {
        COLOR_POWER_FOCUS("color_power_focus"),
        COLOR_F0("color_f0"),
        COLOR_POWER_GAIN("color_power_gain"),
        COLOR_POWER_WF("color_power_wf"),
        COLOR_POWER_PRF("color_power_prf"),
        COLOR_POWER_QUADRANGLE("color_power_quadrangle");
        public final String label;

        ColorParam(String label) {
            this.label = label;
        }

        public static ColorParam[] all() {
            return new ColorParam[]{COLOR_POWER_FOCUS, COLOR_F0, COLOR_POWER_GAIN, COLOR_POWER_WF, COLOR_POWER_PRF,
                    COLOR_POWER_QUADRANGLE};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /* Image features. */
    public enum ImageFeature {
        IMAGE_ENHANCE("image_enhance"),
        DYNAMIC_RANGE("dynamic_range"),
        HARMONIC("harmonic"),
        FOCUS("focus"),
        COMPOUND("compound"),
        VGAIN("vgain"),
        BIOPSY_ENHANCE("biopsy_enhance");

        public String label;

        ImageFeature(String label) {
            this.label = label;
        }

        public static ImageFeature[] all() {
            return new ImageFeature[]{IMAGE_ENHANCE, DYNAMIC_RANGE, HARMONIC, FOCUS, COMPOUND, VGAIN, BIOPSY_ENHANCE};
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Imaging mode keys; each label is the constant name in lower case, for example MODE_BC gives
     * mode_bc.
     */
    public enum ImageMode {
        MODE_B("mode_b"),
        MODE_BC("mode_bc"),
        MODE_BP("mode_bp"),
        MODE_BD("mode_bd"),
        MODE_BM("mode_bm"),
        MODE_CW("mode_cw");
        public final String label;

        ImageMode(String label) {
            this.label = label;
        }

        public static ImageMode[] all() {
            return new ImageMode[]{MODE_B, MODE_BC, MODE_BP, MODE_BD, MODE_BM, MODE_CW};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /* System items. */
    public enum SystemItem {
        TRANSDUCER("transducer"),
        BUILD_IN_PA("build_in_pa"),
        BASE("base"),
        GRAY_MAP("gray_map"),
        MODE("mode"),
        LIVE("live"),
        ZOOM("zoom"),
        GAIN("gain"),
        BM_LINE("bm_line"),
        AP("ap"),
        MAGNETIC_READ("magnetic_read"),
        MAGNETIC_CALIBRATION_SET("magnetic_calibration_set"),
        MAGNETIC_CALIBRATION("magnetic_calibration"),
        /**
         * The label adds underscores that the name lacks, so it cannot be derived from name() by
         * lowercasing; use the label field or toString.
         */
        IMAGEUNITCHECKER("image_unit_checker");

        public final String label;

        SystemItem(String label) {
            this.label = label;
        }

        public static SystemItem[] all() {
            // Lists all fourteen constants in declaration order; keep it in step with the list
            // above.
            return new SystemItem[]{TRANSDUCER, BUILD_IN_PA, BASE, GRAY_MAP, MODE, LIVE, ZOOM, GAIN, BM_LINE, AP,
                    MAGNETIC_READ, MAGNETIC_CALIBRATION_SET, MAGNETIC_CALIBRATION, IMAGEUNITCHECKER};
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
