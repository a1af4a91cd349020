package tools;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.tool.findscu.FindSCU;

/**
 * A C-FIND client: the keys added here go to the remote in one query, and every entry it returns
 * is written to the output folder as 001.dcm, 002.dcm, ... and handed to the callback.
 */
public class FindClient {
    private final String host;
    private final int port;
    private final String calledAet;
    private final Attributes keys = new Attributes();
    private FindSCU.InformationModel model = FindSCU.InformationModel.MWL;
    private File outputDir;
    private QueryCallback callback;

    public FindClient(String host, int port, String calledAet) {
        this.host = host;
        this.port = port;
        this.calledAet = calledAet;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void setCallback(QueryCallback callback) {
        this.callback = callback;
    }

    /** An empty value asks for the attribute back without matching on it. */
    public void addKey(int tag, String value) {
        keys.setString(tag, ElementDictionary.vrOf(tag, null), value);
    }

    public void addSequence(int tag, Attributes item) {
        keys.newSequence(tag, 1).add(item);
    }

    public void setInformationModel(FindSCU.InformationModel model) {
        this.model = model;
    }

    /**
     * Runs the query as callingAet and returns when the remote has sent its last response. A
     * final status other than success is thrown as an IOException.
     */
    public void query(String callingAet)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        AAssociateRQ rq = new AAssociateRQ();
        rq.setCalledAET(calledAet);
        rq.addPresentationContext(new PresentationContext(1, model.cuid,
                UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian));
        Association as = new ApplicationEntity(callingAet).connect(new Connection("findscu", host, port), rq);
        Dimse last;
        try {
            last = as.cfind(model.cuid, Priority.NORMAL, keys, null, new DimseRSPHandler(as.nextMessageID()) {
                int count;

                @Override
                public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                    if (!Status.isPending(cmd.getInt(Tag.Status, -1)) || data == null) {
                        return;
                    }
                    write(++count, data);
                    if (callback != null) {
                        callback.onReceived(data);
                    }
                }
            });
        } finally {
            as.release();
        }
        if (last.getStatus() != Status.Success) {
            throw new IOException(String.format("C-FIND failed with status %04X: %s",
                    last.getStatus(), last.getCommand().getString(Tag.ErrorComment, "")));
        }
        if (callback != null) {
            callback.onReceived(null);
        }
    }

    /** Keeps one result; a write error is printed and the query goes on. */
    private void write(int count, Attributes data) {
        if (outputDir == null) {
            return;
        }
        outputDir.mkdirs();
        try (DicomOutputStream out = new DicomOutputStream(new File(outputDir, String.format("%03d.dcm", count)))) {
            out.writeDataset(null, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
