package tools;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.pdu.UserIdentityRQ;

/**
 * A C-ECHO client, checking that a remote DICOM node answers. The certificate folder is where
 * TLS key material would be kept; the connection here is plain TCP, so it is not read.
 */
public class VerifyClient {
    private final String host;
    private final int port;
    private final String calledAet;

    public VerifyClient(String host, int port, String calledAet, File certDir) {
        this.host = host;
        this.port = port;
        this.calledAet = calledAet;
    }

    /** The outcome of one verification: the C-ECHO status, and whether it warned. */
    public static class Result {
        private final int status;

        Result(int status) {
            this.status = status;
        }

        /** 0 when the echo succeeded, else 1. */
        public int getWarnings() {
            return status == Status.Success ? 0 : 1;
        }
    }

    /** Sends one C-ECHO as callingAet, naming username as the user when it is not empty. */
    public Result verify(String callingAet, String username)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        AAssociateRQ rq = new AAssociateRQ();
        rq.setCalledAET(calledAet);
        rq.addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));
        if (username != null && !username.isEmpty()) {
            rq.setUserIdentityRQ(UserIdentityRQ.username(username, false));
        }
        Association as = new ApplicationEntity(callingAet).connect(new Connection("verifyscu", host, port), rq);
        try {
            return new Result(as.cecho().getStatus());
        } finally {
            as.release();
        }
    }
}
