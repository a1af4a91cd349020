/*
 * Keeps three groups, for arrows, measurements and text annotations, and routes each item to one
 * of them by getType (3, 1 and 2). update and draw run arrows, then measurements, then text, so
 * text is painted on top; hitTest instead asks arrows, then text, then measurements, and returns
 * the first hit. addItem also raises has* flags for each predicate a new measurement reports, and
 * the find methods pass straight through to the measurement group.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * MarkLayer - 标注图层
 * 按类型管理箭头、文本与测量标注的添加、删除、绘制和命中测试。
 */
public class MarkLayer extends GraphicItem {
    public MarkGroup marks;
    public ShapeGroup secondaryGroup;
    public ArrowLineGroup primaryGroup;

    public MarkLayer(){
        marks = new MarkGroup();
        secondaryGroup = new ShapeGroup();
        primaryGroup = new ArrowLineGroup();
    }

    // ===== 属性查找 =====

    public MeasureItem findTagged(){
        return marks.findTagged();
    }

    public MeasureItem findSnapped(){
        return marks.findSnapped();
    }

    public int countItems(int type){
        // Types 3, 2 and 1 each count a single group; 0 or any other value returns the total of
        // all three.
        if(type==3) return primaryGroup.getArrowCount();
        else if(type==2) return secondaryGroup.getChildCount();
        else if(type==1) return marks.childCount();
        return secondaryGroup.getChildCount()+marks.childCount()+primaryGroup.getArrowCount();
    }

    public void removeItem(GraphicItem item){
        // A type-3 item fails the type-2 test below and falls into the else, where the type-1
        // check also fails, so only the arrow removal runs for it.
        if(item.getType()==3) primaryGroup.removeArrow((ArrowLine)item);
        if(item.getType()==2) secondaryGroup.removeChild((TextAnnotation)item);
        else{
            // Removing a measurement through marks also returns its mark style number to the pool.
            if(item.getType()==1) marks.removeChild((MeasureItem)item);
        }
    }

    @Override
    public void update(){
        primaryGroup.update();
        marks.update();
        secondaryGroup.update();
    }

    @Override
    public void draw(Canvas canvas){
        primaryGroup.draw(canvas);
        marks.draw(canvas);
        secondaryGroup.draw(canvas);
    }

    @Override
    public GraphicItem hitTest(PointF pt){
        // Arrows are asked first, so an arrow under the point takes precedence over text and
        // measurements beneath it.
        GraphicItem hit = primaryGroup.hitTest(pt);
        if(hit!=null) return hit;

        hit = secondaryGroup.hitTest(pt);
        if(hit!=null) return hit;

        return marks.hitTest(pt);
    }

    @Override
    public boolean isComplete(){
        // The layer is incomplete as soon as any one of its groups is; measurements are checked
        // first.
        if(!marks.isComplete()) return false;
        if(!secondaryGroup.isComplete()) return false;
        if(!primaryGroup.isComplete()) return false;
        return true;
    }

    /**
     * The flags are set only in addItem and are never cleared in this class, not even by
     * removeItem or clearItems, so each one records that a matching item was added at some point,
     * not that one is present now.
     */
    public boolean hasTagged = false,hasSelected  = false,hasHidden  = false,hasEditable  = false,hasVisible  = false,
    hasHighlighted  = false,hasGrouped  = false,hasRotated  = false,hasResized  = false,hasAnchored  = false,
    hasSnapped  = false,hasMirrored  = false,hasRotatable  = false,hasDragged  = false,hasPinned  = false,hasFocused  = false,
    hasExpanded  = false,hasCollapsed  = false,hasLocked = false;
    public void addItem(GraphicItem item){
        // The same chain as in removeItem: a type-3 item skips both branches below, so it only
        // lands in the arrow group.
        if(item.getType()==3) primaryGroup.addArrow((ArrowLine)item);
        if(item.getType()==2) secondaryGroup.addChild((TextAnnotation)item);
        else if(item.getType()==1){

            // The cast throws ClassCastException if a type-1 item is not a MeasureItem.
            MeasureItem measureItem = (MeasureItem)item;
            if(measureItem.isDashed()) hasTagged = true;
            if(measureItem.isHorizontal()) hasSelected = true;
            if(measureItem.isInteractive()) hasHidden = true;
            if(measureItem.isEditing()) hasEditable = true;
            if(measureItem.isAnimated()) hasVisible = true;
            if(measureItem.isNumeric()) hasHighlighted = true;
            if(measureItem.isLabelled()) hasGrouped = true;
            if(measureItem.isFilled()) hasRotated = true;
            if(measureItem.isClosedPath()) hasSnapped = true;
            if(measureItem.isResizable()) hasResized = true;
            if(measureItem.isReadOnly()) hasAnchored = true;
            if(measureItem.isMovable()) hasMirrored = true;
            if(measureItem.isRotatable()) hasRotatable = true;
            if(measureItem.isCircular()) hasDragged = true;
            if(measureItem.isBoxed()) hasPinned = true;
            if(measureItem.isDraggingAny()) hasFocused = true;
            if(measureItem.isTextual()) hasExpanded = true;
            if(measureItem.isAngleLocked()) hasCollapsed = true;
            if(measureItem.isTracking()) hasLocked = true;
            // The flags are raised before the child joins; addChild then assigns its mark style
            // number, which is -1 once four measurements are held.
            marks.addChild(measureItem);
        }
    }

    public void clearItems(){
        primaryGroup.clearArrows();
        // removeAll hands every mark number back, so measurements added after a clear again
        // receive 3, 2, 1 and 0.
        marks.removeAll();
        secondaryGroup.clearChildren();
    }

    // ===== 属性查找 =====

    public MeasureItem findPinned(){
        return marks.findPinned();
    }

    public MeasureItem findLocked(){
        return marks.findLocked();
    }

    public MeasureItem findSelected(){
        return marks.findSelected();
    }

    public MeasureItem findHidden(){
        return marks.findHidden();
    }

    public MeasureItem findVisible(){
        return marks.findVisible();
    }

    public MeasureItem findEditable(){
        return marks.findEditable();
    }

    public MeasureItem findFocused(){
        return marks.findFocused();
    }

    public MeasureItem findDisabled(){
        return marks.findDisabled();
    }

    public MeasureItem findHighlighted(){
        return marks.findHighlighted();
    }

    public MeasureItem findExpanded(){
        return marks.findExpanded();
    }

    public MeasureItem findCollapsed(){
        return marks.findCollapsed();
    }

    public MeasureItem findDragged(){
        return marks.findDragged();
    }

    public MeasureItem findResized(){
        return marks.findResized();
    }

    public MeasureItem findRotated(){
        return marks.findRotated();
    }

    public MeasureItem findMirrored(){
        return marks.findMirrored();
    }

    public MeasureItem findAnchored(){
        return marks.findAnchored();
    }

    public MeasureItem findGrouped(){
        return marks.findGrouped();
    }
}
