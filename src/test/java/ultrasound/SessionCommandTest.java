package ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * What the AB BA sessions put on the wire per heartbeat tick, through SessionFactory's and
 * ProbeDeviceBase's readFrame.
 */
public class SessionCommandTest {

    static byte[] tail(byte[] b, int n) {
        return Arrays.copyOfRange(b, b.length - n, b.length);
    }

    @Test
    public void gainProbeBurstsThenFallsIdle() {
        GainProbe probe = new GainProbe();
        // setFrozen yields 9 commands, the run flag in the first 8
        probe.setFrozen(true);
        int commands = 0;
        for (int tick = 1; tick <= 12; tick++) {
            byte[] b = probe.readFrame(tick);
            if (b == null) continue;
            commands++;
            assertEquals(commands <= 8 ? (byte) 0x80 : 0, b[2]);
        }
        assertEquals(9, commands);
        assertNull(probe.readFrame(13));
    }

    @Test
    public void colourSessionAddsModeBitsAndChecksummedBlocks() {
        CameraState state = new CameraState("SL-3 0001");
        state.imaging.lineCount = 128;
        state.imaging.pointsPerLine = 512;
        ColorParams session = (ColorParams) state.createView();
        session.setMode(ColorParams.MODE_DATA_7);
        session.setLineRange(20, 50);
        session.setBdLinePos(64);
        // between multiples of 10 only the 4-byte command goes out, with PW in bits 2-3
        byte[] b = session.readFrame(3);
        assertEquals(4, b.length);
        assertEquals(0x0C, b[2] & 0x0C);
        // on a multiple of 10: command, 32-byte colour block, 16-byte PW block; each sums to 0
        b = session.readFrame(10);
        assertEquals(4 + 32 + 16, b.length);
        int colour = 0, pw = 0;
        for (int i = 0; i < 16; i++) {
            colour += b[4 + i];
            pw += b[36 + i];
        }
        assertEquals(0, colour & 0xFF);
        assertEquals(0, pw & 0xFF);
        assertEquals(20, b[4 + 16]);
        assertEquals(50, b[4 + 31]);
        assertEquals(64, b[36 + 4]);
        assertEquals(4, session.readFrame(20).length);
    }

    @Test
    public void statusIsTakenFromTheLastCompleteHeader() {
        ColorParams session = new ColorParams();
        byte[] status = {(byte) 0xAB, (byte) 0xBA, (byte) 0x80, 7, 63, 2, 1, 60, 0, 0, 0, 0};
        session.onFrameSent(status);
        assertFalse(session.isFrozen());
        assertEquals(105, session.getGain());
        assertEquals(2, session.getZoomLevel());
        assertTrue(session.isHarmonic());
        // a header with fewer than 12 bytes from it is not read
        byte[] cut = Arrays.copyOf(status, 11);
        cut[2] = 0;
        session.onFrameSent(cut);
        assertFalse(session.isFrozen());

        StateTrackingProbe tracking = new StateTrackingProbe();
        tracking.onFrameSent(new byte[]{1, 2, (byte) 0xAB, (byte) 0xBA, (byte) 0x80, 0, 63, 3, 0, 9, 5, 0, 0, 0});
        assertTrue(tracking.isConnected());
        assertEquals(3, tracking.getMode());
        assertEquals(5, tracking.getExtraByte());
        // its command follows the reported mode once the hold runs out, with the lock bit set
        assertArrayEquals(new byte[]{90, (byte) 0xA5, (byte) (0x80 | 0x20 | 3), 0}, tail(tracking.readFrame(1), 4));
    }
}
