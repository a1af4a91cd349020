package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

import java.io.Serializable;

import org.json.JSONObject;

public class MeasureItem extends GraphicItem implements Serializable {
	/**
	 * Class used as a reference for hit area
	 */
	public static class HitBox implements Serializable {
		public float x;
		public float y;
		public float width;
		public float height;

		public HitBox(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public HitBox offset(float dx, float dy, int line) {
			return new HitBox(this.x + dx, this.y + dy, this.width, line * lineOffset + 20.0f);
		}

		public boolean contains(float x, float y) {
			return this.x <= x && x < this.x + width && this.y <= y && y < this.y + height;
		}
	}
	/**
	 * Class used to identify and maintain handle information
	 */
	public static class Handle implements Serializable {
		public static final int MODE_NORMAL = 0;
		public static final int MODE_SELECTED = 1;
		public static final int MODE_PRESSED = 2;
		public static final int MODE_ACTIVE = 3;
		public static final int MODE_COUNT = 4;

		public Handle(float x0, float y0, int type0) {
			x = x0;
			y = y0;
			type = type0;
		}

		public void drawHandle(Canvas canvas, boolean isActive) {
			Bitmap b0 = USMarkView.getBitmap(type, false);
			Bitmap b1 = USMarkView.getBitmap(type, true);

			float oldWidth = b0.getWidth();
			float oldHeight = b0.getHeight();

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.setScale(GraphicItem.markSize / oldWidth, GraphicItem.markSize / oldHeight);

			// recreate the new Bitmap
			Bitmap resizedBitmap = isActive?
					Bitmap.createBitmap(b1, 0, 0, (int) oldWidth, (int) oldHeight, matrix, true):
					Bitmap.createBitmap(b0, 0, 0, (int) oldWidth, (int) oldHeight, matrix, true);

			// used to center the mark at the specified point
			float adjX = GraphicItem.markSize / 2.0f;
			float adjY = GraphicItem.markSize / 2.0f;
			canvas.drawBitmap(resizedBitmap, x - adjX, y - adjY, null);
		}

		public Handle findHandle(PointF p) {
			if(Math.abs(p.x - x) < GraphicItem.minSpacing && Math.abs(p.y - y) < GraphicItem.minSpacing) {
				return this;
			}

			return null;
		}

		public Bitmap bitmapNormal;
		public Bitmap bitmapActive;
		public float x;
		public float y;
		public int type;
	}
	public static void setBaseTextSize(float textSize) {
		baseTextSize = textSize;
		lineOffset = textSize + 2;
	}

	public boolean isFilled() {
		return false;
	}
	
	public boolean isDraggingAny() {
		return false;
	}

	public boolean isTextual() {
		return false;
	}

	public boolean isNumeric() {
		return false;
	}

	public int getLineCount() { return 1; }

	public boolean isRotatable() {
		return false;
	}
	
	public boolean isBoxed() {
		return false;
	}
	
	public boolean isTracking() {
		return false;
	}

	public boolean isLabelled() {
		return false;
	}

	public boolean isResizable() {
		return false;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public boolean isLocked() { return locked; }
	public boolean isAngleLocked() { return false; }

	public boolean isHorizontal(){ return false; }

	public boolean isMovable() { return false; }

	public boolean isReadOnly() { return false; }

	public boolean isMultiPoint() {
		return false;
	}

	public boolean isInteractive() {
		return false;
	}

	public boolean isAnimated() { return false; }

	public boolean isEditing() { return false; }

	public boolean isDashed() { return false; }

	public boolean isHighlighted() {
		return false;
	}

	public boolean isVisible() { return visible; }

	public boolean isCircular() {
		return false;
	}

	public boolean isClosedPath() {
		return false;
	}

	@Override
	public boolean isComplete() { return true; }

	public void setLocked(boolean val) { locked = val; }
	public void setVisible(boolean val) { visible = val; }

	// the bounding box of this item
	public void setHitArea(HitBox bounds, int slot0) {
		hitArea = bounds;
		slot = slot0;
	}

	public HitBox getHitArea() {
		return hitArea;
	}

	public void setScale2(float scale2_) {
		scale2 = scale2_;
	}
	
	public Handle getSelectedHandle() { return selectedHandle; }
	
	public void shiftHandle(float nx, float ny) {
		if(selectedHandle != null) {
			selectedHandle.x = nx;
			selectedHandle.y = ny;
		}
	}
	public void setRatio(float ratio0) {
		ratio = ratio0;
	}
	
	// the width HeartRateTool2 takes a cursor's x as a share of (0: the mark view's width)
	public void setViewWidth(float baseline0) {
		baseline = baseline0;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(bitmap != null && selectedHandle != null) {
			// get bitmap information
			Matrix matrix = new Matrix();
			float halfHeight = USMarkView.viewHeight/2.0f;
			float scaleWidth = halfHeight / bitmap.getWidth();
			float scaleHeight = halfHeight / bitmap.getHeight();			
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			float positionY = 10;
			if(selectedHandle.y < USMarkView.viewHeight/2){
				positionY = USMarkView.viewHeight -10 - halfHeight;
			}
			canvas.drawBitmap(newbitmap, 50, positionY, null);
						
			// Initilazation of Paint
			Paint mpaint = new Paint();
			mpaint.setAntiAlias(true);
			mpaint.setStyle(Paint.Style.FILL);
			mpaint.setColor(Color.parseColor("#009966"));			
			canvas.drawCircle(50+newbitmap.getWidth()/2.0f, positionY+newbitmap.getHeight()/2.0f, 5, mpaint);
		}
	}
	
	public void setOffsetRatio(float ratio0) {
		offsetRatio = ratio0;
	}
	
	// utility method used to look up a single parameter in a table
	public int lookupY(float x, int data[][]) {
		// check for null
		if(data == null) {
			return -1;
		}
		
		// check for trivial case
		if(data.length == 1) {
			return data[0][1];
		}
		
		// check range
		if(x < data[0][0] | x > data[data.length - 1][0]) {
			return -1;
		}
		
		// table [][0] is in increasing order; find value closest to x
		float minDiff = Math.abs(data[0][0] - x);
		int minIndex = 0;
		for(int i = 1; i < data.length; i++) {
			float diff = Math.abs(data[i][0] - x);
			if(diff < minDiff) {
				minDiff = diff;
				minIndex = i;
			}
		}
		
		// OK
		return data[minIndex][1];
	}


	// utility method used to interpolate a single parameter in a table
	public int interpolate(int[][] data, float x) {
		// check for null
		if(data == null) {
			return -1;
		}
		
		// check for trivial case
		if(data.length == 1) {
			return data[0][1];
		}
		
		// check range
		if(x < data[0][0] | x > data[data.length - 1][0]) {
			return -1;
		}
		
		// table [][0] is in increasing order; find two items encompassing x
		for(int i = 0; i < data.length; i++) {
		    int[] a = data[i];
			int[] b = a;
			if(i + 1 < data.length) {
				b = data[i + 1];
			}
			if(a[0] <= x && x <= b[0]) {
				return Math.round(a[1] + ((x - a[0]) * (b[1] - a[1])) / (b[0] - a[0]));
			}
		}
		
		return 0;
	}

	public void onAttach() {
	}
	
	public void onDetach() {
	}
	
	public int getMarkStyle() {
		return markStyle;
	}

	public void onBitmapChanged(Bitmap oldBmp, Bitmap newBmp) {
		
	}

	// the viewers' name for onBitmapChanged
	public void setBitmaps(Bitmap oldBmp, Bitmap newBmp) {
		onBitmapChanged(oldBmp, newBmp);
	}
	@Override
	public GraphicItem hitTest(PointF p) {
		return null;
	}
	
	public boolean hitTest2(PointF p) {
		return hitArea != null && hitArea.contains(p.x, p.y);
	}

	@Override
	public int getType() {
		return 1;
	}
	
	public void setMarkStyle(int markStyle) {
		this.markStyle = markStyle;
	}

	public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }

	public JSONObject toJson() { return null; }

	public void setEnabled(boolean val) { enabled = val; }
	public void setHandlePosition(float x, float y) {
		if(selectedHandle != null) {
			selectedHandle.x = x;
			selectedHandle.y = y;
		}
	}

	// the viewers' name for setHandlePosition: drags the selected handle
	public void moveTo(float x, float y) {
		setHandlePosition(x, y);
	}

	// a marker is placed once and is not kept as the item being drawn
	public boolean isMarker() { return false; }

	// a selected measure can be removed by the remove button
	public boolean isRemovable() { return true; }

	public void setCurveMode(int mode) { curveMode = mode; }

	public void setUnit(int unit0) { unit = unit0; }

	public void addPoint(PointF point) {}

	public static float baseTextSize = 14 * minSpacing;
	public static float lineOffset;
	
	public Paint paint = new Paint();
	
	public HitBox hitArea = null;					// identifies area occupied by item
	public int slot;								// measurement slot of label
	public Bitmap bitmap = null;

	// identify user's selection
	public Handle selectedHandle = null;
	public boolean selected = false;
	public float scale2 = 1;									// scale factor for screen
	public float offsetRatio = 1;
	public float ratio = 1;
	public float baseline;
	public int lineWidth = 2;
	public int markStyle;
	public boolean locked = false;
	public boolean enabled = true;
	public boolean visible = false;
	public int curveMode;									// PW curve mode when the item was added
	public int unit;										// velocity unit when the item was added
}
