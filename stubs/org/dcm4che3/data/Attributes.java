// Stands in for org.dcm4che3.data.Attributes of the dcm4che3 library: a DICOM data set, the
// elements kept in tag order. Text values are held as strings, binary ones as little-endian
// bytes, SQ elements as a Sequence and encapsulated pixel data as Fragments.
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class Attributes {
    private static class Element {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    private final TreeMap<Integer, Element> elements = new TreeMap<Integer, Element>(Integer::compareUnsigned);

    public Attributes() {
    }

    /** Sets a text value; several values are joined by backslashes. Null is stored as empty. */
    public void setString(int tag, VR vr, String value) {
        elements.put(tag, new Element(vr, value == null ? "" : value));
    }

    public void setInt(int tag, VR vr, int... values) {
        if (vr.isStringType()) {
            setString(tag, vr, join(values.length, i -> Integer.toString(values[i])));
            return;
        }
        int size = vr == VR.US || vr == VR.SS ? 2 : 4;
        ByteBuffer bb = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            if (size == 2) {
                bb.putShort((short) v);
            } else {
                bb.putInt(v);
            }
        }
        setBytes(tag, vr, bb.array());
    }

    public void setFloat(int tag, VR vr, float... values) {
        if (vr.isStringType()) {
            setString(tag, vr, join(values.length, i -> Float.toString(values[i])));
            return;
        }
        ByteBuffer bb = ByteBuffer.allocate(values.length * (vr == VR.FD ? 8 : 4)).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) {
            if (vr == VR.FD) {
                bb.putDouble(v);
            } else {
                bb.putFloat(v);
            }
        }
        setBytes(tag, vr, bb.array());
    }

    public void setBytes(int tag, VR vr, byte[] value) {
        elements.put(tag, new Element(vr, value));
    }

    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(initialCapacity);
        elements.put(tag, new Element(VR.SQ, seq));
        return seq;
    }

    public Fragments newFragments(int tag, VR vr, int initialCapacity) {
        Fragments frags = new Fragments(initialCapacity);
        elements.put(tag, new Element(vr, frags));
        return frags;
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** The tags present, in ascending order. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (int tag : elements.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.vr;
    }

    /** The stored value: a String, byte[], Sequence or Fragments, or null when absent. */
    public Object getValue(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.value;
    }

    public Sequence getSequence(int tag) {
        Object value = getValue(tag);
        return value instanceof Sequence ? (Sequence) value : null;
    }

    /** The first value as text, or null when the element is absent or empty. */
    public String getString(int tag) {
        return getString(tag, null);
    }

    public String getString(int tag, String defVal) {
        Element e = elements.get(tag);
        if (e == null) {
            return defVal;
        }
        if (e.value instanceof String) {
            String s = (String) e.value;
            if (!e.vr.isSingleValued() && s.indexOf('\\') >= 0) {
                s = s.substring(0, s.indexOf('\\'));
            }
            s = s.trim();
            return s.isEmpty() ? defVal : s;
        }
        if (e.value instanceof byte[] && ((byte[]) e.value).length > 0) {
            ByteBuffer bb = ByteBuffer.wrap((byte[]) e.value).order(ByteOrder.LITTLE_ENDIAN);
            switch (e.vr) {
                case US: return Integer.toString(bb.getShort() & 0xFFFF);
                case SS: return Short.toString(bb.getShort());
                case UL: return Long.toString(bb.getInt() & 0xFFFFFFFFL);
                case SL: return Integer.toString(bb.getInt());
                case FL: return Float.toString(bb.getFloat());
                case FD: return Double.toString(bb.getDouble());
                default: break;
            }
        }
        return defVal;
    }

    public int getInt(int tag, int defVal) {
        String s = getString(tag);
        if (s == null) {
            return defVal;
        }
        try {
            return (int) Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    private static String join(int n, java.util.function.IntFunction<String> value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "" : "\\").append(value.apply(i));
        }
        return sb.toString();
    }
}
