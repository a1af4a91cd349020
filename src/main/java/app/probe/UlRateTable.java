/*
 * Supplies one lazily built rate table keyed UL-1HS with five entries, plus a delay for each mode.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class UlRateTable extends PrinterModel {
    @Override
    public Map<String, ModeTable3> getProfiles() {
        // Built on the first call and reused; channel 0 is registered in channelInfos only at that
        // point.
        if (this.tableMap == null) {
            this.tableMap = new HashMap();
            ModeTable3 modeTable3 = new ModeTable3();
            modeTable3.setFullEntry(0, 512, 256, 0);
            modeTable3.setFullEntry(1, 512, 256, 0);
            modeTable3.setFullEntry(2, 512, 128, 32);
            modeTable3.setFullEntry(3, 512, 128, 32);
            modeTable3.setFullEntry(4, 512, 128, 32);
            this.tableMap.put("UL-1HS", modeTable3);
            this.channelInfos.put(0, new PrinterModel.ChannelInfo((byte) 0, "UL-1HS"));
        }
        return this.tableMap;
    }

    @Override
    public int getDelay(int i, boolean z) {
        if (i == 0 || i == 1) {
            return z ? 83 : 66;
        }
        if (i == 2 || i == 3) {
            return 125;
        }
        // Any mode other than 0 to 3 ends here, with the delay chosen by getChannelCount.
        return getChannelCount() < 4 ? 111 : 50;
    }
}
