package app.dsc;

/**
 * B-mode payload of a frame, kept under "b_data": the echo lines (raw and filtered), their layout
 * and the imaging settings they were taken with.
 */
public class BData {
    public byte[] image;
    public byte[] enhancedImage;
    public byte[] rawData;
    public byte[] extraData;
    public byte[] raw;
    public byte[] suffix;
    public byte[] data;
    public byte[] reference;
    public byte[] imageData;

    public int lineCount;
    public int sampleCount;
    public int lineSamples;

    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    public float scanWidth;
    public float scanHeight;
    public int baseWidth;
    public int baseHeight;
    public int baseOffsetX;
    public int baseOffsetY;
    public int offsetX;
    public int offsetY;
    public int offset;
    public float spacing;
    public float pixelSize;

    public float depth;
    public float depthRange;
    public double gain;
    public int dynamicRange;
    public int enhance;
    public int enhanceLevel;
    public int imageEnhance;
    public int enhancement;
    public int outputPower;
    public int power;
    public int period;
    public int modeIndex;
    public int frameRate;
    public int maxRate;
    public float pulseRate;
    public int grayMapIndex;
    public int focusIndex;
    public int steerIndex;
    public int colorIndex;
    public boolean eiMode;
    public int count;

    public float angle;
    public float angleRange;
    public ultrasound.Calibration calibration;
    public float ratio;
    public float steer;
    public float steerDegree;
    public float harmonicRatio;

    public int level;
    public int step;
    public float zoomLevel;
    public float zoomOffset;
    public float zoomScale;
    public float zoomStep;
    public int zoomOutput;
    public int zoomValue;

    public int[] grayMap;
    public double[] gainTable;
    public int[] colorMap;
    public int[] palette;
    public float[] focus;
    public float[] focusRows;

    public boolean harmonic;
    public boolean harmonicEnabled;
    public boolean harmonicValue;
    public boolean compound;
    public boolean compoundEnabled;
    public boolean compounded;
    public boolean dynamicRangeEnabled;
    public boolean dynamicRangeOn;
    public boolean hasImageParams;
    public boolean hasSettings;
    public boolean highDensity;
    public boolean showDetails;
    public boolean eiApplied;
    public boolean valid;
    public int boo;

    public byte[] overlaySource;
    public float overlayScale;
    public int overlayType;
    public int overlayOffset;
}
