// Stands in for org.dcm4che3.net.pdu.AAssociateRQAC of the dcm4che3 library: what an
// A-ASSOCIATE-RQ and -AC share, and their encoding as PDUs (PS3.8 9.3.2 and 9.3.3).
package org.dcm4che3.net.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.UID;

public abstract class AAssociateRQAC {
    /** The implementation class UID this library sends, a fixed UID under the 2.25 root. */
    public static final String IMPL_CLASS_UID = "2.25.167839206475914763261059835108362519";
    public static final String IMPL_VERSION_NAME = "DCM4CHE3_STUB";

    protected String calledAET = "";
    protected String callingAET = "";
    protected String applicationContext = UID.DICOMApplicationContext;
    protected String implClassUID = IMPL_CLASS_UID;
    protected String implVersionName = IMPL_VERSION_NAME;
    protected int maxPDULength = 16384;
    protected UserIdentityRQ userIdentity;
    protected final Map<Integer, PresentationContext> pcs = new LinkedHashMap<Integer, PresentationContext>();

    protected abstract int pduType();

    protected abstract int pcItemType();

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET == null ? "" : calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET == null ? "" : callingAET;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setUserIdentityRQ(UserIdentityRQ userIdentity) {
        this.userIdentity = userIdentity;
    }

    public void addPresentationContext(PresentationContext pc) {
        pcs.put(pc.getPCID(), pc);
    }

    public PresentationContext getPresentationContext(int pcid) {
        return pcs.get(pcid);
    }

    public Collection<PresentationContext> getPresentationContexts() {
        return pcs.values();
    }

    /** The whole PDU: type, reserved byte, 4-byte length, then the fields and items. */
    public byte[] toPDU() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] { 0, 1, 0, 0 });
        body.writeBytes(aet(calledAET));
        body.writeBytes(aet(callingAET));
        body.writeBytes(new byte[32]);
        item(body, 0x10, ascii(applicationContext));
        for (PresentationContext pc : pcs.values()) {
            ByteArrayOutputStream sub = new ByteArrayOutputStream();
            sub.writeBytes(new byte[] { (byte) pc.getPCID(), 0, (byte) pc.getResult(), 0 });
            if (pc.getAbstractSyntax() != null) {
                item(sub, 0x30, ascii(pc.getAbstractSyntax()));
            }
            for (String ts : pc.getTransferSyntaxes()) {
                item(sub, 0x40, ascii(ts));
            }
            item(body, pcItemType(), sub.toByteArray());
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        item(user, 0x51, ByteBuffer.allocate(4).putInt(maxPDULength).array());
        item(user, 0x52, ascii(implClassUID));
        item(user, 0x55, ascii(implVersionName));
        if (userIdentity != null) {
            byte[] name = userIdentity.getUsername().getBytes(StandardCharsets.UTF_8);
            ByteBuffer id = ByteBuffer.allocate(6 + name.length);
            id.put((byte) userIdentity.getType()).put((byte) (userIdentity.isPositiveResponseRequested() ? 1 : 0));
            id.putShort((short) name.length).put(name).putShort((short) 0);
            item(user, 0x58, id.array());
        }
        item(body, 0x50, user.toByteArray());
        byte[] b = body.toByteArray();
        return ByteBuffer.allocate(6 + b.length).put((byte) pduType()).put((byte) 0).putInt(b.length).put(b).array();
    }

    /** Fills this request or answer from a PDU body (the bytes after the 6-byte PDU header). */
    public void parse(byte[] body) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(body);
        if (body.length < 68) {
            throw new IOException("A-ASSOCIATE PDU too short: " + body.length);
        }
        calledAET = new String(body, 4, 16, StandardCharsets.US_ASCII).trim();
        callingAET = new String(body, 20, 16, StandardCharsets.US_ASCII).trim();
        bb.position(68);
        while (bb.remaining() >= 4) {
            int type = bb.get() & 0xFF;
            bb.get();
            byte[] value = new byte[bb.getShort() & 0xFFFF];
            bb.get(value);
            if (type == 0x10) {
                applicationContext = new String(value, StandardCharsets.US_ASCII).trim();
            } else if (type == 0x20 || type == 0x21) {
                parsePresentationContext(ByteBuffer.wrap(value));
            } else if (type == 0x50) {
                parseUserInfo(ByteBuffer.wrap(value));
            }
        }
    }

    private void parsePresentationContext(ByteBuffer bb) {
        int pcid = bb.get() & 0xFF;
        bb.get();
        int result = bb.get() & 0xFF;
        bb.get();
        String as = null;
        List<String> tss = new ArrayList<String>();
        while (bb.remaining() >= 4) {
            int type = bb.get() & 0xFF;
            bb.get();
            byte[] value = new byte[bb.getShort() & 0xFFFF];
            bb.get(value);
            String uid = new String(value, StandardCharsets.US_ASCII).trim();
            if (type == 0x30) {
                as = uid;
            } else if (type == 0x40) {
                tss.add(uid);
            }
        }
        addPresentationContext(as != null
                ? new PresentationContext(pcid, as, tss.toArray(new String[0]))
                : new PresentationContext(pcid, result, tss.isEmpty() ? null : tss.get(0)));
    }

    private void parseUserInfo(ByteBuffer bb) {
        while (bb.remaining() >= 4) {
            int type = bb.get() & 0xFF;
            bb.get();
            byte[] value = new byte[bb.getShort() & 0xFFFF];
            bb.get(value);
            if (type == 0x51) {
                maxPDULength = ByteBuffer.wrap(value).getInt();
            } else if (type == 0x52) {
                implClassUID = new String(value, StandardCharsets.US_ASCII).trim();
            } else if (type == 0x55) {
                implVersionName = new String(value, StandardCharsets.US_ASCII).trim();
            }
        }
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(0);
        out.write(value.length >> 8);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** An AE title as the 16 bytes the PDU holds, padded with spaces. */
    private static byte[] aet(String aet) {
        byte[] b = new byte[16];
        java.util.Arrays.fill(b, (byte) ' ');
        byte[] a = ascii(aet);
        System.arraycopy(a, 0, b, 0, Math.min(16, a.length));
        return b;
    }
}
