package app.probe;

/**
 * A transducer's child that holds its presets' settings, bound under the preset kind: the
 * built-in PA preset's while its node (a BuildInPaProperty) is on and one is bound, the default
 * one otherwise.
 */
public class ChannelFilter extends Child {
    /** The preset kinds the settings are bound under: ScanPreset's. */
    public static final class ApplierMode {
        public static final ScanPreset.Preset DEFAULT = ScanPreset.Preset.DEFAULT;
        public static final ScanPreset.Preset BUILD_IN_PA = ScanPreset.Preset.BUILD_IN_PA;
    }

    @Override
    public SettingGroup group() {
        SettingGroup pa = bound.get(ApplierMode.BUILD_IN_PA.toString());
        if (pa != null && parent instanceof Properties.BuildInPaProperty && ((Properties.BuildInPaProperty) parent).getValue2()) {
            return pa;
        }
        SettingGroup def = bound.get(ApplierMode.DEFAULT.toString());
        return def != null ? def : super.group();
    }
}
