/*
 * Treats a list of TextAnnotation children, which may themselves be groups, as one annotation,
 * forwarding update, draw, hit testing and completeness to each child in insertion order. addChild
 * creates the list lazily, and every method accepts a null list.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

public class ShapeGroup extends TextAnnotation {
    public ArrayList<TextAnnotation> children;

    @Override
    public void update() {
        if (children != null)
            for (int i = 0; i < children.size(); i++)
                children.get(i).update();
    }

    @Override
    public void draw(Canvas canvas) {
        if (children != null)
            for (int i = 0; i < children.size(); i++)
                children.get(i).draw(canvas);
    }

    @Override
    public GraphicItem hitTest(PointF point) {
        if (children == null)
            return null;

        for (int i = 0; i < children.size(); i++) {
            GraphicItem item = children.get(i).hitTest(point);

            if (item != null)
                return item;
        }
        return null;
    }

    @Override
    public boolean isComplete() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).isComplete() == false)
                    return false;
            }
        }

        return true;
    }

    public void addChild(TextAnnotation child) {
        // The list is created even for a null child, which is then skipped.
        if (children == null)
            children = new ArrayList<TextAnnotation>();

        if (child != null)
            children.add(child);
    }

    public int getChildCount() {
        if (children != null)
            return children.size();
        else
            return 0;
    }

    public void clearChildren() {
        if (children != null)
            children.clear();
    }

    public void removeChild(TextAnnotation child) {
        if (child != null && children != null) {
            for (int i = 0; i < children.size(); i++) {
                // Compares references, so an equal but distinct child is not removed, and only the
                // first copy of a duplicate goes.
                if (children.get(i) == child) {
                    children.remove(i);
                    break;
                }
            }
        }
    }

}
