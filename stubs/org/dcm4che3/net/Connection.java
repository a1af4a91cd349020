// Stands in for org.dcm4che3.net.Connection of the dcm4che3 library: where a remote DICOM node
// listens, and how long to wait for it.
package org.dcm4che3.net;

public class Connection {
    private final String commonName;
    private final String hostname;
    private final int port;
    private final int connectTimeout = 5000;
    private final int responseTimeout = 30000;

    public Connection(String commonName, String hostname, int port) {
        this.commonName = commonName;
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /** Milliseconds to wait for the TCP connection. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** Milliseconds to wait for each PDU from the remote. */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    @Override
    public String toString() {
        return commonName + "@" + hostname + ":" + port;
    }
}
