/*
 * Supplies per-cell delays and a profile map that is built lazily and holds a single "SH-1C"
 * entry.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ProbeSettings extends PrinterModel {

    @Override
    public int getDelay(int cellRaw, boolean isContinuous) {
        // For example, cellRaw 1 gives 100 when continuous and 80 otherwise, cellRaw 4 gives 111,
        // and any other value, negative ones included, gives 161.
        if (cellRaw == 0 || cellRaw == 1) return isContinuous ? 100 : 80;
        if (cellRaw == 4) return 111;
        return 161;
    }

    @Override
    public Map<String, ModeTable3> getProfiles() {
        // The map is built only on the first call, and the channelInfos entry is added at that
        // time as well.
        if (this.profiles == null) {
            this.profiles = new HashMap<String, ModeTable3>();

            ModeTable3 probeEntry = new ModeTable3();
            probeEntry.setFullEntry(0, 512, 256, 0x000);
            probeEntry.setFullEntry(1, 512, 256, 0x000);
            probeEntry.setFullEntry(2, 512, 128, 0x020);
            probeEntry.setFullEntry(3, 512, 128, 0x020);
            probeEntry.setFullEntry(4, 512, 128, 0x020);

            this.profiles.put("SH-1C", probeEntry);
            this.channelInfos.put(0, new PrinterModel.ChannelInfo((byte) 0, "SH-1C"));
        }
        return this.profiles;
    }
}
