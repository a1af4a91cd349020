// Stands in for org.dcm4che3.net.pdu.AAssociateRJ of the dcm4che3 library: a rejected
// association request, with the result, source and reason the A-ASSOCIATE-RJ gave.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {
    public AAssociateRJ(int result, int source, int reason) {
        super("A-ASSOCIATE-RJ[result: " + result + ", source: " + source + ", reason: " + reason + "]");
    }
}
