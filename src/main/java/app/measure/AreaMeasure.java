/*
 * Holds and draws up to two hand-traced polygons and reports their areas and how much they differ.
 * Points fed to addPoint go into the first polygon until closeRegion closes it, then into the
 * second until it is closed too, and each closeRegion call appends that polygon's start point so
 * the stored list forms a closed ring. draw traces each ring as a dashed polyline, then
 * drawAreaLabels computes the areas with polygonArea and prints up to three label lines inside
 * hitArea. The measure counts as complete only once the second polygon is closed.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The first* fields describe the first polygon and the second* fields the second; each *Start is
 * the first point added and is appended again on close.
 */
public class AreaMeasure extends MeasureItem{
	public List<PointF> firstPoints;
	public boolean firstClosed=false;
    public PointF firstStart;
	public List<PointF> secondPoints;
	public boolean secondClosed=false;
	public PointF secondStart;
	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean isHighlighted() {
		return true;
	}
	
	@Override
	public void draw(Canvas c){
		// The white colour set here is always replaced by the per-polygon colour before any path
		// is stroked.
		Paint linePaint=new Paint();
		linePaint.setStrokeWidth(2);
		linePaint.setColor(0xFFFFFFFF);
		linePaint.setStyle(Paint.Style.STROKE);
		PathEffect dashEffect = new DashPathEffect(new float[] { 10, 10, 10, 10 }, 2);
		linePaint.setPathEffect(dashEffect);

        if (firstPoints!=null) {
            linePaint.setColor(Color.parseColor("#FF7F00"));
            Path p = new Path();
			// No explicit close is needed: after closeRegion the last stored point equals the
			// first, so the polyline ends where it began.
			p.moveTo(firstPoints.get(0).x, firstPoints.get(0).y);
            for (int i=1;i<firstPoints.size();i++){
                PointF next = firstPoints.get(i);
                p.lineTo(next.x,next.y);
            }
            c.drawPath(p, linePaint);
        }
        if (secondPoints!=null) {
            linePaint.setColor(Color.parseColor("#EEB422"));
			Path p = new Path();
			p.moveTo(secondPoints.get(0).x, secondPoints.get(0).y);
			for (int i=1;i<secondPoints.size();i++){
				PointF next = secondPoints.get(i);
				p.lineTo(next.x,next.y);
			}
			c.drawPath(p, linePaint);
		}
		drawAreaLabels(c);
	}
	
	private void drawAreaLabels(Canvas c){
		if (selected){
			Paint textBackPaint=new Paint();
			textBackPaint.setStyle(Paint.Style.FILL);
			textBackPaint.setColor(0x7000FF00);
			c.drawRect(hitArea.x, hitArea.y, hitArea.x+hitArea.width, hitArea.y+hitArea.height, textBackPaint);
		}
		Paint textPaint=new Paint();
		textPaint.setColor(0xffffffff);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(baseTextSize);
		float area1 = 0;
		float area2 = 0;

        if (firstPoints!=null) {
            // The shoelace area is in squared pixel units, so it is scaled by scale2 twice and
            // divided by 100 to give the value printed as cm².
            area1=polygonArea(firstPoints)* scale2 * scale2 / 100f;
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.parseColor("#FF7F00"));
			int m1ID=appContext.getResources().getIdentifier("area1", "string", appContext.getPackageName());
            // Math.round(x*100)/100f keeps two decimals, e.g. 12.3456 becomes 1235/100 = 12.35.
            c.drawText(appContext.getResources().getString(m1ID)+": "+Math.round(area1*100f)/100f+"cm\u00B2",hitArea.x+ GraphicItem.markSize/2f, hitArea.y+lineOffset,textPaint);
        }
		if (secondPoints!=null) {
			area2=polygonArea(secondPoints)* scale2 * scale2 / 100f;
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.parseColor("#EEB422"));
			int m2ID=appContext.getResources().getIdentifier("area2", "string", appContext.getPackageName());
			c.drawText(appContext.getResources().getString(m2ID)+": "+Math.round(area2*100f)/100f+"cm\u00B2",hitArea.x+ GraphicItem.markSize/2f, hitArea.y+lineOffset*2,textPaint);
		}
		// The reduction line appears only when both areas are positive, which also rules out a
		// division by zero below.
		if (area1>0&&area2>0){
			//riduzione dell'area
			int riduzioneArea=(int)((Math.max(area1, area2)-Math.min(area1, area2))/ Math.max(area1, area2)*100);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(0xFFFFFFFF);
			int riduzione=appContext.getResources().getIdentifier("riduz_area", "string", appContext.getPackageName());
			c.drawText(appContext.getResources().getString(riduzione)+": "+riduzioneArea+"%",hitArea.x+ GraphicItem.markSize/2f, hitArea.y+lineOffset*3,textPaint);
		}

	}
	
	@Override
	public GraphicItem hitTest(PointF touchedPt){
		if (super.hitTest2(touchedPt)){
			selected=true;
			return this;
		}else{
			selected=false;
			return null;
		}
	}

	
	@Override
	public boolean isComplete() {
		// The first polygon alone never completes the measure; the second must be closed.
		return (secondPoints!=null&&secondClosed);
	}

	// Shoelace formula over consecutive points
	public float polygonArea(List<PointF> points) {
		if (points.size() < 3) {
			return 0;
		}
		int j = points.size() - 1;
		float forward = 0.0f;
		float backward = 0.0f;
		for (int i = 0; i < j; i++) {
			PointF i0 = points.get(i);
			PointF i1 = points.get(i+1);
			forward += i0.x * i1.y;
			backward += i0.y * i1.x;
		}

		float area = (forward - backward) / 2;
		if (area < 0) {
			area = -area;
		}
		return area;

	}

	/**
	 * Needs at least one prior addPoint for the region being closed, since that creates the list
	 * and its start point. The first call closes the first polygon, and any later call closes the
	 * second.
	 */
	public void closeRegion() {
		if (!firstClosed) {
			firstClosed = true;
            firstPoints.add(firstStart);
        }else{
			secondClosed=true;
			secondPoints.add(secondStart);
		}
	}

	@Override
	public void addPoint(PointF point) {
        // Once both polygons are closed, further points are ignored.
        if (!firstClosed) {
            if (firstPoints == null) {
                firstPoints = new ArrayList<PointF>();
                firstStart = point;
            }
            firstPoints.add(point);
		}else if (!secondClosed){
			if (secondPoints==null){
				secondPoints=new ArrayList<>();
				secondStart=point;
			}
			secondPoints.add(point);
		}
	}
	
	@Override
	public int getLineCount(){
		return 3;
	}
	

}
