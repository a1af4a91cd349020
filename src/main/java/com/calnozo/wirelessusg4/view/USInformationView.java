/*
 * Renders a left-aligned text column of scan settings from the latest message: acoustic output,
 * B-mode gain and depth, optional detail lines, then one block for colour, power or PW mode.
 * update stores the message and schedules a redraw. onDraw rebuilds every line from that message.
 * drawInfoLine places each string at the running line counter and advances it, so the order of the
 * calls fixes the vertical layout.
 */
package com.calnozo.wirelessusg4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.dicom.PermissionUtil;
import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;

import com.calnozo.wirelessusg4.AppConfig;
import com.calnozo.wirelessusg4.AppResources;
import com.calnozo.wirelessusg4.MyApplication;

public class USInformationView extends View {

    public Paint textPaint;
    /**
     * Each line advances by lineHeight + padding pixels; both are set once in initPaint.
     */
    public int lineHeight, padding;
    public Message2 data;
    /**
     * Kept as a float so a mode block can be pushed down by half a line.
     */
    public float lineIndex;

    public USInformationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public USInformationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public final void drawInfoLine(Canvas canvas, String text) {
        canvas.drawText(text, 0, lineIndex * (lineHeight + padding), textPaint);
        lineIndex++;
    }

    public final void initPaint(Context context) {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(AppResources.ColorIds.infoText));
        // Text size is 14sp and padding is 5dp, each converted to pixels through the application's
        // scale factors, so spacing follows the device density.
        textPaint.setTextSize(14 * MyApplication.getSpToPx());
        lineHeight = PermissionUtil.getTextHeight(textPaint);
        padding = (int) (MyApplication.getDipToPx() * 5);
    }

    public void update(Message2 message) {
        data = message;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reset on every draw so that lines do not creep downward. Starting at 1 rather than 0
        // places the first baseline one step below the top, leaving room for the glyphs above it.
        lineIndex = 1f;
        // With no message yet, only placeholder gain and depth lines are shown.
        if (data == null) {
            drawInfoLine(canvas, "GN：--");
            drawInfoLine(canvas, "D：--");
            return;
        }
        // Expects every message to carry BData under "b_data"; the mode blocks below read their
        // data only when the key is present.
        BData bData = (BData) data.data.get("b_data");
        AppConfig.ProbeInfo info = AppConfig.getAcousticOutput(AppConfig.getProbeModel(), bData.harmonic, bData.outputPower, bData.showDetails);
        drawInfoLine(canvas, "MI：" + info.mi + "  TIS：" + info.tis);
        drawInfoLine(canvas, "GN：" + bData.gain + "dB");
        drawInfoLine(canvas, "D: " + bData.depth + "mm");
        if (bData.showDetails){
            // In harmonic mode the frequency is prefixed with "H".
            float freq = AppConfig.getFrequency(AppConfig.getFrequencyLevel(), bData.harmonic);
            if(bData.harmonic)
                drawInfoLine(canvas, "F：H" + freq + "MHz");
            else
                drawInfoLine(canvas, "F：" + freq + "MHz");
            drawInfoLine(canvas, "DR：" + bData.dynamicRange);
            drawInfoLine(canvas, "ENH：" + bData.enhancement);
        }
        // Only one mode block is drawn, in the order colour, then power, then PW, even if a
        // message holds more than one.
        if (this.data.data.containsKey("color_data")) {

            // Adds a half-line gap before the block. For example, after three lines the counter is
            // 4; it becomes 4.5, so with a 30-pixel step the next baseline is y = 135.
            lineIndex += 0.5f;

            ColorData colorData = (ColorData) data.data.get("color_data");
            drawInfoLine(canvas, "Color");
            drawInfoLine(canvas, "GN：" + colorData.gain);
            drawInfoLine(canvas, "Steer：" + colorData.steer + " °");

            if (!colorData.hidePrf) {

                // PRF is shown in thousands; 4000 displays as "4.0K".
                drawInfoLine(canvas, "PRF：" + (colorData.prf / 1000f) + "K");
                drawInfoLine(canvas, "WF：" + colorData.wallFilter);
            }

        } else if (this.data.data.containsKey("power_data")) {
            lineIndex += 0.5f;

            PowerData powerData = (PowerData) this.data.data.get("power_data");

            drawInfoLine(canvas, "Power");
            drawInfoLine(canvas, "GN：" + powerData.gain);
            drawInfoLine(canvas, "Steer：" + powerData.steer + " °");

            if (!powerData.hidePrf) {

                drawInfoLine(canvas, "PRF：" + (powerData.prf / 1000f) + "K");
                drawInfoLine(canvas, "WF：" + powerData.wallFilter);
            }

        } else if (this.data.data.containsKey("pw_data")) {

            PwData pwData = (PwData) data.data.get("pw_data");

            lineIndex += 0.5f;

            String pwText = "PW";
            // Only device names starting with "PA-3C " relabel the PW block; a CW position above 3
            // puts CW first.
            if(AppConfig.getDeviceName().startsWith("PA-3C ")) {
                // PW(CW) or CW(PW)
                if (AppConfig.getCwPosition() > 3) {
                    pwText = "CW(PW)";
                } else {
                    pwText = "PW(CW)";
                }
            }
            drawInfoLine(canvas, pwText);

            drawInfoLine(canvas, "GN：" + pwData.gain);
            drawInfoLine(canvas, "Steer：" + pwData.steer + " °");
            // Adding 0.5 before the int cast rounds to the nearest millimetre for non-negative
            // volumes, so 2.6 shows as 3.
            drawInfoLine(canvas, "Volume：" + (int) (pwData.sampleVolume + 0.5) + "mm");
            drawInfoLine(canvas, "Angle：" + pwData.angle + " °");
            // The PRF from the index table is truncated to an int before dividing, then shown in
            // thousands.
            float prf = (int) AppConfig.getPrf(pwData.prfIndex) / 1000f;

            if (!pwData.hidePrf) {
                drawInfoLine(canvas, "PRF：" + prf + "K");
            }
        }
    }
}
