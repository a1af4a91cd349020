package com.calnozo.wirelessusg4;

/**
 * Process-wide state of the connected probe. The probe code sets these fields when a probe
 * connects; the getters read them.
 */
public class AppConfig {
    public static String modelName = "";
    public static String serialNumber = "";
    public static int probeType;
    public static int frequencyLevel;
    /** Transmit frequencies in MHz: one row per probe type, one column per frequency level. */
    public static float[][] transducerFrequencies = new float[0][];

    public static String getModelName() {
        return modelName;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static int getProbeType() {
        return probeType;
    }

    public static int getFrequencyLevel() {
        return frequencyLevel;
    }

    /** The frequency in MHz of a probe type at a frequency level, or 0 when the table lacks it. */
    public static float getTransducerFrequency(int probeType, int frequencyLevel) {
        if (probeType < 0 || probeType >= transducerFrequencies.length
                || frequencyLevel < 0 || frequencyLevel >= transducerFrequencies[probeType].length) {
            return 0;
        }
        return transducerFrequencies[probeType][frequencyLevel];
    }
}
