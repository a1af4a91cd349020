package app.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dsc.DscManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DscProcessorTest {

    static final int LINES = 64, SAMPLES = 128, WIDTH = 200, HEIGHT = 150;

    /** Lines of one level, with a bright reflector at (line, sample) when line >= 0. */
    static Message2 frame(float angle, int line, int sample) {
        BData b = new BData();
        b.sampleCount = SAMPLES;
        b.angle = angle;
        b.image = new byte[LINES * SAMPLES];
        Arrays.fill(b.image, (byte) 20);
        for (int l = line - 1; line >= 0 && l <= line + 1; l++) {
            for (int s = sample - 1; s <= sample + 1; s++) b.image[l * SAMPLES + s] = (byte) 255;
        }
        Message2 frame = new Message2();
        frame.data.put("b_data", b);
        return frame;
    }

    static int alpha(byte[] rgba, int x, int y) {
        return rgba[(y * WIDTH + x) * 4 + 3] & 0xff;
    }

    @Test
    public void sectorLinesMakeAFanWithBlankCorners() {
        DscManager.start(RuntimeEnvironment.getApplication());
        DscProcessor dsc = DscManager.processor;
        double aperture = Math.toRadians(60);
        dsc.configure(WIDTH, HEIGHT, 0, aperture, 1540, LINES, SAMPLES, SAMPLES, ScanProcessor.grayLookup);
        byte[] echoes = new byte[LINES * SAMPLES];
        Arrays.fill(echoes, (byte) 200);
        byte[] rgba = dsc.runFrame(echoes);

        assertEquals(WIDTH * HEIGHT * 4, rgba.length);
        assertEquals(0, alpha(rgba, 0, 0));
        assertEquals(0, alpha(rgba, WIDTH - 1, 0));
        assertEquals(0, alpha(rgba, 0, HEIGHT - 1));
        assertEquals(0, alpha(rgba, WIDTH - 1, HEIGHT - 1));
        // 0.9 of the depth, just inside and just outside the fan's edge at 30 degrees
        double radius = 0.9 * HEIGHT, centre = (WIDTH - 1) / 2.0;
        for (int side = -1; side <= 1; side += 2) {
            double in = Math.toRadians(27) * side, out = Math.toRadians(33) * side;
            int x = (int) Math.round(centre + radius * Math.sin(in)), y = (int) Math.round(radius * Math.cos(in));
            assertEquals(255, alpha(rgba, x, y));
            assertEquals(200, rgba[(y * WIDTH + x) * 4] & 0xff);
            x = (int) Math.round(centre + radius * Math.sin(out));
            y = (int) Math.round(radius * Math.cos(out));
            assertEquals(0, alpha(rgba, x, y));
        }
    }

    /** Centre of the pixels brighter than the background (also ViewerTest's). */
    public static PointF brightest(Bitmap bitmap) {
        float sx = 0, sy = 0, n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) & 0xff) > 128) { sx += x; sy += y; n++; }
            }
        }
        assertTrue(n > 0);
        return new PointF(sx / n, sy / n);
    }

    @Test
    public void aReflectorLandsAtItsDepthAndAngle() {
        ScanView view = ScanView.forKey("test");
        view.setSize(WIDTH, HEIGHT);
        // line 40 of 64 over 60 degrees is 8.1 degrees right of the centre line
        Message2 frame = frame((float) Math.toRadians(60), 40, 90);
        double angle = Math.toRadians(60) * (40 / 63.0 - 0.5), radius = 90.0 / SAMPLES * HEIGHT;
        PointF spot = brightest(view.renderBMode(frame));
        assertEquals((WIDTH - 1) / 2.0 + radius * Math.sin(angle), spot.x, 1.0);
        assertEquals(radius * Math.cos(angle), spot.y, 1.0);
        PointF mapped = view.mapPointBack(new PointF(40, 90));
        assertEquals(spot.x, mapped.x, 1.0);
        assertEquals(spot.y, mapped.y, 1.0);
        PointF back = view.toScreenPoint(mapped);
        assertEquals(40, back.x, 0.1);
        assertEquals(90, back.y, 0.1);

        PointF flipped = brightest(view.renderBModeWith(frame, true));
        assertEquals(spot.x, flipped.x, 0.5);
        assertEquals(HEIGHT - 1 - spot.y, flipped.y, 0.5);

        // a linear probe (no angle): parallel lines fill the image, line 0 at its left edge
        Bitmap linear = view.renderBMode(frame(0, 1, 60));
        for (int[] corner : new int[][]{{0, 0}, {WIDTH - 1, 0}, {0, HEIGHT - 1}, {WIDTH - 1, HEIGHT - 1}}) {
            assertEquals(0xff, linear.getPixel(corner[0], corner[1]) >>> 24);
        }
        spot = brightest(linear);
        assertEquals(1.0 / 63 * (WIDTH - 1), spot.x, 1.5);
        assertEquals(60.0 / SAMPLES * HEIGHT, spot.y, 1.5);
    }

    @Test
    public void twoViewsTakingTurnsEachDrawTheirOwnFrame() {
        ScanView first = ScanView.forKey("first"), second = ScanView.forKey("second");
        first.setSize(WIDTH, HEIGHT);
        second.setSize(WIDTH, HEIGHT);
        Message2 left = frame((float) Math.toRadians(60), 10, 90), right = frame((float) Math.toRadians(60), 50, 90);
        PointF spot = brightest(first.renderBMode(left));
        second.renderBMode(right);
        PointF again = brightest(first.renderBMode(left));
        assertEquals(spot.x, again.x, 0.5);
        assertEquals(spot.y, again.y, 0.5);
    }
}
