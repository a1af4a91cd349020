// Stands in for org.dcm4che3.net.ApplicationEntity of the dcm4che3 library: a local DICOM
// application entity, which opens associations to remote ones.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {
    private final String aeTitle;

    public ApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    /**
     * Connects over TCP and negotiates the association rq proposes, with this AE as the caller.
     * GeneralSecurityException belongs to TLS connections, which this replacement does not make.
     */
    public Association connect(Connection remote, AAssociateRQ rq)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        if (remote.getHostname() == null || remote.getHostname().isEmpty() || remote.getPort() <= 0) {
            throw new IncompatibleConnectionException("No compatible connection to " + remote);
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        rq.setCallingAET(aeTitle);
        Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), remote.getConnectTimeout());
            sock.setSoTimeout(remote.getResponseTimeout());
            return Association.request(sock, rq);
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }
}
