// Stand-in for com.mimero.magneticpositiondemo.jni.Needle, the native library of the magnetic
// needle-tracking device (a device library; no such sensor is attached here). It reports no needle.
package com.mimero.magneticpositiondemo.jni;

public class Needle {
    /** The tracked needle's position for the request, or null when no needle is seen: always null. */
    public static float[] F(Object request) {
        return null;
    }
}
