package app.wifi.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioTrack;

import app.dsc.Message2;
import app.dsc.PwData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioPlayerTest {

    /** Little-endian 16-bit stereo samples. */
    static byte[] pcm(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    /** Keeps what is written instead of playing it. */
    static class RecordingPlayer extends AudioPlayer {
        short[] written = new short[0];

        @Override
        public void writeSamples(short[] samples) {
            short[] all = Arrays.copyOf(written, written.length + samples.length);
            System.arraycopy(samples, 0, all, written.length, samples.length);
            written = all;
        }
    }

    @Test
    public void pwPacketBelow4kHzBecomesUpsampledPcm() throws Exception {
        RecordingPlayer player = new RecordingPlayer();
        player.setEnabled(true);
        PwData pw = new PwData();
        pw.sampleRate = 1500;
        // One stereo frame: left 1000, right -2000; then left 30000 (doubled, so clipped), right 4.
        pw.audioData = pcm(1000, -2000, 30000, 4);
        Message2 packet = new Message2();
        packet.data.put("pw_data", pw);

        player.onPacket(packet);
        for (int i = 0; i < 100 && player.written.length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // 1500 Hz needs x4 to reach 4000 Hz; the track runs at 6000 Hz, stereo 16-bit.
        assertEquals(4, player.upsampleFactor);
        assertNotNull(player.track);
        assertEquals(6000, player.track.getSampleRate());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.track.getPlayState());
        // Samples are doubled, then each stereo frame is preceded by 3 steps from the last one (0).
        assertArrayEquals(new short[]{
                500, -1000, 1000, -2000, 1500, -3000, 2000, -4000,
                9691, -2998, 17383, -1996, 25075, -994, 32767, 8},
                Arrays.copyOf(player.written, 16));
    }
}
