// Stands in for org.dcm4che3.net.Dimse of the dcm4che3 library: the DIMSE command fields
// (PS3.7 E.1), and one DIMSE message as read from an association: its presentation context,
// command set and data set (null when the command carries none).
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class Dimse {
    public static final int C_STORE_RQ = 0x0001;
    public static final int C_STORE_RSP = 0x8001;
    public static final int C_FIND_RQ = 0x0020;
    public static final int C_FIND_RSP = 0x8020;
    public static final int C_ECHO_RQ = 0x0030;
    public static final int C_ECHO_RSP = 0x8030;
    /** CommandDataSetType of a command that no data set follows. */
    public static final int NO_DATASET = 0x0101;

    private final int pcid;
    private final Attributes command;
    private final Attributes dataset;

    public Dimse(int pcid, Attributes command, Attributes dataset) {
        this.pcid = pcid;
        this.command = command;
        this.dataset = dataset;
    }

    public int getPCID() {
        return pcid;
    }

    public Attributes getCommand() {
        return command;
    }

    public Attributes getDataset() {
        return dataset;
    }

    public int getCommandField() {
        return command.getInt(Tag.CommandField, 0);
    }

    public int getStatus() {
        return command.getInt(Tag.Status, -1);
    }
}
