/*
 * Printer model that lazily builds one mode table, stored under the key "SH-3C", and gives a fixed
 * delay for each item.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ProfileTable extends PrinterModel {

    @Override
    public Map<String, ModeTable3> getProfiles() {
        // The table is built only while tables is null, so later calls return the same map. The
        // channel 0 entry is added only in that first build.
        if (this.tables == null) {
            this.tables = new HashMap<>();
            ModeTable3 table = new ModeTable3();
            table.setFullEntry(0, 512, 384, 0);
            table.setFullEntry(1, 512, 384, 0);
            table.setFullEntry(2, 512, 192, 32);
            table.setFullEntry(3, 512, 192, 32);
            table.setFullEntry(4, 512, 192, 32);
            this.tables.put("SH-3C", table);
            this.channels.put(0, new PrinterModel.ChannelInfo((byte) 0, "SH-3C"));
        }
        return this.tables;
    }

    @Override
    public int getDelay(int item, boolean duplex) {
        // Items 0 and 1 give 125 when duplex and 92 otherwise. Item 4 gives 111 for paper type 0
        // or 4 and 80 for any other type. Every other item gives 161.
        switch (item) {
            case 0:
            case 1:
                if (duplex) {
                    return 125;
                }
                return 92;
            case 4:
                if (getPaperType() != 0) {
                    if (getPaperType() == 4) {
                        return 111;
                    }
                    return 80;
                }
                return 111;
            default:
                return 161;
        }
    }
}
