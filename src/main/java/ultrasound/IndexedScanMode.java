/*
 * Settings whose mode name carries a numeric suffix and whose view is a StateTrackingProbe.
 */
package ultrasound;

public class IndexedScanMode extends ScanModeBase {

    public int index = 0;

    public IndexedScanMode(){
        super();
    }

    @Override
    public String getModeName(){
        // Example: a base name "X" with index 3 gives "X_3".
        return super.getModeName()+"_"+index;
    }


    public void setIndex(int index){
        this.index = index;
    }

    public IndexedScanMode(String prefix) {
        super(prefix);
    }



    @Override
    public ScanDevice createView(){

        ScanDevice probe = new StateTrackingProbe();

        probe.frameReader = new FrameReader(imaging.lineCount, 0);

        probe.settings = this;
        // Starts at half the line count, so 128 lines give depth 64.
        probe.setDepth(imaging.lineCount/2);

        return probe;
    }


}
