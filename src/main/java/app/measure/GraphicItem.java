/*
 * Base type for drawable annotations, with do-nothing defaults for update, draw, hitTest and
 * isComplete and with static screen-unit values that every item shares. init must run before those
 * values are read: it keeps the context and converts 1 dp, 1 sp and 1 mm to pixels using the
 * display metrics, then derives markSize and minSpacing from them.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.TypedValue;

import java.io.Serializable;

/**
 * GraphicItem - 所有图形标注的基类
 * 包含屏幕像素换算参数。
 */
public class GraphicItem implements Serializable {

    // 图形类型枚举
    public static final int KIND_ZERO  = 0;
    public static final int KIND_ONE   = 1;  // MeasureItem 系列
    public static final int KIND_TWO   = 2;
    public static final int KIND_THREE = 3;

    /**
     * Static, so every item shares it and it is not part of an item's serialized form.
     */
    public static Context appContext;

    // 全局屏幕尺寸参数
    public static float dpUnit;
    public static float mmUnit;
    public static float markSize;
    public static float minSpacing;
    public static float spUnit;

    // 视图缩放比例
    public static float scale = 1f;


    public static void init(Context context){
        appContext = context;
        dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,context.getResources().getDisplayMetrics());
        spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,context.getResources().getDisplayMetrics());
        mmUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1,context.getResources().getDisplayMetrics());
        // markSize is 20 dp in pixels, for example 40 px on a display where 1 dp is 2 px.
        markSize = 20*dpUnit;
        // minSpacing is 4 physical millimetres on the screen.
        minSpacing = 4*mmUnit;
    }

    public static void setScale(float scale){ GraphicItem.scale = scale;  }

    // 更新状态
    public void update(){}

    // 绘制图形
    public void draw(Canvas canvas){}

    // 命中测试
    public GraphicItem hitTest(PointF pt){ return null; }

    // 是否完成
    public boolean isComplete(){ return true; }

    /**
     * MarkLayer routes items by this value: 1 to measurements, 2 to text annotations, 3 to arrows;
     * the base value 0 matches none of its add or remove branches.
     */
    public int getType() { return 0; }
}
