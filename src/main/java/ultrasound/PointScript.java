/*
 * Keeps an array of 16-bit (x, y) points in Java and mirrors it into a RenderScript Allocation
 * whose element has two I16 fields named x and y. Factory methods create the wrapper and its
 * allocation. Setters update the Java array and, when asked to send, write the changed point or
 * field to the allocation at once. syncToAllocation packs every point into a shared FieldPacker
 * and uploads it in one call. The Java array and the packer are created lazily and sized from the
 * allocation's X dimension, so an allocation must exist before any setter or sync runs.
 */
package ultrasound;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

import java.lang.ref.WeakReference;

public class PointScript extends Script.FieldBase {
    /**
     * One element of the allocation: two signed 16-bit coordinates, 4 bytes when packed.
     */
    public static class Point {
        public short x;
        public short y;

    }
    public static WeakReference<Element> __Point = new WeakReference<Element>(null);
    /**
     * Java-side copy of the points; it stays null until a setter runs, and until then the getters
     * return null or 0.
     */
    public Point[] points = null;
    /**
     * Packer sized for the whole allocation (element size times X count). packPoint and the
     * single-field setters write into it, and syncToAllocation uploads it.
     */
    public FieldPacker packer = null;
    public static PointScript createSized1D(RenderScript renderscript, int dx) {
        return createSized(renderscript, dx, Allocation.USAGE_SCRIPT);
    }
    public static PointScript createSized(RenderScript renderscript, int dx, int usage) {
        PointScript ret = new PointScript(renderscript);
        // The element comes from the constructor, so the allocation holds dx points with the x/y
        // layout.
        ret.mAllocation = Allocation.createSized(renderscript, ret.mElement, dx, usage);
        return ret;
    }
    public static PointScript createTyped2D(RenderScript renderscript, int dx, int dy) {
        return createTyped(renderscript, dx, dy, Allocation.USAGE_SCRIPT);
    }
    public static PointScript createTyped(RenderScript renderscript, int dx, int dy, int usage) {
        PointScript ret = new PointScript(renderscript);
        Type.Builder b = new Type.Builder(renderscript, ret.mElement);
        b.setX(dx);b.setY(dy);
        Type t = b.create();
        Allocation allocation = Allocation.createTyped(renderscript, t, usage);
        ret.mAllocation = allocation;
        return ret;
    }
    public static PointScript createFromBuilder(RenderScript renderscript, Type.Builder builder, int usage) {
        PointScript ret = new PointScript(renderscript);
        Type t = builder.create();
        if (t.getElement() != ret.mElement) throw new RSIllegalArgumentException("Type.Builder did not match expected element type.");
        ret.mAllocation = Allocation.createTyped(renderscript, t, usage);
        return ret;
    }
    /**
     * Field order fixes the layout: x at byte offset 0 and y at offset 2 of each 4-byte element.
     * The setX/setY packer offsets and field indices 0 and 1 rely on this order.
     */
    static public Element buildElement(RenderScript rs) {
        Element.Builder b = new Element.Builder(rs);
        b.add(Element.I16(rs), "x");
        b.add(Element.I16(rs), "y");
        return b.create();
    }
    public static Type.Builder builderFor(RenderScript rs) {
        return new Type.Builder(rs, buildElement(rs));
    }
    /**
     * Packs each point at its own offset, then uploads the whole buffer starting at element 0.
     * points and each of its entries must be non-null, since writePoint reads their fields.
     */
    public synchronized void syncToAllocation() {
        for (int i = 0; i < points.length; ++i) {
            packPoint(points[i], i);
        }
        mAllocation.setFromFieldPacker(0, packer);
    }
    /**
     * Positions the shared packer at element i and writes x then y there; with 4-byte elements, i
     * = 3 gives offset 12. Nothing is uploaded here.
     */
    public final void packPoint(Point p, int i) {
        if (packer == null) {
            packer = new FieldPacker(mElement.getBytesSize() * getType().getX());
        }
        packer.reset(i * mElement.getBytesSize());
        writePoint(p, packer);
    }
    public final void writePoint(Point p, FieldPacker Packer) {
        Packer.addI16(p.x);
        Packer.addI16(p.y);
    }
    /**
     * Returns null if no point was ever set; an index outside the array throws.
     */
    public synchronized Point getPoint(int i) {
        if (points == null) {
            return null;
        }
        Point ret = points[i];
        return ret;
    }
    public synchronized short getX(int i) {
        if (points == null) {
            return 0;
        }
        return points[i].x;
    }
    public synchronized short getY(int i) {
        if (points == null) {
            return 0;
        }
        return points[i].y;
    }
    /**
     * Keeps the first min(old, new) points and leaves any new slots null, then resizes the
     * allocation to c elements. It returns early when the size is unchanged. If points is still
     * null, only the allocation changes.
     */
    public synchronized void resize(int c) {
        int oc = 0;
        if (points != null) {
            oc = points.length;
            int cp = Math.min(oc, c);
            if (c == oc) {
                return;
            }
            Point[] cc = new Point[c];
            System.arraycopy(points, 0, cc, 0, cp);
            points = cc;
        }
        getAllocation().resize(c);
        // An existing packer is rebuilt for the new X count so later offsets fit; a null packer
        // stays null until first use.
        if (packer != null) {
            packer = new FieldPacker(mElement.getBytesSize() * getType().getX());
        }
    }
    /**
     * With send, the point is packed into the shared packer and also written alone through a
     * one-element packer to slot i. The allocation then changes without re-uploading the other
     * points.
     */
    public synchronized void setPoint(Point p, int i, boolean send) {
        if (points == null) {
            points = new Point[getType().getX()];
        }
        points[i] = p;
        if (send) {
            packPoint(p, i);
            FieldPacker fp = new FieldPacker(mElement.getBytesSize());
            writePoint(p, fp);
            getAllocation().setFromFieldPacker(i, fp);
        }
    }
    public synchronized void setX(int i, short v, boolean send) {
        if (packer == null) {
            packer = new FieldPacker(mElement.getBytesSize() * getType().getX());
        }
        if (points == null) {
            points = new Point[getType().getX()];
        }
        // The Point is created on demand so one coordinate can be set alone; the other keeps
        // Java's default of 0.
        if (points[i] == null) {
            points[i] = new Point();
        }
        points[i].x = v;
        if (send) {
            // Mirrors the value into the shared packer at element i's x offset, then uploads just
            // that field: a 2-byte packer sent to element i, field 0.
            packer.reset(mElement.getBytesSize() * i);
            packer.addI16(v);
            
            FieldPacker fp = new FieldPacker(2);
            fp.addI16(v);
            
            getAllocation().setFromFieldPacker(i, 0, fp);
        }
    }
    public synchronized void setY(int i, short v, boolean send) {
        if (packer == null) {
            packer = new FieldPacker(mElement.getBytesSize() * getType().getX());
        }
        if (points == null) {
            points = new Point[getType().getX()];
        }
        if (points[i] == null) {
            points[i] = new Point();
        }
        points[i].y = v;
        if (send) {
            // The +2 skips the x field, matching y's place in the element; field index 1 below
            // selects y.
            packer.reset(mElement.getBytesSize() * i + 2);
            packer.addI16(v);
            
            FieldPacker fp = new FieldPacker(2);
            fp.addI16(v);
            
            getAllocation().setFromFieldPacker(i, 1, fp);
        }
    }
    /**
     * Builds only the element; one of the factory methods must then set the allocation before the
     * wrapper can be used.
     */
    public PointScript(RenderScript rs) {
        mElement = PointScript.buildElement(rs);
    }
    public PointScript(RenderScript rs, int size) {
        mElement = PointScript.buildElement(rs);
        // init from FieldBase creates an allocation of size elements.
        init(rs, size);
    }
    public PointScript(RenderScript rs, int size, int usage) {
        mElement = PointScript.buildElement(rs);
        init(rs, size, usage);
    }
}
