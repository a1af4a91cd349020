// Stands in for org.dcm4che3.net.Priority of the dcm4che3 library: DIMSE request priorities.
package org.dcm4che3.net;

public class Priority {
    public static final int NORMAL = 0;
}
