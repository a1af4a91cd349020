package com.calnozo.wirelessusg4.view;

import android.view.View;

import app.dsc.ScanView;

/**
 * What the views share about the scan on screen: the maps ScanView draws its images with, the one
 * ScanView every viewer converts and maps points with (scanView and scanConverter are its names),
 * the colour viewers' own (imageMapper), the viewers' touch mode (displayMode,
 * BaseImageView2.touchMode) and the container they sit in (contentView, parentView,
 * BaseImageView2.containerView).
 */
public class GridContext {
    public static final String VIEW_KEY = "GENERAL_VIEW_DSCOR";

    public static GridContext instance;

    public static ScanView scanView;
    public static ScanView scanConverter;
    /** The colour viewers' scan (ImageMapper); BaseViewer.display is its other name. */
    public static ImageMapper imageMapper;
    /** 0 while frozen (touches swipe through frames), 1 while live. */
    public static int displayMode;
    public static View contentView;
    public static View parentView;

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
        if (scanView == null) {
            scanView = scanConverter = ScanView.forKey(VIEW_KEY);
            imageMapper = BaseViewer.display = new ImageMapper();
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
