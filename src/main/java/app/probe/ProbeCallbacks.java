/*
 * Groups small nested accessor interfaces through which callers read and write integer and float
 * values as narrow getter and setter sets. The outer class holds no state or logic, and each
 * nested interface is implicitly static, so implementers name it as ProbeCallbacks.Name without an
 * outer instance. Several interfaces declare identical method sets, so one implementing class can
 * satisfy more than one of them at once.
 */
package app.probe;

/**
 * Shared accessor interfaces.
 */
public class ProbeCallbacks {

    public interface IntSetterGetter {
        void setPrimaryValue(int v);

        int getSteerIndex();
    }

    public interface ThreeIntReader {
        int getLower();

        int getUpper();

        int getCodeB();
    }

    /**
     * Declares the same two methods as LevelSource, so a class implementing one can also declare
     * the other with no extra code.
     */
    public interface LevelAccessor {
        int getLevel();

        void setLevel(int v);
    }

    public interface TripleIntReader {
        int getPrimaryValue();

        int getLower();

        int getUpper();
    }

    public interface ModeAccessor {
        void setMode(int v);

        int getMode();
    }

    public interface QuadIntReader {
        int getPrimaryValue();

        int getSteerValue(int i);

        int getLower();

        int getUpper();
    }

    public interface SixIntAccessor {
        int getPosition();

        void setAlternateRight(int v);

        void setAlternateCentre(int v);

        int getIndex();

        void setAlternateLeft(int v);

        int getRange();
    }

    /**
     * The widest contract here: implementers must supply all fifteen methods, mixing int getters
     * with float depth, scale, centre and length reads, and the indexed methods take an int
     * position whose valid range the interface does not fix.
     */
    public interface SensorConfigAccessor {
        int getDepthIndex();

        int scaleAt(int i);

        int getLine();

        int getLeftValue();

        int getLower();

        float getCentreValue();

        int getUpper();

        int getMin();

        float getLength();

        float getDepthValue(int i);

        float getCentreScaled();

        float scaledAt(int i);

        int getMax();

        int getOffset();

        int getSpan();
    }

    public interface IntSetterReader {
        void setPrimary(int v);

        int getPrimary();

        int getLower();

        int getUpper();
    }


    /**
     * Contains every IndexedIntReader method plus two indexed float factor reads, so an
     * implementer of this interface can also declare IndexedIntReader with no extra code.
     */
    public interface IntFloatReader {
        int readPrimary();

        int readSecondary();

        float readPrimaryFactorAt(int i);

        float readSecondaryFactorAt(int i);

        int readAt(int i);

        int readTertiary();
    }

    /**
     * Has FloatSupplier's getF0 plus a sample count, but does not extend it, so implementing this
     * interface does not make a class a FloatSupplier.
     */
    public interface FloatReader {
        float getF0();

        int getSampleCount();
    }

    /**
     * Same two methods as IndexSource.
     */
    public interface IndexAccessor {
        int getIndex();

        void setIndex(int v);
    }

    /**
     * Same four methods as FloatArrayProvider2 in another order; declaration order does not matter
     * to implementers, so one class can serve both.
     */
    public interface FloatArrayProvider {
        int getLower();

        int getUpper();

        float[] getRowValues(int i);

        int getRows();
    }

    public interface ZoneSetterAccessor {
        void setAlternateX0(int v);

        int getTransducer();

        int getStartLine();

        int getEndLine();

        int getLowerLimit();

        int getUpperLimit();

        /**
         * setClampedBounds replaces all four values in one call; setAlternateX0 is set on its own.
         */
        void setClampedBounds(int first, int second, int third, int fourth);
    }

    /**
     * Sixteen methods: fifteen no-argument int getters plus sampleAt, which is the only float read
     * and the only one taking an index.
     */
    public interface ProbeSettingsAccessor {
        int getMinX();

        int getMaxX();

        int getMina();

        int getMinb();

        int getMinY();

        int getMaxY();

        int getMaxb();

        int getSteerIndex();

        float sampleAt(int i);

        int getLower();

        int getX();

        int getUpper();

        int getMaxSpanX();

        int getY0Value();

        int getY();

        int getZValue();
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
        int getWallFilter();

        int getLower();

        int getUpper();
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
        float getF0();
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

    /**
     * IntSetterCallback, IntSetterReader2, IntSetterCallback2, IntCallback2 and IntSetterGetter2
     * all declare exactly setPrimaryValue and getPrimaryValue; IntCallback declares only the
     * setter, and IntSetterGetter pairs it with getSteerIndex instead.
     */
    public interface IntSetterCallback {
        void setPrimaryValue(int v);

        int getPrimaryValue();
    }

    public interface ThresholdAccessor {
        int getIndex();

        int getValue(int i);

        float getScale(int i);

        int getRange(int i);
    }

    public interface IntCallback {
        void setPrimaryValue(int v);
    }

    public interface ValueSetterGetter {
        void setAlternateValue(int v);

        int getCode();
    }

    public interface IntReaderCounter {
        int getIndex();

        int getValue(int i);

        int getLower();

        int getUpper();
    }

    public interface IntSetterReader2 {
        void setPrimaryValue(int v);

        int getPrimaryValue();
    }

    public interface FloatArrayProvider2 {
        float[] getRowValues(int i);

        int getLower();

        int getUpper();

        int getRows();
    }

    public interface IntSetterCallback2 {
        void setPrimaryValue(int v);

        int getPrimaryValue();
    }

    /**
     * Pairs getGain with getLower and getUpper, the same two getters IntTripleReader combines with
     * getWallFilter.
     */
    public interface TripleIntReader2 {
        int getGain();

        int getLower();

        int getUpper();
    }

    public interface IntCallback2 {
        void setPrimaryValue(int v);

        int getPrimaryValue();
    }

    public interface IntSetterGetter2 {
        void setPrimaryValue(int v);

        int getPrimaryValue();
    }
}
