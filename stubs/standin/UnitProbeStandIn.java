// Stands in for the Wi-Fi probe of two image units of the app.probe package (UX-2CS, the device
// whose commands CommandBuilder builds over SocketClient2): ParamProbeStandIn's beacon, port 52001
// and 525-byte blocks, in the image units' dialect. It takes CommandBuilder's packets, 5A A5 FF 00,
// the length at bytes 4-5, a checksum at 6 that makes all bytes sum to 0 (a packet whose sum is not 0
// is ignored), the code at 7 and the unit at 8: FF init, 10 live (8: on), 11 image unit (9: checked),
// 12 mode (9: 0 B, 1 colour, 2 power, 3 PW), 21 gain, 22 zoom (9: the value); the others are taken
// and not used. It reports a status block (type 00, 5A A5 at 8: live at 10 bit 7, the unit count at
// 11, then tag, checked, zoom and gain of each unit) every 200 ms while frozen and before each
// frame; live, it sends the checked units' frames in turn, each opened by a frame-parameter block
// (type 00, A5 5A at 8, the unit's tag at 10) and made as ParamProbeStandIn makes them with that
// unit's mode, zoom and gain. Plain Java, runnable alone:
//     java -cp target/standin standin.UnitProbeStandIn "UX-2CS 0001"
package standin;

import java.io.IOException;
import java.net.Socket;

public class UnitProbeStandIn extends ParamProbeStandIn {

    public static final int UNITS = 2;

    // Each unit's state, as the commands set it.
    public final boolean[] checked = {true, true};
    public final int[] unitMode = new int[UNITS], unitZoom = new int[UNITS], unitGain = {50, 50};
    /** The unit of the last frame sent. */
    public volatile int lastUnit = -1;

    public UnitProbeStandIn(String id) {
        super(id);
    }

    public static void main(String[] args) throws Exception {
        serve(args, "UX-2CS 0001", UnitProbeStandIn::new);
    }

    /** Bytes used by the packet at i, 1 to skip a byte that starts none, -1 when more bytes are needed. */
    @Override
    int command(byte[] b, int i, Socket s) throws IOException {
        int length = packetLength(b, i, 0x5A, 0xA5, true);
        if (length <= 1 || !taken(b, i, length)) return length;
        int unit = length > 8 ? (b[i + 8] & 0xFF) % UNITS : 0, value = length > 9 ? b[i + 9] & 0xFF : 0;
        switch (b[i + 7] & 0xFF) {
            case 0x10:
                running = b[i + 8] == 1;
                echo(s);
                break;
            case 0x11:
                checked[unit] = value == 1;
                break;
            case 0x12:
                unitMode[unit] = value;
                break;
            case 0x21:
                unitGain[unit] = value;
                break;
            case 0x22:
                unitZoom[unit] = value & 0x03;
                break;
            default:
        }
        return length;
    }

    /** The status: 5A A5, live, the unit count, and each unit's tag, checked flag, zoom and gain. */
    @Override
    public byte[] status() {
        byte[] b = block(TYPE_STATUS, 0);
        b[8] = 0x5A;
        b[9] = (byte) 0xA5;
        b[10] = (byte) (running ? 0x80 : 0);
        b[11] = UNITS;
        for (int u = 0; u < UNITS; u++) {
            b[12 + 4 * u] = (byte) u;
            b[13 + 4 * u] = (byte) (checked[u] ? 1 : 0);
            b[14 + 4 * u] = (byte) unitZoom[u];
            b[15 + 4 * u] = (byte) unitGain[u];
        }
        return b;
    }

    /** Status, frame parameter, lines and end of frame n of the next checked unit. */
    @Override
    public byte[] frame(int n) {
        int unit = (lastUnit + 1) % UNITS;
        if (!checked[unit] && checked[(unit + 1) % UNITS]) unit = (unit + 1) % UNITS;
        zoom = unitZoom[unit];
        gainCode = unitGain[unit];
        modeBits = unitMode[unit] == 0 ? 0 : unitMode[unit] == 3 ? 3 : 2;
        power = unitMode[unit] == 2;
        byte[] lines = super.frame(n);
        byte[] param = block(TYPE_STATUS, 0);
        param[8] = (byte) 0xA5;
        param[9] = 0x5A;
        param[10] = (byte) unit;
        byte[] out = new byte[lines.length + BLOCK];
        System.arraycopy(lines, 0, out, 0, BLOCK);
        System.arraycopy(param, 0, out, BLOCK, BLOCK);
        System.arraycopy(lines, BLOCK, out, 2 * BLOCK, lines.length - BLOCK);
        lastUnit = unit;
        return out;
    }
}
