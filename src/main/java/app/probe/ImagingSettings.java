/*
 * Holds the imaging setting nodes (angle, gain, compound, focus, harmonic, dynamic range and image
 * enhance), each a ResultNode that keeps a base value and a live value. The visible flag decides
 * which of the two values most getters report. Base setters write only while active and notify the
 * layout only when active and not visible. Live setters act only while visible, and most notify
 * only on a real change. The copyFrom methods copy base values between two active nodes and live
 * values between two visible nodes, then call reset. The asXxxAccessor methods hand out the
 * live-value interface only for visible nodes and return null otherwise.
 */
package app.probe;

public class ImagingSettings {

    /**
     * Angle node that picks an entry of angleTable closest to a target derived from the incoming
     * angle, exposing live and manual values through AngleAccessor when visible.
     */
    public static class AngleSetting extends ResultNode implements ControlInterfaces.SensorReadings, ControlInterfaces.ValveControl, AngleAccessor {
        public float baseAngle;
        public float liveAngle;
        public float selectedAngle;
        public int selectedIndex;
        public float alternateAngle;
        public int indexCount;
        public float startAngle;
        public float scanRange;
        public int[] angleTable;

        public float scanStart;
        public float scanEnd;
        public boolean autoEnabled;
        public float currentAngle;
        public boolean manualOverride;
        public float manualOffset;

        /**
         * Parameters map by position: angle2 goes to startAngle (read by getGainY), range2 to
         * scanRange (getGainX), auto seeds both autoEnabled and manualOverride, and angle1 seeds
         * both currentAngle and manualOffset.
         */
        public AngleSetting(float angle2, float range2, int[] table, float start, float end, boolean baseFlag, boolean visibleFlag, boolean auto, float angle1) {
            label = DeviceBase.ImageFeature.BIOPSY_ENHANCE.toString();
            active = baseFlag;
            visible = visibleFlag;
            startAngle = angle2;
            scanRange = range2;
            angleTable = table;

            scanStart = start;
            scanEnd = end;
            autoEnabled = auto;
            currentAngle = angle1;
            manualOverride = auto;
            manualOffset = angle1;

            // Only nodes created active start dirty; inactive ones stay clean until something else
            // marks them.
            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public float getOffsetX() {
            // When not visible this reports the table entry chosen by setRange; when visible it
            // reports alternateAngle instead.
            return visible ? alternateAngle : selectedAngle;
        }

        @Override
        public float getOffsetY() {
            return visible ? liveAngle : baseAngle;
        }

        @Override
        public float getGainX() {
            return scanRange;
        }

        @Override
        public float getGainY() {
            return startAngle;
        }

        /**
         * Callers must null-check the result, since a hidden node gives no live-angle access.
         */
        public AngleAccessor asAngleAccessor() {
            return visible ? this : null; // visible일 때는 자신 노출, 아니면 null
        }

        @Override
        public float getLiveAngle() {
            return liveAngle;
        }

        @Override
        public int getIndexCount() {
            return indexCount;
        }

        @Override
        public void setManualAngle(boolean override, float offset, float live) {
            this.manualOverride = override;
            this.manualOffset = offset;
            this.liveAngle = live;
            if (visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public float getLimitA() {
            return scanStart;
        }

        @Override
        public float getPressure() {
            return currentAngle;
        }

        @Override
        public boolean isReady() {
            // A visible node reports the manual override flag, a hidden one the auto flag set by
            // setRange.
            return visible ? manualOverride : autoEnabled;
        }

        @Override
        public boolean isOpen() {
            return autoEnabled;
        }

        @Override
        public float getTemperature() {
            // Reports the index picked by setRange, widened to float.
            return selectedIndex;
        }

        @Override
        public float getFlowRate() {
            return baseAngle;
        }

        @Override
        public float getLimitB() {
            // Visible nodes report the manual offset; hidden ones report the last angle given to
            // setRange.
            return visible ? manualOffset : currentAngle;
        }

        @Override
        public float getLimitC() {
            return scanEnd;
        }

        @Override
        public float getManualOffset() {
            return manualOffset;
        }

        @Override
        public boolean isManualOverride() {
            return manualOverride;
        }

        @Override
        public void setRange(boolean auto, float angle, float base) {
            if (active) {
                autoEnabled = auto;
                currentAngle = angle;
                baseAngle = base;

                // Target for angle -30 is |90-30| = 60, and for angle 30 it is 90-30 = 60; an
                // angle above 90, such as 120, gives -30, so every distance becomes |entry|+30.
                var targetDeg = angle < 0 ? Math.abs(90 + angle) : 90 - angle;

                // 가장 가까운 각도 인덱스를 찾는다.
                int bestIndex = 0;
                // Entries at distance 100 or more can never win; if none beats 100, index 0 is
                // kept even when that entry was skipped for its sign.
                var diff = 100f;
                for (int i = 0; i < angleTable.length; i++) {
                    float current = angleTable[i];
                    // 같은 부호의 각도는 건너뛴다.
                    if ((angle*current) > 0) continue;
                    // Example: angle 30 with table {-60, -45, 45} skips 45, gives -60 distance 0
                    // and -45 distance 15, so index 0 (-60) is chosen; the strict < keeps the
                    // lowest index on ties.
                    var d = Math.abs(Math.abs(current) - targetDeg);
                    if (d < diff) {
                        diff = d;
                        bestIndex = i;
                    }
                }

                // 선택 각도와 index를 갱신한다.
                selectedAngle = angleTable[bestIndex];
                selectedIndex = bestIndex;

                // reset runs only on the active path, after the new selection is stored.
                reset();
            }

            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }
    }

    /**
     * Live-angle view of an AngleSetting, obtained only through asAngleAccessor on a visible node.
     */
    public interface AngleAccessor {
        float getLiveAngle();

        int getIndexCount();

        void setManualAngle(boolean isManual, float autoDeg, float manualDeg);

        boolean isManualOverride();

        float getManualOffset();
    }

    /**
     * Gain node whose entries are written into gainTable by setEntry, with a separately
     * replaceable live table for visible nodes.
     */
    public static class GainSetting extends ResultNode implements ControlInterfaces.CounterSet, ControlInterfaces.TableMapper, GainTableAccessor {
        public int baseGain;
        public int minGain;
        public int maxGain;
        public int gainStep;
        public int[] gainTable;             // visible == false
        public int[] liveGainTable;

        public GainSetting(int base, int min, int max, int inc, boolean baseFlag, boolean visibleFlag, int[] table) {
            label = DeviceBase.ImageFeature.VGAIN.toString();
            active = baseFlag;
            visible = visibleFlag;
            baseGain = base;
            minGain = min;
            maxGain = max;
            gainStep = inc;
            gainTable = table;
            // Both fields start as the same array, so setEntry changes are seen through
            // liveGainTable until setLiveGainTable swaps in another array.
            liveGainTable = table;

            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public int getCountC() {
            return minGain;
        }

        @Override
        public int getCountD() {
            return gainStep;
        }

        @Override
        public int getCountA() {
            return maxGain;
        }

        @Override
        public int[] getIndexTable() {
            return gainTable;
        }

        public GainTableAccessor asGainAccessor() {
            return visible ? this : null; // visible일 때는 자신 노출, 아니면 null
        }

        @Override
        public int getCountB() {
            return baseGain;
        }

        @Override
        public void setEntry(int value, int position) {
            if (active) {
                gainTable[position] = value;
            }

            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }

            reset();
        }

        @Override
        public int[] getCountTable() {
            // Visible nodes report the live table, hidden ones the base table.
            return visible ? liveGainTable : gainTable;
        }

        @Override
        public void setLiveGainTable(int[] table) {
            liveGainTable = table;
        }

        @Override
        public int[] getLiveGainTable() {
            return liveGainTable;
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var gain = (GainSetting) from;
                if (active && gain.active) {
                    gainTable = gain.gainTable; // 기본 테이블 갱신
                }

                if (visible && gain.visible) {
                    liveGainTable = gain.liveGainTable;
                }
                reset();
            }
        }
    }

    /**
     * Live gain table view, handed out by asGainAccessor only for visible nodes.
     */
    public interface GainTableAccessor {
        void setLiveGainTable(int[] table);

        int[] getLiveGainTable();
    }

    /**
     * Compound on/off node; compoundValues is only returned by getValues and plays no part in the
     * flag logic.
     */
    public static class CompoundSetting extends ResultNode implements ControlInterfaces.FlagSource, ControlInterfaces.ToggleSwitch, CompoundAccessor {
        public int[] compoundValues;
        public boolean baseCompound;     // visible == false
        public boolean liveCompound;     // visible == true

        public CompoundSetting(int[] value, boolean baseFlag, boolean visibleFlag, boolean val) {
            label = DeviceBase.ImageFeature.COMPOUND.toString();
            compoundValues = value;
            active = baseFlag;
            visible = visibleFlag;
            baseCompound = val;
            liveCompound = val;

            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public boolean isSet() {
            return visible ? liveCompound : baseCompound;
        }

        @Override
        public void setLiveCompound(boolean live) {
            if (visible && liveCompound != live) {
                liveCompound = live;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public boolean isLiveCompound() {
            return liveCompound;
        }

        public CompoundAccessor asCompoundAccessor() {
            return visible ? this : null;
        }

        @Override
        public int[] getValues() {
            return compoundValues;
        }

        @Override
        public void setEnabled2(boolean enabled) {
            if (active) {
                // 기본값을 설정한다.
                baseCompound = enabled;
                reset();
            }

            if (active && !visible && layout != null) {
                // notify
                layout.onChanged(this);
            }
        }

        @Override
        public boolean isEnabled6() {
            return baseCompound;
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var compound = (CompoundSetting) from;
                if (active && compound.active) {
                    baseCompound = compound.baseCompound;
                }

                if (visible && compound.visible) {
                    liveCompound = compound.liveCompound;
                }
                reset();
            }
        }
    }

    /**
     * Live compound view, returned by asCompoundAccessor only for visible nodes.
     */
    public interface CompoundAccessor {
        boolean isLiveCompound();

        void setLiveCompound(boolean live);
    }

    /**
     * Focus node over a row table, where getRows reports the selected focus value and the shared
     * static counter stamps each instance with a priority.
     */
    public static class FocusSetting extends ResultNode implements ControlInterfaces.ProfileTable, ControlInterfaces.IndexSource, FocusAccessor {
        public float[][] focusTable;
        public int focusCount;
        public int focusDepth;
        public int focusValue;
        public int liveFocus;
        /**
         * Shared by every FocusSetting; incrementFocusCalls between constructions puts later nodes
         * in a new priority group.
         */
        public static int focusCalls = 0;

        public FocusSetting(float[][] table, int count, int columns, boolean baseFlag, boolean visibleFlag, int val) {
            label = DeviceBase.ImageFeature.FOCUS.toString();

            focusTable = table;
            focusCount = count;
            focusDepth = columns;
            active = baseFlag;
            visible = visibleFlag;
            focusValue = val;
            liveFocus = val;
            // Example: build A while the counter is 0, call incrementFocusCalls, then build B; B
            // gets priority 1, so B.copyFrom(A) returns early.
            priority = getFocusCalls();
            depth = 0;
            expanded = false;

            if (baseFlag) {
                dirty = true;
            }
        }

        public static void incrementFocusCalls() {
            focusCalls++;
        }

        public int getFocusCalls() {
            return focusCalls;
        }

        @Override
        public float[] getRowValues(int row) {
            if (row >= 0 && row < focusTable.length) {
                return focusTable[row];
            }
            return null;
        }

        @Override
        public int getDepth() {
            // The count passed as count is reported as depth, while columns is reported by
            // getColumns.
            return focusCount;
        }

        @Override
        public int getRows() {
            return visible ? liveFocus : focusValue;
        }

        @Override
        public int getColumns() {
            return focusDepth;
        }

        @Override
        public int getIndex() {
            return focusValue;
        }

        /**
         * Example: row {1, 2, 3} gives 6/3 = 2. An empty row gives 0/0, which is NaN for floats,
         * and an out-of-range index gets null and throws NullPointerException in the loop.
         */
        public float averageFocus(int index) {
            var table = getRowValues(index);
            float sum = 0;
            int cnt = 0;
            for (var v : table) {
                sum += v;
                cnt++;
            }
            return (sum / cnt);
        }

        @Override
        public void setIndex(int value) {
            if (active) {
                focusValue = value;
                reset();
            }

            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        public FocusAccessor asFocusAccessor() {
            return visible ? this : null;
        }

        @Override
        public int getLiveFocus() {
            return liveFocus;
        }

        @Override
        public void setLiveFocus(int value) {
            // Only visible nodes accept a live focus, and only a change notifies; reset is not
            // called.
            if (visible && liveFocus != value) {
                liveFocus = value;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var focus = (FocusSetting) from;

                // Returning here also skips reset, so a node from another priority group leaves
                // this one untouched.
                if (focus.priority != priority) return;     // 우선순위가 다르면 복사하지 않는다.

                if (active && focus.active) {
                    focusValue = focus.focusValue;              // 기본 포커스 갱신
                }

                if (visible && focus.visible) {
                    // 임시 포커싱 갱신
                    liveFocus = focus.liveFocus;
                }
                reset();
            }
        }
    }

    /**
     * Live focus view, returned by asFocusAccessor only for visible nodes.
     */
    public interface FocusAccessor {
        int getLiveFocus();

        void setLiveFocus(int live);
    }

    /**
     * Harmonic node with two ratios and two enable flags; its enable changes also notify child
     * nodes.
     */
    public static class HarmonicSetting extends ResultNode implements ControlInterfaces.RatioSource, ControlInterfaces.DirectionControl, HarmonicAccessor {
        public float baseHarmonic;
        public float liveHarmonic;
        public boolean harmonicEnabled;         // visible == false
        public boolean liveEnabled;

        public HarmonicSetting(float base, float live, boolean baseFlag, boolean visibleFlag, boolean set) {
            label = DeviceBase.ImageFeature.HARMONIC.toString();
            baseHarmonic = base;
            liveHarmonic = live;

            active = baseFlag;
            visible = visibleFlag;
            harmonicEnabled = set;
            liveEnabled = set;

            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public float getRatio(boolean live) {
            return live ? liveHarmonic : baseHarmonic;
        }

        @Override
        public void setDirection(boolean enabled) {
            if (active) {
                harmonicEnabled = enabled;
                reset();
            }

            // Hidden active nodes notify children even when no layout is attached; the layout call
            // is separately null-guarded.
            if (active && !visible) {
                notifyChildren();
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public boolean isForward() {
            return harmonicEnabled;
        }

        @Override
        public void setLiveEnabled(boolean enabled) {
            if (visible && liveEnabled != enabled) {
                liveEnabled = enabled;

                // Children are notified before the layout so both see the new live flag.
                notifyChildren();
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public boolean isLiveEnabled() {
            return liveEnabled;
        }

        public HarmonicAccessor asHarmonicAccessor() {
            return visible ? this : null;
        }

        @Override
        public boolean isActive() {
            // Visible nodes report the live flag, hidden ones the base flag from setDirection.
            return visible ? liveEnabled : harmonicEnabled;
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var harmonic = (HarmonicSetting) from;

                // The base flag copies only when both nodes are active and neither is disabled;
                // the live flag below ignores disabled.
                if (
                        active && harmonic.active && !disabled && !harmonic.disabled
                ) {
                    harmonicEnabled = harmonic.harmonicEnabled;
                }

                if (visible && harmonic.visible) {
                    liveEnabled = harmonic.liveEnabled;
                }
                reset();
                // Children are notified after every copy, even when neither flag changed.
                notifyChildren();
            }
        }
    }

    /**
     * Live harmonic view, returned by asHarmonicAccessor only for visible nodes.
     */
    public interface HarmonicAccessor {
        boolean isLiveEnabled();

        void setLiveEnabled(boolean live);
    }

    /**
     * Dynamic range node holding an integer level between minRange and maxRange.
     */
    public static class DynamicRangeSetting extends ResultNode implements ControlInterfaces.CodeSource, ControlInterfaces.LevelControl, RangeAccessor {
        public int minRange;
        public int maxRange;
        public int baseRange;
        public int liveRange;

        public DynamicRangeSetting(int min, int max, boolean baseFlag, boolean visibleFlag, int val) {
            label = DeviceBase.ImageFeature.DYNAMIC_RANGE.toString();
            minRange = min;
            maxRange = max;

            active = baseFlag;
            visible = visibleFlag;
            baseRange = val;
            liveRange = val;

            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public int getCodeA() {
            return minRange;
        }

        @Override
        public int getCodeB() {
            return visible ? liveRange : baseRange;
        }

        @Override
        public int getCodeC() {
            return maxRange;
        }

        @Override
        public void setLevel(int level) {
            if (active) {
                baseRange = level;
                reset();
            }

            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public int getLiveRange() {
            return liveRange;
        }

        @Override
        public void setLiveRange(int level) {
            // Live values are not clamped either, and an unchanged value does not notify.
            if (visible && liveRange != level) {
                liveRange = level;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public int getLevel() {
            return baseRange;
        }

        public RangeAccessor asRangeAccessor() {
            return visible ? this : null;
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var dynamic = (DynamicRangeSetting) from;

                if (active && dynamic.active) {
                    // 최소 최대 범위 안의 값만 복사한다.
                    if (dynamic.baseRange >= minRange && dynamic.baseRange <= maxRange) {
                        baseRange = dynamic.baseRange;
                    }
                }

                if (visible && dynamic.visible) {
                    if (dynamic.liveRange >= minRange && dynamic.liveRange <= maxRange) {
                        liveRange = dynamic.liveRange;
                    }
                }
                reset();
            }
        }
    }

    /**
     * Live range view, returned by asRangeAccessor only for visible nodes.
     */
    public interface RangeAccessor {
        int getLiveRange();

        void setLiveRange(int live);
    }

    /**
     * Image enhance node with the same base/live, range-checked copy pattern as
     * DynamicRangeSetting.
     */
    public static class ImageEnhanceSetting extends ResultNode implements ControlInterfaces.RangeSource, ControlInterfaces.StepControl, EnhanceAccessor {
        public int minEnhance;
        public int maxEnhance;
        public int baseEnhance;
        public int liveEnhance;

        public ImageEnhanceSetting(int min, int max, boolean baseFlag, boolean visibleFlag, int val) {
            label = DeviceBase.ImageFeature.IMAGE_ENHANCE.toString();
            minEnhance = min;
            maxEnhance = max;
            active = baseFlag;
            visible = visibleFlag;
            baseEnhance = val;
            liveEnhance = val;

            if (baseFlag) {
                dirty = true;
            }
        }

        @Override
        public int getMin() {
            return minEnhance;
        }

        @Override
        public int getMax() {
            return maxEnhance;
        }

        @Override
        public int getMid() {
            // Visible nodes report the live value as the mid value, hidden ones the base step.
            return visible ? liveEnhance : baseEnhance;
        }

        @Override
        public void setStep(int value) {
            // The value is stored without checking minEnhance or maxEnhance.
            if (active) {
                baseEnhance = value;
                reset();
            }

            if (active && !visible && layout != null) {
                layout.onChanged(this);
            }
        }

        @Override
        public int getLiveEnhance() {
            return liveEnhance;
        }

        @Override
        public void setLiveEnhance(int value) {
            if (visible && liveEnhance != value) {
                liveEnhance = value;
                if (layout != null) {
                    layout.onChanged(this);
                }
            }
        }

        @Override
        public int getStep() {
            return baseEnhance;
        }

        public EnhanceAccessor asEnhanceAccessor() {
            return visible ? this : null;
        }

        @Override
        public void copyFrom(DeviceBase from) {
            if (from != null && from != this) {
                var enhance = (ImageEnhanceSetting) from;

                if (active && enhance.active) {
                    // 최소 최대 범위 안의 값만 복사한다.
                    if (enhance.baseEnhance >= minEnhance && enhance.baseEnhance <= maxEnhance) {
                        baseEnhance = enhance.baseEnhance;
                    }
                }

                if (visible && enhance.visible) {
                    if (enhance.liveEnhance >= minEnhance && enhance.liveEnhance <= maxEnhance) {
                        liveEnhance = enhance.liveEnhance;
                    }
                }
                reset();
            }
        }
    }

    /**
     * Live enhance view, returned by asEnhanceAccessor only for visible nodes.
     */
    public interface EnhanceAccessor {
        int getLiveEnhance();

        void setLiveEnhance(int live);
    }
}
