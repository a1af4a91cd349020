package app.probe;

import java.util.List;

public class ObservableStates {

    public static class RateSettings extends PulseWaveParams.Volume {

        public RateSettings(int[] ints, float[] floats, int first, int second, int third, int fourth, int fifth, int sixth, boolean firstFlag, boolean secondFlag, float range, int level, int min, int max) {
            super(ints, floats, first, second, third, fourth, fifth, sixth, firstFlag, secondFlag, range, level, min, max);
        }

        /**
         * The primary and alternate fields always take the same value. Fields change only when
         * active; children and the listener are told only when active and not visible.
         */
        @Override
        public void setLeft(int left) {
            if (this.active) {
                int i = left;
                this.alternateLeft = i;
                this.primaryLeft = i;
                reset();
            }
            if (this.active && !this.visible) {
                notifyChildren();
                ChangeListener listener = this.layout;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        /**
         * Unlike setLeft and setCenter, this never calls notifyChildren; only the listener hears
         * of the change.
         */
        @Override
        public void setRight(int right) {
            if (this.active) {
                int i = right;
                this.alternateRight = i;
                this.primaryRight = i;
                reset();
            }
            if (this.active && !this.visible) {
                ChangeListener listener = this.layout;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        @Override
        public void setCenter(int centre) {
            if (this.active) {
                int i = centre;
                this.alternateCentre = i;
                this.primaryCentre = i;
                reset();
            }
            if (this.active && !this.visible) {
                notifyChildren();
                ChangeListener listener = this.layout;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }
    }

    public static class FlagSetting extends Properties.LiveProperty {

        public FlagSetting(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            super(firstFlag, secondFlag, thirdFlag);
        }

        /**
         * The listener fires only when active and visible, the opposite of the visibility check in
         * RateSettings.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (this.active) {
                this.value = enabled;
                this.valueB = enabled;
                reset();
            }
            if (this.active && this.visible) {
                ChangeListener listener = this.layout;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }
    }

    public static class PrioritySetting extends Properties.ZoomProperty {

        public PrioritySetting(int count, float[] levels, int[] presets, float[] values, boolean bi, boolean allowed, int size) {
            super(count, levels, presets, values, bi, allowed, size);
        }

        /**
         * The value is written only when active, but children and the listener are notified on
         * every call, even when nothing was written.
         */
        @Override
        public void select(int value) {
            if (this.active) {
                this.value = value;
                this.valueB = value;
                reset();
            }
            notifyChildren();
            ChangeListener listener = this.layout;
            if (listener != null) {
                listener.onChanged(this);
            }
        }
    }

    /**
     * Most overrides only forward to the superclass; setValue and setLevelSilently are the ones with
     * their own behaviour.
     */
    public static class ObservableNode extends Properties.TransducerProperty implements ProbeContracts.Lookup, Properties.TransducerControl {

        public ObservableNode(boolean firstFlag, boolean locked, List<Probe> options, int minSelectLimit) {
            super(firstFlag, locked, options, minSelectLimit);
        }

        @Override
        public int getValue5() {
            return super.getValue5();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public int getDefault() {
            return super.getDefault();
        }

        @Override
        public int getValueB() {
            return super.getValueB();
        }

        @Override
        public Properties.TransducerControl asControl() {
            return super.asControl();
        }

        /** Sets the level without marking the node dirty or notifying. */
        public void setLevelSilently(int level) {
            // Writes even when active is false, unlike setValue.
            this.value = level;
            this.valueB = level;
        }

        @Override
        public void setValueB(int index) {
            super.setValueB(index);
        }

        @Override
        public boolean isAvailable(int index) {
            return super.isAvailable(index);
        }

        /**
         * Same rule as FlagSetting: the listener fires only when active and visible, and
         * children are never notified here.
         */
        @Override
        public void setValue(int value) {
            if (this.active) {
                this.value = value;
                this.valueB = value;
                reset();
            }
            if (this.active && this.visible) {
                ChangeListener listener = this.layout;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        @Override
        public String getLabel(int index) {
            return super.getLabel(index);
        }

        @Override
        public int getLastIndex() {
            return super.getLastIndex();
        }

    }
}
