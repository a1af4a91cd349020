// Stands in for org.dcm4che3.net.Status of the dcm4che3 library: DIMSE status codes (PS3.7 C).
package org.dcm4che3.net;

public class Status {
    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;
    public static final int UnrecognizedOperation = 0x0211;

    public static boolean isPending(int status) {
        return (status & 0xFF00) == Pending;
    }
}
