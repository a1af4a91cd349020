/*
 * Holds the adjustable acquisition settings of the pulse-wave and colour-power modes, one
 * ResultNode subclass per setting, each with a small control interface. Most settings keep two
 * copies of each value. One copy is written by a setter that only acts while the node is active
 * and then calls reset(). The other is written through the control interface, only acts while the
 * node is visible, and reports to the attached layout. Getters choose between the copies by the
 * visible flag, asControl hands out the node only when visible, and copyFrom pulls both copies
 * from another node of the same class before calling reset(); Angle, SingleTask and the two F0
 * sample classes hold a single value or list instead.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;
import app.probe.DeviceBase.ColorParam;

/**
 * Serves only as a namespace: every member is a static nested class or an interface, and the outer
 * class has no state of its own.
 */
public class PulseWaveParams {
    /**
     * Holds one float angle with no active or visible gating, and the constructor does not touch
     * the layout.
     */
    public static class Angle extends ResultNode {
        public float angle;

        public Angle(float angle) {
            this.label = DeviceBase.PowerParam.PW_ANGLE.toString();
            this.angle = angle;
        }

        /**
         * Notifies the layout on every call, even when the angle is unchanged, unlike the other
         * setters here, which compare first; with no layout attached the value is stored without
         * any notification.
         */
        public void setAngle(float angle) {

            this.angle = angle;

            if (this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        public float getAngle() {
            return angle;
        }
    }

    /**
     * Selects a focus row from a two-dimensional float table. primary is the active-side index,
     * written by setPrimaryValue, and alternate is the visible-side index, written by
     * setFocusPoint; getRows reports whichever side is in use. Both start at the constructor's
     * focus value.
     */
    public static class Focus extends ResultNode implements ProbeCallbacks.FloatArrayProvider, ProbeCallbacks.IntSetterCallback, FocusControl {
        /**
         * Rows are indexed by focus. lower and upper are only reported through getLower and
         * getUpper, and nothing in this class checks primary or alternate against them.
         */
        public float[][] table;
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public Focus(float[][] table, int lower, int upper, boolean active, boolean visible, int focus) {
            this.label = DeviceBase.PowerParam.PW_FOCUS.toString();
            this.table = table;
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = focus;
            this.alternate = focus;

            // A node built active starts with dirty set; an inactive one leaves the inherited
            // value untouched.
            if (active) {
                dirty = true;
            }
        }

        @Override
        public float[] getRowValues(int index) {

            // Bounds come from the table itself, not from lower and upper: for a table of 4 rows,
            // index 3 returns a row while 4 or -1 return null.
            if (index >= 0 && index < this.table.length) {
                return this.table[index];
            } else {
                return null;
            }
        }

        /**
         * Ignored entirely while inactive. When active, the children are notified before reset()
         * runs. The layout hears of the change only if the node is hidden, because a visible node
         * reports through setFocusPoint instead. There is no equality check, so repeating a value
         * still notifies and resets.
         */
        @Override
        public void setPrimaryValue(int value) {
            if (this.active) {
                this.primary = value;
                notifyChanged();
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primary;
        }

        /**
         * Public wrapper, so outside callers can push the current focus to child nodes without
         * changing it.
         */
        public void notifyChanged() {
            this.notifyChildren();
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return this.upper;
        }

        /**
         * getRowValues returns null for an index outside the table, and iterating null throws, so index
         * must be valid. An empty row divides 0 by 0 and yields NaN.
         */
        public float averageAt(int index) {
            float sum = 0.0f;
            int denom = 0;

            float[] sample = getRowValues(index);
            for (float value : sample) {
                sum += value;
                ++denom;
            }

            sum = sum / (float) denom;

            return sum;
        }

        /**
         * Returns the focus index of the side in use: with alternate 2 and primary 5, a visible
         * node returns 2 and a hidden one returns 5.
         */
        @Override
        public int getRows() {
            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        /**
         * Only takes effect while visible and only when the value differs, so setting 3 twice
         * notifies children and layout once. A visible node accepts it even while inactive, and no
         * reset() follows.
         */
        @Override
        public void setFocusPoint(int value) {
            if (this.visible && this.alternate != value) {

                this.alternate = value;
                this.notifyChanged();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getFocusPoint() {
            return this.alternate;
        }

        /**
         * Returns null for a hidden node, so callers must check before using the control. A
         * visible node returns itself, which exposes only setFocusPoint and getFocusPoint.
         */
        public FocusControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * The cast throws ClassCastException if b is another DeviceBase type. Each copy is taken
         * only when both nodes share the flag, with no range check. reset() runs whenever b is a
         * different non-null node, even if neither value moved.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                Focus other = (Focus) b;

                if (this.active && other.active) {
                    this.primary = other.primary;
                }

                if (this.visible && other.visible) {
                    this.alternate = other.alternate;
                }

                reset();
            }
        }
    }

    /**
     * Narrow view handed out by asControl that touches only the visible-side focus index.
     */
    public interface FocusControl {
        void setFocusPoint(int value);
        int getFocusPoint();
    }

    /**
     * Maps a steer index to an int from values. primaryValue is the active side and alternateValue
     * the visible side, and getSteerIndex picks between them by visible. Unlike Focus, setting the
     * primary value does not notify children.
     */
    public static class Steer extends ResultNode implements ProbeCallbacks.QuadIntReader, ProbeCallbacks.IntSetterGetter, SteerControl {
        public int[] values;
        public int lower;
        public int upper;
        public int primaryValue;
        public int alternateValue;

        public Steer(int[] value, int lower, int upper, boolean active, boolean visible, int steer) {
            this.label = DeviceBase.PowerParam.PW_STEER.toString();
            this.values = value;
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primaryValue = steer;
            this.alternateValue = steer;

            if (active) {
                dirty = true;
            }
        }

        /**
         * Stores the value without a range check; copyFrom is the only path in this class that
         * rejects indexes outside lower..upper.
         */
        @Override
        public void setPrimaryValue(int value) {

            if (this.active) {
                this.primaryValue = value;
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primaryValue;
        }

        /**
         * Checks lower..upper, not values.length, so that range must lie inside the array. With
         * lower 0 and upper 8, index 9 returns 0, which cannot be told apart from a stored 0.
         */
        @Override
        public int getSteerValue(int index) {

            if (index >= lower && index <= upper) {
                return values[index];
            } else {
                return 0;
            }
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        @Override
        public int getSteerIndex() {

            if (this.visible) {
                return this.alternateValue;
            } else {
                return this.primaryValue;
            }
        }

        /**
         * Visible-only and change-only. Unlike setPrimaryValue it does not call reset(), and it
         * has no range check.
         */
        @Override
        public void setValue(int value) {

            if (this.visible && this.alternateValue != value) {

                this.alternateValue = value;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Always returns the visible-side value, even while hidden; getSteerIndex is the getter
         * that switches by visible.
         */
        @Override
        public int getSteer() {
            return this.alternateValue;
        }

        public SteerControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * A value outside lower..upper is skipped and the old one kept. With range 0..8, a source
         * primaryValue of 12 is not copied, while its alternateValue of 4 still is if both nodes
         * are visible. reset() runs in either case.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                Steer other = (Steer) b;

                if (this.active && other.active) {

                    if (other.primaryValue >= lower && other.primaryValue <= upper) {
                        this.primaryValue = other.primaryValue;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternateValue >= lower && other.alternateValue <= upper) {
                        this.alternateValue = other.alternateValue;
                    }
                }

                reset();
            }
        }
    }

    /**
     * Visible-side view of Steer handed out by asControl.
     */
    public interface SteerControl {
        void setValue(int value);

        int getSteer();
    }

    /**
     * Indexes three parallel int arrays by the PRF index: values, floatA and floatB, all read
     * through the same lower..upper check. primary is the active side and alternate the visible
     * side.
     */
    public static class Prf extends ResultNode implements ProbeCallbacks.ThresholdAccessor, ProbeCallbacks.IntSetterReader, PrfControl {
        public int[] values;
        /**
         * These are int arrays. getScale widens floatA entries to float and getRange returns
         * floatB entries as ints.
         */
        public int[] floatA;
        public int[] floatB;
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public Prf(int[] value, int lower, int upper, int[] a, int[] b, boolean active, boolean visible, int prf) {
            this.label = DeviceBase.PowerParam.PW_PRF.toString();
            this.values = value;
            this.floatA = a;
            this.floatB = b;
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = prf;
            this.alternate = prf;

            if (active) {
                dirty = true;
            }
        }

        /**
         * Same gating as the other active-side setters: inactive calls are dropped, active ones
         * call reset(), and only hidden nodes notify the layout. The value is not range-checked.
         */
        @Override
        public void setPrimary(int value) {

            if (this.active) {
                this.primary = value;
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimary() {
            return primary;
        }

        /**
         * Returns alternate while visible and primary otherwise. The table accessors do not call
         * it, so callers pass the index to them themselves.
         */
        @Override
        public int getIndex() {

            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        /**
         * Visible-only and change-only, with no reset() and no range check, so an out-of-range
         * index is stored and then makes the table accessors return 0 for it.
         */
        @Override
        public void setPrf(int value) {

            if (this.visible && this.alternate != value) {
                this.alternate = value;
                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getPrf() {
            return alternate;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        /**
         * All three accessors share one bound, so each array needs at least upper + 1 entries.
         * With upper 5, index 5 reads the sixth entry and index 6 returns 0.
         */
        @Override
        public int getValue(int index) {

            if (index >= lower && index <= upper) {
                return values[index];
            } else {
                return 0;
            }
        }

        /**
         * The int entry is widened to float, and outside the range the int 0 becomes 0.0.
         */
        @Override
        public float getScale(int index) {

            if (index >= lower && index <= upper) {
                return floatA[index];
            } else {
                return 0;
            }
        }

        @Override
        public int getRange(int index) {

            if (index >= lower && index <= upper) {
                return floatB[index];
            } else {
                return 0;
            }
        }

        public PrfControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * Range-checked copy of each side, taken only when both nodes share the flag, followed by
         * reset() whatever was copied.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                Prf other = (Prf) b;

                if (this.active && other.active) {

                    if (other.primary >= lower && other.primary <= upper) {
                        this.primary = other.primary;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternate >= lower && other.alternate <= upper) {
                        this.alternate = other.alternate;
                    }
                }

                reset();
            }
        }
    }

    /**
     * Visible-side view of Prf handed out by asControl.
     */
    public interface PrfControl {
        void setPrf(int value);
        int getPrf();
    }

    /**
     * A plain integer gain with no table. It is the only pulse-wave parameter here whose
     * active-side setter clamps into lower..upper.
     */
    public static class Gain extends ResultNode implements ProbeCallbacks.TripleIntReader, ProbeCallbacks.IntCallback, GainControl {
        public int lower;
        public int upper;
        public int primaryValue;
        public int alternateValue;

        public Gain(int lower, int upper, boolean active, boolean visible, int gain) {

            this.label = DeviceBase.PowerParam.PW_GAIN.toString();
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primaryValue = gain;
            this.alternateValue = gain;

            if (active) {
                dirty = true;
            }
        }

        /**
         * The value is clamped before the active check. With lower 0 and upper 30, a request of 42
         * stores 30 and a request of -3 stores 0. While inactive the clamped value is discarded.
         */
        @Override
        public void setPrimaryValue(int value) {

            if (value < lower) {
                value = lower;
            }

            if (value > upper) {
                value = upper;
            }

            if (this.active) {
                this.primaryValue = value;
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primaryValue;
        }

        /**
         * Returns a boxed Integer, taken from alternateValue while visible and from primaryValue
         * otherwise.
         */
        @Override
        public Integer getValue() {

            if (this.visible) {
                return this.alternateValue;
            } else {
                return this.primaryValue;
            }
        }

        /**
         * Unlike setPrimaryValue this does not clamp, so the visible side can hold a value outside
         * lower..upper. It is change-only and does not call reset().
         */
        @Override
        public void setValue(int value) {

            if (this.visible && this.alternateValue != value) {

                this.alternateValue = value;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Always returns the visible-side value, whatever the visible flag; getValue is the getter
         * that switches.
         */
        @Override
        public int getGain() {
            return this.alternateValue;
        }

        public GainControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        /**
         * A source value outside lower..upper is not copied for either side, even though setValue
         * can store one.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                Gain other = (Gain) b;

                if (this.active && other.active) {

                    if (other.primaryValue >= lower && other.primaryValue <= upper) {
                        this.primaryValue = other.primaryValue;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternateValue >= lower && other.alternateValue <= upper) {
                        this.alternateValue = other.alternateValue;
                    }
                }

                reset();
            }
        }
    }

    public interface GainControl {
        void setValue(int value);

        int getGain();
    }

    /**
     * Holds an optional list of F0 samples and a selected index. Until setSamples runs, getF0
     * returns defaultValue and getSampleCount reports 1, so callers see a single choice.
     */
    public static class F0Samples extends ResultNode implements ProbeCallbacks.FloatReader {
        public List<Float> samples;
        /**
         * The selected sample. Only selectSample changes it, and setSamples leaves it as it is.
         */
        public int index = 0;
        public float defaultValue;

        public F0Samples(float defaultValue) {
            this.label = DeviceBase.PowerParam.PW_F0.toString();
            this.defaultValue = defaultValue;
        }

        /**
         * Once the list exists, index must lie inside it. An empty list, or a list shorter than
         * index + 1, makes get throw IndexOutOfBoundsException.
         */
        @Override
        public float getF0() {

            if (this.samples != null) {

                return samples.get(index);
            } else {
                return defaultValue;
            }
        }

        @Override
        public int getSampleCount() {

            if (this.samples != null) {
                return samples.size();
            } else {
                return 1;
            }
        }

        /**
         * Requires setSamples to have run first, since samples.size() on a null list throws
         * NullPointerException. A valid index is stored and its sample returned; any other index
         * leaves the selection alone and returns -1.0. With samples 2.5 and 3.5, index 1 returns
         * 3.5 and index 2 returns -1.0.
         */
        public float selectSample(int index) {

            if (index >= 0 && index < samples.size()) {
                this.index = index;
                return this.samples.get(index);
            } else {
                return -1.0f;
            }
        }

        /**
         * Copies the first length entries into a reused list, boxing each one. length must not
         * exceed f0Samples.length. A length of 0 leaves an empty list, after which getF0 throws.
         */
        public void setSamples(float[] f0Samples, int length) {

            if (this.samples == null) {
                this.samples = new ArrayList<Float>();
            }
            this.samples.clear();
            for (int i = 0; i < length; ++i) {
                this.samples.add(f0Samples[i]);
            }
        }
    }

    /**
     * The roles are swapped compared with Steer or Gain. primaryValue is the visible side, written
     * by setValue, and alternateValue is the active side, written by setAlternateValue.
     */
    public static class DynamicRange extends ResultNode implements ProbeCallbacks.ThreeIntReader, ProbeCallbacks.ValueSetterGetter, DynamicRangeControl {

        public int lower;
        public int upper;
        public int primaryValue;
        public int alternateValue;

        public DynamicRange(int lower, int upper, boolean active, boolean visible, int dr) {
            this.label = DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString();
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primaryValue = dr;
            this.alternateValue = dr;

            if (active) {
                dirty = true;
            }
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        /**
         * Follows the visible-first rule with the swapped fields: with primaryValue 60 and
         * alternateValue 50, a visible node returns 60 and a hidden one returns 50.
         */
        @Override
        public int getCodeB() {

            if (this.visible) {
                return this.primaryValue;
            } else {
                return this.alternateValue;
            }
        }

        /**
         * Visible-only and change-only, with no reset() and no range check; it writes
         * primaryValue, the field that getDynamicRange returns.
         */
        @Override
        public void setValue(int value) {

            if (this.visible && this.primaryValue != value) {

                this.primaryValue = value;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getDynamicRange() {
            return this.primaryValue;
        }

        /**
         * Active-side setter: inactive calls are dropped, active ones call reset(), and only a
         * hidden node notifies the layout.
         */
        @Override
        public void setAlternateValue(int value) {

            if (this.active) {
                this.alternateValue = value;
                reset();
            }

            if (this.active && !this.visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        /**
         * Always returns the active-side alternateValue, whatever the visible flag.
         */
        @Override
        public int getCode() {
            return this.alternateValue;
        }

        public DynamicRangeControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * The active pair copies alternateValue and the visible pair copies primaryValue, each
         * checked against lower..upper.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {
                DynamicRange other = (DynamicRange) b;

                if (this.active && other.active) {
                    if (other.alternateValue >= lower && other.alternateValue <= upper) {
                        this.alternateValue = other.alternateValue;
                    }
                }

                if (this.visible && other.visible) {
                    if (other.primaryValue >= lower && other.primaryValue <= upper) {
                        this.primaryValue = other.primaryValue;
                    }
                }

                reset();
            }
        }
    }

    public interface DynamicRangeControl {
        void setValue(int value);

        int getDynamicRange();
    }

    /**
     * Describes a gate through three settings, centre, left and right, each kept twice. The
     * primary fields are the visible side, set through the VolumeControl setters, and the
     * alternate fields the active side, set through the setAlternate methods. getDepthIndex,
     * getLeftValue and getLine choose between the sides by visible. getCentreValue, getStart,
     * getLength and getCentreScaled are derived from those choices together with scale.
     */
    public static class Volume extends ResultNode implements ProbeCallbacks.SixIntAccessor, ProbeCallbacks.SensorConfigAccessor, VolumeControl {

        /**
         * Both tables are indexed by the centre value through scaleAt and getDepthValue, so each
         * needs at least upper + 1 entries.
         */
        public int[] table;
        public float[] floatTable;
        public int lower;
        public int upper;
        /**
         * copyFrom checks left values against min..max, while lower..upper applies to the centre.
         */
        public int min;
        public int max;
        /**
         * offset and span are stored and returned unchanged; nothing in this class computes with
         * them.
         */
        public int offset;
        public int span;
        public int primaryCentre;
        public int alternateCentre;
        public int primaryLeft;
        public int alternateLeft;
        public int primaryRight;
        public int alternateRight;
        /**
         * Divisor in scaledAt and multiplier in getLength and getCentreScaled. In float arithmetic
         * a scale of 0 makes scaledAt return infinity or NaN.
         */
        public float scale;

        public Volume(int[] table, float[] floatTable, int lower, int upper, int min, int max, int offset, int span, boolean active, boolean visible, float scale, int center, int left, int right) {

            label = DeviceBase.PowerParam.PW_VOLUME.toString();
            this.table = table;
            this.floatTable = floatTable;
            this.lower = lower;
            this.upper = upper;
            this.min = min;
            this.max = max;
            this.offset = offset;
            this.span = span;
            this.active = active;
            this.visible = visible;
            this.primaryCentre = center;
            this.alternateCentre = center;
            this.primaryLeft = left;
            this.alternateLeft = left;
            this.primaryRight = right;
            this.alternateRight = right;
            this.scale = scale;

            if (active) {
                dirty = true;
            }
        }

        public VolumeControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * The VolumeControl getters always return the visible-side primary fields, while
         * getLeftValue, getLine and getDepthIndex switch by visible.
         */
        @Override
        public int getLeft() {
            return this.primaryLeft;
        }

        @Override
        public int getRight() {
            return this.primaryRight;
        }

        /**
         * Visible-only and change-only. It notifies the layout but not the children, and it does
         * not check the value against min..max.
         */
        @Override
        public void setLeft(int left) {
            if (this.visible && this.primaryLeft != left) {

                this.primaryLeft = left;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public void setRight(int right) {

            if (this.visible && this.primaryRight != right) {
                this.primaryRight = right;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Among the VolumeControl setters this is the only one that also notifies children, before
         * the layout.
         */
        @Override
        public void setCenter(int centre) {

            if (this.visible && this.primaryCentre != centre) {

                this.primaryCentre = centre;
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getCenter() {
            return this.primaryCentre;
        }

        @Override
        public float getCentreValue() {

            // Divides the table value at the current depth index by scale, then adds the int left
            // value. With floatTable[c] = 12, scale 2 and left 2 this gives 12 / 2 + 2 = 8.
            return this.scaledAt(this.getDepthIndex()) + this.getLeftValue();
        }

        /**
         * Selects the centre index used by getCentreValue and getStart: primaryCentre while
         * visible, alternateCentre otherwise.
         */
        @Override
        public int getDepthIndex() {
            if (this.visible) {
                return this.primaryCentre;
            } else {
                return this.alternateCentre;
            }
        }

        @Override
        public int getLine() {

            if (this.visible) {
                return this.primaryRight;
            } else {
                return this.alternateRight;
            }
        }

        @Override
        public int getLeftValue() {

            if (this.visible) {
                return this.primaryLeft;
            } else {
                return this.alternateLeft;
            }
        }

        /**
         * Like getDepthValue, this checks lower..upper and not the array bounds, and returns 0 for any
         * index outside the range.
         */
        @Override
        public int scaleAt(int index) {

            if (index >= lower && index <= upper) {
                return table[index];
            } else {
                return 0;
            }
        }

        @Override
        public float getDepthValue(int index) {

            if (index >= lower && index <= upper) {
                return floatTable[index];
            } else {
                return 0.0f;
            }
        }

        /**
         * An out-of-range index gives 0 / scale, which is 0 for any non-zero scale.
         */
        @Override
        public float scaledAt(int index) {
            return getDepthValue(index) / this.scale;
        }

        /** The table entry at the current depth index, where the gate starts. */
        public int getStart() {
            return scaleAt(getDepthIndex());
        }

        /**
         * Left times scale, with the int left promoted to float first; left 2 and scale 2 give
         * 4.0.
         */
        @Override
        public float getLength() {
            return getLeftValue() * this.scale;
        }

        /**
         * This multiplies the derived centre back by scale. Continuing the example, 8 * 2 = 16.
         * The left term is multiplied too, so the result is not getDepthValue(c) + left.
         */
        @Override
        public float getCentreScaled() {
            return getCentreValue() * this.scale;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        @Override
        public int getMin() {
            return min;
        }

        @Override
        public int getMax() {
            return max;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public int getSpan() {
            return span;
        }

        /**
         * Ignores both the visible and active flags and reacts to any changed scale by notifying
         * children and then the layout. The comparison is exact, so setting 2.0 over 2.0 does
         * nothing.
         */
        public void setScale(float scale) {
            if (this.scale != scale) {
                this.scale = scale;
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Active-side setter with no range check. Inactive calls are dropped, and only a hidden
         * node notifies the layout; children are not notified.
         */
        @Override
        public void setAlternateRight(int value) {

            if (this.active) {
                this.alternateRight = value;
                reset();
            }

            if (this.active && !this.visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        /**
         * Like getIndex and getRange, this always returns an active-side field, whatever the
         * visible flag.
         */
        @Override
        public int getPosition() {
            return this.alternateRight;
        }

        /**
         * Same gating as setAlternateRight. Because no children are notified, nodes that depend on
         * the centre learn of this change only through reset() or the layout.
         */
        @Override
        public void setAlternateCentre(int value) {

            if (this.active) {
                this.alternateCentre = value;
                reset();
            }

            if (this.active && !this.visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getIndex() {
            return this.alternateCentre;
        }

        /**
         * Like setAlternateCentre, except that a hidden active node also notifies children, and
         * that happens even when no layout is attached.
         */
        @Override
        public void setAlternateLeft(int value) {

            if (this.active) {
                this.alternateLeft = value;
                reset();
            }

            if (this.active && !this.visible) {
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getRange() {
            return this.alternateLeft;
        }

        /**
         * The centre is checked against lower..upper and the left against min..max, each on its
         * own. With centre range 0..10 and left range 1..4, a source with centre 6 and left 9
         * copies only the centre. Right values are copied without a check, and children are
         * notified after reset().
         */
        @Override
        public void copyFrom(DeviceBase b) {
            if (b != null && b != this) {

                Volume other = (Volume) b;

                if (this.active && other.active) {
                    if (other.alternateCentre >= lower && other.alternateCentre <= upper) {
                        this.alternateCentre = other.alternateCentre;
                    }

                    if (other.alternateLeft >= min && other.alternateLeft <= max) {
                        this.alternateLeft = other.alternateLeft;
                    }

                    this.alternateRight = other.alternateRight;
                }

                if (this.visible && other.visible) {
                    if (other.primaryCentre >= lower && other.primaryCentre <= upper) {
                        this.primaryCentre = other.primaryCentre;
                    }

                    if (other.primaryLeft >= min && other.primaryLeft <= max) {
                        this.primaryLeft = other.primaryLeft;
                    }

                    this.primaryRight = other.primaryRight;
                }

                reset();
                this.notifyChildren();
            }
        }
    }

    /**
     * Exposes only the visible-side primary fields, so a holder of this view never sees or changes
     * the active-side values.
     */
    public interface VolumeControl {
        void setLeft(int value);

        int getLeft();

        void setRight(int value);

        int getRight();

        void setCenter(int value);

        int getCenter();
    }

    /**
     * Counts events while a level stays above 3 and flags when the count passes limit. It has no
     * active or visible gating and never notifies the layout.
     */
    public static class SingleTask extends ResultNode {

        public int limit = 5;
        public int count;
        public boolean limitReached;
        public boolean highLevel;

        public SingleTask() {
            this.label = DeviceBase.PowerParam.PW_SINGLE_TASK.toString();
        }

        public int getLimit() {
            return this.limit;
        }

        /**
         * Reports highLevel, which updateActive sets, not the inherited active flag.
         */
        public boolean isActive() {
            return this.highLevel;
        }

        public boolean isLimitReached() {
            return this.limitReached;
        }

        public void resetCount() {
            this.limitReached = false;
            this.count = 0;
        }

        /**
         * Does not re-check the current count, so lowering the limit below it takes effect on the
         * next increment.
         */
        public void setLimit(int value) {
            this.limit = value;
        }

        public void increment() {

            ++this.count;

            // The flag is set once count exceeds limit, so with limit 5 the sixth call sets it.
            // Counting continues after that, and the flag stays set until resetCount or
            // updateActive clears it. increment counts whether or not highLevel is set.
            if (this.count > this.limit) {
                this.limitReached = true;
            }
        }

        /**
         * Only the step up into a level above 3 restarts the count; further calls at level 4 or
         * more keep it. A level of 3 or less drops highLevel and clears both count and flag, so
         * levels 5 then 6 keep counting, while 5, 2, 5 starts over.
         */
        public void updateActive(int level) {

            if (level > 3) {

                if (!this.highLevel) {
                    this.highLevel = true;
                    this.limitReached = false;
                    this.count = 0;
                }
            } else {
                this.highLevel = false;
                this.limitReached = false;
                this.count = 0;
            }
        }
    }

    /**
     * Colour-power counterpart of Prf with a single values table. primary is the active side and
     * alternate the visible side, and getIndex picks between them by visible.
     */
    public static class ColorPowerPrf extends ResultNode implements ProbeCallbacks.IntReaderCounter, ProbeCallbacks.IntSetterReader2, ColorPowerPrfControl {
        public int[] values;
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public ColorPowerPrf(int[] value, int lower, int upper, boolean active, boolean visible, int prf) {
            this.label = ColorParam.COLOR_POWER_PRF.toString();
            this.values = value;
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = prf;
            this.alternate = prf;

            if (active) {
                dirty = true;
            }
        }

        /**
         * Active-side setter with no range check. Inactive calls are dropped, active ones call
         * reset(), and only a hidden node notifies the layout.
         */
        @Override
        public void setPrimaryValue(int value) {

            if (this.active) {
                this.primary = value;
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primary;
        }

        @Override
        public int getIndex() {

            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        /**
         * Visible-only and change-only; it neither resets nor checks the range.
         */
        @Override
        public void setColorPrf(int value) {

            if (this.visible && this.alternate != value) {
                this.alternate = value;
                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getColorPrf() {
            return alternate;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        /**
         * Bounded by lower..upper rather than the array length, returning 0 outside that range.
         */
        @Override
        public int getValue(int index) {

            if (index >= lower && index <= upper) {
                return values[index];
            } else {
                return 0;
            }
        }

        public ColorPowerPrfControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * Copies each side only when both nodes share the flag and the value lies in lower..upper,
         * then calls reset().
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                ColorPowerPrf other = (ColorPowerPrf) b;

                if (this.active && other.active) {

                    if (other.primary >= lower && other.primary <= upper) {
                        this.primary = other.primary;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternate >= lower && other.alternate <= upper) {
                        this.alternate = other.alternate;
                    }
                }

                reset();
            }
        }
    }

    public interface ColorPowerPrfControl {
        void setColorPrf(int value);

        int getColorPrf();
    }

    /**
     * Colour-power counterpart of Focus, with the same row lookup and two focus indexes. It also
     * overrides getNext, returning itself only while active.
     */
    public static class ColorPowerFocus extends ResultNode implements ProbeCallbacks.FloatArrayProvider2, ProbeCallbacks.IntSetterCallback2, ColorPowerFocusControl {
        public float[][] table;
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public ColorPowerFocus(float[][] table, int lower, int upper, boolean active, boolean visible, int focus) {
            this.label = ColorParam.COLOR_POWER_FOCUS.toString();
            this.table = table;
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = focus;
            this.alternate = focus;

            if (active) {
                dirty = true;
            }
        }

        @Override
        public float[] getRowValues(int index) {

            if (index >= 0 && index < this.table.length) {
                return this.table[index];
            } else {
                return null;
            }
        }

        /**
         * As in Focus, the children are notified before reset() and the layout only when the node
         * is hidden.
         */
        @Override
        public void setPrimaryValue(int value) {
            if (this.active) {
                this.primary = value;
                this.notifyChildren();
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primary;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return this.upper;
        }

        /**
         * Arithmetic mean of the row at index: a row of 1.0, 2.0 and 6.0 sums to 9.0, which is
         * divided by 3 to give 3.0. An index outside the table gives a null row and a
         * NullPointerException in the loop, and an empty row gives 0 / 0, which is NaN.
         */
        public float averageAt(int index) {
            float sum = 0.0f;
            int denom = 0;

            float[] sample = getRowValues(index);
            for (float value : sample) {
                sum += value;
                ++denom;
            }

            sum = sum / (float) denom;

            return sum;
        }

        @Override
        public int getColorFocus() {
            return this.alternate;
        }

        /**
         * Visible-only and change-only; it notifies children and then the layout, and does not
         * call reset().
         */
        @Override
        public void setColorFocus(int value) {
            if (this.visible && this.alternate != value) {

                this.alternate = value;
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getRows() {
            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        public ColorPowerFocusControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * No range checks. Children are notified before reset() here, while Volume and
         * ColorPowerQuadrangle notify them after.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                ColorPowerFocus other = (ColorPowerFocus) b;

                if (this.active && other.active) {
                    this.primary = other.primary;
                }

                if (this.visible && other.visible) {
                    this.alternate = other.alternate;
                }

                this.notifyChildren();
                reset();
            }
        }

        /**
         * Returns this node while active and null otherwise.
         */
        @Override
        public DeviceBase getNext() {

            if (this.active) {
                return this;
            } else {
                return null;
            }
        }
    }

    public interface ColorPowerFocusControl {
        void setColorFocus(int value);

        int getColorFocus();
    }

    /**
     * Colour-power gain that clamps its active side into lower..upper, like Gain.
     */
    public static class ColorPowerGain extends ResultNode implements ProbeCallbacks.TripleIntReader2, ProbeCallbacks.IntCallback2, ColorPowerGainControl {
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public ColorPowerGain(int lower, int upper, boolean active, boolean visible, int gain) {

            this.label = ColorParam.COLOR_POWER_GAIN.toString();
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = gain;
            this.alternate = gain;

            if (active) {
                dirty = true;
            }
        }

        /**
         * The value is clamped before the active check: with lower 10 and upper 40, a request of 5
         * stores 10 and 50 stores 40, and an inactive node discards either one.
         */
        @Override
        public void setPrimaryValue(int value) {

            if (value < lower) {
                value = lower;
            }

            if (value > upper) {
                value = upper;
            }

            if (this.active) {
                this.primary = value;
                reset();
            }

            if (this.active && !visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public int getPrimaryValue() {
            return primary;
        }

        /**
         * Unlike Gain.getGain, which always returns the visible side, this getGain picks by
         * visible; getColorGain is the getter here that always returns the visible-side value.
         */
        @Override
        public int getGain() {

            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        /**
         * Visible-only and change-only, without clamping or reset().
         */
        @Override
        public void setColorGain(int value) {

            if (this.visible && this.alternate != value) {

                this.alternate = value;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getColorGain() {
            return alternate;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        public ColorPowerGainControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * Out-of-range source values are skipped for both sides, even though setColorGain can
         * store one.
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                ColorPowerGain other = (ColorPowerGain) b;

                if (this.active && other.active) {

                    if (other.primary >= lower && other.primary <= upper) {
                        this.primary = other.primary;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternate >= lower && other.alternate <= upper) {
                        this.alternate = other.alternate;
                    }
                }

                reset();
            }
        }
    }

    public interface ColorPowerGainControl {
        void setColorGain(int value);

        int getColorGain();
    }

    /**
     * Wall-filter setting with the usual pair: primary on the active side and alternate on the
     * visible side, with no table behind it.
     */
    public static class ColorPowerWf extends ResultNode implements ProbeCallbacks.IntTripleReader, ProbeCallbacks.IntSetterGetter2, ColorPowerWfControl {
        public int lower;
        public int upper;
        public int primary;
        public int alternate;

        public ColorPowerWf(int lower, int upper, boolean active, boolean visible, int primary) {
            this.label = ColorParam.COLOR_POWER_WF.toString();
            this.lower = lower;
            this.upper = upper;
            this.active = active;
            this.visible = visible;
            this.primary = primary;
            this.alternate = primary;

            if (active) {
                this.dirty = true;
            }
        }

        /**
         * Active-side setter with no range check; only a hidden node notifies the layout.
         */
        @Override
        public void setPrimaryValue(int value) {

            if (this.active) {
                this.primary = value;
                reset();
            }

            if (this.active && !this.visible && this.layout != null) {
                this.layout.onChanged(this);
            }
        }

        @Override
        public void setColorWf(int value) {
            if (this.visible && this.alternate != value) {

                this.alternate = value;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Returns alternate while visible and primary otherwise.
         */
        @Override
        public int getWallFilter() {
            if (this.visible) {
                return this.alternate;
            } else {
                return this.primary;
            }
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getPrimaryValue() {
            return this.primary;
        }

        @Override
        public int getColorWf() {
            return alternate;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        public ColorPowerWfControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        /**
         * Range-checked copy of each side when both nodes share the flag, then reset().
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                ColorPowerWf other = (ColorPowerWf) b;

                if (this.active && other.active) {

                    if (other.primary >= lower && other.primary <= upper) {
                        this.primary = other.primary;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.alternate >= lower && other.alternate <= upper) {
                        this.alternate = other.alternate;
                    }
                }

                reset();
            }
        }
    }

    public interface ColorPowerWfControl {
        void setColorWf(int value);

        int getColorWf();
    }

    /**
     * Colour counterpart of F0Samples with the same rules: defaultValue and a count of 1 until
     * setSamples runs.
     */
    public static class ColorF0Samples extends ResultNode implements ProbeCallbacks.FloatSupplier {

        public List<Float> samples;
        public int index = 0;
        public float defaultValue;

        public ColorF0Samples(float defaultValue) {
            this.label = ColorParam.COLOR_F0.toString();
            this.defaultValue = defaultValue;
        }

        public int getSampleCount() {

            if (this.samples != null) {
                return this.samples.size();
            } else {
                return 1;
            }
        }

        /**
         * Requires setSamples to have run first; a valid index is stored and its sample returned,
         * and any other index returns -1.0 and leaves the selection unchanged.
         */
        public float selectSample(int index) {

            if (index >= 0 && index < samples.size()) {

                this.index = index;
                return this.samples.get(index);

            }

            return -1.0f;
        }

        @Override
        public float getF0() {

            if (this.samples != null) {
                return this.samples.get(index);
            } else {
                return this.defaultValue;
            }
        }

        /**
         * Reuses the list across calls; length must not exceed f0Samples.length, and the selected
         * index is not adjusted to the new size.
         */
        public void setSamples(float[] f0Samples, int length) {

            if (this.samples == null) {
                this.samples = new ArrayList<Float>();
            }

            this.samples.clear();

            for (int i = 0; i < length; ++i) {
                this.samples.add(f0Samples[i]);
            }
        }
    }

    /**
     * Describes a colour box by five coordinates, each kept twice. The primary fields are the
     * visible side, written by setPrimaryX0 and setBounds, and the alternate fields the active
     * side, written by setAlternateX0 and setClampedBounds. X0 indexes floatValues and is the only
     * coordinate copyFrom checks; the other four move as a group with it.
     */
    public static class ColorPowerQuadrangle extends ResultNode implements ProbeCallbacks.ProbeSettingsAccessor, ProbeCallbacks.ZoneSetterAccessor, ColorPowerQuadrangleControl {
        public float[] floatValues;
        public int lower;
        public int upper;
        /**
         * minX..maxX and minY..maxY are the clamping bounds for setClampedBounds.
         */
        public int minY;
        public int maxY;
        public int minX;
        public int maxX;
        public int leftLimit;
        public int rightLimit;
        public int topLimit;
        public int bottomLimit;
        public int primaryX0;
        public int alternateX0;
        public int primaryX1;
        public int alternateX1;
        public int primaryY0;
        public int alternateY0;
        public int primaryY1;
        public int alternateY1;
        public int primaryZ;
        public int alternateZ;

        public ColorPowerQuadrangle(float[] values,
                                    int lower,
                                    int upper,
                                    int minY,
                                    int maxY,
                                    int minX,
                                    int maxX,
                                    int leftLimit,
                                    int rightLimit,
                                    int topLimit,
                                    int bottomLimit,
                                    boolean active,
                                    boolean visible,
                                    int x0,
                                    int x1,
                                    int y0,
                                    int y1,
                                    int z) {
            this.label = ColorParam.COLOR_POWER_QUADRANGLE.toString();
            this.floatValues = values;
            this.lower = lower;
            this.upper = upper;
            this.minY = minY;
            this.maxY = maxY;
            this.minX = minX;
            this.maxX = maxX;
            this.leftLimit = leftLimit;
            // The topLimit argument is stored in rightLimit and the rightLimit argument in
            // topLimit. getMinb reads topLimit, getMaxb reads rightLimit, and setClampedBounds
            // caps the Y span with getMinb.
            this.rightLimit = topLimit;
            this.topLimit = rightLimit;
            this.active = active;
            this.visible = visible;
            this.bottomLimit = bottomLimit;
            this.primaryX0 = x0;
            this.alternateX0 = x0;
            this.primaryX1 = x1;
            this.alternateX1 = x1;
            this.primaryY0 = y0;
            this.alternateY0 = y0;
            this.primaryY1 = y1;
            this.alternateY1 = y1;
            this.primaryZ = z;
            this.alternateZ = z;

            if (active) {
                dirty = true;
            }
        }

        @Override
        public float sampleAt(int index) {

            // With lower 0 and upper 20, index 20 reads floatValues[20] and index 21 returns 0.0,
            // so the array needs at least upper + 1 entries.
            if (index >= lower && index <= upper) {
                return this.floatValues[index];
            } else {
                return 0.0f;
            }
        }

        /**
         * Returns primaryX0 while visible and alternateX0 otherwise.
         */
        @Override
        public int getSteerIndex() {

            if (this.visible) {
                return this.primaryX0;
            } else {
                return this.alternateX0;
            }
        }

        /** The steer angle at index, in whole degrees. */
        public int getSteerValue(int index) {
            return (int) sampleAt(index);
        }

        @Override
        public int getX() {


            if (this.visible) {
                return this.primaryX1;
            } else {
                return this.alternateX1;
            }
        }

        @Override
        public int getY0Value() {

            if (this.visible) {
                return this.primaryY0;
            } else {
                return this.alternateY0;
            }
        }

        @Override
        public int getY() {

            if (this.visible) {
                return this.primaryY1;
            } else {
                return this.alternateY1;
            }
        }

        @Override
        public int getZValue() {
            if (this.visible) {
                return this.primaryZ;
            } else {
                return this.alternateZ;
            }
        }

        /**
         * Visible-only and change-only. It notifies children and then the layout, does not call
         * reset(), and does not check the range.
         */
        @Override
        public void setPrimaryX0(int value) {
            if (this.visible && this.primaryX0 != value) {

                this.primaryX0 = value;
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getX1() {
            return this.primaryY0;
        }

        @Override
        public int getY0() {
            return this.primaryY1;
        }

        @Override
        public int getY1() {
            return this.primaryZ;
        }

        /**
         * Writes all four visible-side values together and notifies the layout once if any of them
         * differs; if all four match, nothing happens. Unlike setClampedBounds it neither clamps
         * nor checks the spans.
         */
        @Override
        public void setBounds(int x1, int y0, int y1, int z) {

            if (this.visible
                    && (this.primaryX1 != x1 ||
                    this.primaryY0 != y0 ||
                    this.primaryY1 != y1 ||
                    this.primaryZ != z)) {
                this.primaryX1 = x1;
                this.primaryY0 = y0;
                this.primaryY1 = y1;
                this.primaryZ = z;

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        /**
         * Clamps x1 up to minX, x2 down to maxX, y1 up to minY and y2 down to maxY; the other two
         * directions are not clamped. With minX 0 and maxX 100, x1 = -10 and x2 = 30 become 0 and
         * 30, a span of 30. The span checks then run before any state changes.
         */
        @Override
        public void setClampedBounds(int x1, int x2, int y1, int y2) {

            if (x1 < this.getMinX()) {
                x1 = this.getMinX();
            }

            if (x2 > this.getMaxX()) {
                x2 = this.getMaxX();
            }

            if (y1 < this.getMinY()) {
                y1 = this.getMinY();
            }

            if (y2 > this.getMaxY()) {
                y2 = this.getMaxY();
            }

            // Both spans must exceed 5 and stay within their limits
            int spanX = x2 - x1;
            // getMaxSpanX is bottomLimit - 2, so with bottomLimit 50 a span of 48 passes and 49 is
            // rejected. A rejected call changes nothing and notifies no one.
            if (spanX > this.getMaxSpanX() || spanX <= 5) {
                return;
            }

            // The Y span is capped by getMinb, which returns the topLimit field, and must also
            // exceed 5.
            int spanY = y2 - y1;
            if (spanY > this.getMinb() || spanY <= 5) {
                return;
            }

            if (this.active) {

                // The four clamped values go to alternateX1, alternateY0, alternateY1 and
                // alternateZ in argument order. getStartLine, getEndLine, getLowerLimit and
                // getUpperLimit read them back in that same order.
                this.alternateX1 = x1;
                this.alternateY0 = x2;
                this.alternateY1 = y1;
                this.alternateZ = y2;

                reset();
            }

            // Only a hidden node notifies children and the layout, and children are notified even
            // without a layout.
            if (this.active && !this.visible) {
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getMinX() {
            return minX;
        }

        @Override
        public int getMaxX() {
            return maxX;
        }

        @Override
        public int getMina() {
            return leftLimit;
        }

        @Override
        public int getMinb() {
            return topLimit;
        }

        @Override
        public int getMinY() {
            return minY;
        }

        @Override
        public int getMaxY() {
            return maxY;
        }

        @Override
        public int getMaxb() {
            return rightLimit;
        }

        @Override
        public int getLower() {
            return lower;
        }

        @Override
        public int getUpper() {
            return upper;
        }

        /**
         * Two less than bottomLimit: a bottomLimit of 50 gives 48.
         */
        @Override
        public int getMaxSpanX() {
            return bottomLimit - 2;
        }

        public ColorPowerQuadrangleControl asControl() {

            if (this.visible) {
                return this;
            } else {
                return null;
            }
        }

        @Override
        public int getPrimaryX0() {
            return primaryX0;
        }

        @Override
        public int getTransducer() {
            return alternateX0;
        }

        /**
         * Active-side setter with no range check. A hidden active node notifies children and then
         * the layout; a visible one only resets.
         */
        @Override
        public void setAlternateX0(int value) {

            if (this.active) {
                this.alternateX0 = value;
                reset();
            }

            if (this.active && !this.visible) {
                this.notifyChildren();

                if (this.layout != null) {
                    this.layout.onChanged(this);
                }
            }
        }

        @Override
        public int getAlternateX0() {
            return primaryX1;
        }

        @Override
        public int getEndLine() {
            return alternateY0;
        }

        @Override
        public int getStartLine() {
            return alternateX1;
        }

        @Override
        public int getLowerLimit() {
            return alternateY1;
        }

        @Override
        public int getUpperLimit() {
            return alternateZ;
        }

        /**
         * Copies a whole five-coordinate set only if its X0 lies in lower..upper, and the other
         * four come along unchecked. A source set with X0 out of range leaves that set unchanged.
         * Children are notified after reset().
         */
        @Override
        public void copyFrom(DeviceBase b) {

            if (b != null && b != this) {

                ColorPowerQuadrangle other = (ColorPowerQuadrangle) b;

                if (this.active && other.active) {

                    if (other.alternateX0 >= lower && other.alternateX0 <= upper) {
                        this.alternateX0 = other.alternateX0;
                        this.alternateX1 = other.alternateX1;
                        this.alternateY0 = other.alternateY0;
                        this.alternateY1 = other.alternateY1;
                        this.alternateZ = other.alternateZ;
                    }
                }

                if (this.visible && other.visible) {

                    if (other.primaryX0 >= lower && other.primaryX0 <= upper) {
                        this.primaryX0 = other.primaryX0;
                        this.primaryX1 = other.primaryX1;
                        this.primaryY0 = other.primaryY0;
                        this.primaryY1 = other.primaryY1;
                        this.primaryZ = other.primaryZ;
                    }
                }

                reset();
                this.notifyChildren();
            }
        }
    }

    /**
     * View of the visible-side box handed out by asControl, with no access to the active-side
     * coordinates.
     */
    public interface ColorPowerQuadrangleControl {

        void setPrimaryX0(int x0);
        int getPrimaryX0();
        int getAlternateX0();

        int getX1();

        int getY0();

        int getY1();

        void setBounds(int x1, int y0, int y1, int z);
    }
}
