/*
 * Lazily builds one profile keyed "SS-6H" and maps a model number and flag to one of four delay
 * constants.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class SsDeviceTable extends PrinterModel {

    @Override
    public Map<String, ModeTable3> getProfiles() {
        // 初始化并返回 SS-6H 的配置数据
        if (profiles == null) {
            profiles = new HashMap<>();
            profiles.put("SS-6H", new ModeTable3(512, 128, 32));
            // Runs only on the first build, so channel 0 is registered once while profiles stays
            // non-null.
            channels.put(0, new ChannelInfo((byte) 0x00, "SS-6H"));
        }
        return profiles;
    }

    @Override
    public int getDelay(int nmodel, boolean nfrz) {
        if (0 == nmodel || 1 == nmodel) {
            if (nfrz)
                return 100;
            else
                return 80;
        } else if (4 == nmodel) {
            return 111;
        } else {
            return 161;
        }
    }

}
