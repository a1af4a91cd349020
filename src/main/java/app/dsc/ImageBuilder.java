package app.dsc;

/**
 * Builds the ScanImage of a frame from its B lines (lineCount lines of lineLength bytes each, line
 * after line) and, for colour and power frames, the Doppler region drawn over them.
 */
public class ImageBuilder {

    public static ScanImage fromBMode(byte[] lines, int lineCount, int lineLength){
        ScanImage image = new ScanImage(lineCount, lineLength);
        for(int i = 0; i < lineCount; i++){
            for(int j = 0; j < lineLength; j++){
                int index = i * lineLength + j;
                int val = index < lines.length ? lines[index] & 0xff : 0;
                image.pixels[j * lineCount + i] = 0xff000000 | (val << 16) | (val << 8) | val;
            }
        }
        return image;
    }

    /**
     * Colour pixels are signed velocities: positive ones are drawn red, negative ones blue, 0 leaves
     * the B pixel.
     */
    public static ScanImage fromColor(byte[] pixels, float scale, int width, int height, int offsetX, int offsetY,
                                      byte[] lines, int lineCount, int lineLength){
        ScanImage image = fromBMode(lines, lineCount, lineLength);
        drawRegion(image, pixels, scale, width, height, offsetX, offsetY, false);
        return image;
    }

    /**
     * Power pixels are unsigned strengths, drawn from dark to bright orange; 0 leaves the B pixel.
     */
    public static ScanImage fromPower(byte[] pixels, double scale, int width, int height, int offsetX, int offsetY,
                                      byte[] lines, int lineCount, int lineLength){
        ScanImage image = fromBMode(lines, lineCount, lineLength);
        drawRegion(image, pixels, (float)scale, width, height, offsetX, offsetY, true);
        return image;
    }

    /**
     * The region is width x height Doppler pixels (row after row), placed at (offsetX, offsetY) in
     * line/sample space, each pixel covering scale lines and samples.
     */
    static void drawRegion(ScanImage image, byte[] pixels, float scale, int width, int height,
                           int offsetX, int offsetY, boolean power){
        if(pixels == null || scale <= 0){
            return;
        }
        int spanX = (int)Math.ceil(width * scale);
        int spanY = (int)Math.ceil(height * scale);
        for(int y = 0; y < spanY; y++){
            int row = offsetY + y;
            if(row < 0 || row >= image.height){
                continue;
            }
            for(int x = 0; x < spanX; x++){
                int col = offsetX + x;
                int src = (int)(y / scale) * width + (int)(x / scale);
                if(col < 0 || col >= image.width || src >= pixels.length){
                    continue;
                }
                int color;
                if(power){
                    int val = pixels[src] & 0xff;
                    if(val == 0){
                        continue;
                    }
                    color = 0xff000000 | (val << 16) | ((val * 165 / 255) << 8);
                }else{
                    int val = pixels[src];
                    if(val == 0){
                        continue;
                    }
                    color = val > 0 ? 0xff000000 | (Math.min(255, val * 2) << 16)
                            : 0xff000000 | Math.min(255, -val * 2);
                }
                image.pixels[row * image.width + col] = color;
            }
        }
    }
}
