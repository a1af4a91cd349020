/*
 * On its first call, getProfiles fills profiles with one UL-1E mode table (512, 160, 32) and
 * registers channel 0. getDelay maps pf and compound to a delay of 80, 100, 111 or 161.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class Ul1ePrinter extends PrinterModel {
    @Override
    public Map<String, ModeTable3> getProfiles() {
        if(profiles == null) {
            profiles = new HashMap<>();

            profiles.put("UL-1E", new ModeTable3(512, 160, 32));
            channels.put(0, new ChannelInfo((byte) 0, "UL-1E"));
        }

        return profiles;
    }

    @Override
    public int getDelay(int pf, boolean compound) {
        if((pf == 0) || (pf == 1)) {
            return compound?100:80;
        }

        if(pf == 4) {
            return 111;
        }

        return 161;
    }
}
