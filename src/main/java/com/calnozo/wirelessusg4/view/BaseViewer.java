package com.calnozo.wirelessusg4.view;

import android.view.View;

/**
 * What every viewer shares, under the names the duplex viewer (ImageViewer) reads: the touch mode
 * (0 while frozen, 1 while live; BaseImageView2.setMode), the screen's container the viewer sits
 * in, and the colour viewers' scan (display, also GridContext.imageMapper).
 */
public class BaseViewer {
  public static View screenView;
  public static int touchMode;
  public static ImageMapper display;
}
