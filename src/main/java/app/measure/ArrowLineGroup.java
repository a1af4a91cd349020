/*
 * Treats a list of ArrowLine items as one annotation, forwarding update, draw and hitTest to each
 * arrow in insertion order. addArrow creates the list lazily, and every method accepts a null
 * list.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

public class ArrowLineGroup extends TextAnnotation {
    public ArrayList<ArrowLine> arrows;

    @Override
    public void update() {
        if (arrows != null)
            for (int i = 0; i < arrows.size(); i++)
                arrows.get(i).update();
    }

    @Override
    public void draw(Canvas canvas) {
        if (arrows != null)
            for (int i = 0; i < arrows.size(); i++)
                arrows.get(i).draw(canvas);
    }

    @Override
    public GraphicItem hitTest(PointF point) {
        if (arrows == null)
            return null;

        for (int i = 0; i < arrows.size(); i++) {
            GraphicItem item = arrows.get(i).hitTest(point);

            if (item != null)
                return item;
        }
        return null;
    }

    @Override
    public boolean isComplete() {
        if (arrows != null) {
            for (int i = 0; i < arrows.size(); i++) {
                if (arrows.get(i).isComplete() == false)
                    return false;
            }
        }

        return true;
    }

    public void addArrow(ArrowLine arrow) {
        // The list is created even when the argument is null and nothing is added.
        if (arrows == null)
            arrows = new ArrayList<ArrowLine>();

        if (arrow != null)
            arrows.add(arrow);
    }

    public int getArrowCount() {
        if (arrows != null)
            return arrows.size();
        else
            return 0;
    }

    public void clearArrows() {
        if (arrows != null)
            arrows.clear();
    }

    public void removeArrow(ArrowLine arrow) {
        if (arrow != null && arrows != null) {
            for (int i = 0; i < arrows.size(); i++) {
                // Matches by identity, not equals, and removes only the first entry if the same
                // arrow was added twice.
                if (arrows.get(i) == arrow) {
                    arrows.remove(i);
                    break;
                }
            }
        }
    }

}
