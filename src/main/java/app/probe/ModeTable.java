package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * A device's frame geometry per imaging mode: samples per line, B lines, and the extra lines
 * (colour, power or PW) that follow them. A frame is its lines one after the other.
 */
public class ModeTable implements SystemInfo {
    public Map<String, int[]> modes = new HashMap<>();

    public void put(String mode, int samples, int lines, int extraLines) {
        modes.put(mode, new int[]{samples, lines, extraLines});
    }

    /** The table of a device whose B and M frames have no extra lines and whose Doppler modes have extraLines. */
    public static ModeTable create(int samples, int lines, int extraLines) {
        ModeTable table = new ModeTable();
        for (String mode : PipelineConfig.MODES) {
            boolean plain = mode.equals(DeviceBase.ImageMode.MODE_B.toString()) || mode.equals(DeviceBase.ImageMode.MODE_BM.toString());
            table.put(mode, samples, lines, plain ? 0 : extraLines);
        }
        return table;
    }


    @Override
    public Map<String, Object> parse(byte[] frame, String mode) {
        int[] geometry = modes.get(mode);
        if (frame == null || geometry == null) {
            return null;
        }
        int bLength = geometry[0] * geometry[1];
        int extraLength = geometry[0] * geometry[2];
        if (frame.length < bLength + extraLength) {
            return null;
        }
        Map<String, Object> parts = new HashMap<>();
        byte[] bData = new byte[bLength];
        System.arraycopy(frame, 0, bData, 0, bLength);
        parts.put("b_data", bData);
        if (extraLength > 0) {
            byte[] suffix = new byte[extraLength];
            System.arraycopy(frame, bLength, suffix, 0, extraLength);
            parts.put("suffix_data", suffix);
        }
        parts.put("miscs", new HashMap<String, Object>());
        return parts;
    }

    /** The keys of what parse returns. */
    public String[] getRequiredKeys() {
        return new String[]{"b_data", "suffix_data", "miscs"};
    }

    /** The geometry rows (samples, lines, extra lines) of the given modes, by mode. */
    public Map<String, Object> buildParams(String[] modeNames) {
        Map<String, Object> params = new HashMap<>();
        for (String mode : modeNames) {
            if (modes.containsKey(mode)) params.put(mode, modes.get(mode));
        }
        return params;
    }
}
