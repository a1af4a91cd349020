/*
 * Gives each keyed view its own output size over one shared ScanSession: forKey returns a single
 * ScanView per key. Every render method and point mapping first pushes this view's width and
 * height into the session's one processor, because all views share it. Frames are loaded into the
 * session lazily and tracked both per view and through the static loadedFrame. As a result,
 * switching frames or views reloads, while repeated renders of the same frame do not. Bitmaps pass
 * through the shared BitmapRenderer using colour maps from GridContext.
 */
package app.dsc;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

import com.calnozo.wirelessusg4.view.GridContext;

public class ScanView {
    /**
     * Shared by every view, this selects the GridContext depth map used by renderColor and
     * getColorBar.
     */
    public static int depth;
    /**
     * Holds one view per key, created on first request by forKey. This class never removes
     * entries.
     */
    public static Map<String,ScanView> instances = new HashMap<>();

    /**
     * The last frame this view loaded through a render method. setFrame leaves it unchanged.
     */
    public Message2 frame;
    /**
     * The output size pushed into the shared processor before each mapping and render. It stays 0
     * until setSize or one of its aliases succeeds.
     */
    public float width;
    public float height;
    /** The image a viewer last showed, turned as it was shown (USImageView.updateResult). */
    public Bitmap shown;
    /** The frame the shared session last loaded, by any view. */
    private static Message2 loadedFrame;

    public ScanView(){
        // makes sure the shared session exists
        ScanSession.getInstance();
    }

    public static void setDepth(int d){
        depth = d;
    }

    /**
     * A null key returns null without touching the map. Any other key always returns the same
     * instance.
     */
    public static ScanView forKey(String key) {
        if(key == null){
            return null;
        }
        ScanView view = instances.get(key);
        if(view == null){
            view = new ScanView();
            instances.put(key, view);
        }
        return view;
    }

    public boolean isValid(){
        return true;
    }

    /**
     * Passes the frame straight to the session and clears loadedFrame, so the next render method
     * reloads it even if this view rendered it last.
     */
    public void setFrame(Message2 frame){
        ScanSession.getInstance().setFrame(frame);
        loadedFrame = null;
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
    }

    public void attachFrame(Message2 frame){
        this.setFrame(frame);
    }

    public void clearFrame(){
        frame = null;
    }

    /**
     * Resets the session shared by all views, not just this one, and clears loadedFrame so that
     * any view's next render reloads. release does the same.
     */
    public void clearState(){
        ScanSession.getInstance().reset();
        loadedFrame = null;
    }

    public float getGain(){
        return ScanSession.getInstance().getProcessor().getGain();
    }

    /**
     * If either side is not positive, the previous size is kept and the method returns false, so
     * setSize(0, 10) changes nothing.
     */
    public boolean setSize(int width, int height){
        if(width <= 0 || height <= 0){
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    /**
     * setSize, under the name the viewers ask whether a frame fits their size with.
     */
    public boolean fitsSize(int width, int height){
        return setSize(width, height);
    }

    /**
     * Works the same as setSize: it stores the size when both sides are positive and reports
     * whether it did.
     */
    public boolean isInside(int width, int height){
        return setSize(width, height);
    }

    /**
     * The image a viewer last showed, else the one last converted.
     */
    public Bitmap getFrameBitmap(){
        return shown != null ? shown : getImage();
    }

    public Bitmap getBitmap(){
        return getFrameBitmap();
    }

    public float getPixelSpacing(){
        return getScale();
    }

    /** Scan point (line, sample) to pixel: mapPointBack. */
    public PointF toImagePoint(PointF point){
        return mapPointBack(point);
    }

    /** Scan point to pixel on lines steered by angle degrees: transformPoint. */
    public PointF mapPoint(PointF point, int angle){
        return transformPoint(point, angle);
    }

    /** Pixel to scan point on lines steered by angle degrees: mapPointTo. */
    public PointF toSourcePoint(PointF point, int angle){
        return mapPointTo(point, angle);
    }

    /** setSize, under the name the colour viewer's converter (GridContext.scanConverter) is sized by. */
    public boolean prepare(int width, int height){
        return setSize(width, height);
    }

    /** Scan point (line, sample) to pixel, at the frame's own depth: mapPointBack. */
    public PointF toScreen(PointF point, int depth){
        return mapPointBack(point);
    }

    /** Pixel to scan point (line, sample): toScreenPoint. */
    public PointF toImage(PointF point){
        return toScreenPoint(point);
    }

    /** Forgets the frame last converted, so the next conversion loads it again. */
    public void refresh(){
        clearFrame();
    }

    /**
     * The velocity scale of the colour map, one pixel wide: the fastest flow towards the probe at
     * the top, no flow in the middle, the fastest away at the bottom. One map serves every
     * colourMap (GridContext.getDepthMap).
     */
    public Bitmap getColorBar(int colorMap){
        // With 128 codes the bar is 256 pixels tall. map[0][127] lands at pixel 0 and map[0][0] at
        // 127; map[1][0] lands at 128 and map[1][127] at 255. Both code-0 entries therefore meet
        // in the middle.
        int[][] map = GridContext.getInstance().getDepthMap(depth);
        int codes = map[0].length;
        int[] pixels = new int[codes * 2];
        for(int code = 0; code < codes; code++){
            pixels[codes - 1 - code] = map[0][code];
            pixels[codes + code] = map[1][code];
        }
        return Bitmap.createBitmap(pixels, 1, codes * 2, Bitmap.Config.ARGB_8888);
    }

    /**
     * Applies the same check with the same effect as setSize.
     */
    public boolean setSizeChecked(int width, int height, int outOfRangeFlag){
        if(width <= 0 || height <= 0){
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    public PointF mapPointTo(PointF point, int mode){
        // Each mapping method pushes this view's size first, because the processor is shared and
        // another view may have left its own size there.
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
        return ScanSession.getInstance().getProcessor().mapPointTo(point, mode);
    }

    public PointF transformPoint(PointF point, int flags){
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
        return ScanSession.getInstance().getProcessor().transformPoint(point, flags);
    }

    public Bitmap renderBMode(Message2 frame){
        return renderBModeWith(frame,false);
    }

    /**
     * Reloads only when the frame reference differs, by identity rather than equals, from this
     * view's last frame or the frame the shared session last loaded. flip swaps
     * the primary and secondary maps.
     */
    public Bitmap renderBModeWith(Message2 frame, boolean flip){
        // Two checks are needed: this.frame catches a new frame for this view, and loadedFrame
        // catches another view having loaded something else since. For example, view A renders F,
        // view B renders G, then A renders F again. A's frame is still F but loadedFrame is G, so
        // F is reloaded.
        if(this.frame != frame || loadedFrame != frame){
            this.frame = frame;
            ScanSession.getInstance().loadFrame(frame);
            loadedFrame = frame;
        }
        ScanProcessor processor = ScanSession.instance.getProcessor();
        processor.setWidth(width);
        processor.setHeight(height);
        // The maps are set on the shared renderer on every call, because a flipped call from any
        // view leaves them swapped.
        int[][] p1 = GridContext.getInstance().getPrimaryMap();
        int[][] p2 = GridContext.getInstance().getSecondaryMap();
        if(flip){
            BitmapRenderer.getInstance().setMaps(p2, p1);
        }else{
            BitmapRenderer.getInstance().setMaps(p1, p2);
        }
        return BitmapRenderer.getInstance().renderBMode(processor.getBModeBitmap());
    }

    public Bitmap renderPower(Message2 frame){
        return renderPowerWith(frame,false);
    }

    /**
     * Uses the same loading, sizing and map set-up as renderBModeWith.
     */
    public Bitmap renderPowerWith(Message2 frame, boolean flip){
        if(this.frame != frame || loadedFrame != frame){
            this.frame = frame;
            ScanSession.getInstance().loadFrame(frame);
            loadedFrame = frame;
        }

        ScanProcessor processor = ScanSession.getInstance().getProcessor();
        processor.setWidth(width);
        processor.setHeight(height);

        int[][] p1 = GridContext.getInstance().getPrimaryMap();
        int[][] p2 = GridContext.getInstance().getSecondaryMap();

        if(flip){
            BitmapRenderer.getInstance().setMaps(p2, p1);
        }else{
            BitmapRenderer.getInstance().setMaps(p1, p2);
        }

        return BitmapRenderer.getInstance().renderBMode(processor.getBModeBitmap());
    }

    public Bitmap renderColor(Message2 frame){
        if(this.frame != frame || loadedFrame != frame){
            this.frame = frame;
            ScanSession.getInstance().loadFrame(frame);
            loadedFrame = frame;
        }

        ScanProcessor processor = ScanSession.getInstance().getProcessor();
        processor.setWidth(width);
        processor.setHeight(height);

        Bitmap newImage = processor.getColorBitmap();
        // When the processor has no colour bitmap for the loaded frame, this returns null before
        // the renderer's depth map is touched.
        if(newImage == null){
            return null;
        }

        int[][] p = GridContext.getInstance().getDepthMap(depth);

        BitmapRenderer.getInstance().setDepthMap(p);

        return BitmapRenderer.getInstance().renderColor(newImage);
    }

    public void setFlipEnabled(boolean enabled){

    }

    public PointF mapPointBack(PointF point){
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
        return ScanSession.getInstance().getProcessor().mapPointBack(point);
    }

    public PointF toScreenPoint(PointF point){
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
        return ScanSession.getInstance().getProcessor().toScreenPoint(point);
    }

    public void release(){
        ScanSession.getInstance().reset();
        loadedFrame = null;
    }

    public PointF getCenter(){
        return ScanSession.getInstance().getProcessor().getCenter();
    }

    public float getHeight(){
        return height;
    }

    public float getWidth(){
        return width;
    }

    /**
     * Millimetres per pixel of this view's image, 0 until a frame is loaded.
     */
    public float getScale(){
        ScanSession.getInstance().getProcessor().setWidth(width);
        ScanSession.getInstance().getProcessor().setHeight(height);
        return ScanSession.getInstance().getProcessor().getScale();
    }

    public float getOffsetX(){
        // When the session has no processor, the offset falls back to 0.2.
        if(ScanSession.getInstance().getProcessor() == null){
            return 0.2f;
        }
        return ScanSession.getInstance().getProcessor().getOffsetX();
    }

    public float getOffsetY(){
        return ScanSession.getInstance().getProcessor().getOffsetY();
    }

    public Bitmap getImage(){
        // Falls back to ScanProcessor.defaultProcessor when the session has none. Nothing is
        // loaded and no size is pushed, so this returns the processor's image as it stands.
        ScanProcessor processor = ScanSession.instance.getProcessor();
        if(processor == null){
            processor = ScanProcessor.defaultProcessor;
        }
        return processor.getImage();
    }

    public Bitmap renderProcessed(Message2 frame){
        // Performs the same lazy load and sizing as renderBModeWith, then sends the processor's
        // power bitmap through the renderer's power path.
        if(this.frame != frame || loadedFrame != frame){
            this.frame = frame;
            ScanSession.getInstance().loadFrame(frame);
            loadedFrame = frame;
        }

        ScanProcessor processor = ScanSession.getInstance().getProcessor();
        processor.setWidth(width);
        processor.setHeight(height);

        return BitmapRenderer.getInstance().renderPower(processor.getPowerBitmap());
    }

    public float getRange(){
        return ScanSession.getInstance().getProcessor().getRange();
    }

    public Bitmap getBModeImage(boolean flip){
        ScanProcessor processor = ScanSession.instance.getProcessor();
        if(processor == null){
            processor = ScanProcessor.defaultProcessor;
        }
        // The cached B-mode bitmap is used as it is: no frame is loaded and no size is pushed,
        // though the maps are set as in renderBModeWith.
        Bitmap newImage = processor.getCachedBModeBitmap();

        int[][] ptr1 = GridContext.getInstance().getPrimaryMap();
        int[][] ptr2 = GridContext.getInstance().getSecondaryMap();
        if(flip){
            BitmapRenderer.getInstance().setMaps(ptr2, ptr1);
        }else{
            BitmapRenderer.getInstance().setMaps(ptr1, ptr2);
        }
        newImage = BitmapRenderer.getInstance().renderBMode(newImage);
        return newImage;
    }

    public Bitmap getPowerImage(){
        ScanProcessor processor = ScanSession.instance.getProcessor();
        if(processor == null){
            processor = ScanProcessor.defaultProcessor;
        }
        // Uses the cached power bitmap, with the same processor fallback as getBModeImage and
        // nothing loaded.
        Bitmap newImage = processor.getCachedPowerBitmap();
        newImage = BitmapRenderer.getInstance().renderPower(newImage);
        return newImage;
    }

    public Bitmap renderProcessedPower(Message2 frame){
        // Performs the same steps as renderProcessed.
        if(this.frame != frame || loadedFrame != frame){
            this.frame = frame;
            ScanSession.getInstance().loadFrame(frame);
            loadedFrame = frame;
        }

        ScanProcessor processor = ScanSession.instance.getProcessor();
        processor.setWidth(width);
        processor.setHeight(height);

        return BitmapRenderer.getInstance().renderPower(processor.getPowerBitmap());
    }

}
