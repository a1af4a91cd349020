// Stands in for org.dcm4che3.io.DicomInputStream of the dcm4che3 library: reads DICOM files
// (PS3.10) and data sets in implicit or explicit VR little endian, with sequences and
// encapsulated pixel data of defined or undefined length.
package org.dcm4che3.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream extends FilterInputStream {
    private byte[] buf;
    private int pos;
    private boolean explicitVR;

    public DicomInputStream(InputStream in, String tsuid) {
        super(in);
        explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    }

    public DicomInputStream(File file) throws IOException {
        this(new FileInputStream(file), UID.ExplicitVRLittleEndian);
    }

    /** Reads the preamble, "DICM" and group 2, and takes the transfer syntax it names. */
    public Attributes readFileMetaInformation() throws IOException {
        load();
        if (buf.length < 132 || !"DICM".equals(new String(buf, 128, 4, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a DICOM file: no DICM prefix");
        }
        pos = 132;
        Attributes fmi = new Attributes();
        boolean explicit = explicitVR;
        explicitVR = true;
        while (pos + 2 <= buf.length && readShortAt(pos) == 0x0002) {
            readElement(fmi);
        }
        String tsuid = fmi.getString(Tag.TransferSyntaxUID);
        explicitVR = tsuid == null ? explicit : !UID.ImplicitVRLittleEndian.equals(tsuid);
        return fmi;
    }

    /** Reads the rest of the stream as one data set. */
    public Attributes readDataset() throws IOException {
        load();
        Attributes attrs = new Attributes();
        readItem(attrs, buf.length);
        return attrs;
    }

    private void load() throws IOException {
        if (buf == null) {
            buf = in.readAllBytes();
        }
    }

    /** Reads elements up to end, or to an item delimitation when the item's length is undefined. */
    private void readItem(Attributes attrs, int end) throws IOException {
        while (pos < end) {
            if (readElement(attrs) == Tag.ItemDelimitationItem) {
                return;
            }
        }
    }

    private int readElement(Attributes attrs) throws IOException {
        int tag = readTag();
        if ((tag >>> 16) == 0xFFFE) {
            readInt();
            return tag;
        }
        VR vr;
        int length;
        if (explicitVR) {
            int code = readShort();
            vr = VR.valueOf((code & 0xFF) << 8 | code >> 8);
            if (vr.headerLength() == 12) {
                pos += 2;
                length = readInt();
            } else {
                length = readShort();
            }
        } else {
            vr = ElementDictionary.vrOf(tag, null);
            length = readInt();
            if (length == -1 && vr == VR.UN) {
                vr = VR.SQ;
            }
        }
        if (vr == VR.SQ) {
            readSequence(attrs.newSequence(tag, 1), length);
        } else if (length == -1) {
            readFragments(attrs.newFragments(tag, vr, 2));
        } else {
            byte[] value = take(length);
            if ((tag & 0xFFFF) == 0) {
                return tag; // group lengths are recomputed on writing
            }
            if (vr.isStringType()) {
                String s = new String(value, StandardCharsets.UTF_8);
                int n = s.length();
                while (n > 0 && (s.charAt(n - 1) == ' ' || s.charAt(n - 1) == 0)) {
                    n--;
                }
                attrs.setString(tag, vr, s.substring(0, n));
            } else {
                attrs.setBytes(tag, vr, value);
            }
        }
        return tag;
    }

    private void readSequence(Sequence seq, int length) throws IOException {
        int end = length == -1 ? buf.length : pos + length;
        while (pos < end) {
            int tag = readTag();
            int itemLength = readInt();
            if (tag == Tag.SequenceDelimitationItem) {
                return;
            }
            Attributes item = new Attributes();
            seq.add(item);
            readItem(item, itemLength == -1 ? buf.length : pos + itemLength);
        }
    }

    private void readFragments(Fragments frags) throws IOException {
        while (true) {
            int tag = readTag();
            int length = readInt();
            if (tag == Tag.SequenceDelimitationItem) {
                return;
            }
            frags.add(take(length));
        }
    }

    private byte[] take(int length) throws IOException {
        if (length < 0 || pos + length > buf.length) {
            throw new EOFException();
        }
        pos += length;
        return Arrays.copyOfRange(buf, pos - length, pos);
    }

    private int readTag() throws IOException {
        int group = readShort();
        return group << 16 | readShort();
    }

    private int readShort() throws IOException {
        if (pos + 2 > buf.length) {
            throw new EOFException();
        }
        pos += 2;
        return readShortAt(pos - 2);
    }

    private int readShortAt(int p) {
        return buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8;
    }

    private int readInt() throws IOException {
        return readShort() | readShort() << 16;
    }
}
