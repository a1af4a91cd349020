// Stands in for ultrasound.DscEngine, the RenderScript script of the scan converter (a ScriptC
// class built from a .rs kernel file that this tree does not hold, run by natives that do nothing
// under Robolectric). It keeps the values and allocations it is given; its kernels are not
// rebuilt and refuse to run. DscManager converts with com.mimero.vulkan.VKDSCJni instead, a path
// on which DscProcessor only gives the engine the image size.
package ultrasound;

import android.renderscript.Allocation;

import java.util.HashMap;
import java.util.Map;

public class DscEngine {

    /** What was bound or set, by the name of its setter. */
    public Map<String, Object> globals = new HashMap<>();

    public void setBaseWidth(int width) { globals.put("baseWidth", width); }
    public void setBaseHeight(int height) { globals.put("baseHeight", height); }
    public void setLineCount(int count) { globals.put("lineCount", count); }
    public void setSampleCount(int count) { globals.put("sampleCount", count); }
    public void setSteerAngle(float angle) { globals.put("steerAngle", angle); }
    public void setViewWidth(int width) { globals.put("viewWidth", width); }
    public void setViewHeight(int height) { globals.put("viewHeight", height); }
    public void setOutputWidth(int width) { globals.put("outputWidth", width); }
    public void bindLookupTable(Allocation table) { globals.put("lookupTable", table); }
    public void bindInput(Allocation input) { globals.put("input", input); }
    public void bindHalfBuffer(PointScript buffer) { globals.put("halfBuffer", buffer); }
    public void bindScratchBuffer(PointScript buffer) { globals.put("scratchBuffer", buffer); }
    public void bindColorData(Allocation data) { globals.put("colorData", data); }
    public void bindColorScratch(Allocation scratch) { globals.put("colorScratch", scratch); }
    public void bindColorImage(Allocation image) { globals.put("colorImage", image); }
    public void bindPowerData(Allocation data) { globals.put("powerData", data); }
    public void bindPowerScratch(Allocation scratch) { globals.put("powerScratch", scratch); }
    public void bindPowerImage(Allocation image) { globals.put("powerImage", image); }
    public void resetColor() { globals.remove("colorBounds"); }

    public void initGeometry(int lines, int samples, float curvature, float aperture, float pixelSize,
            float radialStep, float centerX, float centerY) {
        globals.put("geometry", new float[]{lines, samples, curvature, aperture, pixelSize, radialStep, centerX, centerY});
    }

    public void setRegion(int nearSample, int farSample, int firstLine, int lastLine, float steer, int samples) {
        globals.put("region", new float[]{nearSample, farSample, firstLine, lastLine, steer, samples});
    }

    public void setPowerBounds(int xStart, int xEnd, int yStart, int yEnd, int kernelX, int kernelY) {
        globals.put("powerBounds", new int[]{xStart, xEnd, yStart, yEnd, kernelX, kernelY});
    }

    public void setColorBounds(int xStart, int xEnd, int yStart, int yEnd, int kernelX, int kernelY) {
        globals.put("colorBounds", new int[]{xStart, xEnd, yStart, yEnd, kernelX, kernelY});
    }

    public void forEachInitTable(Allocation in, Allocation out) { kernel("initTable"); }
    public void forEachRenderImage(Allocation in, Allocation out) { kernel("renderImage"); }
    public void forEachScratch(Allocation in, Allocation out) { kernel("scratch"); }
    public void forEachColorConvert(Allocation in, Allocation out) { kernel("colorConvert"); }
    public void forEachColorScratch(Allocation in, Allocation out) { kernel("colorScratch"); }
    public void forEachColorRender(Allocation in, Allocation out) { kernel("colorRender"); }
    public void forEachPowerConvert(Allocation in, Allocation out) { kernel("powerConvert"); }
    public void forEachPowerScratch(Allocation in, Allocation out) { kernel("powerScratch"); }
    public void forEachPowerRender(Allocation in, Allocation out) { kernel("powerRender"); }

    void kernel(String name) {
        throw new UnsupportedOperationException("the RenderScript kernel " + name
                + " is not built here; DscManager converts with VKDSCJni");
    }
}
