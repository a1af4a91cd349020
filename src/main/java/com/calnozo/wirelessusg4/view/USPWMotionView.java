/*
 * Shows a pulsed-wave spectral strip: the bundle payload is decoded to a bitmap and stretched into
 * the view width minus 160 px. A baseline, a cm/s velocity scale in the reserved right margin and
 * time ticks along the bottom are drawn over it. setData works out speedScale from prf, frequency
 * and correctionAngle, and onDraw uses it to space the velocity ticks.
 * AppConfig.getBaselinePosition supplies the baseline position in quarters of the height, which is
 * used both for decoding and for placing the baseline.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.dsc.PwData;
import app.model.ReportBundle;
import app.wifi.stream.BitmapDecoder;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.MyApplication;

public class USPWMotionView extends View {
    /**
     * For example, prf 4000, frequency 5 and correctionAngle 0 give 4000*154000/(5e6*4*1) = 30.8;
     * at correctionAngle 60 the cosine is 0.5, which gives 61.6.
     */
    public float speedScale;
    public float textSize = MyApplication.getSpToPx() * 16.0f;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public ReportBundle data = null;

    public USPWMotionView(Context context) {
        super(context);
    }

    public void setData(ReportBundle data, boolean redraw) {
        this.data = data;

        // This reads pw_data at once, so data must be non-null here even though onDraw tolerates
        // null.
        PwData pwData = (PwData)data.header.data.get("pw_data");

        speedScale = pwData.prf * 154000.0f;
        speedScale /= (pwData.frequency * 1e6f) * 4.0f * (float)Math.cos((float)(((float)pwData.correctionAngle / 180.0f) * Math.PI));

        if (redraw) invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data != null) {
            // 160 px on the right are kept free for the velocity scale and its labels.
            int W = getWidth() - 160;
            int H = getHeight();
            PwData pwData = (PwData)data.header.data.get("pw_data");
            byte[] bmpBytes = data.payload;
            int mmd = AppConfig.getBaselinePosition();
            Bitmap bitmap = BitmapDecoder.decode(bmpBytes, mmd);
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleX = (float)W / (float)bw;
            // x and y are scaled separately so the bitmap fills W by H exactly.
            matrix.setScale(scaleX, (float)H / (float)bh);
            canvas.drawBitmap(bitmap, matrix, paint);

            float x = 0.0f;
            // The baseline sits mmd quarters down the height; for example, mmd 2 with H 400 gives
            // y 200.
            float y = (float)H * mmd / 4.0f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2.0f);
            paint.setTextSize(textSize);
            canvas.drawLine(x, y, x + W + 40.0f, y, paint);
            canvas.drawText("cm/s", x + W + 50.0f, y, paint);

            float vh = (float)H / 2.0f;
            float sl = speedScale;
            // Half the height stands for speedScale, so with H 400 and speedScale 30.8 there are
            // about 6.49 px per cm/s.
            float scale = vh / sl;
            float[] stepVA = new float[] { 10.0f, 20.0f, 50.0f, 100.0f, 200.0f };
            float[] stepVB = new float[] { 5.0f, 10.0f, 10.0f, 20.0f, 50.0f };
            float stepV = 10.0f;
            float stepVT = 5.0f;
            // Picks the first major step that fits speedScale at most 3 times, pairing it with its
            // minor step; 30.8 rejects 10 (3.08) and takes 20 with minor step 10. If none fits,
            // stepV ends at 200 and stepVT stays 5.
            for (int i = 0; i < stepVA.length; i++) {
                stepV = stepVA[i];
                float step = sl / stepV;
                if (step <= 3.0f) {
                    stepVT = stepVB[i];
                    break;
                }
            }

            x += W + 30.0f;
            // The full range of twice speedScale is split at the baseline; with mmd 2 and 30.8,
            // both sides are 30.8, which maps to exactly 200 px and reaches the view edges.
            float vhu = sl * ((float)mmd / 4.0f) * 2.0f;
            float vhd = sl * (1.0f - (float)mmd / 4.0f) * 2.0f;
            for (int i = 1; i <= (int)(vhu / stepVT); i++) {
                float u = i * stepVT;
                float yu = y - u * scale;
                canvas.drawLine(x - 5.0f, yu, x + 5.0f, yu, paint);
            }
            // Minor ticks are 10 px wide; the major ticks that follow are 20 px wide and labelled,
            // with negative values below the baseline.
            for (int i = 1; i <= (int)(vhd / stepVT); i++) {
                float d = i * stepVT;
                float yd = y + d * scale;
                canvas.drawLine(x - 5.0f, yd, x + 5.0f, yd, paint);
            }
            for (int i = 1; i <= (int)(vhu / stepV); i++) {
                float u = i * stepV;
                float yu = y - u * scale;
                canvas.drawLine(x - 10.0f, yu, x + 10.0f, yu, paint);
                canvas.drawText("" + (int)u, x + 30.0f, yu, paint);
            }
            for (int i = 1; i <= (int)(vhd / stepV); i++) {
                float d = i * stepV;
                float yd = y + d * scale;
                canvas.drawLine(x - 10.0f, yd, x + 10.0f, yd, paint);
                canvas.drawText("" + (int)-d, x + 30.0f, yd, paint);
            }

            // Time ticks are prf/80 bitmap columns apart, so prf 4000 gives 50 columns.
            float sd = 0.2f * pwData.prf * 0.0625f;
            float stepCount = (float)bw / sd;
            canvas.drawLine(0.0f, H, W, H, paint);
            // Because the float count is compared, a partial last step still gets a tick: bw 512
            // with spacing 50 gives 10.24, so 11 ticks run leftward from W, and every fifth one is
            // 20 px tall instead of 10.
            for (int i = 0; i < stepCount; i++) {
                x = W - i * sd * scaleX;
                float h = H - 10.0f;
                if (i % 5 == 0) h = H - 20.0f;
                canvas.drawLine(x, H, x, h, paint);
            }
        }
    }

    public USPWMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWMotionView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
