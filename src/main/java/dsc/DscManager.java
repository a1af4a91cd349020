package dsc;

import android.content.Context;

import app.dsc.DscProcessor;

import ultrasound.DscEngine;

/**
 * Owns the one scan converter the views draw through (ScanProcessor). It converts with the Vulkan
 * converter, VKDSCJni; the engine only keeps the image size on that path.
 */
public class DscManager {

    public static DscProcessor processor;

    /**
     * Makes sure the converter exists once the probe link is up; the first frame a view draws
     * would otherwise create it.
     */
    public static void start(Context context) {
        getProcessor();
    }

    public static synchronized DscProcessor getProcessor() {
        if (processor == null) {
            DscProcessor.useVulkan = true;
            processor = new DscProcessor();
            processor.attachEngine(null, new DscEngine());
        }
        return processor;
    }
}
