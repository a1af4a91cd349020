/*
 * Declares two callback interfaces: one reads and sets an integer depth, the other exposes a
 * preset count and three integer tables.
 */
package app.probe;

public class Callbacks {

    public interface DepthControl {
        int getDepth();

        void setDepth(int mPixelDepth4);
    }

    public interface SampleTables {
        int getPresetCount();

        int[] getTimeTable();

        int[] getLineAngles();

        int[] getFocusDepths();
    }
}
