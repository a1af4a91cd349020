/*
 * Supplies a lazily built profile map holding one five-entry mode table under "SH-2C", registers a
 * matching channel 0 on first use, and maps delay ids to fixed values.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ShProfileTable extends PrinterModel {

    @Override
    public Map<String, ModeTable3> getProfiles() {
        // The map is built only on the first call; later calls return the same map, so channel 0
        // is registered once.
        if (profiles == null) {
            profiles = new HashMap<>();
            ModeTable3 mode = new ModeTable3();
            mode.setFullEntry(0, 512, 256, 0);
            mode.setFullEntry(1,512,256,0);
            mode.setFullEntry(2, 512, 128, 32);
            mode.setFullEntry(3,512,128,32);
            mode.setFullEntry(4,512,128,32);
            profiles.put("SH-2C", mode);
            ChannelInfo ci = new ChannelInfo((byte) 0,"SH-2C");
            this.channelInfos.put(0, ci);
        }
        return profiles;
    }


    //Delay with the supplied ID, depending on whether High speed mode is used.
    @Override
    public int getDelay(int id, boolean highspeed) {
        // Ids 0 and 1 depend on high speed (100 versus 80), id 4 gives 111, and every other id,
        // including 2 and 3, gives 161.
        switch (id) {
            case 0:
            case 1:
                return highspeed ? 100 : 80;
            case 4:
                return 111;
            default:
                return 161;
        }
    }


}
