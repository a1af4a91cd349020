/*
 * Builds a frame's displayable scan image and overlay from the entries in its data map. Both
 * methods read the line and sample counts from the BData stored under "b_data", so that entry must
 * be present.
 */
package app.dsc;

public class ChannelSetup {
    public static ScanImage buildImage(Message2 frame){
        BData bData = (BData)frame.data.get("b_data");
        byte[] data;
        // When an enhanced image is present, it replaces the raw one for all three kinds of image.
        if(bData.enhancedImage != null){
            data = bData.enhancedImage;
        }else{
            data = bData.image;
        }
        int lineCount = bData.lineCount;
        int lineLength = bData.sampleCount;
        ColorData colorData = (ColorData)frame.data.get("color_data");
        PowerData powerData = (PowerData)frame.data.get("power_data");
        // If a frame carries both colour and power data, colour wins. With neither, only the
        // B-mode bytes are drawn.
        if(colorData != null){
            return ImageBuilder.fromColor(colorData.pixels, colorData.scale, colorData.width, colorData.height,
                    colorData.offsetX, colorData.offsetY, data, lineCount, lineLength);
        }else if(powerData != null){
            return ImageBuilder.fromPower(powerData.pixels, powerData.scale, powerData.width, powerData.height,
                    powerData.offsetX, powerData.offsetY, data, lineCount, lineLength);
        }
        return ImageBuilder.fromBMode(data, lineCount, lineLength);
    }

    public static ScanOverlay buildOverlay(Message2 frame){
        BData bData = (BData)frame.data.get("b_data");
        return OverlayBuilder.build(bData.overlaySource, bData.overlayScale, bData.overlayType,
                bData.lineCount, bData.sampleCount, bData.overlayOffset);
    }
}
