package com.calnozo.wirelessusg4.view;

/**
 * What the views share about the scan on screen: the maps ScanView draws its images with.
 */
public class GridContext {
    public static GridContext instance;

    /** The image as scanned, and mirrored top to bottom (see BitmapRenderer.primaryMap). */
    public static final int[][] PRIMARY_MAP = {{1, 0}, {0, 1}};
    public static final int[][] SECONDARY_MAP = {{1, 0}, {0, -1}};
    /** Flow towards the probe in reds, away from it in blues, brighter with speed. */
    public static final int[][] VELOCITY_MAP = new int[2][64];

    static {
        for(int code = 0; code < 64; code++){
            VELOCITY_MAP[0][code] = 0xff000000 | (Math.min(255, 64 + code * 3) << 16) | (code * 2 << 8);
            VELOCITY_MAP[1][code] = 0xff000000 | (code * 2 << 8) | Math.min(255, 64 + code * 3);
        }
    }

    public static synchronized GridContext getInstance() {
        if (instance == null) {
            instance = new GridContext();
        }
        return instance;
    }

    public int[][] getPrimaryMap() {
        return PRIMARY_MAP;
    }

    public int[][] getSecondaryMap() {
        return SECONDARY_MAP;
    }

    /**
     * The velocity map; one serves every depth.
     */
    public int[][] getDepthMap(int depth) {
        return VELOCITY_MAP;
    }
}
