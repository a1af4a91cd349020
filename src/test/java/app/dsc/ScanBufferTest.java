package app.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScanBufferTest {

    /** A B-mode frame of 4 lines of 512 samples; sample values are line * 10 + frame (mod 256). */
    static Message2 frame(int number, boolean filtered) {
        BData b = new BData();
        b.lineCount = 4;
        b.sampleCount = 512;
        b.image = new byte[4 * 512];
        for (int line = 0; line < 4; line++) {
            for (int s = 0; s < 512; s++) b.image[line * 512 + s] = (byte) (line * 10 + number);
        }
        if (filtered) {
            b.enhancedImage = new byte[4 * 512];
            java.util.Arrays.fill(b.enhancedImage, (byte) 200);
        }
        Message2 m = new Message2();
        m.date = new Date(1000L * number);
        m.data.put("b_data", b);
        return m;
    }

    @Test
    public void keepsTheLast100MModeLinesInOrder() {
        ScanBuffer.getInstance().clear();
        ScanResult result = null;
        Message2 last = null;
        for (int n = 0; n < 130; n++) {
            last = frame(n, false);
            result = ScanResult.create(last, 1);
        }
        // The result shares the frame's map and time.
        assertSame(last.data, result.data);
        assertEquals(last.date, result.date);
        ScanResult.ScanHistory history = result.history;
        assertEquals(100, history.getLines().size());
        for (int i = 0; i < 100; i++) {
            ScanResult.ScanLine line = history.getLines().get(i);
            assertEquals((byte) (10 + 30 + i), line.getBytes()[0]);
            assertEquals(new Date(1000L * (30 + i)), line.getDate());
        }
        // The newest line is the right-most column of the bitmap.
        Bitmap bmp = history.toBitmap();
        assertEquals(100, bmp.getWidth());
        assertEquals(512, bmp.getHeight());
        int v = (10 + 129) & 0xff;
        assertEquals(0xff000000 | (v << 16) | (v << 8) | v, bmp.getPixel(99, 0));
    }

    @Test
    public void clampsTheLineFiltersFirstAndCountsIndicesFromTheOldest() {
        ScanBuffer.getInstance().clear();
        ScanResult.create(frame(1, false), 99);
        ScanResult.create(frame(2, false), -5);
        ScanResult last = ScanResult.create(frame(3, true), 2);
        assertEquals(3, last.history.getLines().size());
        assertEquals(3, last.history.getLines().get(0).getIndex());
        assertEquals((byte) 31, last.history.getLines().get(0).getBytes()[0]);
        assertEquals(0, last.history.getLines().get(1).getIndex());
        assertEquals((byte) 2, last.history.getLines().get(1).getBytes()[0]);
        assertEquals((byte) 200, last.history.getLines().get(2).getBytes()[0]);
        // With 3 lines, index 98 is the oldest and 100 the newest.
        assertNull(last.history.getDate(97));
        assertEquals(new Date(1000L), last.history.getDate(98));
        assertEquals(new Date(3000L), last.history.getDate(100));
        // A frame without B data gives no result and adds no line.
        assertNull(ScanResult.create(new Message2(), 0));
        assertEquals(3, ScanBuffer.getInstance().toHistory().getLines().size());
    }
}
