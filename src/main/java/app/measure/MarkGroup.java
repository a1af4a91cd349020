/*
 * Keeps measurement items in a list and gives each one a mark style number taken from a pool of
 * four (0 to 3), handing the number back when the item is removed. draw stacks the children top to
 * bottom from the static sharedBounds box, placing each child below the heights of the ones before
 * it. Hit tests and completion checks walk the same list in order, and the find methods each
 * return the first child whose given predicate is true.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;

// 管理一组 MeasureItem
// 分配 mark 编号（0-3），负责绘制与命中测试
public class MarkGroup extends MeasureItem {
    public ArrayList<MeasureItem> children;
    /**
     * Static, so every MarkGroup lays out from the same box; setSharedBounds replaces it as a
     * whole.
     */
    public static MeasureItem.HitBox sharedBounds = new MeasureItem.HitBox(0,0,0,0);
    /**
     * The free numbers form a stack: entries 0 to freeCount-1 are available, and each value 0..3
     * appears there at most once.
     */
    public int[] freeIndices = { 0, 1, 2, 3 };
    public int freeCount = 4;

    public int takeFreeIndex(){
        if (freeCount > 0){
            // Pops from the top, so a fresh group hands out 3, then 2, 1 and 0, and returns -1
            // once all four are taken.
            return freeIndices[--freeCount];
        }
        return -1;
    }

    public void releaseIndex(int n){
        // Ignores -1, which a fifth child receives when the pool is empty, and any other value
        // outside 0..3.
        if (n < 0 || n > 3) return;
        if (freeCount > 0){
            // The duplicate check keeps each number in the stack only once; when all four are
            // free, any valid n is already there, so the write below never goes past index 3.
            for (int i = 0; i < freeCount; i++){
                if (n == freeIndices[i]) return;
            }
        }
        freeIndices[freeCount++] = n;
    }

    public void addChild(MeasureItem item){
        if (children == null){
            children = new ArrayList<MeasureItem>();
        }
        if (item != null){
            // A child added when the pool is empty still joins the list, with -1 as its mark
            // style.
            int slot = takeFreeIndex();
            item.setMarkStyle(slot);
            children.add(item);
        }
    }

    public void removeChild(MeasureItem child){
        if (child == null || children == null) return;
        for (int i = 0; i < children.size(); i++){
            // Matches by identity, not equals, and removes only the first matching entry.
            if (children.get(i) == child){
                // The number is released before the child leaves the list, so the next addChild
                // can reuse it.
                releaseIndex(child.getMarkStyle());
                children.remove(i);
                return;
            }
        }
    }

    public void removeAll(){
        if (children != null){
            // Each child hands its number back, so the pool holds 0..3 once each again (resetting
            // only the count left numbers twice in the array after a remove and a take).
            for (MeasureItem child : children) releaseIndex(child.getMarkStyle());
            children.clear();
        }
    }

    public static void setSharedBounds(MeasureItem.HitBox bounds){
        sharedBounds = bounds;
    }

    public static void setDefaultBounds(MeasureItem.HitBox bounds){
        setSharedBounds(bounds);
    }

    @Override
    public void update(){
        if (children == null) return;
        for (int i = 0; i < children.size(); i++){
            children.get(i).update();
        }
    }

    // 绘制节点
    @Override
    public void draw(Canvas canvas){
        if (children == null) return;
        // Every child's area is derived from the same shared box, shifted down by the heights of
        // the children before it.
        MeasureItem.HitBox box = sharedBounds;
        float cumulativeHeight = 0;
        for (int i = 0; i < children.size(); i++){
            MeasureItem child = children.get(i);
            if (i > 0){
                // Reads the previous child's height as set earlier in this same pass, so the
                // offsets run 0, h0, h0+h1: heights of 60 and 40 put the third child 100 below the
                // top.
                cumulativeHeight += children.get(i - 1).hitArea.height;
            }
            MeasureItem.HitBox childArea = box.offset(0, cumulativeHeight,
                                                       child.getLineCount());

            // The area has to be set before draw, because drawing reads hitArea; FetalAgeOverlay,
            // for example, positions its mark and text from it.
            child.setHitArea(childArea, i);
            child.draw(canvas);
        }
    }

    @Override
    public GraphicItem hitTest(PointF pt){
        if (children != null){
            for (int i = 0; i < children.size(); i++){
                // The first child in list order that reports a hit wins, so earlier children take
                // precedence where areas overlap.
                GraphicItem hit = (MeasureItem) children.get(i).hitTest(pt);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Override
    public boolean isComplete(){
        if (children != null){
            for (int i = 0; i < children.size(); i++){
                // An empty group, or one whose list was never created, counts as complete.
                if (!children.get(i).isComplete()) return false;
            }
        }
        return true;
    }

    public int childCount(){
        return children != null ? children.size() : 0;
    }

    // ===== 属性查找 =====

    public MeasureItem findPinned(){
        // Each find method below works the same way: it returns the first child in list order for
        // which the predicate called in its loop is true, or null if none is true or the list is
        // missing. Go by that predicate, not by the method name; for example, findPinned tests
        // isBoxed.
        if (children != null){
            for (MeasureItem item : children){
                if (item.isBoxed()) return item;
            }
        }
        return null;
    }

    public MeasureItem findLocked(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isTracking()) return item;
            }
        }
        return null;
    }

    public MeasureItem findHidden(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isInteractive()) return item;
            }
        }
        return null;
    }

    public MeasureItem findSelected(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isHorizontal()) return item;
            }
        }
        return null;
    }

    public MeasureItem findVisible(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isAnimated()) return item;
            }
        }
        return null;
    }

    public MeasureItem findEditable(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isEditing()) return item;
            }
        }
        return null;
    }

    public MeasureItem findFocused(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isDraggingAny()) return item;
            }
        }
        return null;
    }

    public MeasureItem findDisabled(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isRotatable()) return item;
            }
        }
        return null;
    }

    public MeasureItem findHighlighted(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isNumeric()) return item;
            }
        }
        return null;
    }

    public MeasureItem findExpanded(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isTextual()) return item;
            }
        }
        return null;
    }

    public MeasureItem findCollapsed(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isAngleLocked()) return item;
            }
        }
        return null;
    }

    public MeasureItem findDragged(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isCircular()) return item;
            }
        }
        return null;
    }

    public MeasureItem findResized(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isResizable()) return item;
            }
        }
        return null;
    }

    public MeasureItem findRotated(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isFilled()) return item;
            }
        }
        return null;
    }

    public MeasureItem findMirrored(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isMovable()) return item;
            }
        }
        return null;
    }

    public MeasureItem findAnchored(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isReadOnly()) return item;
            }
        }
        return null;
    }

    public MeasureItem findGrouped(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isLabelled()) return item;
            }
        }
        return null;
    }

    public MeasureItem findTagged(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isDashed()) return item;
            }
        }
        return null;
    }

    public MeasureItem findSnapped(){
        if (children != null){
            for (MeasureItem item : children){
                if (item.isClosedPath()) return item;
            }
        }
        return null;
    }
}
