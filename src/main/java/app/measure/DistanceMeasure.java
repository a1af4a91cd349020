/*
 * Measures two vertical distances on a bitmap, D1 between handles A and B and D2 between C and D,
 * and shows both in millimetres with their ratio. Handles are placed by addPoint in the order A,
 * B, C, D, or created at default spots on the first draw. hitTest picks the handle to drag. draw
 * then re-aligns that handle's partner, draws the guide line, handles and labels, and finally the
 * measurement text. Selection lives in the inherited selected, selectedHandle and hitArea fields.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.measurekit.USMarkView;

public class DistanceMeasure  extends MeasureItem {
   /**
    * A and B are the ends of the first distance, C and D the ends of the second; each stays null
    * until addPoint or the first draw creates it.
    */
   public Handle pointA = null;
   public Handle pointB = null;
   public Handle pointC = null;
   public Handle pointD = null;

   @Override
   public void onBitmapChanged(Bitmap oldBitmap,Bitmap newBitmap) {
      super.onBitmapChanged(oldBitmap,newBitmap);
   }

   @Override
   public void update() {
      // Clearing both selection flags stops any handle being highlighted or realigned on later
      // draws.
      selectedHandle = null;
      selected = false;
   }

   @Override
   public void draw(Canvas destCanvas) {

      super.draw(destCanvas);

      // A translucent green box marks the item body when hitTest matched it through hitTest2
      // rather than a handle.
      if (selected) {
         Paint boxPaint = new Paint();
         boxPaint.setStyle(Paint.Style.FILL);
         boxPaint.setColor(Color.argb(112, 0, 255, 0));
         destCanvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, boxPaint);
      }

      // Missing handles get default spots around the view centre, for example with an 800 by 1000
      // view: A (300,750), B (300,950), C (500,750), D (500,950).
      if (this.pointA == null) {
         this.pointA = new Handle(USMarkView.viewWidth/2f-USMarkView.viewWidth/8f, USMarkView.viewHeight*0.75f, this.markStyle);
      }

      if (this.pointB == null) {
         this.pointB = new Handle(USMarkView.viewWidth/2f-USMarkView.viewWidth/8f, USMarkView.viewHeight*0.95f, this.markStyle);
      }

      if (this.pointC == null) {
         this.pointC = new Handle(USMarkView.viewWidth/2f+USMarkView.viewWidth/8f, USMarkView.viewHeight*0.75f, this.markStyle);
      }

      if (this.pointD == null) {
         this.pointD = new Handle(USMarkView.viewWidth/2f+USMarkView.viewWidth/8f, USMarkView.viewHeight*0.95f, this.markStyle);
      }

      if (selected) {
         Paint boxPaint = new Paint();
         boxPaint.setStyle(Paint.Style.FILL);
         boxPaint.setColor(Color.argb(112, 0, 255, 0));
         destCanvas.drawRect(hitArea.x, hitArea.y, hitArea.x + hitArea.width, hitArea.y + hitArea.height, boxPaint);
      }

      Paint point_paint = new Paint();
      point_paint.setStrokeWidth(2.0f);
      point_paint.setColor(Color.WHITE);
      point_paint.setStyle(Paint.Style.STROKE);
      point_paint.setPathEffect(new DashPathEffect(new float[]{5, 15, 5, 15}, 2));

      // While a handle is held, a dashed line runs across the full view width at that handle's y.
      if (selectedHandle != null) {
         point_paint.setColor(Color.parseColor("#009966"));
         Path newPath = new Path();
         newPath.moveTo(0.0f, selectedHandle.y);
         newPath.lineTo(USMarkView.viewWidth, selectedHandle.y);
         destCanvas.drawPath(newPath, point_paint);

         // keep the two ends of each distance vertically aligned
         if (this.selectedHandle == this.pointA) {
            if (this.pointB != null){
               this.pointB.x = this.selectedHandle.x;
            }
         }
         else if (this.selectedHandle == this.pointB) {
            // Because draw runs on every frame, the partner's x keeps following the dragged
            // handle, so each pair stays vertical.
            this.pointA.x = this.pointB.x;
         }
         else if (this.selectedHandle == this.pointC) {
            if (this.pointD != null){
               this.pointD.x = this.selectedHandle.x;
            }
         }
         else if (this.selectedHandle == this.pointD) {
            this.pointC.x = this.pointD.x;
         }
      }

      // The same paint object is reused for the labels and the connecting lines between each pair.
      point_paint.setTextSize(MeasureItem.baseTextSize * 0.8f);
      point_paint.setStyle(Paint.Style.FILL);
      point_paint.setColor(Color.WHITE);

      if (pointA != null) {
         pointA.drawHandle(destCanvas, pointA == this.selectedHandle);
         // The label sits 40 px right of and 20 px below its handle.
         destCanvas.drawText("D1", pointA.x+40f, pointA.y+20f, point_paint);
      }

      if (pointB != null) {
         pointB.drawHandle(destCanvas, pointB == this.selectedHandle);
         Path newPath = new Path();
         newPath.moveTo(pointB.x, pointB.y);
         newPath.lineTo(pointA.x, pointA.y);
         destCanvas.drawPath(newPath, point_paint);
      }

      if (pointC != null) {
         pointC.drawHandle(destCanvas, pointC == this.selectedHandle);
         destCanvas.drawText("D2", pointC.x+40f, pointC.y+20f, point_paint);
      }

      if (pointD != null) {
         pointD.drawHandle(destCanvas, pointD == this.selectedHandle);
         Path newPath = new Path();
         newPath.moveTo(pointD.x, pointD.y);
         newPath.lineTo(pointC.x, pointC.y);
         destCanvas.drawPath(newPath, point_paint);
      }

      drawDistances(destCanvas);
   }

   @Override
   public boolean isAnimated() {
      return true;
   }

   @Override
   public int getLineCount() {
      // Three text lines are reported: D1, D2 and the ratio.
      return 3;
   }

   @Override
   public boolean isComplete() {
      // True only once all four handles exist.
      boolean result = this.pointA != null && this.pointB != null && this.pointC != null && this.pointD != null;
      return result;
   }

   @Override
   public void addPoint(PointF touchPoint) {

      // Each call fills the first null handle in A, B, C, D order; later touches after all four
      // exist are ignored.
      if (this.pointA == null) {
         this.pointA = new Handle(touchPoint.x,touchPoint.y, this.markStyle);
         this.selectedHandle = null;
      }
      else if (this.pointB == null) {
         this.pointB =  new Handle(touchPoint.x,touchPoint.y, this.markStyle);
         // B's touch also moves A to the same x so the first distance is purely vertical.
         this.pointA.x = touchPoint.x;
         this.selectedHandle = null;
      }
      else if (this.pointC == null) {
         // The second pair uses markStyle minus one, so its handles look different from the first
         // pair's.
         this.pointC = new Handle(touchPoint.x, touchPoint.y, this.markStyle-1);
         this.selectedHandle = null;
      }
      else if (this.pointD == null) {
         this.pointD = new Handle(touchPoint.x, touchPoint.y, this.markStyle-1);
         this.pointC.x = touchPoint.x;
         this.selectedHandle = null;
      }
   }

   private void drawDistances(Canvas destCanvas) {

      if (pointA == null || pointB == null || pointC == null || pointD == null) {
         return;
      }

      Paint text_paint = new Paint();
      text_paint.setColor(Color.WHITE);
      text_paint.setStrokeWidth(2);
      text_paint.setStyle(Paint.Style.FILL);
      text_paint.setTextSize(MeasureItem.baseTextSize);

      // The label text is looked up by resource name at runtime, so the resource must exist in the
      // app package.
      int resId = appContext.getResources().getIdentifier("human_distance", "string", appContext.getPackageName());

      // Only the vertical gap counts, scaled by scale2 into mm; for example, y 750 and 950 with
      // scale2 0.1 give 20.0, and round(x*10)/10 keeps one decimal.
      float firstDistance = Math.abs(pointB.y - pointA.y) * scale2;
      String text = appContext.getResources().getString(resId) + "1: " + Math.round(firstDistance * 10) / 10f + "mm";
      // The text lines are stacked inside hitArea at one, two and three lineOffsets.
      destCanvas.drawText(text, this.hitArea.x + markSize / 2f, this.hitArea.y + MeasureItem.lineOffset, text_paint);

      float secondDistance = Math.abs(pointD.y - pointC.y) * scale2;
      text = appContext.getResources().getString(resId) + "2: " + Math.round(secondDistance * 10) / 10f + "mm";

      destCanvas.drawText(text, this.hitArea.x + markSize / 2f, this.hitArea.y + MeasureItem.lineOffset * 2, text_paint);

      resId = appContext.getResources().getIdentifier("human_ratio", "string", appContext.getPackageName());
      // The ratio D1/D2 is also rounded to one decimal, for example 20.0 / 8.0 gives 2.5.
      text = appContext.getResources().getString(resId) + "（D）: " + Math.round((firstDistance / secondDistance) * 10) / 10f;
      destCanvas.drawText(text, this.hitArea.x + markSize / 2f, this.hitArea.y + MeasureItem.lineOffset * 3, text_paint);
   }

   @Override
   public GraphicItem hitTest(PointF hitPoint) {
      // Handles are tested D first down to A, so a later-placed handle wins when handles overlap.
      // Each test overwrites selectedHandle, leaving it null on a miss.
      if (this.pointD != null &&  (this.selectedHandle = this.pointD.findHandle(hitPoint)) != null) {
         return this;
      }

      if (this.pointC != null && (this.selectedHandle = this.pointC.findHandle(hitPoint)) != null) {
         return this;
      }

      if (this.pointB != null && (this.selectedHandle = this.pointB.findHandle(hitPoint)) != null) {
         return this;
      }

      if (this.pointA != null && (this.selectedHandle = this.pointA.findHandle(hitPoint)) != null) {
         return this;
      }

      // With no handle hit, a hit on the item body selects the whole item without a handle.
      if (super.hitTest2(hitPoint)) {
         this.selected = true;
         return this;
      }
      else {
         // A full miss clears both kinds of selection, and null tells the caller nothing was hit.
         this.selected = false;
         this.selectedHandle = null;
      }
      return null;
   }

   @Override
   public Handle getSelectedHandle() {
      // Returns the handle set by the last hitTest, or null.
      return this.selectedHandle;
   }
}
