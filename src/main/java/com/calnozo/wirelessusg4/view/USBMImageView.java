/*
 * Draws a dashed vertical line over the scan image at a selected image column (depthLine) and lets
 * the user drag a marker to move that line. updateResult keeps the latest scan result and, when no
 * column is selected, takes the column from the result's index and puts the marker halfway down
 * it. draw and the touch listener both convert between scan-image and view coordinates through the
 * ScanView from BaseImageView2. A drag that changes the column also sends the new column to the
 * current ScanDevice session. setHandler and updateResult must run before the first touch-down,
 * because ACTION_DOWN uses both mHandler and point.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.BData;
import app.dsc.ScanResult;
import app.dsc.ScanView;

import app.model.ReportBundle;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;

import ultrasound.DeviceHub;
import ultrasound.ScanDevice;

public class USBMImageView extends USImageView {
    /**
     * Marker position in view coordinates; a touch-down within 30 pixels of it starts a drag.
     */
    public PointF point;
    public PointF[] marker;
    public ScanResult rRawData;
    public Handler mHandler;
    /**
     * Selected column in scan-image coordinates; -1 means no selection, so the next updateResult
     * picks a new column.
     */
    public int depthLine = -1;
    /**
     * Picks the selected or normal line colour in draw; set through setInteractive.
     */
    public boolean bIsCurrentLine = false;

    public USBMImageView(Context context) {
        super(context);
    }

    public USBMImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USBMImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateResult(ReportBundle resultBundle, ScanView scanView, boolean refresh, boolean renew) {
        // The base class is always called with refresh and renew set to false, whatever the caller
        // passed.
        super.updateResult(resultBundle, scanView, false, false);
        ScanResult data = (ScanResult) resultBundle.header;
        rRawData = data;
        if (depthLine < 0) {
            depthLine = rRawData.index;
            BData bData = (BData) data.data.get("b_data");
            // Marker sits at half the image depth: a depth of 400 puts it at scan y 200, which is
            // then mapped to view coordinates.
            point = scanView.mapPointBack(new PointF(depthLine, bData.depth / 2));
        }
        rRawData=data;
    }

    @Override
    public void updateImage(Bitmap b_bmp, float dynamicRange, boolean refresh, boolean renew) {
        super.updateImage(b_bmp, dynamicRange, refresh, renew);
    }

    public void setInteractive(int mode) {
        // Only mode 1 makes the line active and the view clickable; every other value turns both
        // off.
        if (mode == 1) {
            bIsCurrentLine = true;
            setClickable(true);
        } else {
            bIsCurrentLine = false;
            setClickable(false);
        }
    }

    public void resetSelection() {
        // Keeps point as it is; a new column and marker are taken on the next updateResult.
        depthLine = -1;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing is drawn until updateResult has supplied a result.
        if (rRawData != null) {
            BP.setStyle(Paint.Style.STROKE);

            // define dash line style
            PathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 0);
            BP.setPathEffect(pathEffect);
            if (bIsCurrentLine == true) {
                BP.setColor(getResources().getColor(AppResources.ColorIds.lineSelected));
            } else {
                BP.setColor(getResources().getColor(AppResources.ColorIds.lineNormal));
            }
            BP.setStrokeWidth(2f);

            BaseImageView2.prepare();
            ScanView scanView = BaseImageView2.getScanView();
            BData bData = (BData) rRawData.data.get("b_data");
            float scale = scanView.getScale();
            // A zero scale skips the overlay, so the line is not mapped through a ScanView with no
            // scale.
            if (scale != 0) {
                float highlightX = depthLine;
                PointF scanViewPoint1 = new PointF(highlightX, 0);
                // The line runs down the whole image at the selected column, from row 0 to the
                // result's depth.
                PointF scanViewPoint2 = new PointF(highlightX, bData.depth);

                // scan view to view coordinates
                PointF devicePoint1 = scanView.mapPointBack(scanViewPoint1);
                PointF devicePoint2 = scanView.mapPointBack(scanViewPoint2);
                Path p = linePath;

                // The shared path is cleared first so it holds only this frame's single segment.
                p.reset();
                p.moveTo(devicePoint1.x, devicePoint1.y);
                p.lineTo(devicePoint2.x, devicePoint2.y);

                canvas.drawPath(p, BP);
            }
        }
    }

    public void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            boolean bMarkerSelected = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float touchX = event.getX();
                float touchY = event.getY();
                // When the image is flipped, Y is mirrored so hit tests line up with the marker as
                // drawn.
                if (USBMImageView.this.flipped == true) {
                    touchY = USBMImageView.this.getHeight() - touchY;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Message msg = new Message();
                        int[] location = new int[2];
                        USBMImageView.this.getLocationOnScreen(location);
                        // tell the handler which half of the screen was touched
                        if (location[0] >= BaseImageView2.containerView.getWidth() / 2) {
                            msg.what = 8197;
                        } else {
                            msg.what = 8196;
                        }
                        mHandler.sendMessage(msg);

                        float range = 30;
                        // Square hit box: a marker at (100, 200) takes touches with x from 70 to
                        // 130 and y from 170 to 230.
                        if (touchX >= point.x - range && touchX <= point.x + range) {
                            if (touchY >= point.y - range && touchY <= point.y + range) {
                                bMarkerSelected = true;
                                return true;
                            }
                        }
                        bMarkerSelected = false;

                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Lifting or cancelling ends the drag, so later moves are ignored until a
                        // new touch-down on the marker.
                        bMarkerSelected = false;
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (bMarkerSelected) {
                            PointF viewPoint = new PointF(touchX, touchY);
                            BaseImageView2.prepare();
                            ScanView scanView = BaseImageView2.getScanView();

                            // convert to scan view coordinates and clamp to the image bounds
                            PointF point = scanView.toScreenPoint(viewPoint);
                            // Rounds to the nearest column (12.6 becomes 13), then limits x to 0
                            // through width - 1.
                            point.x = (int) (point.x + 0.5f);
                            if (point.x < 0) {
                                point.x = 0;
                            } else if (point.x > AppConfig.getImageWidth() - 1) {
                                point.x = AppConfig.getImageWidth() - 1;
                            }
                            // Keeps y 10 pixels inside the image; a height of 512 gives 10 through
                            // 502.
                            if (point.y < 10) {
                                point.y = 10;
                            } else if (point.y > (AppConfig.getImageHeight() - 10)) {
                                point.y = (AppConfig.getImageHeight() - 10);
                            }

                            // back to view coordinate
                            PointF devicePoint = scanView.mapPointBack(point);

                            int depthLine = (int) point.x;
                            // The device is told only when the column really changes; small
                            // vertical moves do not call setDepth.
                            if (depthLine != USBMImageView.this.depthLine) {
                                USBMImageView.this.depthLine = depthLine;
                                DeviceHub hub = DeviceHub.getInstance(null);
                                ScanDevice session = hub.getSession();
                                // With no active session the new column is kept locally only.
                                if (session != null)
                                    session.setDepth(depthLine);
                            }

                            // The marker follows the clamped position, so it stays inside the
                            // image.
                            USBMImageView.this.point = devicePoint;
                        }
                        return true;
                    }
                }
                // Every event is consumed, including actions this switch does not handle.
                return true;
            }
        });
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
