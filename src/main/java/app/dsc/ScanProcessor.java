package app.dsc;

import android.graphics.Bitmap;
import android.graphics.PointF;

import dsc.DscManager;

/**
 * Converts the frame's echo lines into images of the view's size through the shared
 * DscProcessor, and maps points between the scan (x a fractional line, y a fractional sample) and
 * the image's pixels. The geometry comes from b_data: lineCount lines (or as many as the echoes
 * hold) of sampleCount samples, fanned over angle radians from an apex at the top centre; a frame
 * with no angle comes from a linear probe, whose parallel lines fill the width. The image height
 * holds every sample. depthRange (mm), else depth (mm, as ScanControl and ColorParams give it), gives
 * the sample step; without either it is the converter's step at 1540 m/s.
 */
public class ScanProcessor {
    public static ScanProcessor defaultProcessor = new ScanProcessor();
    /** Radius of curvature given to linear probes, far beyond DscProcessor's linear 99999. */
    public static final double LINEAR_RADIUS = 1.0e8;
    public static final double SOUND_SPEED = 1540;
    /** Echo level to opaque grey; pixels outside the scan stay transparent. */
    public static int[] grayLookup = new int[256];

    static {
        for(int v = 0; v < 256; v++){
            grayLookup[v] = 0xff000000 | v * 0x010101;
        }
    }

    public DscProcessor converter = DscManager.getProcessor();
    public Message2 frame;
    public float width;
    public float height;
    public Bitmap bModeBitmap;
    public Bitmap colorBitmap;
    public Bitmap powerBitmap;

    public void setWidth(float width){
        this.width = width;
    }

    public void setHeight(float height){
        this.height = height;
    }

    public void reset(){
        frame = null;
        bModeBitmap = null;
        colorBitmap = null;
        powerBitmap = null;
    }

    /**
     * Filtered lines win over raw lines, as in ChannelSetup.
     */
    public BData getBData(){
        return frame == null ? null : (BData)frame.data.get("b_data");
    }

    public static byte[] getEchoes(BData bData){
        return bData.enhancedImage != null ? bData.enhancedImage : bData.image;
    }

    /**
     * Configures the converter for this frame's lines and this view's size when either changed.
     * False while there is no B frame or no size to convert to.
     */
    public boolean prepare(){
        BData bData = getBData();
        if(bData == null || getEchoes(bData) == null || bData.sampleCount <= 0 || (int)width <= 0 || (int)height <= 0){
            return false;
        }
        int samples = bData.sampleCount;
        int lines = bData.lineCount > 0 ? bData.lineCount : getEchoes(bData).length / samples;
        float range = bData.depthRange > 0 ? bData.depthRange : bData.depth;
        double speed = range > 0 ? 780.0 * samples / range : SOUND_SPEED;
        double curvature = 0;
        double aperture = bData.angle;
        if(aperture <= 0){
            curvature = LINEAR_RADIUS;
            aperture = width / height * samples * (780000 / speed) / curvature;
        }
        if(converter.baseWidth != (int)width || converter.baseHeight != (int)height || converter.lineCount != lines
                || converter.sampleCount != samples || converter.speed != speed || converter.curvature != curvature
                || converter.apertureAngle != aperture){
            converter.configure((int)width, (int)height, curvature, aperture, speed, lines, samples, samples, grayLookup);
        }
        return true;
    }

    public Bitmap getBModeBitmap(){
        if(!prepare()){
            return null;
        }
        bModeBitmap = toBitmap(converter.runFrame(getEchoes(getBData())), converter.baseHeight);
        return bModeBitmap;
    }

    /**
     * The colour box (its lines firstLine..lastLine, samples startPoint..endPoint) as velocity
     * codes for BitmapRenderer.renderColor, or null without colour data.
     */
    public Bitmap getColorBitmap(){
        ColorData color = frame == null ? null : (ColorData)frame.data.get("color_data");
        if(color == null || color.image == null || !prepare()){
            return null;
        }
        BData bData = getBData();
        colorBitmap = toBitmap(converter.computeSteeredImage(color.image, color.startPoint, color.endPoint,
                color.firstLine, color.lastLine, bData.steerDegree, (int)bData.ratio, false), converter.viewHeight);
        return colorBitmap;
    }

    public Bitmap getPowerBitmap(){
        PowerData power = frame == null ? null : (PowerData)frame.data.get("power_data");
        if(power == null || power.image == null || !prepare()){
            return null;
        }
        BData bData = getBData();
        powerBitmap = toBitmap(converter.computePowerImage(power.image, power.startPoint, power.endPoint,
                power.firstLine, power.lastLine, bData.steerDegree, (int)bData.ratio), converter.viewHeight);
        return powerBitmap;
    }

    public static Bitmap toBitmap(byte[] pixels, int height){
        return pixels == null ? null : PixelUtils.bytesToBitmap(pixels, pixels.length / 4 / height, height);
    }

    public Bitmap getImage(){
        return bModeBitmap;
    }

    public Bitmap getCachedBModeBitmap(){
        return bModeBitmap;
    }

    public Bitmap getCachedPowerBitmap(){
        return powerBitmap;
    }

    public float getGain(){
        BData bData = getBData();
        return bData == null ? 0 : (float)bData.gain;
    }

    /**
     * Millimetres per pixel, 0 while there is nothing to convert.
     */
    public float getScale(){
        return prepare() ? (float)(converter.pixelSize / 1000) : 0;
    }

    public float getOffsetX(){
        return getScale();
    }

    public float getOffsetY(){
        return getScale();
    }

    /**
     * Depth of the image, in mm.
     */
    public float getRange(){
        return prepare() ? (float)(converter.sampleCount * converter.radialStep / 1000) : 0;
    }

    /**
     * The arc centre (the apex of a sector) in pixels.
     */
    public PointF getCenter(){
        return prepare() ? new PointF((float)converter.center.x, (float)converter.center.y) : null;
    }

    /**
     * Scan point (line, sample) to pixel; null while there is nothing to convert.
     */
    public PointF mapPointBack(PointF point){
        if(!prepare()){
            return null;
        }
        DscProcessor.Point p = converter.polarToPoint(toPolar(point));
        return new PointF((float)p.x, (float)p.y);
    }

    /**
     * Scan point to pixel, the line steered by angle degrees about its near end.
     */
    public PointF transformPoint(PointF point, int angle){
        if(!prepare()){
            return null;
        }
        DscProcessor.Point p = converter.rotatePolar(toPolar(point), angle);
        return new PointF((float)p.x, (float)p.y);
    }

    /**
     * Pixel to scan point.
     */
    public PointF toScreenPoint(PointF point){
        return mapPointTo(point, 0);
    }

    /**
     * Pixel to scan point, on lines steered by angle degrees.
     */
    public PointF mapPointTo(PointF point, int angle){
        if(!prepare()){
            return null;
        }
        DscProcessor.Point p = new DscProcessor.Point();
        p.x = point.x;
        p.y = point.y;
        DscProcessor.PolarPoint polar = converter.steeredPolar(p, angle);
        return new PointF((float)polar.angle, (float)polar.radius);
    }

    public static DscProcessor.PolarPoint toPolar(PointF point){
        DscProcessor.PolarPoint polar = new DscProcessor.PolarPoint();
        polar.angle = point.x;
        polar.radius = point.y;
        return polar;
    }
}
