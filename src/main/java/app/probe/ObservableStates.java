package app.probe;

import java.util.List;

public class ObservableStates {

    public static class RateSettings extends PulseWaveParams.Volume {

        public RateSettings(int[] ints, float[] floats, int first, int second, int third, int fourth, int fifth, int sixth, boolean firstFlag, boolean secondFlag, float range, int level, int min, int max) {
            super(ints, floats, first, second, third, fourth, fifth, sixth, firstFlag, secondFlag, range, level, min, max);
        }

        /**
         * The primary and alternate fields always take the same value. Fields change only when
         * ready; children and the listener are told only when ready and not locked.
         */
        @Override
        public void setLeft(int left) {
            if (this.ready) {
                int i = left;
                this.alternateLeft = i;
                this.primaryLeft = i;
                markDirty();
            }
            if (this.ready && !this.locked) {
                notifyChildren();
                ChangeListener listener = this.listener;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        /**
         * Unlike setLeft and setCentre, this never calls notifyChildren; only the listener hears
         * of the change.
         */
        @Override
        public void setRight(int right) {
            if (this.ready) {
                int i = right;
                this.alternateRight = i;
                this.primaryRight = i;
                markDirty();
            }
            if (this.ready && !this.locked) {
                ChangeListener listener = this.listener;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        @Override
        public void setCentre(int centre) {
            if (this.ready) {
                int i = centre;
                this.alternateCentre = i;
                this.primaryCentre = i;
                markDirty();
            }
            if (this.ready && !this.locked) {
                notifyChildren();
                ChangeListener listener = this.listener;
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
         * The listener fires only when ready and locked, the opposite of the lock check in
         * RateSettings.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (this.ready) {
                this.value = enabled;
                this.valueB = enabled;
                markDirty();
            }
            if (this.ready && this.locked) {
                ChangeListener listener = this.listener;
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
         * The value is written only when ready, but children and the listener are notified on
         * every call, even when nothing was written.
         */
        @Override
        public void select(int value) {
            if (this.ready) {
                this.value = value;
                this.valueB = value;
                markDirty();
            }
            notifyChildren();
            ChangeListener listener = this.listener;
            if (listener != null) {
                listener.onChanged(this);
            }
        }
    }

    /**
     * Most overrides only forward to the superclass; setValue and setLvlSilently are the ones with
     * their own behaviour.
     */
    public static class ObservableNode extends Properties.TransducerProperty implements SettingTypes.ListSetting, Properties.Selectable {

        public ObservableNode(boolean firstFlag, boolean locked, List<Probe> options, int minSelectLimit) {
            super(firstFlag, locked, options, minSelectLimit);
        }

        @Override
        public int getSelectedIndex() {
            return super.getSelectedIndex();
        }

        @Override
        public int getOptionCount() {
            return super.getOptionCount();
        }

        @Override
        public int getDefaultIndex() {
            return super.getDefaultIndex();
        }

        @Override
        public int getLevel() {
            return super.getLevel();
        }

        @Override
        public Properties.Selectable asSelectable() {
            return super.asSelectable();
        }

        /** Sets the level without marking the node dirty or notifying. */
        public void setLvlSilently(int level) {
            // Writes even when ready is false, unlike setValue.
            this.value = level;
            this.valueB = level;
        }

        @Override
        public void selectOption(int index) {
            super.selectOption(index);
        }

        @Override
        public boolean isOptionAvailable(int index) {
            return super.isOptionAvailable(index);
        }

        /**
         * Same lock rule as FlagSetting: the listener fires only when ready and locked, and
         * children are never notified here.
         */
        @Override
        public void setValue(int value) {
            if (this.ready) {
                this.value = value;
                this.valueB = value;
                markDirty();
            }
            if (this.ready && this.locked) {
                ChangeListener listener = this.listener;
                if (listener != null) {
                    listener.onChanged(this);
                }
            }
        }

        @Override
        public String getOptionName(int index) {
            return super.getOptionName(index);
        }

        @Override
        public int getMaxLevel() {
            return super.getMaxLevel();
        }
    }
}
