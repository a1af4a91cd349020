/*
 * Holds the settings nodes of a device, each a ResultNode subclass that labels itself with a
 * DeviceBase.SystemItem name. Most nodes keep a primary value, changed only while the inherited
 * active flag is set, and a secondary valueB, changed only while visible is set; their effective
 * getters return valueB when visible and value otherwise. Primary setters store and call reset()
 * only while active and tell layout through onChanged only while active and not visible, whereas
 * secondary setters notify layout on any change made while visible. The copyFrom overrides copy
 * each value only when both nodes have the matching flag, and asControl, where present, hands out
 * the narrow Control interface only while visible.
 */
package app.probe;

import java.util.List;
import java.util.Objects;

public class Properties {

    /**
     * Stores a value and an enabled flag without the primary/secondary split; neither active nor
     * visible gates its setters.
     */
    public static class ApProperty extends ResultNode {
        public int value;
        public boolean enabled;

        public ApProperty(boolean enabled, int value) {
            label = DeviceBase.SystemItem.AP.toString();
            this.value = value;
            this.enabled = enabled;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Only the value setter calls reset(); setEnabled just stores the flag.
         */
        public void setValue(int value) {
            this.value = value;
            reset();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The frame geometry of a mode: width lines of height samples, and the image's offsets. */
    public static class BaseProperty extends ResultNode implements ProbeContracts.Metrics {
        public int offsetX;
        public int height, width;
        public int offsetY;

        /**
         * The only node here that sets active to a constant rather than taking it from its caller;
         * the four getters return the stored numbers unchanged.
         */
        public BaseProperty(int width, int height, int offsetX, int offsetY) {
            label = DeviceBase.SystemItem.BASE.toString();
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            active = true;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getOffsetX() {
            return offsetX;
        }

        @Override
        public int getOffsetY() {
            return offsetY;
        }

    }

    public static class BmLineProperty extends ResultNode {
        public int value;

        public BmLineProperty(int value) {
            label = DeviceBase.SystemItem.BM_LINE.toString();
            this.value = value;
        }

        public int getLine() {
            return value;
        }

        /**
         * Stores the line whatever the flags are and never calls reset(); layout is told only
         * while active and not visible.
         */
        public void setValue(int value) {
            this.value = value;
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }
    }

    /**
     * Pairs an on/off value and its secondary valueB with the presets list that applyToChannels
     * and setChannelsEnabled search and getName reads.
     */
    public static class BuildInPaProperty extends ResultNode implements BuildInPaControl, ProbeContracts.Flagged, ProbeContracts.Switchable {
        public boolean value, valueB;
        public List<ScanPreset> presets;

        /**
         * Both values start equal to the given value, and dirty is not set.
         */
        public BuildInPaProperty(boolean active, boolean visible, List<ScanPreset> presets, boolean value) {
            label = DeviceBase.SystemItem.BUILD_IN_PA.toString();
            this.presets = presets;
            this.active = active;
            this.visible = visible;
            this.value = value;
            this.valueB = value;
        }

        @Override
        public boolean getValue2() {
            return visible ? valueB : value;
        }

        /**
         * The flag is dropped while inactive; while active and visible it is stored and reset()
         * runs, but layout is not told.
         */
        @Override
        public void setValue(boolean enabled) {
            if (active) {
                value = enabled;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public boolean isEnabled2() {
            // Returns the primary value even while visible, unlike getValue2.
            return value;
        }

        @Override
        public boolean isEnabledB() {
            return false;
        }

        @Override
        public void setValueB(boolean enabled) {
            if (visible && valueB != enabled) {
                valueB = enabled;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Ignores null and itself; any other node must be a BuildInPaProperty or the cast throws
         * ClassCastException. reset() runs even when neither value was copied.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (deviceBase != null && deviceBase != this) {
                BuildInPaProperty other = (BuildInPaProperty) deviceBase;
                if (active && other.active) {
                    value = other.value;
                }
                if (visible && other.visible) {
                    valueB = other.valueB;
                }
                reset();
            }
        }

        /**
         * Only the first preset whose name ends with the BUILD_IN_PA preset name is changed, and
         * with no match the call does nothing. Its pipeline must be an ImageFrameProcessor whose
         * sessionInfo is a ScanStageFactory and whose layoutCache is a ResponseProcessor, or the
         * casts throw; the same threshold goes to both the options and the engine.
         */
        public void applyToChannels(boolean enabled, int level) {
            for (ScanPreset scanPreset : presets) {
                if (scanPreset.name.endsWith(ScanPreset.Preset.BUILD_IN_PA.toString())) {
                    ImageFrameProcessor imageFrameProcessor = (ImageFrameProcessor) scanPreset.pipeline;
                    ((ScanStageFactory) imageFrameProcessor.sessionInfo).options.setThreshold(enabled, level);
                    ((ResponseProcessor) imageFrameProcessor.layoutCache).engine.setThreshold(enabled, level);
                    return;
                }
            }
        }

        /**
         * Finds the same preset as applyToChannels and sets bypassFilter on both its options and
         * its engine to the given flag.
         */
        public void setChannelsEnabled(boolean enabled) {
            for (ScanPreset scanPreset : presets) {
                if (scanPreset.name.endsWith(ScanPreset.Preset.BUILD_IN_PA.toString())) {
                    ImageFrameProcessor imageFrameProcessor = (ImageFrameProcessor) scanPreset.pipeline;
                    ((ScanStageFactory) imageFrameProcessor.sessionInfo).options.bypassFilter = enabled;
                    ((ResponseProcessor) imageFrameProcessor.layoutCache).engine.bypassFilter = enabled;
                    return;
                }
            }
        }

        /**
         * Index 1 names the secondary preset and index 0 the primary, and a list too short for the
         * index gives an empty string. For example, with one preset getName(true) returns an empty
         * string and getName(false) returns that preset's name.
         */
        @Override
        public String getName(boolean secondary) {
            if (secondary) {
                return presets.size() < 2 ? "" : presets.get(1).getName();
            }
            return presets.size() < 1 ? "" : presets.get(0).getName();
        }

        // Only exposes the secondary-value control while the secondary value is in use.
        public BuildInPaControl asControl() {
            return visible ? this : null;
        }
    }

    /**
     * Keeps byte arrays: valueBytes and valueBytesB follow the primary/secondary rules, while
     * mode2Bytes and extraBytes are plain slots that no flag gates and no setter reports to
     * layout.
     */
    public static class CalibrationProperty extends ResultNode {
        public byte[] extraBytes, mode2Bytes, valueBytes, valueBytesB;

        public CalibrationProperty(boolean value, boolean valueB, byte[] valueBytes) {
            label = DeviceBase.SystemItem.MAGNETIC_CALIBRATION_SET.toString();
            active = value;
            visible = valueB;
            this.valueBytes = valueBytes;
            // Both fields start as the same array reference, so writing into that array changes
            // both until one of them is reassigned.
            valueBytesB = valueBytes;
            // Only an active node starts dirty.
            if(value) dirty = true;
        }

        public void setValueBytes(byte[] bytes) {
            if (active) {
                valueBytes = bytes;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        public byte[] getValueBytesB() {
            return valueBytesB;
        }

        /**
         * Copies array references, not contents. Like MagneticReadProperty's override it skips
         * only null, so copying from itself reassigns the same references and still calls reset();
         * any other type makes the cast throw.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (deviceBase != null) {
                CalibrationProperty other = (CalibrationProperty) deviceBase;
                if (active && other.active) {
                    valueBytes = other.valueBytes;
                }
                if (visible && other.visible) {
                    valueBytesB = other.valueBytesB;
                }
                reset();
            }
        }

        public byte[] getValueBytes() {
            return valueBytes;
        }

        /**
         * The comparison is by reference, so a different array with equal contents still counts as
         * a change and notifies layout.
         */
        public void setValueBytesB(byte[] bytes) {
            if (visible && valueBytesB != bytes) {
                valueBytesB = bytes;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        public byte[] getBytesA() { return visible ? valueBytesB : valueBytes; }

        public byte[] getMode2Bytes() {
            return mode2Bytes;
        }

        public void setMode2Bytes(byte[] bytes) {
            mode2Bytes = bytes;
        }

        public byte[] getExtraBytes() {
            return extraBytes;
        }

        public void setExtraBytes(byte[] bytes) {
            extraBytes = bytes;
        }
    }

    /**
     * Holds a gain count bounded by minValue..maxValue; the Dimensions view reports the effective
     * value as width(), maxValue as height() and minValue as depth().
     */
    public static class GainProperty extends ResultNode implements ProbeContracts.CountHolder, GainControl, ProbeContracts.Dimensions {
        public int value, valueB;
        public int minValue;

        @Override
        public int width() {
            return visible ? valueB : value;
        }

        @Override
        public int height() {
            return maxValue;
        }

        @Override
        public int depth() {
            return minValue;
        }

        public int maxValue;

        /**
         * This constructor marks the node dirty when visible rather than when active, and both
         * values start at value3 without a range check.
         */
        public GainProperty(int minValue, int maxValue, boolean value, boolean valueB, int value3) {
            label = DeviceBase.SystemItem.GAIN.toString();
            this.minValue = minValue;
            this.maxValue = maxValue;
            active = value;
            visible = valueB;
            this.value = value3;
            this.valueB = value3;
            if (visible) dirty = true;
        }

        /**
         * Returns the primary value even while visible; width() gives the effective one.
         */
        @Override
        public int getCount() {
            return value;
        }

        /**
         * Out-of-range counts are clamped before the active check; for example, with minValue 0
         * and maxValue 30, setCount(45) stores 30 and setCount(-2) stores 0.
         */
        @Override
        public void setCount(int count) {
            if (count < minValue) {
                count = minValue;
            }
            if (count > maxValue) {
                count = maxValue;
            }
            if (active) {
                value = count;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        /**
         * The secondary value is not clamped: an out-of-range value, such as 45 with maxValue 30,
         * is ignored and layout is not told.
         */
        @Override
        public void setValueB(int value) {
            if (visible && valueB != value && value >= minValue && value <= maxValue) {
                valueB = value;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Values from the other node that fall outside this node's own range are skipped rather
         * than clamped, and reset() runs either way.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (!(deviceBase == null || deviceBase == this)) {
                GainProperty other = (GainProperty) deviceBase;
                if (active && other.active && other.value >= minValue && other.value <= maxValue) {
                    value = other.value;
                }
                if (visible && other.visible && other.valueB >= minValue && other.valueB <= maxValue) {
                    valueB = other.valueB;
                }
                reset();
            }
        }

        @Override
        public int getValueB() {
            return valueB;
        }

        public GainControl asControl() {
            return visible ? this : null;
        }
    }

    public static class GrayMapProperty extends ResultNode implements ProbeContracts.IntArraySource {
        public int[] values;

        public GrayMapProperty(int[] values) {
            label = DeviceBase.SystemItem.GRAY_MAP.toString();
            this.values = values;
        }

        /**
         * Returns the stored array itself, so a caller that writes into it changes this node's
         * map.
         */
        @Override
        public int[] getGrayMap() {
            return values;
        }
    }

    public static class LiveProperty extends ResultNode implements LiveControl, ProbeContracts.Ready, ProbeContracts.Toggle {
        public boolean value, valueB;

        /**
         * Starts dirty only when active; both values begin equal to value3.
         */
        public LiveProperty(boolean value, boolean valueB, boolean value3) {
            label = DeviceBase.SystemItem.LIVE.toString();
            active = value;
            visible = valueB;
            this.value = value3;
            this.valueB = value3;
            if (value) dirty = true;
        }

        /**
         * isEnabled3 and isEnabled4 return the primary and secondary values as stored, and isLive
         * picks between them by visible.
         */
        @Override
        public boolean isEnabled3() {
            return value;
        }

        @Override
        public boolean isEnabled4() {
            return valueB;
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (active) {
                value = enabled;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public boolean isLive() {
            return visible ? valueB : value;
        }

        @Override
        public void setValueB(boolean live) {
            if (visible && valueB != live) {
                valueB = live;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        public LiveControl asControl() {
            return visible ? this : null;
        }
    }

    public static class MagneticReadProperty extends ResultNode {
        public boolean value, valueB;

        public MagneticReadProperty(boolean value, boolean valueB, boolean value3) {
            label = DeviceBase.SystemItem.MAGNETIC_READ.toString();
            active = value;
            visible = valueB;
            this.value = value3;
            this.valueB = value3;
            if (active) dirty = true;
        }

        /**
         * getValue3 and getValueB return the stored values without looking at visible; isEnabled5
         * is the getter that picks by visible.
         */
        public boolean getValue3() {
            return value;
        }

        public void setValue(boolean enabled) {
            if (active) {
                value = enabled;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        public boolean getValueB() {
            return valueB;
        }

        public void setValueB(boolean enabled) {
            if (visible && valueB != enabled) {
                valueB = enabled;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Skips only null, so copying from itself reassigns the same values and still calls
         * reset(); any other type makes the cast throw.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (deviceBase != null) {
                MagneticReadProperty other = (MagneticReadProperty) deviceBase;
                if (active && other.active) {
                    value = other.value;
                }
                if (visible && other.visible) {
                    valueB = other.valueB;
                }
                reset();
            }
        }

        public boolean isEnabled5() {
            return visible ? valueB : value;
        }
    }

    public static class ModeProperty extends ResultNode implements ModeControl, ProbeContracts.StringList, ProbeContracts.TextValue {
        public String value, valueB;
        public String[] options;

        @Override
        public String[] getOptions2() {
            return options;
        }

        /**
         * Starts with both values equal to value3 and does not set dirty.
         */
        public ModeProperty(String[] options, boolean value, boolean valueB, String value3) {
            label = DeviceBase.SystemItem.MODE.toString();
            active = value;
            visible = valueB;
            this.options = options;
            this.value = value3;
            this.valueB = value3;
        }

        /**
         * getValue and getValue4 both give the effective mode, while getMode gives the primary one
         * whatever visible is.
         */
        @Override
        public String getValue() {
            return getValue4();
        }

        /**
         * While not visible this returns the MODE_B name instead of the stored valueB.
         */
        @Override
        public String getValueB() {
            return visible ? valueB : DeviceBase.ImageMode.MODE_B.toString();
        }

        @Override
        public String getValue4() {
            return visible ? valueB : value;
        }

        /**
         * While active and not visible, children are notified before layout is.
         */
        @Override
        public void setValue(String mode) {
            if (active) {
                value = mode;
                reset();
            }
            if (active && !visible) {
                notifyChildren();
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Objects.equals makes the comparison null-safe, so setting null when valueB is already
         * null is not a change and notifies nobody.
         */
        @Override
        public void setValueB(String mode) {
            if (visible && !Objects.equals(valueB, mode)) {
                valueB = mode;
                notifyChildren();
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Children are notified after reset() even when neither value was copied.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (!(deviceBase == null || deviceBase == this)) {
                ModeProperty other = (ModeProperty) deviceBase;
                if (active && other.active) {
                    value = other.value;
                }
                if (visible && other.visible) {
                    valueB = other.valueB;
                }
                reset();
                notifyChildren();
            }
        }

        public ModeControl asControl() {
            return visible ? this : null;
        }

        @Override
        public String getMode() {
            return value;
        }
    }

    /**
     * Holds the selected index into channels; setValue and setValueB store any index without the
     * range check that isAvailable and getLabel apply.
     */
    public static class TransducerProperty extends ResultNode implements TransducerControl, ProbeContracts.Lookup, ProbeContracts.Value {
        public int value, valueB;
        public List<Probe> channels;

        public TransducerProperty(boolean active, boolean visible, List<Probe> channels, int value) {
            label = DeviceBase.SystemItem.TRANSDUCER.toString();
            this.active = active;
            this.visible = visible;
            this.channels = channels;
            this.value = value;
            valueB = value;
        }

        @Override
        public int getDefault() {
            return 0;
        }

        @Override
        public int getValue5() {
            return visible ? valueB : value;
        }

        /**
         * Returns the primary index even while visible; getValue5 gives the effective one.
         */
        @Override
        public int getCount() {
            return value;
        }

        @Override
        public void setValue(int index) {
            if (active) {
                value = index;
                reset();
            }
            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public boolean isAvailable(int index) {
            // An index is available only if it lies in 0..size-1 and its channel has a default preset.
            // An empty list has last index -1, so nothing is available.
            return index >= 0 && index <= getLastIndex() && channels.get(index).getDefaultPreset() != null;
        }

        @Override
        public int getLastIndex() {
            return channels.size() - 1;
        }

        /**
         * For example, with three channels getLabel(3) and getLabel(-1) both return an empty
         * string.
         */
        @Override
        public String getLabel(int index) {
            return (index < 0 || index > getLastIndex()) ? "" : channels.get(index).getLabel();
        }

        @Override
        public int getValueB() {
            return valueB;
        }

        @Override
        public void setValueB(int value) {
            if (visible && valueB != value) {
                valueB = value;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        public TransducerControl asControl() {
            return visible ? this : null;
        }
    }

    /**
     * Holds count entries, each with a level, an output and a step read by index; value and valueB
     * are selected indexes into those entries.
     */
    public static class ZoomProperty extends ResultNode implements ZoomControl, ProbeContracts.Spectrum, ProbeContracts.IndexedSource {
        public int count;
        public int value, valueB;
        public float[] steps;
        public float[] levels;
        public int[] outputs;

        @Override
        public int getMin() {
            return 0;
        }

        /**
         * Each per-index accessor checks the index against count rather than the array lengths, so
         * every array needs at least count entries; an index outside 0..count-1 gives 0.
         */
        @Override
        public float getLevel(int index) {
            if (index < 0 || index >= count) {
                return 0.0f;
            }
            return levels[index];
        }

        @Override
        public int getOutput(int index) {
            if (index < 0 || index >= count) {
                return 0;
            }
            return outputs[index];
        }

        @Override
        public int getMaxIndex() {
            return count - 1;
        }

        /**
         * size() returns the selected primary index, not the number of entries; getMaxIndex()
         * gives count - 1.
         */
        @Override
        public int size() {
            return value;
        }

        @Override
        public float getStep(int index) {

            if (index < 0 || index >= count) {
                return 0.0f;
            }
            return steps[index];
        }

        /**
         * For example, a level of 7700 gives 100.0; an out-of-range index makes getLevel return 0,
         * and float division of a positive number by zero gives Infinity.
         */
        @Override
        public float getRatio(int index) {
            return 770000.0F / getLevel(index);
        }

        @Override
        public int getCurrent() {
            return visible ? valueB : value;
        }

        /**
         * An index outside 0..count-1 is ignored entirely; an in-range one is stored only while
         * active.
         */
        @Override
        public void select(int index) {
            if (index >= 0 && index < count) {
                if (active) {
                    value = index;
                    reset();
                }
                if (active && !visible && layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public int getValueB() {
            return valueB;
        }

        /**
         * Unlike select, a change here also notifies children, and an index outside
         * getMin()..getMaxIndex() is ignored.
         */
        @Override
        public void setValueB(int index) {
            if (visible && valueB != index && index >= getMin() && index <= getMaxIndex()) {
                valueB = index;
                notifyChildren();
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        /**
         * Indexes outside this node's range are skipped, and reset() and notifyChildren() run even
         * when nothing was copied.
         */
        @Override
        public void copyFrom(DeviceBase deviceBase) {
            if (deviceBase != null && deviceBase != this) {
                ZoomProperty zoomProperty = (ZoomProperty) deviceBase;
                if (active && zoomProperty.active) {
                    if (zoomProperty.value >= getMin() && zoomProperty.value <= getMaxIndex()) {
                        value = zoomProperty.value;
                    }
                }
                if (visible && zoomProperty.visible) {
                    if (zoomProperty.valueB >= getMin() && zoomProperty.valueB <= getMaxIndex()) {
                        valueB = zoomProperty.valueB;
                    }
                }
                reset();
                notifyChildren();
            }
        }

        public ZoomControl asControl() {
            return visible ? this : null;
        }

        /**
         * count is stored as given without being checked against the array lengths, both indexes
         * start at value without a range check, and the node starts dirty only when active.
         */
        public ZoomProperty(int count, float[] levels, int[] outputs, float[] steps, boolean active, boolean visible, int value) {
            label = DeviceBase.SystemItem.ZOOM.toString();
            this.count = count;
            this.levels = levels;
            this.outputs = outputs;
            this.steps = steps;
            this.active = active;
            this.visible = visible;
            this.value = value;
            valueB = value;
            if (active) dirty = true;
        }
    }

    /**
     * Each Control interface here exposes only the secondary-value accessors of one property and
     * is the type its asControl() returns while visible.
     */
    public interface BuildInPaControl {
        boolean isEnabledB();

        void setValueB(boolean enabled);
    }

    public interface GainControl {
        int getValueB();

        void setValueB(int value);
    }

    public interface LiveControl {
        boolean isEnabled4();

        void setValueB(boolean live);
    }

    public interface ModeControl {
        String getValueB();

        void setValueB(String mode);
    }

    public interface TransducerControl {
        int getValueB();

        void setValueB(int value);
    }

    public interface ZoomControl {
        int getValueB();

        void setValueB(int index);
    }
}
