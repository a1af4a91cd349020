/*
 * Keeps one process-wide rolling list of single scan lines, one copied from each frame given to
 * addFrame, which ScanResult snapshots as a history.
 */
package app.dsc;

import java.util.ArrayList;

public class ScanBuffer {
    public static ScanBuffer instance = new ScanBuffer();
    public ArrayList<ScanResult.ScanLine> frames = new ArrayList<>();

    public static ScanBuffer getInstance(){
        return instance;
    }

    public void addFrame(Message2 frame, int index){
        ScanResult.ScanLine line;
        BData bData = (BData) frame.data.get("b_data");
        if(index < 0){
            index = 0;
        }else if(index >= bData.lineCount - 1){
            index = bData.lineCount - 1;
        }
        byte[] bytes = new byte[bData.sampleCount];
        int start = index * bytes.length;
        // The bounds test uses the length of image even when enhancedImage is the array copied. A
        // start past that length adds nothing.
        if(start < bData.image.length) {
            if(bData.enhancedImage != null){
                System.arraycopy(bData.enhancedImage, start, bytes, 0, bytes.length);
            }else{
                System.arraycopy(bData.image, start, bytes, 0, bytes.length);
            }
            line = new ScanResult.ScanLine(bytes, index, frame.date);
            frames.add(line);
            // Holds at most 100 lines and drops the oldest first.
            if(frames.size() > 100){
                frames.remove(0);
            }
        }
    }

    public void clear(){
        frames.clear();
    }

    public ScanResult.ScanHistory toHistory(){
        ScanResult.ScanHistory history = new ScanResult.ScanHistory();
        for(int i = 0; i < frames.size(); i++){
            history.addLine(frames.get(i));
        }
        return history;
    }
}
