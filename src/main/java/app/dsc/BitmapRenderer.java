package app.dsc;

import android.graphics.Bitmap;

/**
 * Turns the images ScanProcessor converts into the ones shown: a B image through an orientation
 * map, the velocity codes of a colour image through a velocity map, power in orange.
 */
public class BitmapRenderer {
    public static BitmapRenderer instance;

    /**
     * Orientation maps {{xx, xy}, {yx, yy}} (entries -1, 0 or 1) turning the image about its
     * centre; the B image is drawn with the primary one, the secondary is the other orientation.
     */
    public int[][] primaryMap;
    public int[][] secondaryMap;
    /**
     * Velocity map: row 0 colours codes 1..63 towards the probe, row 1 those away from it.
     */
    public int[][] depthMap;

    public static synchronized BitmapRenderer getInstance(){
        if(instance == null){
            instance = new BitmapRenderer();
        }
        return instance;
    }

    public void setMaps(int[][] primary, int[][] secondary){
        primaryMap = primary;
        secondaryMap = secondary;
    }

    public void setDepthMap(int[][] map){
        depthMap = map;
    }

    public Bitmap renderBMode(Bitmap image){
        if(image == null || primaryMap == null){
            return image;
        }
        int w = image.getWidth(), h = image.getHeight();
        boolean turned = primaryMap[0][1] != 0;
        int outWidth = turned ? h : w, outHeight = turned ? w : h;
        int[] pixels = getPixels(image);
        int[] out = new int[pixels.length];
        for(int y = 0; y < h; y++){
            for(int x = 0; x < w; x++){
                double dx = x - (w - 1) / 2.0, dy = y - (h - 1) / 2.0;
                int outX = (int)Math.round(primaryMap[0][0] * dx + primaryMap[0][1] * dy + (outWidth - 1) / 2.0);
                int outY = (int)Math.round(primaryMap[1][0] * dx + primaryMap[1][1] * dy + (outHeight - 1) / 2.0);
                out[outY * outWidth + outX] = pixels[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * A colour image from DscProcessor holds a signed velocity code in its grey and the flow's
     * alpha; pixels without flow stay transparent.
     */
    public Bitmap renderColor(Bitmap image){
        if(image == null || depthMap == null){
            return image;
        }
        int[] pixels = getPixels(image);
        for(int i = 0; i < pixels.length; i++){
            int code = (byte)(pixels[i] >> 16);
            if(pixels[i] >>> 24 != 0 && code != 0){
                pixels[i] = code > 0 ? depthMap[0][Math.min(code, 63)] : depthMap[1][Math.min(-code, 63)];
            }
        }
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * A power image holds the power in its grey: dark to bright orange.
     */
    public Bitmap renderPower(Bitmap image){
        if(image == null){
            return null;
        }
        int[] pixels = getPixels(image);
        for(int i = 0; i < pixels.length; i++){
            int power = Math.min(255, Math.abs((byte)(pixels[i] >> 16)) * 4);
            if(pixels[i] >>> 24 != 0 && power != 0){
                pixels[i] = 0xff000000 | (power << 16) | ((power * 165 / 255) << 8);
            }
        }
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static int[] getPixels(Bitmap image){
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
