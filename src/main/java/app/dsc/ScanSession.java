package app.dsc;

/**
 * The scan the views show: the frame last loaded and the processor that converts it. One for the
 * app, so every view maps points with the same frame.
 */
public class ScanSession {
    public static ScanSession instance;

    public ScanProcessor processor = new ScanProcessor();

    public static synchronized ScanSession getInstance(){
        if(instance == null){
            instance = new ScanSession();
        }
        return instance;
    }

    public ScanProcessor getProcessor(){
        return processor;
    }

    /**
     * The frame whose geometry points are mapped with; the images already converted stay.
     */
    public void setFrame(Message2 frame){
        processor.frame = frame;
    }

    /**
     * A frame to draw: the images of the previous one are dropped, the new ones are converted when
     * asked for.
     */
    public void loadFrame(Message2 frame){
        processor.reset();
        processor.frame = frame;
    }

    public void reset(){
        processor.reset();
    }
}
