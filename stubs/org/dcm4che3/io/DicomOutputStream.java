// Stands in for org.dcm4che3.io.DicomOutputStream of the dcm4che3 library: writes data sets in
// implicit or explicit VR little endian, and DICOM files (PS3.10: preamble, "DICM", file meta
// information, then the data set in the transfer syntax the meta information names).
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomOutputStream extends FilterOutputStream {
    private boolean explicitVR;

    public DicomOutputStream(OutputStream out, String tsuid) {
        super(out);
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    }

    public DicomOutputStream(File file) throws IOException {
        this(new BufferedOutputStream(new FileOutputStream(file)), UID.ExplicitVRLittleEndian);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** Writes the preamble, "DICM" and group 2; what follows is in the transfer syntax fmi names. */
    public void writeFileMetaInformation(Attributes fmi) throws IOException {
        write(new byte[128]);
        write("DICM".getBytes(StandardCharsets.US_ASCII));
        writeGroup(fmi, Tag.FileMetaInformationGroupLength, true);
        explicitVR = !UID.ImplicitVRLittleEndian.equals(fmi.getString(Tag.TransferSyntaxUID));
    }

    /** Writes a whole file when fmi is given, else the data set alone. */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            writeFileMetaInformation(fmi);
        }
        write(encode(dataset, explicitVR));
    }

    /** A DIMSE command set: always implicit VR little endian, led by its group length. */
    public void writeCommand(Attributes cmd) throws IOException {
        writeGroup(cmd, Tag.CommandGroupLength, false);
    }

    private void writeGroup(Attributes group, int lengthTag, boolean explicit) throws IOException {
        byte[] body = encode(group, explicit);
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        header(len, lengthTag, VR.UL, 4, explicit);
        writeInt(len, body.length);
        write(len.toByteArray());
        write(body);
    }

    static byte[] encode(Attributes attrs, boolean explicit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : attrs.tags()) {
            if ((tag & 0xFFFF) == 0) {
                continue; // group lengths are written by writeGroup, or left out
            }
            VR vr = attrs.getVR(tag);
            Object value = attrs.getValue(tag);
            if (value instanceof Sequence) {
                header(out, tag, VR.SQ, -1, explicit);
                for (Attributes item : (Sequence) value) {
                    header(out, Tag.Item, null, -1, false);
                    out.writeBytes(encode(item, explicit));
                    header(out, Tag.ItemDelimitationItem, null, 0, false);
                }
                header(out, Tag.SequenceDelimitationItem, null, 0, false);
            } else if (value instanceof Fragments) {
                header(out, tag, vr, -1, explicit);
                for (byte[] frag : (Fragments) value) {
                    header(out, Tag.Item, null, (frag.length + 1) & ~1, false);
                    out.writeBytes(frag);
                    if ((frag.length & 1) != 0) {
                        out.write(0);
                    }
                }
                header(out, Tag.SequenceDelimitationItem, null, 0, false);
            } else {
                byte[] b = value instanceof String
                        ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                header(out, tag, vr, (b.length + 1) & ~1, explicit);
                out.writeBytes(b);
                if ((b.length & 1) != 0) {
                    out.write(vr.paddingByte());
                }
            }
        }
        return out.toByteArray();
    }

    /** A tag, the VR in explicit encodings (none for items), and the length; -1 is undefined. */
    private static void header(ByteArrayOutputStream out, int tag, VR vr, int length, boolean explicit) {
        writeShort(out, tag >>> 16);
        writeShort(out, tag);
        if (explicit && vr != null) {
            out.write(vr.code() >> 8);
            out.write(vr.code());
            if (vr.headerLength() == 8) {
                writeShort(out, length);
                return;
            }
            writeShort(out, 0);
        }
        writeInt(out, length);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }
}
