/*
 * Groups small nested interfaces, each a contract for reading and sometimes setting one piece of
 * device state: integer tables, counters and indexes, boolean switches and flags, float ratios and
 * sensor readings, and a table of float rows. The outer class holds no fields or methods of its
 * own and serves only as a namespace for them.
 */
package app.probe;

/**
 * 一些控制/读取接口的集合
 */
public class ControlInterfaces {

    public interface TableMapper {
        int[] getIndexTable();

        /**
         * Writes one entry by position; the array from getIndexTable is the read side of the same
         * table.
         */
        void setEntry(int index, int param);
    }

    public interface CounterSet {
        int getCountA();
        int getCountB();
        int getCountC();
        int getCountD();
        int[] getCountTable();
    }

    public interface ToggleSwitch {
        boolean isEnabled6();
        void setEnabled2(boolean yes);
    }

    public interface FlagSource {
        boolean isSet();
        int[] getValues();
    }

    public interface IndexSource {
        int getIndex();
        void setIndex(int i);
    }

    public interface ProfileTable {
        int getRows();
        int getColumns();
        float[] getRowValues(int row);
        int getDepth();
    }

    public interface DirectionControl {
        void setDirection(boolean direction);
        boolean isForward();
    }

    public interface RatioSource {
        /**
         * The boolean argument picks which of two ratios is returned, so a caller reads both by
         * calling twice.
         */
        float getRatio(boolean set1);
        boolean isActive();
    }

    public interface LevelControl {
        void setLevel(int level);
        int getLevel();
    }

    public interface CodeSource {
        int getCodeA();
        int getCodeB();
        int getCodeC();
    }

    public interface StepControl {
        void setStep(int step);
        int getStep();
    }

    public interface RangeSource {
        int getMin();
        int getMax();
        int getMid();
    }

    public interface ValveControl {
        float getFlowRate();
        boolean isOpen();
        float getPressure();
        float getTemperature();
        /**
         * Both bounds are set in one call together with the boolean flag, so a range is never
         * half-updated through this interface.
         */
        void setRange(boolean clock, float minVal, float maxVal);
    }

    public interface SensorReadings {
        float getOffsetX();
        float getOffsetY();
        float getGainX();
        boolean isReady();
        float getGainY();
        float getLimitA();
        float getLimitB();
        float getLimitC();
    }
}
