package app.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The receive side of the Wi-Fi probes of several image units, whose commands CommandBuilder
 * builds (ImageDispatcher's sessions). The stream is cut into BuilderFactoryB's 525-byte blocks;
 * a status block (type 00, 5A A5 at 8) reports the probe's state, a frame-parameter block (type
 * 00, A5 5A at 8) opens a frame of one unit, line blocks (10) carry its lines and an end block
 * (11) closes it:
 * <pre>
 * status: [10] bit 7 live, [11] unit count n, then per unit 4 bytes: tag, checked, zoom, gain
 * frame parameter: [10] the unit's tag
 * </pre>
 * The observer hears {"state": {live, iu_list}} for each status, {"frame_param": {tag}} for each
 * frame parameter and {"raw": lines} for each frame.
 */
public class ResultListener extends BuilderFactoryB {

    @Override
    public void onData(byte[] block, int len) {
        if (block.length < 12 || block[0] != 0x5A || block[1] != (byte) 0xA5 || block[2] != (byte) 0xFF || block[3] != 0) {
            return;
        }
        if (block[7] == TYPE_STATUS && block[8] == 0x5A && block[9] == (byte) 0xA5) {
            send(parseState(Arrays.copyOfRange(block, 8, block.length)));
            lines = 0;
        } else if (block[7] == TYPE_STATUS && block[8] == (byte) 0xA5 && block[9] == 0x5A) {
            Map<String, Object> param = new HashMap<>();
            param.put("tag", block[10] & 0xFF);
            Map<String, Object> update = new HashMap<>();
            update.put("frame_param", param);
            send(update);
            lines = 0;
        } else if (block[7] == TYPE_END) {
            if (lines > 0) {
                Map<String, Object> update = new HashMap<>();
                update.put("raw", Arrays.copyOf(frame, lines * SAMPLES));
                send(update);
            }
            lines = 0;
        } else {
            super.onData(block, len);
        }
    }

    public void send(Map<String, Object> update) {
        if (observer != null && !update.isEmpty()) {
            observer.update(update);
        }
    }

    /** The state of a status from its 5A A5: live, and each unit's tag, checked flag, zoom and gain. */
    @Override
    public Map<String, Object> parseState(byte[] status) {
        Map<String, Object> result = new HashMap<>();
        if (status.length >= 4 && status[0] == 0x5A && status[1] == (byte) 0xA5) {
            Map<String, Object> state = new HashMap<>();
            state.put("live", (status[2] & 0x80) != 0);
            List<Map<String, Object>> units = new ArrayList<>();
            for (int i = 0; i < (status[3] & 0xFF) && 4 + 4 * i + 3 < status.length; i++) {
                Map<String, Object> unit = new HashMap<>();
                unit.put("tag", status[4 + 4 * i] & 0xFF);
                unit.put("checked", status[5 + 4 * i] & 0xFF);
                unit.put("zoom", status[6 + 4 * i] & 0xFF);
                unit.put("gain", status[7 + 4 * i] & 0xFF);
                units.add(unit);
            }
            state.put("iu_list", units);
            result.put("state", state);
        }
        return result;
    }
}
