/*
 * Draws a user text note, wrapped to the width of a placed box, at that box's origin. setBounds
 * must be called before anything draws or the note counts as complete. While selecting is true,
 * set by hitTest or startEditing and cleared by update, the note is not drawn, so an editor can
 * show the text in its place.
 */
package app.measure;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextAnnotation extends GraphicItem {
	public String txt;
	public MeasureItem.HitBox textBounds=null;
	public boolean selecting=false;
	/**
	 * Computed once at construction from minSpacing; setTextSize replaces it later.
	 */
	public float textSize=minSpacing*14;

	/**
	 * draw
	 */
	@Override
	public void draw(Canvas canvas){
		if (textBounds==null)
			return;
		if (selecting){
			return;
		}

		int annotateID=appContext.getResources().getIdentifier("annotate", "string", appContext.getPackageName());
		String defTxt = appContext.getResources().getString(annotateID);
		// A null or empty txt falls back to the "annotate" string resource.
		String text = (txt!=null&&txt.length()>0) ? txt : defTxt;
		TextPaint textPaint=new TextPaint();
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		// Lines wrap at the box width; the box height does not clip the text.
		StaticLayout textLayout=new StaticLayout(text,textPaint,(int)textBounds.width,Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

		// save and restore keep the translation from shifting anything drawn after this note.
		canvas.save();
		canvas.translate(textBounds.x, textBounds.y);
		textLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	public GraphicItem hitTest(PointF touchedPt){
		// Unlike the measure items, a miss does not reset selecting; only update does.
		if (textBounds!=null&&touchedPt!=null&&textBounds.contains(touchedPt.x, touchedPt.y)){
			selecting=true;
			return this;
		}else{
			return null;
		}
		
	}	
	/**
	 * Restituisce vero se l'annotazione è completa
	 */
	@Override
	public boolean isComplete(){
		return textBounds!=null;
	}

	@Override
	public int getType(){
		return 2;
	}

	public MeasureItem.HitBox getBounds(){
		return textBounds;
	}

	public String getText(){
		return txt;
	}

	@Override
	public void update(){
		selecting=false;
	}

	public void startEditing(){
		selecting=true;
	}

	public void setTextSize(float textSize){
		this.textSize=textSize;
	}

	public void setBounds(MeasureItem.HitBox hitBox){
		textBounds=hitBox;
	}

	public void setText(String txt){
		this.txt=txt;
	}
}
