// Stands in for the Wi-Fi probes of the app.probe package whose commands ProbeCommandBuilder
// builds over SocketConnection3 (EX-32, SX-1CS): ParamProbeStandIn's beacon, port 52001, status,
// frames and flow, with 160 lines a frame, in the 55 AA dialect. It takes ProbeCommandBuilder's
// packets, 55 AA FF 00, the length at 4, a checksum at 5 that makes all bytes sum to 0 (a packet
// whose sum is not 0 is ignored) and the type at 6: 00 control (mode at 13: 0 B, 1 colour, 2 power,
// 3 PW; live at 15, gain at 17, zoom at 19), 10 imaging (dynamic range, compound, focus, harmonic at
// 8-11), 11 VGAIN (8-15), 20 colour (depth start and span in half samples at 8-9, power at 12, gain
// at 13, first and last line at 16-17), 30 PW (line at 8, length and start in half samples at
// 10-11) and 81 Wi-Fi channel (8); the others are taken and not used. Plain Java, runnable alone:
//     java -cp target/standin standin.ControlProbeStandIn "EX-32 0001"
package standin;

import java.io.IOException;
import java.net.Socket;

public class ControlProbeStandIn extends ParamProbeStandIn {

    public ControlProbeStandIn(String id) {
        super(id);
        bLines = dopplerLines = 160;
    }

    public static void main(String[] args) throws Exception {
        serve(args, "EX-32 0001", ControlProbeStandIn::new);
    }

    /** Bytes used by the packet at i, 1 to skip a byte that starts none, -1 when more bytes are needed. */
    @Override
    int command(byte[] b, int i, Socket s) throws IOException {
        int length = packetLength(b, i, 0x55, 0xAA, false);
        if (length <= 1 || !taken(b, i, length)) return length;
        switch (b[i + 6] & 0xFF) {
            case 0x00:
                int mode = b[i + 13];
                modeBits = mode == 0 ? 0 : mode == 3 ? 3 : 2;
                power = mode == 2;
                gainCode = b[i + 17] & 0x7F;
                zoom = b[i + 19] & 0x03;
                if (running != (b[i + 15] == 1)) {
                    running = b[i + 15] == 1;
                    echo(s);
                }
                break;
            case 0x10:
                dynamicRange = b[i + 8] & 0xFF;
                compound = b[i + 9] == 1;
                focus = b[i + 10] & 0xFF;
                harmonic = b[i + 11] == 1;
                break;
            case 0x11:
                for (int k = 0; k < 8; k++) vgain[k] = b[i + 8 + k] & 0xFF;
                break;
            case 0x20:
                boxTop = (b[i + 8] & 0xFF) * 2;
                boxBottom = boxTop + (b[i + 9] & 0xFF) * 2;
                power = b[i + 12] == 1;
                colorGain = b[i + 13] & 0xFF;
                boxFirst = b[i + 16] & 0xFF;
                boxLast = b[i + 17] & 0xFF;
                colorBlocks++;
                break;
            case 0x30:
                gateLine = b[i + 8] & 0xFF;
                gateLength = (b[i + 10] & 0xFF) * 2;
                gateStart = (b[i + 11] & 0xFF) * 2;
                pwBlocks++;
                break;
            case 0x81:
                level = b[i + 8] & 0xFF;
                break;
            default:
        }
        return length;
    }
}
