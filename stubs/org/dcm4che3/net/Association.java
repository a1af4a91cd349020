// Stands in for org.dcm4che3.net.Association of the dcm4che3 library: one DICOM association over
// a TCP socket (PS3.8 upper layer: A-ASSOCIATE, P-DATA-TF, A-RELEASE, A-ABORT PDUs), carrying
// DIMSE messages (PS3.7) whose command sets are implicit VR little endian and whose data sets
// are in the transfer syntax accepted for their presentation context. Requests are answered
// synchronously: each call returns once its final response has arrived.
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class Association {
    private static final int A_ASSOCIATE_RQ = 1;
    private static final int A_ASSOCIATE_AC = 2;
    private static final int A_ASSOCIATE_RJ = 3;
    private static final int P_DATA_TF = 4;
    private static final int A_RELEASE_RQ = 5;
    private static final int A_RELEASE_RP = 6;
    private static final int A_ABORT = 7;

    private final Socket sock;
    private final DataInputStream in;
    private final DataOutputStream out;
    private AAssociateRQ rq;
    private AAssociateAC ac;
    private int sendPDULength;
    private int msgId;
    private byte[] pdu;

    private Association(Socket sock) throws IOException {
        this.sock = sock;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
    }

    /** Requester side: sends rq on a connected socket and waits for the answer. */
    static Association request(Socket sock, AAssociateRQ rq) throws IOException {
        Association as = new Association(sock);
        as.rq = rq;
        as.out.write(rq.toPDU());
        as.out.flush();
        int type = as.readPDU();
        if (type == A_ASSOCIATE_RJ) {
            throw new AAssociateRJ(as.pdu[1] & 0xFF, as.pdu[2] & 0xFF, as.pdu[3] & 0xFF);
        }
        if (type != A_ASSOCIATE_AC) {
            throw new IOException("Expected A-ASSOCIATE-AC, received PDU type " + type);
        }
        as.ac = new AAssociateAC();
        as.ac.parse(as.pdu);
        as.sendPDULength = as.ac.getMaxPDULength();
        return as;
    }

    /** Acceptor side: reads the A-ASSOCIATE-RQ that a new connection starts with. */
    public static Association accept(Socket sock) throws IOException {
        Association as = new Association(sock);
        int type = as.readPDU();
        if (type != A_ASSOCIATE_RQ) {
            throw new IOException("Expected A-ASSOCIATE-RQ, received PDU type " + type);
        }
        as.rq = new AAssociateRQ();
        as.rq.parse(as.pdu);
        as.sendPDULength = as.rq.getMaxPDULength();
        return as;
    }

    /** Acceptor side: answers the request with ac. */
    public void accept(AAssociateAC ac) throws IOException {
        this.ac = ac;
        ac.setCalledAET(rq.getCalledAET());
        ac.setCallingAET(rq.getCallingAET());
        out.write(ac.toPDU());
        out.flush();
    }

    public AAssociateRQ getAAssociateRQ() {
        return rq;
    }

    public int nextMessageID() {
        return ++msgId;
    }

    /** The transfer syntax accepted for a presentation context. */
    public String getTransferSyntax(int pcid) {
        return ac.getPresentationContext(pcid).getTransferSyntax();
    }

    public Dimse cecho() throws IOException {
        PresentationContext pc = pcFor(UID.Verification, null);
        return invoke(pc, command(Dimse.C_ECHO_RQ, UID.Verification, Tag.MessageID, nextMessageID()), null, null);
    }

    public Dimse cstore(String cuid, String iuid, int priority, Attributes data, String tsuid) throws IOException {
        PresentationContext pc = pcFor(cuid, tsuid);
        Attributes cmd = command(Dimse.C_STORE_RQ, cuid, Tag.MessageID, nextMessageID());
        cmd.setInt(Tag.Priority, VR.US, priority);
        cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        return invoke(pc, cmd, data, null);
    }

    /** Sends a C-FIND and hands every response to rspHandler; returns the final one. */
    public Dimse cfind(String cuid, int priority, Attributes keys, String tsuid, DimseRSPHandler rspHandler)
            throws IOException {
        PresentationContext pc = pcFor(cuid, tsuid);
        Attributes cmd = command(Dimse.C_FIND_RQ, cuid, Tag.MessageID, rspHandler.getMessageID());
        cmd.setInt(Tag.Priority, VR.US, priority);
        return invoke(pc, cmd, keys, rspHandler);
    }

    private Dimse invoke(PresentationContext pc, Attributes cmd, Attributes data, DimseRSPHandler rspHandler)
            throws IOException {
        write(pc.getPCID(), cmd, data);
        while (true) {
            Dimse rsp = readDimse();
            if (rsp == null) {
                throw new EOFException("Association closed before the response arrived");
            }
            if (rspHandler != null) {
                rspHandler.onDimseRSP(this, rsp.getCommand(), rsp.getDataset());
            }
            if (!Status.isPending(rsp.getStatus())) {
                return rsp;
            }
        }
    }

    private PresentationContext pcFor(String cuid, String tsuid) throws IOException {
        for (PresentationContext pc : ac.getPresentationContexts()) {
            PresentationContext proposed = rq.getPresentationContext(pc.getPCID());
            if (pc.isAccepted() && proposed != null && cuid.equals(proposed.getAbstractSyntax())
                    && (tsuid == null || tsuid.equals(pc.getTransferSyntax()))) {
                return pc;
            }
        }
        throw new IOException("No presentation context accepted for " + cuid + " in " + tsuid);
    }

    /** A command set with its command field, SOP class and a message ID under idTag. */
    public static Attributes command(int field, String cuid, int idTag, int msgId) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        cmd.setInt(Tag.CommandField, VR.US, field);
        cmd.setInt(idTag, VR.US, msgId);
        return cmd;
    }

    /** Sends one DIMSE message: the command, then the data set when there is one. */
    public void write(int pcid, Attributes cmd, Attributes data) throws IOException {
        cmd.setInt(Tag.CommandDataSetType, VR.US, data == null ? Dimse.NO_DATASET : 0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DicomOutputStream(b, UID.ImplicitVRLittleEndian).writeCommand(cmd);
        writePDVs(pcid, 0x01, b.toByteArray());
        if (data != null) {
            b.reset();
            new DicomOutputStream(b, getTransferSyntax(pcid)).writeDataset(null, data);
            writePDVs(pcid, 0x00, b.toByteArray());
        }
        out.flush();
    }

    /** One P-DATA-TF per fragment, each within the peer's maximum PDU length. */
    private void writePDVs(int pcid, int flags, byte[] data) throws IOException {
        int max = (sendPDULength == 0 ? 16384 : sendPDULength) - 6;
        int off = 0;
        do {
            int n = Math.min(max, data.length - off);
            out.write(P_DATA_TF);
            out.write(0);
            out.writeInt(n + 6);
            out.writeInt(n + 2);
            out.write(pcid);
            out.write(flags | (off + n == data.length ? 0x02 : 0));
            out.write(data, off, n);
            off += n;
        } while (off < data.length);
    }

    /**
     * Reads the next DIMSE message. Returns null when the peer releases the association (the
     * release is answered) or aborts it; either way the socket is closed.
     */
    public Dimse readDimse() throws IOException {
        ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        Attributes cmd = null;
        while (true) {
            int type = readPDU();
            if (type == A_RELEASE_RQ) {
                writePDU(A_RELEASE_RP);
                close();
                return null;
            }
            if (type == A_ABORT) {
                close();
                return null;
            }
            if (type != P_DATA_TF) {
                throw new IOException("Expected P-DATA-TF, received PDU type " + type);
            }
            ByteBuffer bb = ByteBuffer.wrap(pdu);
            while (bb.remaining() >= 6) {
                byte[] value = new byte[bb.getInt() - 2];
                int pcid = bb.get() & 0xFF;
                int flags = bb.get();
                bb.get(value);
                boolean last = (flags & 0x02) != 0;
                if ((flags & 0x01) != 0) {
                    cmdBytes.writeBytes(value);
                    if (last) {
                        cmd = new DicomInputStream(new ByteArrayInputStream(cmdBytes.toByteArray()),
                                UID.ImplicitVRLittleEndian).readDataset();
                        if (cmd.getInt(Tag.CommandDataSetType, 0) == Dimse.NO_DATASET) {
                            return new Dimse(pcid, cmd, null);
                        }
                    }
                } else {
                    dataBytes.writeBytes(value);
                    if (last) {
                        return new Dimse(pcid, cmd, new DicomInputStream(
                                new ByteArrayInputStream(dataBytes.toByteArray()), getTransferSyntax(pcid)).readDataset());
                    }
                }
            }
        }
    }

    /** Requester side: releases the association and closes the socket. */
    public void release() throws IOException {
        try {
            writePDU(A_RELEASE_RQ);
            int type = readPDU();
            if (type != A_RELEASE_RP) {
                throw new IOException("Expected A-RELEASE-RP, received PDU type " + type);
            }
        } finally {
            close();
        }
    }

    public void close() throws IOException {
        sock.close();
    }

    private void writePDU(int type) throws IOException {
        out.write(type);
        out.write(0);
        out.writeInt(4);
        out.writeInt(0);
        out.flush();
    }

    private int readPDU() throws IOException {
        int type = in.read();
        if (type < 0) {
            throw new EOFException("Connection closed by the peer");
        }
        in.readUnsignedByte();
        pdu = new byte[in.readInt()];
        in.readFully(pdu);
        return type;
    }
}
