package app.dsc;

/**
 * Builds the overlay of a frame in line/sample space from its overlay source: one byte per line
 * holding the sample (before scale, after offset) where the mark of that line sits, 0 for none.
 */
public class OverlayBuilder {

    public static ScanOverlay build(byte[] source, float scale, int type, int lineCount, int lineLength, int offset){
        ScanOverlay overlay = new ScanOverlay(type, lineCount, lineLength);
        if(source == null){
            return overlay;
        }
        for(int i = 0; i < lineCount && i < source.length; i++){
            int mark = source[i] & 0xff;
            if(mark == 0){
                continue;
            }
            int row = (int)(mark * scale) + offset;
            if(row >= 0 && row < lineLength){
                overlay.pixels[row * lineCount + i] = 0xffffff00;
            }
        }
        return overlay;
    }
}
