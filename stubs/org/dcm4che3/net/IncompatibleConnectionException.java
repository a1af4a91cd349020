// Stands in for org.dcm4che3.net.IncompatibleConnectionException of the dcm4che3 library:
// thrown when no connection can be made to the remote as it is configured.
package org.dcm4che3.net;

public class IncompatibleConnectionException extends Exception {
    public IncompatibleConnectionException(String message) {
        super(message);
    }
}
