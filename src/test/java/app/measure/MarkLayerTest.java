package app.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarkLayerTest {
    MarkLayer layer;

    @Before
    public void setUp() {
        MeasureToolsTest.boot();
        layer = new MarkLayer();
    }

    /** What the viewers do before addItem: refuse a 5th measure, replace the older numeric one. */
    boolean place(MeasureItem item) {
        if (layer.countItems(1) >= 4) return false;
        if (layer.hasHighlighted && item.isNumeric() && layer.findHighlighted() != null) {
            layer.removeItem(layer.findHighlighted());
            layer.hasHighlighted = false;
        }
        layer.addItem(item);
        return true;
    }

    @Test
    public void atMostFourMeasuresEachWithItsOwnMark() {
        Set<Integer> marks = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            LineMeasure lm = new LineMeasure();
            assertTrue(place(lm));
            marks.add(lm.getMarkStyle());
        }
        assertEquals(Set.of(0, 1, 2, 3), marks);
        assertEquals(4, layer.countItems(1));
        assertFalse(place(new LineMeasure()));

        // a removed measure gives its mark back to the next one
        LineMeasure second = (LineMeasure) layer.marks.children.get(1);
        int freed = second.getMarkStyle();
        layer.removeItem(second);
        LineMeasure next = new LineMeasure();
        assertTrue(place(next));
        assertEquals(freed, next.getMarkStyle());

        // clearing frees all four
        layer.clearItems();
        assertEquals(0, layer.countItems(0));
        marks.clear();
        for (int i = 0; i < 4; i++) {
            LineMeasure lm = new LineMeasure();
            place(lm);
            marks.add(lm.getMarkStyle());
        }
        assertEquals(Set.of(0, 1, 2, 3), marks);
    }

    @Test
    public void aNewItemReplacesTheOlderOfItsKind() {
        DepthMeasure first = new DepthMeasure();
        place(first);
        place(new LineMeasure());
        assertTrue(layer.hasHighlighted);
        assertSame(first, layer.findHighlighted());

        DepthMeasure second = new DepthMeasure();
        place(second);
        assertEquals(2, layer.countItems(1));
        assertSame(second, layer.findHighlighted());
        assertFalse(layer.marks.children.contains(first));
        // the second depth measure takes the number the first gave back
        assertEquals(first.getMarkStyle(), second.getMarkStyle());
    }

    @Test
    public void hitTestTriesArrowsThenTextThenMeasures() {
        PointF p = new PointF(910, 30);
        LineMeasure lm = new LineMeasure();
        MeasureToolsTest.points(lm, 100, 500, 300, 500);
        layer.addItem(lm);
        TextAnnotation text = new TextAnnotation();
        text.setBounds(new MeasureItem.HitBox(900, 20, 100, 50));
        layer.addItem(text);
        ArrowLine arrow = new ArrowLine();
        arrow.addPoint(p);
        layer.addItem(arrow);
        // an arrow still waiting for its second point leaves the layer incomplete
        assertFalse(layer.isComplete());
        arrow.addPoint(new PointF(600, 600));
        assertTrue(layer.isComplete());
        // drawing lays the measure's label box out under the shared bounds, over p
        layer.draw(new Canvas(Bitmap.createBitmap(1160, 1000, Bitmap.Config.ARGB_8888)));
        assertTrue(lm.getHitArea().contains(p.x, p.y));

        assertSame(arrow, layer.hitTest(p));
        layer.removeItem(arrow);
        assertSame(text, layer.hitTest(p));
        layer.removeItem(text);
        assertSame(lm, layer.hitTest(p));
        assertTrue(lm.isSelected());
        assertNull(layer.hitTest(new PointF(5, 990)));

        // a grabbed handle follows the drag
        layer.update();
        assertSame(lm, layer.hitTest(new PointF(300, 500)));
        lm.moveTo(400, 520);
        assertEquals(400f, lm.endHandle.x, 0);
        assertEquals(520f, lm.endHandle.y, 0);
    }
}
