package app.probe;

/**
 * Shared accessor interfaces.
 */
public class ProbeCallbacks {

    /**
     * These interfaces only pass ints and floats through getters and setters and hold no logic.
     * Several repeat the same methods under another name, such as LevelAccessor and LevelSource,
     * IndexAccessor and IndexSource, or TripleIntReader and PointReader. They stay separate types,
     * so an object implementing one cannot be passed where the other is expected.
     */
    public interface IntSetterGetter {
        void set(int v);

        int get();
    }

    public interface ThreeIntReader {
        int readFirst();

        int readSecond();

        int readThird();
    }

    public interface LevelAccessor {
        int getLevel();

        void setLevel(int v);
    }

    public interface TripleIntReader {
        int readX();

        int readY();

        int readZ();
    }

    public interface ModeAccessor {
        void setMode(int v);

        int getMode();
    }

    /**
     * Mixes fixed readers with the indexed at(i), whose index bounds this interface does not
     * state.
     */
    public interface QuadIntReader {
        int first();

        int at(int i);

        int third();

        int fourth();
    }

    public interface SixIntAccessor {
        int getFirstSetting();

        void setFirstSetting(int v);

        void setSecondSetting(int v);

        int getSecondSetting();

        void setThirdSetting(int v);

        int getThirdSetting();
    }

    public interface SensorConfigAccessor {
        int getFirstConfig();

        int getConfigAt(int i);

        int getSecondConfig();

        int getThirdConfig();

        int getFourthConfig();

        float getFirstConfigFactor();

        int getFifthConfig();

        int getSixthConfig();

        float getSecondConfigFactor();

        float getFirstConfigFactorAt(int i);

        float getThirdConfigFactor();

        float getSecondConfigFactorAt(int i);

        int getSeventhConfig();

        int getEighthConfig();

        int getNinthConfig();
    }

    public interface IntSetterReader {
        void setValue(int v);

        int readValue();
    }

    public interface IntFloatReader {
        int readPrimary();

        int readSecondary();

        float readPrimaryFactorAt(int i);

        float readSecondaryFactorAt(int i);

        int readAt(int i);

        int readTertiary();
    }

    public interface FloatReader {
        float readFloat();

        int readInt();
    }

    public interface IndexAccessor {
        int getIndex();

        void setIndex(int v);
    }

    public interface FloatArrayProvider {
        int getArrayFirst();

        int getArraySecond();

        /**
         * Returns an array rather than single values, so whether changes to it are seen elsewhere
         * depends on the implementation.
         */
        float[] getArray(int i);

        int getArrayThird();
    }

    public interface ZoneSetterAccessor {
        void setMode(int v);

        int getFirstValue();

        int getSecondValue();

        int getThirdValue();

        int getMode();

        int getFourthValue();

        /**
         * setValues replaces all four values in one call; setMode is set on its own.
         */
        void setValues(int first, int second, int third, int fourth);
    }

    public interface ProbeSettingsAccessor {
        int getFifthSetting();

        int getSixthSetting();

        int getSeventhSetting();

        int getEighthSetting();

        int getNinthSetting();

        int getTenthSetting();

        int getEleventhSetting();

        int first();

        float factorAt(int i);

        int getTwelfthSetting();

        int third();

        int getThirteenthSetting();

        int getFourteenthSetting();

        int getFifteenthSetting();

        int fourth();

        int getSixteenthSetting();
    }

    public interface ValueAccessor {
        void setValue(int v);

        int readValue();
    }

    public interface IndexedIntReader {
        int readPrimary();

        int readSecondary();

        int readAt(int i);

        int readTertiary();
    }

    public interface StateAccessor {
        void setState(int v);

        int getState();
    }

    public interface IntTripleReader {
        int getFirstEntry();

        int getSecondEntry();

        int getThirdEntry();
    }

    public interface LevelSource {
        int getLevel();

        void setLevel(int v);
    }

    public interface PointReader {
        int readX();

        int readY();

        int readZ();
    }

    public interface FloatSupplier {
        float readFloat();
    }

    public interface IndexSource {
        int getIndex();

        void setIndex(int v);
    }

    public interface FloatArraySource {
        int getArrayFirst();

        int getArraySecond();

        float[] getArray(int i);

        int getArrayThird();
    }
}
