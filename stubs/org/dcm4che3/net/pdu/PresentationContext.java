// Stands in for org.dcm4che3.net.pdu.PresentationContext of the dcm4che3 library: one
// presentation context of an association, as proposed (abstract syntax and transfer syntaxes)
// or as answered (result and the one transfer syntax chosen).
package org.dcm4che3.net.pdu;

public class PresentationContext {
    public static final int ACCEPTANCE = 0;
    public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    public static final int TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

    private final int pcid;
    private final int result;
    private final String as;
    private final String[] tss;

    public PresentationContext(int pcid, String as, String... tss) {
        this.pcid = pcid;
        this.result = ACCEPTANCE;
        this.as = as;
        this.tss = tss;
    }

    public PresentationContext(int pcid, int result, String ts) {
        this.pcid = pcid;
        this.result = result;
        this.as = null;
        this.tss = new String[] { ts };
    }

    public int getPCID() {
        return pcid;
    }

    public int getResult() {
        return result;
    }

    public boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    public String getAbstractSyntax() {
        return as;
    }

    public String[] getTransferSyntaxes() {
        return tss;
    }

    public String getTransferSyntax() {
        return tss[0];
    }
}
