/*
 * Wraps a received frame as a message that also carries a recent run of scan lines, one per frame.
 * create copies the frame's header fields and data map, appends the chosen line to the shared
 * ScanBuffer and snapshots the buffer into a ScanHistory, which toBitmap draws as a grey strip
 * with one column per line.
 */
package app.dsc;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class ScanResult extends Message2 {
    public int index;
    public ScanHistory history;

    public static class ScanHistory {
        public final static int LINE_COUNT = 100;

        public ArrayList<ScanLine> lines;

        public ScanHistory(){
            lines = new ArrayList<>();
        }

        public Bitmap toBitmap(){
            // The strip is LINE_COUNT pixels wide and LENGTH tall, with row j, column i stored at
            // j × LINE_COUNT + i. With 30 lines the offset is 70: the lines fill columns 70..99
            // oldest first, and columns 0..69 stay 0, which is fully transparent. Each line must
            // hold at least LENGTH bytes.
            int[] colors = new int[ScanLine.LENGTH * LINE_COUNT];
            int offset = 0;
            if(lines.size() < LINE_COUNT){
                offset = LINE_COUNT - lines.size();
            }
            for(int i = offset; i < LINE_COUNT; i++){
                byte[] bytes = lines.get(i - offset).getBytes();
                for(int j = 0; j < ScanLine.LENGTH; j++){
                    short val = (short)(bytes[j] & 0xff);
                    int color = (val << 16) | (val << 8) | val | 0xff000000;
                    colors[(j * LINE_COUNT) + i] = color;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(colors, LINE_COUNT, ScanLine.LENGTH, Bitmap.Config.ARGB_8888);
            return bmp;
        }

        public void addLine(ScanLine scanLine){
            lines.add(scanLine);
            if(lines.size() > LINE_COUNT){
                lines.remove(0);
            }
        }

        public ArrayList<ScanLine> getLines() {
            return lines;
        }

        /**
         * index counts strip columns from one. With 30 lines, index 71 gives the oldest line and
         * 100 the newest, and anything below 71 returns null.
         */
        public Date getDate(int index){
            int start = (LINE_COUNT + 1) - lines.size();
            if(index < start){
                return null;
            }
            ScanLine line = lines.get(index - start);
            return line.getDate();
        }
    }

    public static class ScanLine {
        public final static int LENGTH = 512;
        public byte[] bytes;
        public int index;
        public Date date;

        public ScanLine(byte[] b, int i, Date d){
            date = d;
            index = i;
            bytes = b;
        }

        public Date getDate(){
            return date;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int getIndex() {
            return index;
        }
    }

    public static ScanResult create(Message2 frame, int index){
        if(frame == null){
            return null;
        }
        BData bData = (BData)frame.data.get("b_data");
        if(bData == null){
            return null;
        }
        ScanBuffer buffer;
        ScanResult result = new ScanResult();
        result.date = frame.date;
        result.type = frame.type;
        result.id = frame.id;
        result.source = frame.source;
        result.target = frame.target;
        result.data = frame.data;
        result.index = index;
        buffer = ScanBuffer.getInstance();
        // Every call appends a line to the process-wide buffer, so the history holds this frame's
        // line plus up to 99 earlier ones from any caller.
        buffer.addFrame(frame, index);
        result.history = buffer.toHistory();
        return result;
    }

}
