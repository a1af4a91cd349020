package app.probe;

/**
 * This class only groups nested interfaces and holds no state.
 */
public class ProbeContracts {
    public interface Lookup {
        int getFirstIndex();
        int getLastIndex();
        boolean contains(int i);
        String getKey(int i);
        int getSize();
    }
    public interface Value{
        int getValue();
        void setValue(int i);
    }

    public interface StringList {
        String getLabel();
        String[] getItems();
    }

    public interface TextValue {
        String getText();
        void  setText(String entries);
    }
    public interface Ready {
        boolean isReady();
    }
    public interface Flagged {
        /**
         * Value.getValue returns int. A boolean getValue here could not coexist with it in one
         * implementing class, so the name differs.
         */
        boolean getValue2();
        String getName(boolean enabled);
    }
    public interface Switchable {
        boolean isEnabled2();
        /**
         * This overloads Value.setValue(int) by parameter type, so one class can implement both
         * interfaces.
         */
        void setValue( boolean valid);
    }
    public interface Toggle {
        boolean isEnabled3();
        void setEnabled(boolean enabled);
    }

    public interface Metrics {
        int getMinIndex();
        float getVariance();
        int getSampleCount();
        float getMean();
    }
    public interface IntArraySource {
        int[] values();
    }

    public interface Spectrum {
        int getOffset();
        int getSize();
        float getMagnitude(int i);
        int getBandStart(int i);
        int getBandCount();
        float getPower(int i);
        float getPhase(int i);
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
