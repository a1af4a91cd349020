/*
 * Converts polar echo data, laid out as lines by samples, into cartesian pixel images, using
 * either a RenderScript engine or native Vulkan calls; the static useVulkan flag chooses between
 * them. attachEngine must run first, then configure, which derives the sample and pixel spacing
 * and the arc center from the probe geometry, allocates buffers and builds the mapping table.
 * runFrame converts a whole frame, and computeSteeredImage and computePowerImage render a
 * steerable region. Each of these three runs its work in an AsyncTask on the thread pool and
 * blocks on get(), so it returns only after the work finishes. The geometry helpers map between
 * (line, sample) coordinates and pixels, and the tasks use rotatePolar to find the pixel rectangle
 * a region covers.
 */
package app.dsc;

import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.mimero.vulkan.VKDSCJni;

import java.util.Arrays;

import ultrasound.PointScript;
import ultrasound.DscEngine;

/**
 * Geometry, buffers and cached angles are held in fields so that the inner task classes read
 * exactly what the public methods last set.
 */
public class DscProcessor {
    public RenderScript rs;
    private DscEngine engine;
    /**
     * This must run before configure, setLookupTable or the RenderScript path of runFrame, because
     * each of those dereferences rs or engine.
     */
    public void attachEngine(RenderScript rs, DscEngine engine) {
        this.rs = rs;
         this.engine = engine;
    }
    /**
     * The comparison is by reference, so passing the same array again after changing it in place
     * does not upload it again. copy1DRangeFrom copies exactly 256 entries, so the table needs at
     * least that many. The allocation is created lazily the first time it is needed and reused
     * after that.
     */
    public void setLookupTable(int [] tLookInt) {
        if(tLookInt != lookupTable) {
            lookupTable = tLookInt;
            if(lookupAllocation == null)
                lookupAllocation = Allocation.createSized(rs, Element.U32(rs), 256);
            lookupAllocation.copy1DRangeFrom(0, 256, lookupTable);
            engine.bindLookupTable(lookupAllocation);
        }
    }
    public int getLineCount(){
        return lineCount;
    }
    public int getSampleCount(){
        return sampleCount;
    }
    public double getPixelSize() {
        return pixelSize;
    }
    public double getRadialStep() {
        return radialStep;
    }

    public int[] getLookupTable() {
        return lookupTable;
    }
    /**
     * Maps a fractional (line, sample) position to a pixel. Lines are spaced
     * apertureAngle/(lineCount-1) apart and centered on the middle line. For example, with
     * lineCount 129 and apertureAngle 1.28 the step is 0.01, so angle 64 gives 0 and angle 0 gives
     * -0.64. If lineCount is 1, the divisor is zero and the coordinates are not finite.
     */
    public Point polarToPoint(PolarPoint p)
    {
        Point point = new Point();
        double radial = p.radius * radialStep;
        // The sample depth plus the curvature gives the distance from the arc center in physical
        // units, and dividing by pixelSize converts it to pixels.
        double distance = (radial + curvature) / pixelSize;

        if (curvature < 0)
            distance = -distance;
        double angle = apertureAngle / (lineCount - 1) * (p.angle - (lineCount - 1) / 2.0d);

        double sine = Math.sin(angle);
        double cosine = Math.cos(angle);

        point.x = distance * sine + center.x;
        point.y = distance * cosine + center.y;
        // For concave geometry the distance was negated above, so negating it again here keeps y
        // on the same side of the center as in the convex case while x stays mirrored.
        if (curvature < 0)
            point.y = -distance * cosine + center.y;
        return point;
    }
    /**
     * Returns the pixel for p, rotated for a steering angle in degrees. In the curved branches it
     * sets p.radius to 0, which changes the caller's object.
     */
    public Point rotatePolar(PolarPoint p, float tAngleDeg)
    {
        Point point = polarToPoint(p);
        // check cache validity
        if (tAngleDeg != lastSteerDeg){
            lastSteerDeg = tAngleDeg;
            double tStrAngle = tAngleDeg / 180.0 * Math.PI ;
            cosSteer = Math.cos(tStrAngle);
            sinSteer = Math.sin(tStrAngle);
        }
        // A linear probe is sheared about row 0: (x, y) becomes (x - y·sinθ, y·cosθ). For example,
        // at 30° and y = 100, x shifts by -50 and y becomes 86.6. This branch recomputes sin and
        // cos instead of reading the cache.
        if (curvature >= 99999)
        {  // linear
            double tY = point.y;
            double tStrAngle = tAngleDeg / 180.0 * Math.PI;
            double tX = tY * Math.sin(tStrAngle);
            point.x -= tX;
            point.y = tY * Math.cos(tStrAngle);
        }
        else if (curvature < 0)
        {  // concave
            // The steered point was already computed from the original radius, so zeroing the
            // radius here is safe only because the call above comes first. p2 is where the same
            // line meets radius 0, which is the pivot of the rotation.
            p.radius = 0.0;
            Point p2 = polarToPoint(p);
            double dx = point.x - p2.x;
            double dy = point.y - p2.y;
            // A standard 2D rotation of the offset (dx, dy) by the steering angle, added back to
            // the pivot.
            point.x = p2.x + (dx * cosSteer - dy * sinSteer);
            point.y = p2.y + (dx * sinSteer + dy * cosSteer);
        }
        else
        { // convex
            p.radius = 0.0;
            Point p2 = polarToPoint(p);
            double dx = point.x - p2.x;
            double dy = point.y - p2.y;
            point.x = p2.x + (dx * cosSteer - dy * sinSteer);
            point.y = p2.y + (dx * sinSteer + dy * cosSteer);
        }
        return point;
    }
    /**
     * Maps a pixel of the steered image back to (line, sample) coordinates, working in the
     * opposite direction to rotatePolar. The tilt values are cached separately from the steering
     * values, so calls to the two methods with different angles do not overwrite each other's
     * cache.
     */
    public PolarPoint steeredPolar(Point p, float tAngleDeg)
    {
        if (tAngleDeg != lastTiltDeg){ // check cache
            lastTiltDeg = tAngleDeg;
            double tStrAngle = tAngleDeg / 180.0 * Math.PI ;
            sinTilt = Math.sin(tStrAngle);
            cosTilt = Math.cos(tStrAngle);
            tanTilt = Math.tan(tStrAngle);
        }
        Point p2 = new Point();
        if (curvature>=99999)
        { 	// linear
            // This inverts the linear shear of rotatePolar: y/cos recovers the original depth and
            // x + y·tan recovers the lateral position. For example, at 30° the point (x, 86.6)
            // maps back to (x + 50, 100).
            double   ypos2 = p.y / cosTilt;
            double xpos2 = p.x + p.y * tanTilt;
            p2.x = xpos2;
            p2.y = ypos2;
        }
        else if (curvature<0)
        {	// concave
            Point p3 = new Point();
            // lines is the arc radius in pixels, and zp is the pixel's distance from the arc
            // center. When zp is smaller than |xl|, acos returns NaN, and a pixel exactly at the
            // center divides by zero, so both cases yield a non-finite polar point.
            double lines = - curvature / pixelSize;
            double xl = sinTilt*lines;
            double zp = Math.sqrt(  (p.x-center.x)*(p.x-center.x) + (p.y-center.y)*(p.y-center.y) );
            double beta = tAngleDeg / 180.0 * Math.PI ;
            double betaprime = 0.0;
            // Negative angles use the mirrored form with -xl and an outer negation, so the two
            // signs stay symmetric.
            if (beta>= 0.0 )
                betaprime = Math.PI/2.0 - beta - Math.acos(xl/zp);
            else
                betaprime = -( Math.PI/2.0  -(-beta) - Math.acos(-xl/zp) );

            p3.x = p.x - center.x;
            p3.y = p.y - center.y;
            Point p4 = new Point();
            p4.x = p3.x*Math.cos(betaprime) - p3.y*Math.sin(betaprime);
            p4.y = p3.x*Math.sin(betaprime) + p3.y*Math.cos(betaprime);

            // p5 is the point at distance lines from the center, along the pixel's direction after
            // it is rotated by betaprime. It serves as the pivot for undoing the tilt.
            Point p5 = new Point();
            p5.x=p4.x*lines/zp;
            p5.x += center.x;
            p5.y=p4.y*lines/zp;
            p5.y += center.y;

            p3.x = p.x - p5.x;
            p3.y = p.y - p5.y;
            // The double minus is a plus, so this rotates the offset from p5 by minus the tilt
            // angle and adds p5 back.
            p4.x = p3.x*cosTilt - -p3.y*sinTilt + p5.x;
            p4.y = p3.x*-sinTilt +p3.y*cosTilt +  p5.y;
            p2 = p4;
        }
        else 	{	// convex
            // This mirrors the concave branch, using asin for the angle correction and rotating by
            // -betaprime. Here too, |xl/zp| above 1 gives NaN.
            double lines = curvature / pixelSize;
            double xl = sinTilt*lines;
            double zp = Math.sqrt(  (p.x-center.x)*(p.x-center.x) + (p.y-center.y)*(p.y-center.y) );
            double beta = tAngleDeg / 180.0 * Math.PI ;
            double betaprime = 0.0;
            if (beta>= 0.0 )
                betaprime = beta - Math.asin(xl/zp);
            else
                betaprime = beta + Math.asin(-xl/zp);

            Point p3 = new Point();
            Point p4 = new Point();
            p3.x = p.x - center.x;
            p3.y = p.y - center.y;
            p4.x = p3.x*Math.cos(-betaprime) - p3.y*Math.sin(-betaprime);
            p4.y = p3.x*Math.sin(-betaprime) + p3.y*Math.cos(-betaprime);

            Point p5 = new Point();
            p5.x=p4.x*lines/zp;
            p5.x += center.x;
            p5.y=p4.y*lines/zp;
            p5.y += center.y;

            p3.x = p.x - p5.x;
            p3.y = p.y - p5.y;
            p4.x = p3.x*cosTilt - -p3.y*sinTilt + p5.x;
            p4.y = p3.x*-sinTilt +p3.y*cosTilt +  p5.y;
            p2 = p4;
        }
        // Only the point with the tilt undone is converted, so the result indexes the unsteered
        // polar data.
        PolarPoint polar = pointToPolar(p2);
        return polar;
    }

    // coordinate transform input cartesian point to polar (line, sample)
    public PolarPoint pointToPolar(Point p)
    {
        // These are offsets from the arc center in physical units. atan (not atan2) of width over
        // height gives the angle from the vertical axis. A zero height gives ±π/2, and a pixel at
        // the center gives NaN.
        double pixWidth = (p.x - center.x) * pixelSize;
        double pixHeight = (p.y - center.y) * pixelSize;
        double pixDepth = Math.sqrt(pixWidth *pixWidth +pixHeight *pixHeight);
        double angle = Math.atan(pixWidth /pixHeight);
        if (curvature<0)
        {
            pixDepth = - pixDepth;
            angle = -angle;
        }
        double s = (pixDepth - curvature) / radialStep;
        double delta=(apertureAngle/(lineCount-1.0));
        double alpha =  (apertureAngle/2.0 + angle) / delta;
        PolarPoint polar = new PolarPoint();
        polar.angle = alpha;
        polar.radius = s;
        return polar;
    }
    /**
     * Returns null for null input, or for input whose length is not lineCount·sampleCount. Any
     * exception is swallowed, and the method returns whatever output holds from the last
     * successful frame. On the Vulkan path only the task assigns output, so a failure before the
     * first success returns null.
     */
    public byte[] runFrame(byte[] tEchoData)
    {
        if (tEchoData == null)
            return null;
        if (tEchoData.length != lineCount*sampleCount)
            return null;
        try {
            if (useVulkan) {
                // The caller's array is held by reference, not copied, and the task reads it in
                // the background.
                decodedInput = tEchoData;
            }
            else {
                // The RenderScript path copies the frame into the allocation made by configure, so
                // configure must have succeeded first.
                inputAllocation.copy1DRangeFrom(0, lineCount * sampleCount, tEchoData);
                engine.bindInput(inputAllocation);
                engine.setLineCount(lineCount);
                engine.setSampleCount(sampleCount);
            }
            DscImageTask task = new DscImageTask();
            // The task runs on the pool, but get() blocks this thread until it finishes, so the
            // method behaves synchronously.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();

        }
        catch (Exception ex) {
            // a failed conversion returns the last image
        }
        // On the RenderScript path this is the same array each frame, overwritten by copyTo, so
        // the caller gets the internal buffer.
        return output;
    }
    /**
     * Renders the region whose samples span regionX to regionY and whose lines span regionZ to
     * regionZ2. The view is widened by 2·round(baseHeight·sin|θ|). For example, with baseHeight
     * 500 and θ = 10°, that is 2·87, so viewWidth becomes baseWidth + 174. colorOutput is shared
     * with computePowerImage, so later calls to either method reuse it.
     */
    public byte[] computeSteeredImage(byte[] raw, int regionX, int regionY, int regionZ, int regionZ2,
            float steerAngle, int ratio, boolean useFPGA) {


        this.regionX = regionX;
        this.regionY = regionY;
        this.regionZ = regionZ;
        this.regionEnd = regionZ2;
        viewWidth = baseWidth;
        viewHeight = baseHeight;
        if(useVulkan) {
            rawInput = raw;
            if (steerAngle != 0.0) {
                int delta = (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5);
                viewWidth = baseWidth + delta * 2;
            }

            // On the Vulkan path an angle change rebuilds the native table, using the widened
            // view's midpoint as center x. It then returns the previous colorOutput without
            // rendering, so the new angle takes effect from the next call.
            if (steerAngle != this.steerAngle) {
                this.steerAngle = steerAngle;
                VKDSCJni.initDSCTableWithSteer((float) viewWidth / 2.0f, (float) center.y, Math.abs(steerAngle),
                        viewWidth, viewHeight, lineCount, sampleCount, (float) apertureAngle, radialStep, curvature, pixelSize);
                return colorOutput;
            }
        }
        else {
            if (steerAngle != 0.0)
                viewWidth = baseWidth + (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5) * 2;
            engine.setSteerAngle(steerAngle);
            engine.setViewWidth(viewWidth);
            engine.setViewHeight(viewHeight);
            // Buffers are rebuilt only when the angle changes, or on the first call, when
            // powerTable is still null. A zero angle builds no scratch buffer, and the allocations
            // are sized to the view, at 4 bytes per pixel for the output.
            if(steerAngle != this.steerAngle || powerTable == null) {
                if (steerAngle != 0.0) {
                    int delta = (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5);
                    viewWidth = baseWidth + delta * 2;
                    engine.setViewWidth(viewWidth);
                    scratchBuffer = PointScript.createSized1D(rs, viewWidth * viewHeight);
                    engine.bindScratchBuffer(scratchBuffer);
                    // The scratch pass runs at once on the new buffer, so it is ready before the
                    // render task uses it.
                    engine.forEachScratch(scratchBuffer.getAllocation(), scratchBuffer.getAllocation());
                }
                Type type16Bit4;
                type16Bit4 = Type.createX(rs, Element.U8_4(rs), viewWidth * viewHeight);
                colorOutput = new byte[viewWidth * viewHeight * 4];
                outputAllocation = Allocation.createTyped(rs, type16Bit4);
                Type type8Bit;
                type8Bit = Type.createX(rs, Element.I8(rs), viewWidth * viewHeight);
                powerTable = Allocation.createTyped(rs, type8Bit);
                engine.setOutputWidth(viewWidth);
                tempAllocation1 = Allocation.createTyped(rs, type8Bit);
                this.steerAngle = steerAngle;
            }
            // load the data into the engine
            rawAllocation.copy1DRangeFrom(0, (regionZ2 - regionZ+1) * sampleCount, raw);
            engine.bindColorData(rawAllocation);
            engine.bindColorScratch(powerTable);
            engine.bindColorImage(tempAllocation1);
        }
        try {
            ColorDscTask colorTask = new ColorDscTask();
            colorTask.setMode(ratio);
            colorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            colorTask.get();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return colorOutput;
    }
    /**
     * This mirrors computeSteeredImage for the power image. It caches its angle in
     * powerSteerAngle, so color and power each keep their own steering state. It uses unsigned
     * 8-bit scratch buffers instead of signed ones.
     */
    public byte[] computePowerImage(byte[] raw, int regionX, int regionY, int regionZ, int regionZ2,
                                       float steerAngle, int ratio) {


        this.regionX = regionX;
        this.regionY = regionY;
        this.regionZ = regionZ;
        this.regionEnd = regionZ2;
        viewWidth = baseWidth;
        viewHeight = baseHeight;
        if(useVulkan) {
            rawInput = raw;
            if (steerAngle != 0.0) {
                int delta = (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5);
                viewWidth = baseWidth + delta * 2;
            }

            // As on the color path, a new angle only rebuilds the native table, and this call
            // returns the previous colorOutput.
            if (steerAngle != this.powerSteerAngle) {
                this.powerSteerAngle = steerAngle;
                VKDSCJni.initDSCTableWithSteer((float) viewWidth / 2.0f, (float) center.y, Math.abs(steerAngle),
                        viewWidth, viewHeight, lineCount, sampleCount, (float) apertureAngle, radialStep, curvature, pixelSize);
                return colorOutput;
            }
        }
        else {
            if (steerAngle != 0.0)
                viewWidth = baseWidth + (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5) * 2;
            engine.setSteerAngle(steerAngle);
            engine.setViewWidth(viewWidth);
            engine.setViewHeight(viewHeight);
            // tempAllocation2 being null marks the first call, so the buffers are built even when
            // the angle is still 0.
            if(steerAngle != this.powerSteerAngle || tempAllocation2 == null) {
                if (steerAngle != 0.0) {
                    int delta = (int) (baseHeight * Math.sin(Math.abs(steerAngle) / 180.0 * Math.PI) + 0.5);
                    viewWidth = baseWidth + delta * 2;
                    engine.setViewWidth(viewWidth);
                    scratchBuffer = PointScript.createSized1D(rs, viewWidth * viewHeight);
                    engine.bindScratchBuffer(scratchBuffer);
                    engine.forEachScratch(scratchBuffer.getAllocation(), scratchBuffer.getAllocation());
                }
                Type type16Bit4;
                type16Bit4 = Type.createX(rs, Element.U8_4(rs), viewWidth * viewHeight);
                colorOutput = new byte[viewWidth * viewHeight * 4];
                outputAllocation = Allocation.createTyped(rs, type16Bit4);
                Type type8Bit;
                type8Bit = Type.createX(rs, Element.U8(rs), viewWidth * viewHeight);
                tempAllocation2 = Allocation.createTyped(rs, type8Bit);
                engine.setOutputWidth(viewWidth);
                tempAllocation3 = Allocation.createTyped(rs, type8Bit);
                this.powerSteerAngle = steerAngle;
            }
            // load the data into the engine
            spareAllocation.copy1DRangeFrom(0, (regionZ2 - regionZ+1) * sampleCount, raw);
            engine.bindPowerData(spareAllocation);
            engine.bindPowerScratch(tempAllocation2);
            engine.bindPowerImage(tempAllocation3);
        }
        try {
            PowerDscTask powerTask = new PowerDscTask();
            powerTask.setMode(ratio);
            powerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            powerTask.get();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return colorOutput;
    }
    /**
     * Returns false if any step throws, including the native calls. The arc geometry is derived in
     * this order because pixelSize depends on radialStep, and center depends on pixelSize.
     */
    public boolean configure(int width, int height, double RC, double AA, double speed,
                             int lineCount, int sampleCount, int offset, int [] tLook)
    {
        frameCount = 0;
        this.curvature = RC;
        this.apertureAngle = AA;
        this.speed = speed;
        this.lineCount = lineCount;
        this.sampleCount = sampleCount;
        this.baseWidth = width;
        this.baseHeight = height;
        this.centerOffset = offset;
        // set some of the arguments
        engine.setBaseWidth(baseWidth);
        engine.setBaseHeight(baseHeight);
        channelCount = 4;
        radialStep = 780000/speed;
        // margin is the image depth in physical units: the sag of the arc across the aperture plus
        // offset samples. For example, with curvature 40, apertureAngle 1.2, radialStep 0.5 and
        // offset 256, margin is 6.99 + 128 = 134.99. With baseHeight 500, pixelSize is then about
        // 0.27.
        double margin = curvature*(1.0-Math.cos(apertureAngle/2.0)) + radialStep*centerOffset;
        if (curvature < 0.)
            margin = (-curvature - radialStep*centerOffset)*(1.0-Math.cos(apertureAngle/2.0)) + radialStep*centerOffset;
        pixelSize = margin/baseHeight;
        center.x = (baseWidth-1)/2.0;
        // Continuing the example, center.y ≈ -122.28 puts the arc center above the image. The
        // outer lines at radius 0 land on row 0, and the middle line at 256 samples lands on row
        // 500.
        center.y = -curvature*Math.cos(apertureAngle/2.0)/ pixelSize;
        if (curvature<0)
            center.y = -curvature/ pixelSize;
        // Resetting the cached angles forces the next color or power call to rebuild its tables
        // for the new geometry.
        steerAngle = 0.0f;
        powerSteerAngle = 0f;
        viewWidth = baseWidth;
        viewHeight = baseHeight;
        try{
            if(useVulkan){
               // build table
                VKDSCJni.vulkanInitDSC(DscSettings.tileSize, viewWidth, viewHeight, (float)radialStep,
                        (float)pixelSize, (float) curvature, (float)apertureAngle, lineCount,
                        sampleCount, (float) center.x, (float) center.y);
                VKDSCJni.updateDscParams(tLook, tLook.length, width, height, channelCount, this.lineCount, this.sampleCount);
                VKDSCJni.initDSCTableWithSteer((float) center.x,
                        (float) center.y, steerAngle, viewWidth, viewHeight, lineCount, sampleCount,
                        (float) apertureAngle, radialStep, curvature, pixelSize);
                // tableReady is static, so once it is set, later configure calls on any instance
                // skip this native image setup while it stays true.
                if(!tableReady) {
                    byte[] outStub = new byte[width * height];
                    VKDSCJni.init_VulkanDSCImage(tLook, tLook.length, outStub, width, height,
                            channelCount, lineCount, sampleCount);
                    tableReady = true;
                }

               // The Vulkan path returns here, so none of the RenderScript allocations below are
               // made.
               return true;
            }
            // The output is reallocated only when it is missing or the wrong size. viewWidth
            // equals baseWidth at this point, so the check is against the base size.
            if(output == null) {
                Type type = Type.createXY(rs, Element.U8_4(rs), baseWidth, baseHeight);
                outputImageAllocation = Allocation.createTyped(rs, type);
                output = new byte[baseWidth * baseHeight * 4];
            }
            else if(output.length != viewWidth * viewHeight * 4) {
                Type type = Type.createXY(rs, Element.U8_4(rs), baseWidth, baseHeight);
                outputImageAllocation = Allocation.createTyped(rs, type);
                output = new byte[baseWidth * baseHeight * 4];
            }
            // load the data into the engine
            inputAllocation = Allocation.createSized(rs, Element.U8(rs), lineCount * sampleCount);
            engine.bindInput(inputAllocation);

            lookupAllocation = Allocation.createSized(rs, Element.U32(rs), 256);
            lookupAllocation.copy1DRangeFrom(0, 256, tLook);
            engine.bindLookupTable(lookupAllocation);
            halfBuffer = PointScript.createSized1D(rs, ((baseWidth / 2) * baseHeight));
            engine.bindHalfBuffer(halfBuffer);
            // widened by 12 degrees (in radians) on both sides
            int maxWidth = baseWidth + ((int)(baseHeight * Math.sin(0.20943951023931953) + 0.5) *2);
            Type type8Bit;
            type8Bit = Type.createX(rs, Element.U8(rs), viewHeight * (maxWidth));
            spareAllocation = Allocation.createTyped(rs, type8Bit);
            Type type16Bit;
            type16Bit = Type.createX(rs, Element.I8(rs), (maxWidth) * viewHeight);
            rawAllocation = Allocation.createTyped(rs, type16Bit);
            initTask = new InitTask();
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            // Waits for the geometry table to be built, so a true result means the engine is ready
            // to use.
            initTask.get();
        }
        catch(Exception ex){
            // setup errors are reported as failure
            return false;
        }
        // Only a setup that completed without errors reaches this point.
        return true;
    }

    /**
     * A fractional line index (angle) and sample index (radius), not physical units.
     */
    public static class PolarPoint
    {
        public double angle;
        public double radius;
    }
    /**
     * A pixel position in image coordinates.
     */
    public static class Point
    {
        public double x;
        public double y;
    }
    // *** state ***
    public static  boolean useVulkan;
    public static boolean tableReady;
    public static final int DEFAULT_TILE_SIZE = 8;
    /**
     * The arc center in pixels, which may lie outside the image. It is set by configure.
     */
    public Point center = new Point();
    /**
     * Physical length per sample and per pixel, both set by configure.
     */
    public double radialStep;
    public double pixelSize;
    public int baseWidth, baseHeight,viewWidth, viewHeight, centerOffset, channelCount;
    /**
     * signed radius of curvature: negative for concave probes, 99999 and above for linear ones
     */
    public double curvature;
    public int [] colorLookup = null;
    public int [] lookupTable = null;
    private byte [] output;
    public byte [] colorOutput;
    public byte [] rawInput;
    private byte [] decodedInput;
    private Allocation outputAllocation;
    private Allocation outputImageAllocation;
    public Allocation inputAllocation;
    public Allocation lookupAllocation;
    public Allocation scratchAllocation;
    public double speed, apertureAngle;
    public float[] floatBuffer;
    public int frameCount;
    public PointScript halfBuffer;
    public Allocation tempAllocation1, tempAllocation2, tempAllocation3, motionAllocation, spareAllocation, rawAllocation;
    public PointScript scratchBuffer;
    public Allocation powerTable;
    public int defaultKernelX = 2;
    public int defaultKernelY = 2;
    private int regionX, regionY, regionZ, regionEnd;

    /**
     * These start at 0, matching the initial cached sine, cosine and tangent values below.
     */
    public float lastSteerDeg = 0.0f, lastTiltDeg = 0.0f;
    // cached sine and cosine of the last steering angle
    public double  sinSteer = Math.sin(0.0), cosSteer = Math.cos(0.0);
    // cached sine, cosine and tangent of the last tilt angle
    public double  sinTilt = Math.sin(0.0), cosTilt = Math.cos(0.0), tanTilt = Math.tan(0.0);

    public InitTask initTask = null;
    public DscImageTask imageTask = null;

    /**
     * The angles for which the color and power tables were last built. configure resets both to 0.
     */
    private float steerAngle = 0.0f, powerSteerAngle = 0f;
    public int lineCount = 0, sampleCount = 0;

    /**
     * On the Vulkan path each frame produces a new output array from the native int result. On the
     * RenderScript path the image is rendered into the allocation made by configure and copied
     * into the existing array.
     */
    public class DscImageTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        public Integer doInBackground(Integer... params){
            if(useVulkan){
                int [] mat = VKDSCJni.vulkanDSCImage(decodedInput, baseWidth, baseHeight,
                        channelCount, lineCount, sampleCount);
                output = PixelUtils.intsToBytes(mat);
            }
            else {
                engine.forEachRenderImage(outputImageAllocation, outputImageAllocation);
                outputImageAllocation.copyTo(output);
            }
            return 0;
        }
    }
    /**
     * This does work only for RenderScript, and configure launches it only on that path.
     */
    public  class InitTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        public Integer doInBackground(Integer... params){
            if(!useVulkan) {
                engine.initGeometry(lineCount, sampleCount, (float) curvature, (float) apertureAngle,
                        (float) pixelSize, (float) radialStep, (float) center.x, (float) center.y);
                engine.forEachInitTable(halfBuffer.getAllocation(), halfBuffer.getAllocation());
            }
            return 0;
        }

    }
    /**
     * Renders the power image for the current region. The kernel sizes come from setMode, which
     * must be called before execute.
     */
    public  class PowerDscTask extends AsyncTask<Integer, Integer, Integer> {
        public int kernelX = 2;
        public int kernelY = 2;
        @Override
        public Integer doInBackground(Integer... params){
            // These are the four corners of the region, with samples regionX..regionY and lines
            // regionZ..regionEnd. A fifth point sits at the far sample on the middle line, because
            // a curved far edge can bulge beyond its corners there.
            PolarPoint p1 = new PolarPoint();
            p1.radius = regionX;
            p1.angle = regionEnd;
            PolarPoint p2 = new PolarPoint();
            p2.radius = regionY;
            p2.angle = regionZ;
            PolarPoint p3 = new PolarPoint();
            p3.radius = regionX;
            p3.angle = regionZ;
            PolarPoint p4 = new PolarPoint();
            p4.radius = regionY;
            p4.angle = regionEnd;
            PolarPoint p5Top = new PolarPoint();
            p5Top.radius = regionY;
            p5Top.angle = lineCount/2;
            int delta = 0;
            // center.x comes from the unwidened base width, so steered points are shifted by half
            // the extra width to land in the widened view.
            if (powerSteerAngle != 0.0) {
                delta = (viewWidth - baseWidth) / 2;
            }

            Point p21 = rotatePolar(p1, powerSteerAngle);
            p21.x += delta;
            Point p22 = rotatePolar(p2, powerSteerAngle);
            p22.x += delta;
            Point p23 = rotatePolar(p3, powerSteerAngle);
            p23.x += delta;
            Point p24 = rotatePolar(p4, powerSteerAngle);
            p24.x += delta;
            Point p25 = rotatePolar(p5Top, powerSteerAngle);
            p25.x += delta;

            // The box takes minX from the regionZ corners, maxX from the regionEnd corners, minY
            // from the near-sample corners and maxY from the far-sample corners. The middle point
            // counts only when the region spans the middle line.
            double minX = p23.x < p22.x ? p23.x : p22.x;
            double maxX = p21.x > p24.x ? p21.x : p24.x;
            double minY = p23.y < p21.y ? p23.y : p21.y;
            double maxY = p22.y > p24.y ? p22.y : p24.y;
            if(regionZ <= lineCount/2 && regionEnd >= lineCount/2)
                maxY = maxY > p25.y ? maxY : p25.y;
            int xEnd = (int)maxX;
            // Adding 0.9999999 before truncating rounds positive starts up, so 12.3 becomes 13 and
            // 12.0 stays 12. Both axes are then kept kernelY pixels inside the view.
            int yStart = (int)(minY + 0.9999999);
            int yEnd = (int)(maxY);
            int xStart = (int)(minX + 0.9999999);
            xStart = Math.max(xStart, kernelY);
            yStart = Math.max(yStart, kernelY);
            xEnd = Math.min(xEnd, viewWidth-1-kernelY);
            yEnd = Math.min(yEnd, viewHeight-1-kernelY);

            if(useVulkan){
                byte [] packed = VKDSCJni.vulkanPowerDSCImage(xStart, xEnd, yStart, yEnd,
                        powerSteerAngle, lineCount, sampleCount, regionX, regionY, regionZ,
                        regionEnd, viewWidth, viewHeight, rawInput, rawInput.length, viewWidth * viewHeight);
                // packed holds (power, orientation) byte pairs for each pixel. The loop bound
                // skips a trailing odd byte if there is one.
                byte [] power = new byte[packed.length / 2];
                byte [] orientation = new byte[packed.length / 2];
                // split the interleaved pairs
                for(int x = 0; x < packed.length - 1; x += 2){
                    int ptr = x/2;
                    power[ptr] = packed[x];
                    orientation[ptr] = packed[x + 1];
                }
                power = PixelUtils.smoothOrientation(power, viewWidth , viewHeight ,
                        kernelX, xStart + 1, xEnd+0, yStart + 1, yEnd, kernelY);
                // colorOutput is 4 bytes per pixel, twice the size of packed. A buffer that is
                // reused is zeroed so that pixels outside the rectangle are cleared.
                if(colorOutput == null || colorOutput.length != packed.length * 2) {
                    colorOutput = new byte[packed.length * 2];
                }
                else {
                    Arrays.fill(colorOutput, (byte)0);
                }
                PixelUtils.drawPixels(colorOutput, power, orientation, viewWidth, xStart, xEnd, yStart, yEnd);
            }
            else {
                // The kernels run in this order on the allocations bound in computePowerImage, and
                // the bounds are set before the render pass that follows.
                engine.setRegion(regionX, regionY, regionZ, regionEnd, powerSteerAngle, sampleCount);
                engine.forEachPowerConvert(tempAllocation3, tempAllocation3);
                engine.forEachPowerScratch(tempAllocation2, tempAllocation2);
                engine.setPowerBounds(xStart, xEnd, yStart, yEnd, kernelX, kernelY);
                engine.forEachPowerRender(tempAllocation3, outputAllocation);
                outputAllocation.copyTo(colorOutput);
            }
            return 0;
        }
        /**
         * Maps ratio 0 to 3 to kernel sizes. Any other value, including a negative one, gives 2 by
         * 2.
         */
        public void setMode(int rat){

            switch(rat) {
                case 0:
                    kernelX = 0;
                    kernelY = 1;
                    break;
                case 1:
                    kernelX = 1;
                    kernelY = 1;
                    break;
                case 2:
                    kernelX = 1;
                    kernelY = 2;
                    break;
                case 3:
                    kernelX = 2;
                    kernelY = 1;
                    break;
                default:
                    kernelX = 2;
                    kernelY = 2;
            }

        }
    }

    /**
     * Renders the color image. It uses the same bounding-box steps as PowerDscTask, but reads
     * steerAngle and the color buffers.
     */
    public class ColorDscTask extends AsyncTask<Integer, Integer, Integer> {
        public int kernelX = 2;
        public int kernelY = 2;
        @Override
        public Integer doInBackground(Integer... params){

            PolarPoint p1 = new PolarPoint();
            p1.radius = regionX;
            p1.angle = regionEnd;
            PolarPoint p2 = new PolarPoint();
            p2.radius = regionY;
            p2.angle = regionZ;
            PolarPoint p3 = new PolarPoint();
            p3.radius = regionX;
            p3.angle = regionZ;
            PolarPoint p4 = new PolarPoint();
            p4.radius = regionY;
            p4.angle = regionEnd;
            PolarPoint p5Top = new PolarPoint();
            p5Top.radius = regionY;
            p5Top.angle = lineCount/2;
            int delta = 0;
            if (steerAngle != 0.0) {
                delta = (viewWidth - baseWidth) / 2;
            }

            Point p21 = rotatePolar(p1, steerAngle);
            p21.x += delta;
            Point p22 = rotatePolar(p2, steerAngle);
            p22.x += delta;
            Point p23 = rotatePolar(p3, steerAngle);
            p23.x += delta;
            Point p24 = rotatePolar(p4, steerAngle);
            p24.x += delta;
            Point p25 = rotatePolar(p5Top, steerAngle);
            p25.x += delta;

            double minX = p23.x < p22.x ? p23.x : p22.x;
            double maxX = p21.x > p24.x ? p21.x : p24.x;
            double minY = p23.y < p21.y ? p23.y : p21.y;
            double maxY = p22.y > p24.y ? p22.y : p24.y;
            if(regionZ <= lineCount/2 && regionEnd >= lineCount/2)
                maxY = maxY > p25.y ? maxY : p25.y;
            int xEnd = (int)maxX;
            int yStart = (int)(minY + 0.9999999);
            int yEnd = (int)(maxY);
            int xStart = (int)(minX + 0.9999999);
            xStart = Math.max(xStart, kernelY );
            yStart = Math.max(yStart, kernelY );
            xEnd = Math.min(xEnd, viewWidth-1-kernelY);
            yEnd = Math.min(yEnd, viewHeight-1-kernelY);
            if(useVulkan){
                byte [] packed = VKDSCJni.vulkanColorDSCImage(xStart, xEnd, yStart, yEnd,
                        steerAngle, lineCount, sampleCount, regionX, regionY, regionZ,
                        regionEnd, viewWidth, viewHeight, rawInput, rawInput.length, viewWidth * viewHeight);
                byte [] power = new byte[packed.length / 2];
                byte [] orientation = new byte[packed.length / 2];
                // split the interleaved pairs
                for(int x = 0; x < packed.length - 1; x += 2){
                    int ptr = x/2;
                    power[ptr] = packed[x];
                    orientation[ptr] = packed[x + 1];
                }
                power = PixelUtils.smoothOrientation(power, viewWidth , viewHeight ,
                        kernelX, xStart + 1, xEnd+0, yStart + 1, yEnd, kernelY);
                if(colorOutput == null || colorOutput.length != packed.length * 2) {
                    colorOutput = new byte[packed.length * 2];
                }
                else {
                    Arrays.fill(colorOutput, (byte)0);
                }
                // Drawing starts 20 pixels before the computed x and y starts, unlike the power
                // path.
                PixelUtils.drawPixels(colorOutput, power, orientation, viewWidth, xStart - 20, xEnd, yStart - 20, yEnd);
            }
            else {

                // The color state is reset before the region is set, and the passes read the
                // allocations bound in computeSteeredImage.
                engine.resetColor();
                engine.setRegion(regionX, regionY, regionZ, regionEnd, steerAngle, sampleCount);
                engine.forEachColorConvert(tempAllocation1, tempAllocation1);
                engine.forEachColorScratch(powerTable, powerTable);
                engine.setColorBounds(xStart, xEnd, yStart, yEnd, kernelX, kernelY);
                engine.forEachColorRender(tempAllocation1, outputAllocation);
                outputAllocation.copyTo(colorOutput);
            }
            return 0;
        }
        /**
         * Uses the same ratio-to-kernel mapping as PowerDscTask.setMode.
         */
        public void setMode(int rat){

            switch(rat) {
                case 0:
                    kernelX = 0;
                    kernelY = 1;
                    break;
                case 1:
                    kernelX = 1;
                    kernelY = 1;
                    break;
                case 2:
                    kernelX = 1;
                    kernelY = 2;
                    break;
                case 3:
                    kernelX = 2;
                    kernelY = 1;
                    break;
                default:
                    kernelX = 2;
                    kernelY = 2;
            }

        }
    }
}
