/*
 * Supplies one printer model's mode table and per-mode delays. getProfiles fills the inherited
 * profiles and channelInfos maps on the first call and returns the same map afterwards.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ProbeProfiles extends PrinterModel {

    @Override
    public Map<String, ModeTable3> getProfiles() {
        if (profiles == null) {
            profiles = new HashMap<>();
            ModeTable3 table = new ModeTable3();

            table.setFullEntry(0, 512, 256, 0);
            table.setFullEntry(1, 512, 256, 0);
            table.setFullEntry(2, 512, 128, 32);
            table.setFullEntry(3, 512, 128, 32);
            table.setFullEntry(4, 512, 128, 32);

            profiles.put("SL-6C", table);

            // register channel 0 for this model
            channelInfos.put(0, new ChannelInfo((byte) 0, "SL-6C"));
        }
        return profiles;
    }

    @Override
    public int getDelay(int shootMode, boolean needsLookAhead) {
        // Modes 2 and 3 fall to the default of 161. needsLookAhead changes the result only for
        // modes 0 and 1, giving 100 instead of 80.
        return switch (shootMode) {
            case 0, 1 -> needsLookAhead ? 100 : 80;
            case 4 -> 111;
            default -> 161;
        };
    }
}
