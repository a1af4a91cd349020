// Stands in for org.dcm4che3.net.pdu.AAssociateRQ of the dcm4che3 library: an
// A-ASSOCIATE-RQ, what a requester proposes.
package org.dcm4che3.net.pdu;

public class AAssociateRQ extends AAssociateRQAC {
    @Override
    protected int pduType() {
        return 0x01;
    }

    @Override
    protected int pcItemType() {
        return 0x20;
    }
}
