package ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameReaderTest {
    /** One 525-byte line packet: sync 5A A5 FF 00 twice, type, line, 512 samples, 3 pad bytes. */
    static byte[] packet(int type, int line, int value) {
        byte[] p = new byte[525];
        byte[] sync = {0x5a, (byte) 0xa5, (byte) 0xff, 0x00, 0x5a, (byte) 0xa5, (byte) 0xff, 0x00};
        System.arraycopy(sync, 0, p, 0, 8);
        p[8] = (byte) type;
        p[9] = (byte) line;
        for (int i = 0; i < 512; i++) p[10 + i] = (byte) (value + i);
        return p;
    }

    @Test
    public void linePacketsMakeAFrameAndAStrayPacketIsDropped() {
        FrameReader reader = new FrameReader(128, 0);
        assertEquals(1, reader.feedPacket(packet(0, 0, 0)));
        for (int line = 1; line < 128; line++) {
            if (line == 40) {
                // out of sequence: skipped, and the frame goes on with line 40
                assertEquals(0, reader.feedPacket(packet(0, 90, 77)));
            }
            assertEquals(0, reader.feedPacket(packet(0, line, line)));
        }
        // the next frame's first line ends this one
        assertEquals(2, reader.feedPacket(packet(0, 0, 5)));
        byte[] frame = reader.getFrameData();
        assertEquals(128 * 512, frame.length);
        for (int line = 0; line < 128; line++) {
            byte[] row = new byte[512];
            System.arraycopy(frame, line * 512, row, 0, 512);
            byte[] expected = new byte[512];
            System.arraycopy(packet(0, line, line), 10, expected, 0, 512);
            assertArrayEquals("line " + line, expected, row);
        }
    }
}
