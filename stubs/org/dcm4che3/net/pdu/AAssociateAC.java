// Stands in for org.dcm4che3.net.pdu.AAssociateAC of the dcm4che3 library: an
// A-ASSOCIATE-AC, the acceptor's answer with one result per proposed presentation context.
package org.dcm4che3.net.pdu;

public class AAssociateAC extends AAssociateRQAC {
    @Override
    protected int pduType() {
        return 0x02;
    }

    @Override
    protected int pcItemType() {
        return 0x21;
    }
}
