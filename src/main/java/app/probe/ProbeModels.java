/*
 * Maps the byte codes of probe models to their model-name strings through modelName. Codes that
 * have no model return an empty string instead of null. Each code constant sits in the same
 * position as the name it maps to.
 */
package app.probe;

public class ProbeModels {
    // ── Probe model names ──
    public static final String MODEL_C5 = "C5-2";
    public static final String MODEL_L10 = "L10-5";
    public static final String MODEL_L14 = "L14-6";
    public static final String MODEL_EV9 = "EV9-4";
    public static final String MODEL_P4 = "P4-2";
    public static final String MODEL_EL8 = "EL8-4";
    public static final String MODEL_MC5 = "MC5-2";
    public static final String MODEL_MC8 = "MC8-4";
    public static final String MODEL_L20 = "L20-10";
    public static final String MODEL_P7 = "P7-3";
    public static final String MODEL_CV5 = "CV5-2";

    public static final int CODE_ZERO = 0;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    // ── Model codes, in the order of the model names above ──
    public static final int CODE_15 = 15;
    public static final int CODE_7 = 7;
    public static final int CODE_11 = 11;
    public static final int CODE_3 = 3;
    public static final int CODE_13 = 13;
    public static final int CODE_5 = 5;
    public static final int CODE_9 = 9;
    /**
     * This has the same value as CODE_ONE, so code 1 maps to MC8-4 whichever constant names it.
     */
    public static final int CODE_ONE_ALT = 1;
    public static final int CODE_14 = 14;
    public static final int CODE_6 = 6;
    public static final int CODE_10 = 10;

    /**
     * Because cellCode is a byte, values 128 to 255 arrive negative and fall to the default. Codes
     * 0, 2, 4, 8 and 12 have no case either, so they also return "".
     */
    public static String modelName(byte cellCode) {
        switch (cellCode) {
            case CODE_ONE_ALT: return MODEL_MC8;
            case CODE_3: return MODEL_EV9;
            case CODE_5: return MODEL_EL8;
            case CODE_6: return MODEL_P7;
            case CODE_7: return MODEL_L10;
            case CODE_9: return MODEL_MC5;
            case CODE_10: return MODEL_CV5;
            case CODE_11: return MODEL_L14;
            case CODE_13: return MODEL_P4;
            case CODE_14: return MODEL_L20;
            case CODE_15: return MODEL_C5;
            default: return "";
        }
    }

}
