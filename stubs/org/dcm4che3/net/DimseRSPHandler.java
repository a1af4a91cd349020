// Stands in for org.dcm4che3.net.DimseRSPHandler of the dcm4che3 library: receives each
// response to one DIMSE request, pending ones first and the final one last.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

public abstract class DimseRSPHandler {
    private final int msgId;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    public int getMessageID() {
        return msgId;
    }

    public abstract void onDimseRSP(Association as, Attributes cmd, Attributes data);
}
