/*
 * Declares small nested interfaces, each a handful of getters and setters for one kind of value:
 * an int, a String, a boolean, a String list, an int array, display metrics, dimensions, an
 * indexed spectrum and a count. There are no fields, no state and no implementations here.
 */
package app.probe;

public class ProbeContracts {
    public interface Lookup {
        int getDefault();
        int getLastIndex();
        boolean isAvailable(int i);
        String getLabel(int i);
        int getCount();
    }
    /**
     * A class that implements Value, TextValue and Switchable together ends up with three setValue
     * overloads, taking int, String and boolean. A class that implements both Lookup and
     * CountHolder has a single getCount that serves both interfaces.
     */
    public interface Value{
        int getValue5();
        void setValue(int i);
    }

    public interface StringList {
        String getLabel();
        String[] getOptions2();
    }

    public interface TextValue {
        String getValue4();
        void  setValue(String entries);
        String getMode();
    }
    public interface Ready {
        boolean isLive();
    }
    public interface Flagged {
        boolean getValue2();
        String getName(boolean enabled);
    }
    public interface Switchable {
        boolean isEnabled2();
        void setValue( boolean valid);
    }
    public interface Toggle {
        boolean isEnabled3();
        void setEnabled(boolean enabled);
    }

    public interface Metrics {
        int getWidth();
        int getHeight();
        int getOffsetX();
        int getOffsetY();
    }
    public interface IntArraySource {
        int[] getGrayMap();
    }

    public interface Spectrum {
        int getMin();
        float getLevel(int i);
        int getOutput(int i);
        int getMaxIndex();
        float getStep(int i);
        float getRatio(int i);
        int getCurrent();
    }



    public interface IndexedSource {
        int size();
        void select(int mode);
    }
    public interface Dimensions {
        int width();
        int height();
        int depth();
    }
    public interface CountHolder {
        int getCount();
        void setCount(int i);
    }


}
