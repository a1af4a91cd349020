// Stands in for the probe of two image units of the app.probe package whose commands
// ScanPacketBuilder builds (UX-2CS as PrinterFactory.createAltDevice makes it, ProbeSession2, over
// SocketClient2): ParamProbeStandIn's port 52001, blocks, status, frames and flow, in the dialect of
// 512-byte scan packets. Each packet is one unit's settings, 55 AA opening its sections at 0, 8, 32
// and 64: live at 2 (1 on), zoom at 3, gain at 4, the colour box (depth start and span in half
// samples at 34-35, power at 38, gain at 39, first and last line at 40-41), the mode at 60 (0 B,
// 1 colour or power, 2 PW), the PW gate (line at 66, length and start in half samples at 68-69)
// and the unit at 24; the others are taken and not used. While a unit is live it sends the live
// units' frames in turn, each made as ParamProbeStandIn makes them with that unit's mode, zoom and
// gain, its status naming the unit as the transducer (bits 4-6 of b2, 1 the first unit).
// Plain Java, runnable alone:
//     java -cp target/standin standin.ScanProbeStandIn "UX-2CS 0001"
package standin;

import java.io.IOException;
import java.net.Socket;

public class ScanProbeStandIn extends ParamProbeStandIn {

    public static final int UNITS = 2, PACKET_LENGTH = 512;

    // Each unit's state, as its packets set it.
    public final boolean[] unitLive = new boolean[UNITS];
    public final int[] unitMode = new int[UNITS], unitZoom = new int[UNITS], unitGain = {50, 50};
    /** The unit of the frame being sent, or of the last one. */
    public volatile int unit = 0;

    public ScanProbeStandIn(String id) {
        super(id);
    }

    public static void main(String[] args) throws Exception {
        serve(args, "UX-2CS 0001", ScanProbeStandIn::new);
    }

    /** Bytes used by the packet at i, 1 to skip a byte that starts none, -1 when more bytes are needed. */
    @Override
    int command(byte[] b, int i, Socket s) throws IOException {
        if (b[i] != 0x55 || b[i + 1] != (byte) 0xAA) return 1;
        if (b.length - i < PACKET_LENGTH) return -1;
        if (b[i + 8] != 0x55 || b[i + 9] != (byte) 0xAA) return 1;
        int u = (b[i + 24] & 0xFF) % UNITS, mode = b[i + 60];
        unitZoom[u] = b[i + 3] & 0x07;
        unitGain[u] = b[i + 4] & 0x7F;
        unitMode[u] = mode == 0 ? 0 : mode == 2 ? 3 : b[i + 38] == 1 ? 2 : 1;
        if (mode == 1) {
            boxTop = (b[i + 34] & 0xFF) * 2;
            boxBottom = boxTop + (b[i + 35] & 0xFF) * 2;
            colorGain = b[i + 39] & 0xFF;
            boxFirst = b[i + 40] & 0xFF;
            boxLast = b[i + 41] & 0xFF;
            colorBlocks++;
        } else if (mode == 2) {
            gateLine = b[i + 66] & 0xFF;
            gateLength = (b[i + 68] & 0xFF) * 2;
            gateStart = (b[i + 69] & 0xFF) * 2;
            pwBlocks++;
        }
        unitLive[u] = b[i + 2] == 1;
        if (running != (unitLive[0] || unitLive[1])) {
            running = unitLive[0] || unitLive[1];
            echo(s);
        }
        return PACKET_LENGTH;
    }

    /** ParamProbeStandIn's status, its transducer the unit. */
    @Override
    public byte[] status() {
        byte[] b = super.status();
        b[10] = (byte) (b[10] & ~0x70 | (unit + 1) << 4);
        return b;
    }

    /** Status, lines and end of frame n of the next live unit. */
    @Override
    public byte[] frame(int n) {
        int next = (unit + 1) % UNITS;
        if (!unitLive[next]) next = unit;
        unit = next;
        zoom = unitZoom[next];
        gainCode = unitGain[next];
        modeBits = unitMode[next] == 0 ? 0 : unitMode[next] == 3 ? 3 : 2;
        power = unitMode[next] == 2;
        return super.frame(n);
    }
}
