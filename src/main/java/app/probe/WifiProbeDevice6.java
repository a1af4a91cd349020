/*
 * Defines a wireless probe device with eleven probes, each wrapping one or two scan presets, and
 * the decoders for its status frames and gain codes. The constructor derives displayName and
 * variant from the name, fills this.probes through buildProbeList, and then builds this.settings
 * with buildPipeline, which files each probe's settings group under a transport mode by its list
 * position. Each preset builder fills base, adaptive and timing parameter blocks, calls
 * joinDoppler, builds a ScanPreset through PipelineConfig and attaches an ImageFrameProcessor.
 * createSession builds a fresh top-level tree and attaches a StateDecoder, whose trans values 0 to
 * 10 follow the probe order, and a ChannelGainCurve, whose codes 1 and 3 are the ones
 * ValueCodeMapper returns for 7 and -7.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.imaging.Counter;

/**
 * Keeps one device's state in the inherited fields the constructor assigns: name, model,
 * displayName, variant, probes and settings. probes and settings are built once per instance,
 * while each createSession call puts new top-level nodes around the same probe groups. The preset
 * builders are public and can be called on their own; each call returns new objects that are not
 * tied to this.probes.
 */
public class WifiProbeDevice6 extends ProbeBase {

    /**
     * Expects a name with a space, followed by at least two characters before the part copied
     * into the displayName. Example: "abc d-42" gives i = 3, variant 'd' and displayName "XRC42". With no space,
     * i is -1, so the variant is the first character and the displayName takes the text from index 2 on.
     * A name too short for these indices throws StringIndexOutOfBoundsException, and a null
     * name throws NullPointerException.
     */
    public WifiProbeDevice6(String name) {
        int i = name.indexOf(" ");
        // The model string is a constant and does not depend on the name, so every instance
        // reports the same model whatever name it was given.
        this.model = "XR-8C";
        // toUpperCase runs on the whole concatenation, so the copied suffix is upper-cased too:
        // from "abc d-xy", i is 3, substring(6) is "xy" and displayName becomes "XRCXY". The
        // prefix is already upper case, so only the copied part can change.
        this.displayName = ("XRC" + name.substring(i + 3)).toUpperCase();
        // The variant character is taken as it stands, without upper-casing, so for "abc d-xy"
        // callers get the lowercase 'd' even though displayName is upper case.
        this.variant = name.charAt(i + 1);
        // The full name is stored unchanged, and buildPipeline later passes it to
        // ProbeBase.resolveAddress. It therefore has to be set before the buildPipeline call
        // below; moving this assignment after that call would hand resolveAddress whatever the
        // field held before.
        this.name = name;
        // The probes must be assigned before buildPipeline runs, because buildPipeline reads
        // this.probes by index. Swapping these two lines would make it read the field before it is
        // set.
        this.probes = buildProbeList();
        this.settings = buildPipeline();
    }

    /**
     * Builds the eleven probes in a fixed order, and buildPipeline pairs them with transport modes
     * by that position. Reorder both together. The wrapper and builder names do not line up by
     * number. For example, wrapProfileSeven calls buildProfileThree and wrapProfileEleven calls
     * buildProfileFive and buildProfileSix.
     */
    public List<Probe> buildProbeList() {
        // Every key has three dot-joined parts: the WIFI probe type, getTypeName() and one
        // transport mode's string. Keys therefore differ only in their last part, and the wrap
        // methods append one more part when they form each preset id.
        String probeType = ProbeBase.ProbeType.PROBE_WIFI.toString();
        String keyA = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String keyB = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        String keyC = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_C.toString();
        String keyD = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_D.toString();
        String keyE = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_E.toString();
        String keyF = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_F.toString();
        String keyG = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_G.toString();
        String keyH = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_H.toString();
        String keyI = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_I.toString();
        String keyJ = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_J.toString();
        // After TRANS_J the keys jump to TRANS_M, so TRANS_K and TRANS_L are not used. This lines
        // up with StateDecoder skipping raw codes 11 and 12 and mapping code 13 to the eleventh
        // probe.
        String keyM = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_M.toString();
        // Each wrap call runs its preset builders afresh. Calling buildProbeList a second time
        // therefore returns eleven new probes with new settings groups, unrelated to the ones
        // already held in this.probes.
        Probe profileOneProbe = wrapProfileOne(keyA);
        Probe profileTwoProbe = wrapProfileTwo(keyB);
        Probe profileThreeProbe = wrapProfileThree(keyC);
        Probe profileFourProbe = wrapProfileFour(keyD);
        Probe profileFiveProbe = wrapProfileFive(keyE);
        Probe profileSixProbe = wrapProfileSix(keyF);
        Probe profileSevenProbe = wrapProfileSeven(keyG);
        Probe profileEightProbe = wrapProfileEight(keyH);
        Probe profileNineProbe = wrapProfileNine(keyI);
        Probe profileTenProbe = wrapProfileTen(keyJ);
        Probe profileElevenProbe = wrapProfileEleven(keyM);
        // The position in this list is what buildPipeline and the 0 to 10 transducer values from
        // StateDecoder refer to.
        List<Probe> list = new ArrayList<>();
        list.add(profileOneProbe);
        list.add(profileTwoProbe);
        list.add(profileThreeProbe);
        list.add(profileFourProbe);
        list.add(profileFiveProbe);
        list.add(profileSixProbe);
        list.add(profileSevenProbe);
        list.add(profileEightProbe);
        list.add(profileNineProbe);
        list.add(profileTenProbe);
        list.add(profileElevenProbe);
        // The returned ArrayList is mutable, and the constructor stores it as this.probes without
        // copying it. Adding, removing or reordering entries afterwards changes what every later
        // buildPipeline call sees, and so what every later createSession sees.
        return list;
    }

    /**
     * Wraps a single DEFAULT preset into a probe. The preset's settings chain is registered in a
     * ChannelFilter under DEFAULT. That config sits under a PresetProperty node, and the resulting
     * group plus the preset form the Probe. The preset id is the probe key with the DEFAULT kind
     * appended after a dot. This probe sits at index 0 and is paired with TRANS_A.
     */
    public Probe wrapProfileOne(String key) {
        // The preset id extends the probe key by one more dot-joined part, DEFAULT's string. The
        // Probe built below keeps the shorter key, while its preset carries the longer id.
        ScanPreset preset = buildProfileOne(key + "." + ScanPreset.Preset.DEFAULT.toString());
        // This passes the preset's own chain object to bind below rather than building a separate
        // group, so the preset and the filter start from the same chain.
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        // Across the wrap methods this first argument is true exactly when the presets list holds
        // two entries, which happens only in wrapProfileFive and wrapProfileEleven.
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        // The chain is registered under the DEFAULT applier mode name, which matches the DEFAULT
        // suffix of the preset id. The two strings come from different enums,
        // ChannelFilter.ApplierMode and ScanPreset.Preset.
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        // The filter becomes a child of the property node, so the group built from the node on the
        // next step also reaches the filter and, through it, the preset chain.
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 1, bound under TRANS_B; StateDecoder turns raw code 2 into trans 1. Its single DEFAULT
     * preset comes from buildWideLinearProfile, the linear preset with width 33.6 and 160 samples
     * per line. The nine single-preset wrap methods share this body word for word except for the
     * builder they call.
     */
    public Probe wrapProfileTwo(String key) {
        ScanPreset preset = buildWideLinearProfile(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 2, bound under TRANS_C; StateDecoder turns raw code 3 into trans 2. Its preset comes
     * from buildLowPowerProfile, a sector preset with radius 10 and eight primary Doppler
     * frequencies.
     */
    public Probe wrapProfileThree(String key) {
        ScanPreset preset = buildLowPowerProfile(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 3, bound under TRANS_D; StateDecoder turns raw code 4 into trans 3. Its preset comes
     * from buildMidPowerProfile, a linear preset whose width and toAngle argument are both 21.28.
     */
    public Probe wrapProfileFour(String key) {
        ScanPreset preset = buildMidPowerProfile(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Two-preset probe at index 4, paired with TRANS_E. The DEFAULT preset comes from
     * buildShortProfile and the BUILD_IN_PA preset from buildLongProfile. Each preset id ends in
     * its own kind. The list order (default first), the two ChannelFilter group names and the two
     * presets passed to Probe must stay aligned.
     */
    public Probe wrapProfileFive(String key) {
        String defaultKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        // The second id swaps the last part for BUILD_IN_PA's string, so the two ids share the
        // probe key and differ only in that suffix.
        String builtInKey = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset preset = buildShortProfile(defaultKey);
        ScanPreset builtInPreset = buildLongProfile(builtInKey);
        SettingGroup presetGroup = preset.chain;
        SettingGroup builtInGroup = builtInPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        presets.add(builtInPreset);
        // This flag is true here, unlike in the single-preset wraps, and the list passed holds the
        // default preset before the built-in one.
        ResultNode node = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        // A second applier mode name is bound on the same filter, so one ChannelFilter holds both
        // chains, each under its own name.
        presetConfig.bind(builtInGroup, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset, builtInPreset);
    }

    /**
     * Index 5, bound under TRANS_F; StateDecoder turns raw code 6 into trans 5. Its preset comes
     * from buildWideProfile, the only preset whose Doppler line count is 512 / 3 - 16 = 154 and
     * whose colour filter gets nothing but setExpandWidth(false).
     */
    public Probe wrapProfileSix(String key) {
        ScanPreset preset = buildWideProfile(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 6, bound under TRANS_G; StateDecoder turns raw code 7 into trans 6. Its preset comes
     * from buildProfileThree, one of the three presets with a BufferParams block and a hand-built
     * five-mode ModeTable. That preset leaves the COMPOUND setting untouched and sets no
     * compoundSteer.
     */
    public Probe wrapProfileSeven(String key) {
        ScanPreset preset = buildProfileThree(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 7, bound under TRANS_H; StateDecoder turns raw code 8 into trans 7. Its preset comes
     * from buildProfileTwo, a linear preset of width 19.2 whose compoundSteer is an Aggregator
     * that chooses between two MultiChannelFilter sizes by image mode.
     */
    public Probe wrapProfileEight(String key) {
        ScanPreset preset = buildProfileTwo(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 8, bound under TRANS_I; StateDecoder turns raw code 9 into trans 8. Its preset comes
     * from buildNarrowLinearProfile, which is built like buildProfileTwo but with width 9.6,
     * dividers 2 to 5 and higher Doppler gains.
     */
    public Probe wrapProfileNine(String key) {
        ScanPreset preset = buildNarrowLinearProfile(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 9, bound under TRANS_J; StateDecoder turns raw code 10 into trans 9. Its preset comes
     * from buildProfileFour, a sector preset with radius 0 whose colour filter turns the threshold
     * on at 48 and sets bypassFilter to true.
     */
    public Probe wrapProfileTen(String key) {
        ScanPreset preset = buildProfileFour(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup presetGroup = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    /**
     * Index 10, bound under TRANS_M, the only probe StateDecoder reaches through raw code 13. Like
     * wrapProfileFive it carries two presets, here buildProfileFive as DEFAULT and buildProfileSix
     * as BUILD_IN_PA. The list, the two bind calls and the Probe arguments all put the default
     * preset first and must keep that order.
     */
    public Probe wrapProfileEleven(String key) {
        String defaultKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String builtInKey = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset preset = buildProfileFive(defaultKey);
        ScanPreset builtInPreset = buildProfileSix(builtInKey);
        SettingGroup presetGroup = preset.chain;
        SettingGroup builtInGroup = builtInPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        presets.add(builtInPreset);
        // This flag is true because two presets are passed, the same as in wrapProfileFive.
        ResultNode node = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter presetConfig = new ChannelFilter();
        presetConfig.bind(presetGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        presetConfig.bind(builtInGroup, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        node.addChild(presetConfig);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset, builtInPreset);
    }

    /**
     * Builds a new top-level tree on each call. It holds a module config carrying the id extracted
     * from the name, a live property, and the transducer property with every probe's group filed
     * under a transport mode. It needs exactly eleven probes in this.probes. A shorter list throws
     * IndexOutOfBoundsException at the first missing index.
     */
    @Override
    public SettingGroup buildPipeline() {
        // The property receives this.probes itself, so it sees the same list object whose entries
        // are read by index below.
        ResultNode transducerProperty = new Properties.TransducerProperty(false, true, this.probes, 0);
        TransportConfig sensorManager = new TransportConfig();
        // The TransportConfig is attached to the property first and then filled through the
        // sensorManager reference by the bind calls below.
        transducerProperty.addChild(sensorManager);
        // All eleven reads happen before any bind call, so a list shorter than eleven throws here
        // and no transport mode is bound at all.
        SettingGroup group0 = this.probes.get(0).settings;
        SettingGroup group1 = this.probes.get(1).settings;
        SettingGroup group2 = this.probes.get(2).settings;
        SettingGroup group3 = this.probes.get(3).settings;
        SettingGroup group4 = this.probes.get(4).settings;
        SettingGroup group5 = this.probes.get(5).settings;
        SettingGroup group6 = this.probes.get(6).settings;
        SettingGroup group7 = this.probes.get(7).settings;
        SettingGroup group8 = this.probes.get(8).settings;
        SettingGroup group9 = this.probes.get(9).settings;
        SettingGroup group10 = this.probes.get(10).settings;
        // Groups are filed by position: index 0 goes under TRANS_A and so on through index 10
        // under TRANS_M. This must stay in step with the key order in buildProbeList, where the
        // same letters displayName the probes.
        sensorManager.bind(group0, TransportConfig.TransportMode.TRANS_A.toString());
        sensorManager.bind(group1, TransportConfig.TransportMode.TRANS_B.toString());
        sensorManager.bind(group2, TransportConfig.TransportMode.TRANS_C.toString());
        sensorManager.bind(group3, TransportConfig.TransportMode.TRANS_D.toString());
        sensorManager.bind(group4, TransportConfig.TransportMode.TRANS_E.toString());
        sensorManager.bind(group5, TransportConfig.TransportMode.TRANS_F.toString());
        sensorManager.bind(group6, TransportConfig.TransportMode.TRANS_G.toString());
        sensorManager.bind(group7, TransportConfig.TransportMode.TRANS_H.toString());
        sensorManager.bind(group8, TransportConfig.TransportMode.TRANS_I.toString());
        sensorManager.bind(group9, TransportConfig.TransportMode.TRANS_J.toString());
        sensorManager.bind(group10, TransportConfig.TransportMode.TRANS_M.toString());
        // Each call creates a new LiveProperty, so two sessions do not share this node even though
        // they share the probe groups.
        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);
        // The three nodes are passed in a fixed order: module config, live property, transducer
        // property. The module config names the BM23 WiFi module and passes the full, unmodified
        // name to ProbeBase.resolveAddress.
        return SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name)),
                liveProperty,
                transducerProperty);
    }

    /**
     * The session gets its own tree from buildPipeline rather than the settings field set in the
     * constructor. Only the top-level nodes are new per call. The probe groups inside are the same
     * objects held in this.probes and in this.settings.
     */
    @Override
    public DefaultSensor createSession(Source source) {
        // The session wraps the caller's source; createTransport is one way to get such a source,
        // as a new DefaultContext.
        ProbeSession session = new ProbeSession(source);
        // buildPipeline runs again here, so each session gets its own top-level nodes. It still
        // reads this.probes, so the probe list has to hold all eleven entries when a session is
        // created.
        session.setStore(SessionFactory.create(buildPipeline()));
        // StateDecoder.create returns a new decoder on every call, so sessions do not share
        // decoder instances.
        SessionConfig probeConfig = StateDecoder.create();
        // The gain curve is a fresh ChannelGainCurve, which turns raw values with bit 7 set and
        // low nibble 1 or 3 into 7 or -7.
        probeConfig.gainCurve = new ChannelGainCurve();
        session.setChannel(probeConfig);
        // The session keeps a reference back to this device itself, which is where the probe list
        // that the decoded trans index counts through lives.
        session.state = this;
        return session;
    }

    /**
     * Returns a new ParamPacketBuilder with a ValueCodeMapper sink on every call. Only
     * buildProfileOne, buildWideLinearProfile, buildLowPowerProfile and buildMidPowerProfile use
     * it; the other presets assign a bare ParamPacketBuilder and set no sink on it in this class.
     */
    @Override
    public PathResolver createOutputSink() {
        PathResolver processor = new ParamPacketBuilder();
        processor.sink = new ValueCodeMapper();
        return processor;
    }

    /**
     * Returns a new DefaultContext on each call, and nothing in this class keeps a reference to
     * it.
     */
    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Builds the DEFAULT preset for index 0, a sector scan (linear false) with radius 60 and 160
     * samples on each of 512 lines. Its parameters go into three blocks, base, adaptive and
     * timing, which are flagged as present, joined for Doppler and built into a ScanPreset under
     * the given id. The COMPOUND setting is then switched on, and an ImageFrameProcessor with a
     * single MultiChannelFilter and a createOutputSink sink is attached.
     */
    public ScanPreset buildProfileOne(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 60.0f;
        baseParams.angle = 1.0471976f;
        baseParams.linear = false;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        // As in every preset here, each frequency equals the clock rate divided by the divider at
        // the same index: 4E07 / 9 = 4.4444445E06, / 16 = 2.5E06, / 22 = 1.8181819E06 and / 31 =
        // 1.2903226E06. These literals do not read clockRate or dividers, so changing either field
        // means updating the matching frequency by hand.
        baseParams.frequencies[0] = 4.4444445E06f;
        baseParams.frequencies[1] = 2.5E06f;
        baseParams.frequencies[2] = 1.8181819E06f;
        baseParams.frequencies[3] = 1.2903226E06f;
        // Sector presets here use table size 512 and linear ones use 502, except buildProfileFive
        // and buildProfileSix, which are sector presets with 502.
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        // Like frequencies, tableSizes and dividers, depthLimits has exactly four entries filled,
        // indices 0 to 3. The weightY loop below reads the same four indices of frequencies.
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 160.0f;
        baseParams.depthLimits[2] = 220.0f;
        baseParams.depthLimits[3] = 305.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 16;
        baseParams.dividers[2] = 22;
        baseParams.dividers[3] = 31;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        // primaryCount is 1, and only column 0 of each of the four level rows is set. In every
        // preset the second index never goes past primaryCount - 1, and the same holds for
        // secondaryCount and secondaryLevels.
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 30.0f;
        adaptiveParams.primaryLevels[1][0] = 60.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 100.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 30.0f;
        adaptiveParams.secondaryLevels[1][0] = 60.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 100.0f;
        // Here the three offsets 0, 7 and -7 are the same values as the three steerAngles in the
        // timing block. That is not true of every preset: buildWideLinearProfile has three offsets
        // but five steer angles.
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        adaptiveParams.lowLimit = 3.2f;
        adaptiveParams.highLimit = 5.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 30.0f;
        timingParams.depths[1] = 60.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 100.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        // Integer division gives 512 / 3 = 170 and drops the remainder. Presets using this
        // one-third count have lineStep 10, while those using 512 * 2 / 5 = 204 have lineStep 20.
        timingParams.lineCount = baseParams.lineCount / 3;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        // Primary and secondary Doppler frequencies are separate lists. Here both contain 1250,
        // 1600 and 2500, but only the primary list has 1000 and only the secondary list has 2000.
        timingParams.frequencies[0] = 1000;
        timingParams.frequencies[1] = 1250;
        timingParams.frequencies[2] = 1600;
        timingParams.frequencies[3] = 2500;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 3;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = -7;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 30.0f;
        timingParams.secondaryDepths[1] = 60.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 100.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 1600;
        timingParams.secondaryFrequencies[2] = 2000;
        timingParams.secondaryFrequencies[3] = 2500;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondarySteerCount = 3;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = -7;
        // The same three levels, 255, 128 and 64, appear in every preset that sets levelCount;
        // buildProfileFive and buildProfileSix set neither levelCount nor levels.
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        // joinDoppler reads the finished timing block, so every timingParams field has to be set
        // before this call. The block is attached afterwards, and build(id) runs last, once all
        // three blocks and their has flags are in place.
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        // The lookup returns null when the built chain has no COMPOUND entry, and the guard then
        // skips the change without any signal. If the next node is not an
        // ImagingSettings.CompoundSetting, the cast throws ClassCastException.
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        // ModeTable.create takes the 512 lines, the 160 samples and an offset of 32. The three
        // presets with a BufferParams block build their ModeTable entry by entry instead.
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            // The double division is narrowed to float: 770000 / 4444444.5 ≈ 0.17325, / 2500000 =
            // 0.308, / 1818181.9 ≈ 0.4235 and / 1290322.6 ≈ 0.59675. A zero frequency would give
            // Infinity here rather than throw, because this is floating-point division.
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        // The filter takes the sample count, line count, radius, angle, a fixed 7.0, the four
        // weights and a last factor of 1.0. Only buildProfileTwo and buildNarrowLinearProfile use
        // 0.4 for that last factor.
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        // Apart from this preset, only buildWideProfile calls setExpandWidth(false).
        colorFlowFilter.setExpandWidth(false);
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        // The same ColorFlowFilter instance is handed to both factories, and each preset creates
        // its own instance.
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = createOutputSink();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 1, a linear scan (linear true) with radius 100000, width
     * 33.6 and 160 samples on 512 lines. It follows buildProfileOne's steps, including the
     * COMPOUND switch and a single MultiChannelFilter. Unlike that preset, it adds per-entry gain
     * lists and uses eight Doppler frequencies in both lists.
     */
    public ScanPreset buildWideLinearProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 100000.0f;
        // The toAngle argument and width carry the same number, 33.6, as in every linear preset
        // here (19.2, 9.6 and 21.28 elsewhere). Change the two together.
        baseParams.angle = AngleUtils.toAngle(33.6f);
        baseParams.linear = true;
        baseParams.width = 33.6f;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 2E07f;
        baseParams.frequencies[1] = 1E07f;
        baseParams.frequencies[2] = 6.6666665E06f;
        baseParams.frequencies[3] = 4E06f;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 20.0f;
        baseParams.depthLimits[1] = 40.0f;
        baseParams.depthLimits[2] = 60.0f;
        baseParams.depthLimits[3] = 100.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 2;
        baseParams.dividers[1] = 4;
        baseParams.dividers[2] = 6;
        baseParams.dividers[3] = 10;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        // With primaryCount 2, each of the four rows has two columns: row 0 holds 6 and 15, and
        // row 3 holds 15 and 30.
        adaptiveParams.primaryCount = 2;
        adaptiveParams.primaryLevels[0][0] = 6.0f;
        adaptiveParams.primaryLevels[0][1] = 15.0f;
        adaptiveParams.primaryLevels[1][0] = 9.0f;
        adaptiveParams.primaryLevels[1][1] = 20.0f;
        adaptiveParams.primaryLevels[2][0] = 12.0f;
        adaptiveParams.primaryLevels[2][1] = 25.0f;
        adaptiveParams.primaryLevels[3][0] = 15.0f;
        adaptiveParams.primaryLevels[3][1] = 30.0f;
        adaptiveParams.secondaryCount = 2;
        adaptiveParams.secondaryLevels[0][0] = 4.0f;
        adaptiveParams.secondaryLevels[0][1] = 9.0f;
        adaptiveParams.secondaryLevels[1][0] = 9.0f;
        adaptiveParams.secondaryLevels[1][1] = 15.0f;
        adaptiveParams.secondaryLevels[2][0] = 9.0f;
        adaptiveParams.secondaryLevels[2][1] = 20.0f;
        adaptiveParams.secondaryLevels[3][0] = 12.0f;
        adaptiveParams.secondaryLevels[3][1] = 25.0f;
        adaptiveParams.lowLimit = 7.5f;
        adaptiveParams.highLimit = 10.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 6.0f;
        timingParams.depths[1] = 12.0f;
        timingParams.depths[2] = 20.0f;
        timingParams.depths[3] = 25.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        // 512 / 2 = 256 Doppler lines. Exactly the four linear presets use this half count.
        timingParams.lineCount = baseParams.lineCount / 2;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 8;
        // With frequencyCount 8, the last four entries are exactly twice the first four: 1250 →
        // 2500, 2000 → 4000, 3200 → 6400 and 4000 → 8000. The same eight values recur in the
        // secondary list here and in buildLowPowerProfile and buildMidPowerProfile.
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;
        timingParams.frequencies[4] = 2500;
        timingParams.frequencies[5] = 4000;
        timingParams.frequencies[6] = 6400;
        timingParams.frequencies[7] = 8000;
        timingParams.gain = 5.0f;
        // gainCount 4 adds a per-entry gain list beside the single gain; here three entries equal
        // gain and the last is 4.4. Only this preset, buildProfileTwo, buildNarrowLinearProfile
        // and buildLowPowerProfile set gainCount.
        timingParams.gainCount = 4;
        timingParams.gains[0] = 5.0f;
        timingParams.gains[1] = 5.0f;
        timingParams.gains[2] = 5.0f;
        timingParams.gains[3] = 4.4f;
        timingParams.filterSize = 16;
        // The five steer angles 0, 7, 12, -7 and -12 form the same set ValueCodeMapper checks.
        // There 7, 12, -7 and -12 become codes 1 to 4, and 0 falls through to 0.
        timingParams.steerCount = 5;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.steerAngles[4] = -12;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 6.0f;
        timingParams.secondaryDepths[1] = 12.0f;
        timingParams.secondaryDepths[2] = 20.0f;
        timingParams.secondaryDepths[3] = 25.0f;
        timingParams.secondaryFrequencyCount = 8;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFrequencies[4] = 2500;
        timingParams.secondaryFrequencies[5] = 4000;
        timingParams.secondaryFrequencies[6] = 6400;
        timingParams.secondaryFrequencies[7] = 8000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 5.0f;
        timingParams.secondaryGainCount = 4;
        timingParams.secondaryGains[0] = 5.0f;
        timingParams.secondaryGains[1] = 5.0f;
        timingParams.secondaryGains[2] = 5.0f;
        timingParams.secondaryGains[3] = 4.4f;
        timingParams.secondarySteerCount = 5;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        // This preset sets mode and averageWeight on the filter but does not call setExpandWidth,
        // unlike buildProfileOne; the rest of the colour-filter setup matches that preset.
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = createOutputSink();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 7, a linear scan of width 19.2 with 96 samples on 512
     * lines at clock 8E07. Beyond the three parameter blocks it adds a BufferParams block and
     * builds a five-entry ModeTable by hand. Instead of a single filter, it installs an Aggregator
     * that picks a MultiChannelFilter by image mode.
     */
    public ScanPreset buildProfileTwo(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 100000.0f;
        baseParams.angle = AngleUtils.toAngle(19.2f);
        baseParams.linear = true;
        baseParams.width = 19.2f;
        baseParams.lineSamples = 96;
        baseParams.lineCount = 512;
        // Clock 8E07 over dividers 2, 4, 6 and 8 gives 4E07, 2E07, 1.3333333E07 and 1E07.
        baseParams.frequencies[0] = 4E07f;
        baseParams.frequencies[1] = 2E07f;
        baseParams.frequencies[2] = 1.3333333E07f;
        baseParams.frequencies[3] = 1E07f;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 10.0f;
        baseParams.depthLimits[1] = 20.0f;
        baseParams.depthLimits[2] = 30.0f;
        baseParams.depthLimits[3] = 40.0f;
        baseParams.clockRate = 8E07f;
        baseParams.dividers[0] = 2;
        baseParams.dividers[1] = 4;
        baseParams.dividers[2] = 6;
        baseParams.dividers[3] = 8;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 3.0f;
        adaptiveParams.primaryLevels[1][0] = 6.0f;
        adaptiveParams.primaryLevels[2][0] = 12.0f;
        adaptiveParams.primaryLevels[3][0] = 20.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 3.0f;
        adaptiveParams.secondaryLevels[1][0] = 6.0f;
        adaptiveParams.secondaryLevels[2][0] = 12.0f;
        adaptiveParams.secondaryLevels[3][0] = 20.0f;
        adaptiveParams.lowLimit = 16.0f;
        adaptiveParams.highLimit = 20.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 3.0f;
        timingParams.depths[1] = 6.0f;
        timingParams.depths[2] = 12.0f;
        timingParams.depths[3] = 20.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount / 2;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 48;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1000;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 2500;
        timingParams.frequencies[3] = 4000;
        timingParams.gain = 10.0f;
        timingParams.gainCount = 4;
        // The first per-entry gain is higher than gain (13 against 10), and the other three equal
        // it; the secondary list repeats these four values exactly.
        timingParams.gains[0] = 13.0f;
        timingParams.gains[1] = 10.0f;
        timingParams.gains[2] = 10.0f;
        timingParams.gains[3] = 10.0f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 5;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.steerAngles[4] = -12;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 3.0f;
        timingParams.secondaryDepths[1] = 6.0f;
        timingParams.secondaryDepths[2] = 12.0f;
        timingParams.secondaryDepths[3] = 20.0f;
        timingParams.secondaryFrequencyCount = 8;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFrequencies[4] = 2500;
        timingParams.secondaryFrequencies[5] = 4000;
        timingParams.secondaryFrequencies[6] = 6400;
        timingParams.secondaryFrequencies[7] = 8000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 10.0f;
        timingParams.secondaryGainCount = 4;
        timingParams.secondaryGains[0] = 13.0f;
        timingParams.secondaryGains[1] = 10.0f;
        timingParams.secondaryGains[2] = 10.0f;
        timingParams.secondaryGains[3] = 10.0f;
        timingParams.secondarySteerCount = 5;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        // The BufferParams block is passed as sampleParams with its own flag. Its 192 line samples
        // are twice baseParams.lineSamples (96), while colorLines and dopplerLines equal 96.
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 192;
        bufferParams.colorLines = 96;
        bufferParams.colorOffset = 32;
        bufferParams.dopplerLines = 96;
        bufferParams.dopplerOffset = 32;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ddsConfig.sampleParams = bufferParams;
        ddsConfig.hasSampleParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        ModeTable mapBuilder = new ModeTable();
        // The B and BM modes get bufferParams.lineSamples (192) with offset 0, while BC, BP and BD
        // get 96 lines with offset 32. That 32 is a literal equal to colorOffset and dopplerOffset
        // and is not read from them, so a change to those fields does not reach this table.
        mapBuilder.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, bufferParams.dopplerLines, 32);
        pipeline.mapBuilder = mapBuilder;
        // Mode and average weight go through setters here, where buildProfileOne assigns the
        // fields directly. No threshold, bypass or expand-width call is made.
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setMode(2);
        colorFlowFilter.setAverageWeight(2);
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        // A bare ParamPacketBuilder, without the ValueCodeMapper sink that createOutputSink
        // attaches. imageScaler is Counter(1) here.
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);
        Aggregator chromaProcessor = new Aggregator();
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        // tdc0 is sized by baseParams.lineSamples (96) and tdc1 by bufferParams.lineSamples (192).
        // Both use 0.4 as the last factor rather than 1.0.
        MultiChannelFilter tdc0 = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 0.4f);
        MultiChannelFilter tdc1 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 0.4f);
        // Lookup falls back to tdc0, while MODE_B and MODE_BM share the single tdc1 instance. The
        // sizes match the ModeTable: the B and BM rows use 192 samples like tdc1, and the colour
        // and Doppler rows use 96 like tdc0.
        chromaProcessor.setDefault(tdc0);
        chromaProcessor.put(tdc1, DeviceBase.ImageMode.MODE_B.toString());
        chromaProcessor.put(tdc1, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = chromaProcessor;
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 8 with the same steps as buildProfileTwo: a BufferParams
     * block, a hand-built five-mode ModeTable and an Aggregator of two MultiChannelFilters. It
     * differs in width 9.6, in dividers 2, 3, 4 and 5 against clock 8E07, in shallower depth
     * limits of 10 to 25 and in Doppler gains of 16 and 13.3.
     */
    public ScanPreset buildNarrowLinearProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 100000.0f;
        baseParams.angle = AngleUtils.toAngle(9.6f);
        baseParams.linear = true;
        baseParams.width = 9.6f;
        baseParams.lineSamples = 96;
        baseParams.lineCount = 512;
        // 8E07 / 2 = 4E07, / 3 = 2.6666666E07, / 4 = 2E07 and / 5 = 1.6E07.
        baseParams.frequencies[0] = 4E07f;
        baseParams.frequencies[1] = 2.6666666E07f;
        baseParams.frequencies[2] = 2E07f;
        baseParams.frequencies[3] = 1.6E07f;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 10.0f;
        baseParams.depthLimits[1] = 15.0f;
        baseParams.depthLimits[2] = 20.0f;
        baseParams.depthLimits[3] = 25.0f;
        baseParams.clockRate = 8E07f;
        baseParams.dividers[0] = 2;
        baseParams.dividers[1] = 3;
        baseParams.dividers[2] = 4;
        baseParams.dividers[3] = 5;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 4.0f;
        adaptiveParams.primaryLevels[1][0] = 6.0f;
        adaptiveParams.primaryLevels[2][0] = 9.0f;
        adaptiveParams.primaryLevels[3][0] = 12.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 4.0f;
        adaptiveParams.secondaryLevels[1][0] = 6.0f;
        adaptiveParams.secondaryLevels[2][0] = 9.0f;
        adaptiveParams.secondaryLevels[3][0] = 12.0f;
        adaptiveParams.lowLimit = 18.0f;
        adaptiveParams.highLimit = 23.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 4.0f;
        timingParams.depths[1] = 6.0f;
        timingParams.depths[2] = 9.0f;
        timingParams.depths[3] = 12.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount / 2;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 48;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1000;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 2500;
        timingParams.frequencies[3] = 4000;
        // gain 13.3 equals the last two per-entry gains, and the first two are 16. The secondary
        // gain and list repeat these values.
        timingParams.gain = 13.3f;
        timingParams.gainCount = 4;
        timingParams.gains[0] = 16.0f;
        timingParams.gains[1] = 16.0f;
        timingParams.gains[2] = 13.3f;
        timingParams.gains[3] = 13.3f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 5;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.steerAngles[4] = -12;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 4.0f;
        timingParams.secondaryDepths[1] = 6.0f;
        timingParams.secondaryDepths[2] = 9.0f;
        timingParams.secondaryDepths[3] = 12.0f;
        timingParams.secondaryFrequencyCount = 8;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFrequencies[4] = 2500;
        timingParams.secondaryFrequencies[5] = 4000;
        timingParams.secondaryFrequencies[6] = 6400;
        timingParams.secondaryFrequencies[7] = 8000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 13.3f;
        timingParams.secondaryGainCount = 4;
        timingParams.secondaryGains[0] = 16.0f;
        timingParams.secondaryGains[1] = 16.0f;
        timingParams.secondaryGains[2] = 13.3f;
        timingParams.secondaryGains[3] = 13.3f;
        timingParams.secondarySteerCount = 5;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 192;
        bufferParams.colorLines = 96;
        bufferParams.colorOffset = 32;
        bufferParams.dopplerLines = 96;
        bufferParams.dopplerOffset = 32;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ddsConfig.sampleParams = bufferParams;
        ddsConfig.hasSampleParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        ModeTable mapBuilder = new ModeTable();
        mapBuilder.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, bufferParams.dopplerLines, 32);
        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setMode(2);
        colorFlowFilter.setAverageWeight(2);
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);
        Aggregator chromaProcessor = new Aggregator();
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        MultiChannelFilter tdc0 = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 0.4f);
        MultiChannelFilter tdc1 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 0.4f);
        // This is the same Aggregator arrangement as buildProfileTwo: tdc1 (192 samples) for
        // MODE_B and MODE_BM, and tdc0 (96 samples) for every other mode.
        chromaProcessor.setDefault(tdc0);
        chromaProcessor.put(tdc1, DeviceBase.ImageMode.MODE_B.toString());
        chromaProcessor.put(tdc1, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = chromaProcessor;
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 6, a sector scan with radius 13 and 192 samples on 512
     * lines. Like buildProfileTwo it adds a BufferParams block and a hand-built ModeTable, but
     * every buffer count is 192. It never looks up the COMPOUND setting and sets no compoundSteer.
     */
    public ScanPreset buildProfileThree(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 13.0f;
        baseParams.angle = 1.4765486f;
        baseParams.linear = false;
        baseParams.lineSamples = 192;
        baseParams.lineCount = 512;
        // 4E07 / 3 = 1.3333333E07, / 5 = 8E06, / 7 = 5.7142855E06 and / 9 = 4.4444445E06.
        baseParams.frequencies[0] = 1.3333333E07f;
        baseParams.frequencies[1] = 8E06f;
        baseParams.frequencies[2] = 5.7142855E06f;
        baseParams.frequencies[3] = 4.4444445E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 30.0f;
        baseParams.depthLimits[1] = 50.0f;
        baseParams.depthLimits[2] = 70.0f;
        baseParams.depthLimits[3] = 90.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 3;
        baseParams.dividers[1] = 5;
        baseParams.dividers[2] = 7;
        baseParams.dividers[3] = 9;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 1;
        adaptiveParams.primaryCount = 2;
        adaptiveParams.primaryLevels[0][0] = 12.0f;
        adaptiveParams.primaryLevels[0][1] = 25.0f;
        adaptiveParams.primaryLevels[1][0] = 15.0f;
        adaptiveParams.primaryLevels[1][1] = 30.0f;
        adaptiveParams.primaryLevels[2][0] = 20.0f;
        adaptiveParams.primaryLevels[2][1] = 40.0f;
        adaptiveParams.primaryLevels[3][0] = 25.0f;
        adaptiveParams.primaryLevels[3][1] = 50.0f;
        adaptiveParams.secondaryCount = 2;
        adaptiveParams.secondaryLevels[0][0] = 6.0f;
        adaptiveParams.secondaryLevels[0][1] = 15.0f;
        adaptiveParams.secondaryLevels[1][0] = 12.0f;
        adaptiveParams.secondaryLevels[1][1] = 25.0f;
        adaptiveParams.secondaryLevels[2][0] = 15.0f;
        adaptiveParams.secondaryLevels[2][1] = 30.0f;
        adaptiveParams.secondaryLevels[3][0] = 20.0f;
        adaptiveParams.secondaryLevels[3][1] = 40.0f;
        adaptiveParams.lowLimit = 8.0f;
        adaptiveParams.highLimit = 10.0f;
        // offsetCount 1 with offset 0 matches steerCount 1 with angle 0 in the timing block below,
        // and both secondary steer fields follow the same single entry.
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 12.0f;
        timingParams.depths[1] = 20.0f;
        timingParams.depths[2] = 30.0f;
        timingParams.depths[3] = 40.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount / 3;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;
        timingParams.gain = 6.6666665f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 12.0f;
        timingParams.secondaryDepths[1] = 20.0f;
        timingParams.secondaryDepths[2] = 30.0f;
        timingParams.secondaryDepths[3] = 40.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 6.6666665f;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        // lineSamples, colorLines and dopplerLines are all 192, equal to baseParams.lineSamples.
        // All five ModeTable entries therefore use 192 and differ only in the offset: 0 for B and
        // BM, 32 for the rest.
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 192;
        bufferParams.colorLines = 192;
        bufferParams.colorOffset = 32;
        bufferParams.dopplerLines = 192;
        bufferParams.dopplerOffset = 32;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ddsConfig.sampleParams = bufferParams;
        ddsConfig.hasSampleParams = true;
        ScanPreset profile = ddsConfig.build(id);
        // No COMPOUND lookup follows build(id) here, so whatever state the built chain gives that
        // setting is kept as is.
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        ModeTable mapBuilder = new ModeTable();
        mapBuilder.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, bufferParams.colorLines, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, bufferParams.dopplerLines, 32);
        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        // Only setMode(2) is called, so averageWeight, the threshold and bypassFilter keep
        // whatever a new ColorFlowFilter starts with.
        colorFlowFilter.setMode(2);
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 9, a sector scan with radius 0, angle 1.3962634 and 128
     * samples on 512 lines. It skips the COMPOUND lookup and compoundSteer. Its colour filter
     * enables the threshold at 48, with smoothing 1 and bypassFilter set.
     */
    public ScanPreset buildProfileFour(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 0.0f;
        baseParams.angle = 1.3962634f;
        baseParams.linear = false;
        baseParams.lineSamples = 128;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 4.4444445E06f;
        // 4E07 / 13 = 3.076923E06; the other three frequencies follow from dividers 9, 16 and 20.
        baseParams.frequencies[1] = 3.076923E06f;
        baseParams.frequencies[2] = 2.5E06f;
        baseParams.frequencies[3] = 2E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 130.0f;
        baseParams.depthLimits[2] = 160.0f;
        baseParams.depthLimits[3] = 200.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 13;
        baseParams.dividers[2] = 16;
        baseParams.dividers[3] = 20;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 1;
        adaptiveParams.primaryCount = 1;
        // Rows 0 and 1 share level 40, and the timing depths below repeat 40, 40, 80 and 120 in
        // the same order.
        adaptiveParams.primaryLevels[0][0] = 40.0f;
        adaptiveParams.primaryLevels[1][0] = 40.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 120.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 40.0f;
        adaptiveParams.secondaryLevels[1][0] = 40.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 120.0f;
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.lowLimit = 2.2f;
        adaptiveParams.highLimit = 3.6f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 40.0f;
        timingParams.depths[1] = 40.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 120.0f;
        timingParams.lineStep = 20;
        timingParams.lineOffset = 16;
        // In integer arithmetic the multiplication comes first: 512 * 2 = 1024, then 1024 / 5 =
        // 204. Written as 2 / 5 * 512, it would give 0.
        timingParams.lineCount = baseParams.lineCount * 2 / 5;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 48;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 2000;
        timingParams.frequencies[1] = 3200;
        timingParams.frequencies[2] = 4000;
        timingParams.frequencies[3] = 5000;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 40.0f;
        timingParams.secondaryDepths[1] = 40.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 120.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 2000;
        timingParams.secondaryFrequencies[1] = 2500;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 3;
        colorFlowFilter.smoothing = 1;
        // Threshold 48 here is twice the 24 used by buildProfileSix and buildLongProfile, the only
        // other presets that call setThreshold with true.
        colorFlowFilter.setThreshold(true, 48);
        colorFlowFilter.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset of the two-preset probe at index 10, a sector scan with radius 45,
     * 192 samples and dividers 9, 16, 24 and 31. Unlike most presets, it computes each frequency
     * from the clock and divider literals and sets no levelCount or levels. It also puts the
     * imageScaler in place before the other pipeline fields.
     */
    public ScanPreset buildProfileFive(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.linear = false;
        baseParams.radius = 45.0f;
        baseParams.angle = 1.0454522f;
        baseParams.lineSamples = 192;
        baseParams.lineCount = 512;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 16;
        baseParams.dividers[2] = 24;
        baseParams.dividers[3] = 31;
        // 4E07f / 9 = 4444444.5, / 16 = 2.5E06, / 24 ≈ 1666666.6 and / 31 ≈ 1290322.6, matching
        // the literals buildShortProfile writes. The division repeats 4E07f and the divider
        // literals rather than reading clockRate and dividers, so editing those fields alone
        // leaves the frequencies unchanged.
        baseParams.frequencies[0] = 4E07f / 9;
        baseParams.frequencies[1] = 4E07f / 16;
        baseParams.frequencies[2] = 4E07f / 24;
        baseParams.frequencies[3] = 4E07f / 31;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 160.0f;
        baseParams.depthLimits[2] = 240.0f;
        baseParams.depthLimits[3] = 305.0f;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 40.0f;
        adaptiveParams.primaryLevels[1][0] = 60.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 100.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 40.0f;
        adaptiveParams.secondaryLevels[1][0] = 60.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 100.0f;
        adaptiveParams.lowLimit = 3.2f;
        adaptiveParams.highLimit = 4.0f;
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 40.0f;
        timingParams.depths[1] = 60.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 100.0f;
        timingParams.lineStep = 20;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount * 2 / 5;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 2500;
        timingParams.frequencies[3] = 3200;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 40.0f;
        timingParams.secondaryDepths[1] = 60.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 100.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 1600;
        timingParams.secondaryFrequencies[2] = 2000;
        timingParams.secondaryFrequencies[3] = 2500;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        // imageScaler is set first here and in buildProfileSix, the only two presets that use
        // Counter(5).
        pipeline.imageScaler = new Counter(5);
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        // This preset divides in float precision, unlike the others
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            // In float, 770000f / 4444444.5f ≈ 0.17325 and 770000f / 2.5E06f = 0.308, the same
            // weights the other presets reach through double division and a cast.
            weightY[i] = 770000.0f / baseParams.frequencies[i];
        }
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the BUILD_IN_PA preset for index 10, a sector scan with radius 0, 128 samples and
     * dividers 9, 12, 16 and 20. It shares its depth limits, level rows and Doppler frequencies
     * with buildLongProfile. It differs from that preset in using type 0, table size 502, computed
     * frequencies and Counter(5), and like buildProfileFive it sets no levelCount or levels.
     */
    public ScanPreset buildProfileSix(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.linear = false;
        baseParams.radius = 0.0f;
        baseParams.angle = 1.3962634f;
        baseParams.lineSamples = 128;
        baseParams.lineCount = 512;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 12;
        baseParams.dividers[2] = 16;
        baseParams.dividers[3] = 20;
        baseParams.frequencies[0] = 4E07f / 9;
        // 4E07f / 12 ≈ 3333333.2, the value buildLongProfile writes as the literal 3.3333332E06.
        baseParams.frequencies[1] = 4E07f / 12;
        baseParams.frequencies[2] = 4E07f / 16;
        baseParams.frequencies[3] = 4E07f / 20;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 120.0f;
        baseParams.depthLimits[2] = 160.0f;
        baseParams.depthLimits[3] = 200.0f;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 50.0f;
        adaptiveParams.primaryLevels[1][0] = 50.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 80.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 50.0f;
        adaptiveParams.secondaryLevels[1][0] = 50.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 80.0f;
        adaptiveParams.lowLimit = 4.5f;
        adaptiveParams.highLimit = 4.0f;
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 50.0f;
        timingParams.depths[1] = 50.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 80.0f;
        timingParams.lineStep = 20;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount * 2 / 5;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 2500;
        timingParams.frequencies[1] = 3200;
        timingParams.frequencies[2] = 4000;
        timingParams.frequencies[3] = 5000;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 50.0f;
        timingParams.secondaryDepths[1] = 50.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 80.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 2000;
        timingParams.secondaryFrequencies[1] = 2500;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.imageScaler = new Counter(5);
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 3;
        colorFlowFilter.smoothing = 1;
        // The threshold is on at 24, with smoothing 1 and bypassFilter true, the same colour
        // settings as buildLongProfile.
        colorFlowFilter.setThreshold(true, 24);
        colorFlowFilter.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 4, a sector scan with radius 60, angle 0.7853982 and 96
     * samples, using dividers 9, 16, 24 and 31 with the frequencies written out as literals. It is
     * the only preset with imageScaler Counter(1) that has no BufferParams block, and it skips the
     * COMPOUND lookup and compoundSteer.
     */
    public ScanPreset buildShortProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 60.0f;
        baseParams.angle = 0.7853982f;
        baseParams.linear = false;
        baseParams.lineSamples = 96;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 4.4444445E06f;
        baseParams.frequencies[1] = 2.5E06f;
        baseParams.frequencies[2] = 1.6666666E06f;
        baseParams.frequencies[3] = 1.2903226E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 160.0f;
        baseParams.depthLimits[2] = 220.0f;
        baseParams.depthLimits[3] = 305.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 16;
        baseParams.dividers[2] = 24;
        baseParams.dividers[3] = 31;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 1;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 40.0f;
        adaptiveParams.primaryLevels[1][0] = 60.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 100.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 40.0f;
        adaptiveParams.secondaryLevels[1][0] = 60.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 100.0f;
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.lowLimit = 3.2f;
        adaptiveParams.highLimit = 4.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 40.0f;
        timingParams.depths[1] = 60.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 100.0f;
        timingParams.lineStep = 20;
        timingParams.lineOffset = 16;
        // 512 * 2 / 5 = 204 lines with lineStep 20, the same pair as buildLongProfile, the
        // BUILD_IN_PA preset used alongside this one.
        timingParams.lineCount = baseParams.lineCount * 2 / 5;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 48;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 2500;
        timingParams.frequencies[3] = 3200;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 40.0f;
        timingParams.secondaryDepths[1] = 60.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 100.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 1600;
        timingParams.secondaryFrequencies[2] = 2000;
        timingParams.secondaryFrequencies[3] = 2500;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        // Here the threshold is off (false, -1) and bypassFilter is false, while buildLongProfile,
        // used in the same probe, turns the threshold on at 24 and sets bypassFilter.
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the BUILD_IN_PA preset for index 4, a sector scan with radius 0, 128 samples,
     * dividers 9, 12, 16 and 20 and table size 512. It matches buildProfileSix in geometry, levels
     * and Doppler frequencies. It differs in using type 1 throughout, literal frequencies,
     * levelCount 3 and Counter(0).
     */
    public ScanPreset buildLongProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 0.0f;
        baseParams.angle = 1.3962634f;
        baseParams.linear = false;
        baseParams.lineSamples = 128;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 4.4444445E06f;
        // 4E07 / 12 ≈ 3.3333332E06 and / 20 = 2E06; the other two are 4.4444445E06 and 2.5E06.
        baseParams.frequencies[1] = 3.3333332E06f;
        baseParams.frequencies[2] = 2.5E06f;
        baseParams.frequencies[3] = 2E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 90.0f;
        baseParams.depthLimits[1] = 120.0f;
        baseParams.depthLimits[2] = 160.0f;
        baseParams.depthLimits[3] = 200.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 9;
        baseParams.dividers[1] = 12;
        baseParams.dividers[2] = 16;
        baseParams.dividers[3] = 20;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 1;
        adaptiveParams.primaryCount = 1;
        // Rows 0 and 1 share 50 and rows 2 and 3 share 80, and the timing depths below repeat 50,
        // 50, 80 and 80.
        adaptiveParams.primaryLevels[0][0] = 50.0f;
        adaptiveParams.primaryLevels[1][0] = 50.0f;
        adaptiveParams.primaryLevels[2][0] = 80.0f;
        adaptiveParams.primaryLevels[3][0] = 80.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 50.0f;
        adaptiveParams.secondaryLevels[1][0] = 50.0f;
        adaptiveParams.secondaryLevels[2][0] = 80.0f;
        adaptiveParams.secondaryLevels[3][0] = 80.0f;
        adaptiveParams.offsetCount = 1;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.lowLimit = 4.5f;
        adaptiveParams.highLimit = 4.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 50.0f;
        timingParams.depths[1] = 50.0f;
        timingParams.depths[2] = 80.0f;
        timingParams.depths[3] = 80.0f;
        timingParams.lineStep = 20;
        timingParams.lineOffset = 16;
        timingParams.lineCount = baseParams.lineCount * 2 / 5;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 2500;
        timingParams.frequencies[1] = 3200;
        timingParams.frequencies[2] = 4000;
        timingParams.frequencies[3] = 5000;
        timingParams.gain = 2.5f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 1;
        timingParams.steerAngles[0] = 0;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 50.0f;
        timingParams.secondaryDepths[1] = 50.0f;
        timingParams.secondaryDepths[2] = 80.0f;
        timingParams.secondaryDepths[3] = 80.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 2000;
        timingParams.secondaryFrequencies[1] = 2500;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 2.5f;
        timingParams.secondarySteerCount = 1;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 3;
        colorFlowFilter.smoothing = 1;
        colorFlowFilter.setThreshold(true, 24);
        colorFlowFilter.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 5, a sector scan with radius 20, angle 1.7453294, 160
     * samples and dividers 4, 8, 12 and 16. It enables COMPOUND and installs a single
     * MultiChannelFilter like buildProfileOne. Its colour filter, however, gets only
     * setExpandWidth(false).
     */
    public ScanPreset buildWideProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 20.0f;
        baseParams.angle = 1.7453294f;
        baseParams.linear = false;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        // 4E07 / 4 = 1E07, / 8 = 5E06, / 12 ≈ 3.3333332E06 and / 16 = 2.5E06.
        baseParams.frequencies[0] = 1E07f;
        baseParams.frequencies[1] = 5E06f;
        baseParams.frequencies[2] = 3.3333332E06f;
        baseParams.frequencies[3] = 2.5E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 40.0f;
        baseParams.depthLimits[1] = 80.0f;
        baseParams.depthLimits[2] = 120.0f;
        baseParams.depthLimits[3] = 160.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 4;
        baseParams.dividers[1] = 8;
        baseParams.dividers[2] = 12;
        baseParams.dividers[3] = 16;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 1;
        adaptiveParams.primaryCount = 1;
        adaptiveParams.primaryLevels[0][0] = 20.0f;
        adaptiveParams.primaryLevels[1][0] = 40.0f;
        adaptiveParams.primaryLevels[2][0] = 60.0f;
        adaptiveParams.primaryLevels[3][0] = 80.0f;
        adaptiveParams.secondaryCount = 1;
        adaptiveParams.secondaryLevels[0][0] = 20.0f;
        adaptiveParams.secondaryLevels[1][0] = 40.0f;
        adaptiveParams.secondaryLevels[2][0] = 60.0f;
        adaptiveParams.secondaryLevels[3][0] = 80.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        adaptiveParams.lowLimit = 5.0f;
        adaptiveParams.highLimit = 6.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 20.0f;
        timingParams.depths[1] = 40.0f;
        timingParams.depths[2] = 60.0f;
        timingParams.depths[3] = 80.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        // Integer arithmetic gives 512 / 3 = 170, minus 16 = 154; this is the only Doppler line
        // count here reduced by a constant. The 16 subtracted equals lineOffset, but the code does
        // not read lineOffset for it.
        timingParams.lineCount = (baseParams.lineCount / 3) - 16;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 4;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 2500;
        timingParams.frequencies[3] = 3200;
        timingParams.gain = 3.6f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 3;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = -7;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 20.0f;
        timingParams.secondaryDepths[1] = 40.0f;
        timingParams.secondaryDepths[2] = 60.0f;
        timingParams.secondaryDepths[3] = 80.0f;
        timingParams.secondaryFrequencyCount = 4;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 2500;
        timingParams.secondaryFrequencies[3] = 3200;
        timingParams.secondaryGain = 3.6f;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondarySteerCount = 3;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = -7;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 / 1E07 = 0.077, / 5E06 = 0.154, / 3333333.2 ≈ 0.231 and / 2.5E06 = 0.308.
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setExpandWidth(false);
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 2, a sector scan with radius 10, angle 2.1293015, 160
     * samples and dividers 2, 4, 6 and 10, so its frequencies match buildWideLinearProfile's. Its
     * Doppler blocks copy that preset's eight frequencies, per-entry gains and five steer angles.
     * It differs in its sector geometry, its depths of 12 to 40 and its 170-line Doppler count.
     */
    public ScanPreset buildLowPowerProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 10.0f;
        baseParams.angle = 2.1293015f;
        baseParams.linear = false;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 2E07f;
        baseParams.frequencies[1] = 1E07f;
        baseParams.frequencies[2] = 6.6666665E06f;
        baseParams.frequencies[3] = 4E06f;
        baseParams.tableSizes[0] = 512;
        baseParams.tableSizes[1] = 512;
        baseParams.tableSizes[2] = 512;
        baseParams.tableSizes[3] = 512;
        baseParams.depthLimits[0] = 20.0f;
        baseParams.depthLimits[1] = 40.0f;
        baseParams.depthLimits[2] = 60.0f;
        baseParams.depthLimits[3] = 100.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 2;
        baseParams.dividers[1] = 4;
        baseParams.dividers[2] = 6;
        baseParams.dividers[3] = 10;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        // primaryCount 2, with level rows running from 12/25 to 25/50; both the primary and
        // secondary rows are identical to buildProfileThree's.
        adaptiveParams.primaryCount = 2;
        adaptiveParams.primaryLevels[0][0] = 12.0f;
        adaptiveParams.primaryLevels[0][1] = 25.0f;
        adaptiveParams.primaryLevels[1][0] = 15.0f;
        adaptiveParams.primaryLevels[1][1] = 30.0f;
        adaptiveParams.primaryLevels[2][0] = 20.0f;
        adaptiveParams.primaryLevels[2][1] = 40.0f;
        adaptiveParams.primaryLevels[3][0] = 25.0f;
        adaptiveParams.primaryLevels[3][1] = 50.0f;
        adaptiveParams.secondaryCount = 2;
        adaptiveParams.secondaryLevels[0][0] = 6.0f;
        adaptiveParams.secondaryLevels[0][1] = 15.0f;
        adaptiveParams.secondaryLevels[1][0] = 12.0f;
        adaptiveParams.secondaryLevels[1][1] = 25.0f;
        adaptiveParams.secondaryLevels[2][0] = 15.0f;
        adaptiveParams.secondaryLevels[2][1] = 30.0f;
        adaptiveParams.secondaryLevels[3][0] = 20.0f;
        adaptiveParams.secondaryLevels[3][1] = 40.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        adaptiveParams.lowLimit = 6.6f;
        adaptiveParams.highLimit = 8.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 1;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 12.0f;
        timingParams.depths[1] = 20.0f;
        timingParams.depths[2] = 30.0f;
        timingParams.depths[3] = 40.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        // 512 / 3 = 170 Doppler lines with lineStep 10, the same pair as buildProfileOne and
        // buildProfileThree.
        timingParams.lineCount = baseParams.lineCount / 3;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 8;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;
        timingParams.frequencies[4] = 2500;
        timingParams.frequencies[5] = 4000;
        timingParams.frequencies[6] = 6400;
        timingParams.frequencies[7] = 8000;
        timingParams.gain = 5.0f;
        timingParams.gainCount = 4;
        timingParams.gains[0] = 5.0f;
        timingParams.gains[1] = 5.0f;
        timingParams.gains[2] = 5.0f;
        timingParams.gains[3] = 4.4f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 5;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.steerAngles[4] = -12;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 12.0f;
        timingParams.secondaryDepths[1] = 20.0f;
        timingParams.secondaryDepths[2] = 30.0f;
        timingParams.secondaryDepths[3] = 40.0f;
        timingParams.secondaryFrequencyCount = 8;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFrequencies[4] = 2500;
        timingParams.secondaryFrequencies[5] = 4000;
        timingParams.secondaryFrequencies[6] = 6400;
        timingParams.secondaryFrequencies[7] = 8000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 5.0f;
        timingParams.secondaryGainCount = 4;
        timingParams.secondaryGains[0] = 5.0f;
        timingParams.secondaryGains[1] = 5.0f;
        timingParams.secondaryGains[2] = 5.0f;
        timingParams.secondaryGains[3] = 4.4f;
        timingParams.secondarySteerCount = 5;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = createOutputSink();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the DEFAULT preset for index 3, a linear scan with width 21.28, 160 samples and
     * dividers 2, 3, 4 and 6. It enables COMPOUND, installs a single MultiChannelFilter and uses
     * the createOutputSink sink. Its eight Doppler frequencies match buildWideLinearProfile's, but
     * it sets no per-entry gain list.
     */
    public ScanPreset buildMidPowerProfile(String id) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.radius = 100000.0f;
        baseParams.angle = AngleUtils.toAngle(21.28f);
        baseParams.linear = true;
        baseParams.width = 21.28f;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        baseParams.frequencies[0] = 2E07f;
        // 4E07 / 3 ≈ 1.3333333E07 and / 6 ≈ 6.6666665E06; the other two frequencies are 2E07 and
        // 1E07.
        baseParams.frequencies[1] = 1.3333333E07f;
        baseParams.frequencies[2] = 1E07f;
        baseParams.frequencies[3] = 6.6666665E06f;
        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 20.0f;
        baseParams.depthLimits[1] = 30.0f;
        baseParams.depthLimits[2] = 40.0f;
        baseParams.depthLimits[3] = 60.0f;
        baseParams.clockRate = 4E07f;
        baseParams.dividers[0] = 2;
        baseParams.dividers[1] = 3;
        baseParams.dividers[2] = 4;
        baseParams.dividers[3] = 6;
        baseParams.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.type = 0;
        adaptiveParams.primaryCount = 2;
        adaptiveParams.primaryLevels[0][0] = 8.0f;
        adaptiveParams.primaryLevels[0][1] = 20.0f;
        adaptiveParams.primaryLevels[1][0] = 12.0f;
        adaptiveParams.primaryLevels[1][1] = 25.0f;
        adaptiveParams.primaryLevels[2][0] = 15.0f;
        adaptiveParams.primaryLevels[2][1] = 30.0f;
        adaptiveParams.primaryLevels[3][0] = 20.0f;
        adaptiveParams.primaryLevels[3][1] = 40.0f;
        adaptiveParams.secondaryCount = 2;
        adaptiveParams.secondaryLevels[0][0] = 6.0f;
        adaptiveParams.secondaryLevels[0][1] = 12.0f;
        adaptiveParams.secondaryLevels[1][0] = 8.0f;
        adaptiveParams.secondaryLevels[1][1] = 20.0f;
        adaptiveParams.secondaryLevels[2][0] = 12.0f;
        adaptiveParams.secondaryLevels[2][1] = 25.0f;
        adaptiveParams.secondaryLevels[3][0] = 15.0f;
        adaptiveParams.secondaryLevels[3][1] = 30.0f;
        adaptiveParams.lowLimit = 10.0f;
        adaptiveParams.highLimit = 13.2f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.type = 0;
        timingParams.depthCount = 4;
        timingParams.depths[0] = 8.0f;
        timingParams.depths[1] = 15.0f;
        timingParams.depths[2] = 20.0f;
        timingParams.depths[3] = 30.0f;
        timingParams.lineStep = 10;
        timingParams.lineOffset = 16;
        // 512 / 2 = 256, as in the other linear presets, with lineStep 10.
        timingParams.lineCount = baseParams.lineCount / 2;
        timingParams.packetSize = 16;
        timingParams.sampleDepth = 64;
        timingParams.frequencyCount = 8;
        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;
        timingParams.frequencies[4] = 2500;
        timingParams.frequencies[5] = 4000;
        timingParams.frequencies[6] = 6400;
        timingParams.frequencies[7] = 8000;
        timingParams.gain = 6.6666665f;
        timingParams.filterSize = 16;
        timingParams.steerCount = 5;
        timingParams.steerAngles[0] = 0;
        timingParams.steerAngles[1] = 7;
        timingParams.steerAngles[2] = 12;
        timingParams.steerAngles[3] = -7;
        timingParams.steerAngles[4] = -12;
        timingParams.secondaryDepthCount = 4;
        timingParams.secondaryDepths[0] = 8.0f;
        timingParams.secondaryDepths[1] = 15.0f;
        timingParams.secondaryDepths[2] = 20.0f;
        timingParams.secondaryDepths[3] = 30.0f;
        timingParams.secondaryFrequencyCount = 8;
        timingParams.secondaryFrequencies[0] = 1250;
        timingParams.secondaryFrequencies[1] = 2000;
        timingParams.secondaryFrequencies[2] = 3200;
        timingParams.secondaryFrequencies[3] = 4000;
        timingParams.secondaryFrequencies[4] = 2500;
        timingParams.secondaryFrequencies[5] = 4000;
        timingParams.secondaryFrequencies[6] = 6400;
        timingParams.secondaryFrequencies[7] = 8000;
        timingParams.secondaryFilterSize = 8;
        timingParams.secondaryGain = 6.6666665f;
        timingParams.secondarySteerCount = 5;
        timingParams.secondarySteerAngles[0] = 0;
        timingParams.secondarySteerAngles[1] = 7;
        timingParams.secondarySteerAngles[2] = 12;
        timingParams.secondarySteerAngles[3] = -7;
        timingParams.secondarySteerAngles[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 255;
        timingParams.levels[1] = 128;
        timingParams.levels[2] = 64;
        timingParams.primaryEnabled = true;
        timingParams.secondaryEnabled = true;
        PipelineConfig ddsConfig = new PipelineConfig();
        ddsConfig.baseParams = baseParams;
        ddsConfig.hasBaseParams = true;
        ddsConfig.adaptiveParams = adaptiveParams;
        ddsConfig.hasAdaptiveParams = true;
        joinDoppler(timingParams);
        ddsConfig.timingParams = timingParams;
        ddsConfig.hasTimingParams = true;
        ScanPreset profile = ddsConfig.build(id);
        ResultNode composite = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (composite != null && composite.getNext() != null) {
            ((ImagingSettings.CompoundSetting) composite.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        float[] weightY = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 / 2E07 = 0.0385, / 1.3333333E07 ≈ 0.05775, / 1E07 = 0.077 and / 6666666.5 ≈
            // 0.1155.
            weightY[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        pipeline.compoundSteer = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.radius, baseParams.angle, 7.0f, weightY, 1.0f);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = createOutputSink();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Turns raw status frames into a nested map for the session. The decoder holds no fields of
     * its own, so parsing one frame does not affect the next.
     */
    public static class StateDecoder extends BuilderFactoryB {

        public static BuilderFactoryB create() {
            return new StateDecoder();
        }

        // Status frame: header 0x5A 0xA5, byte 2 live/zoom, byte 3 gain, byte 4 transducer code
        @Override
        public Map<String, Object> parseState(byte[] data) {
            Map<String, Object> result = new HashMap<>();
            // Frames shorter than 8 bytes give an empty map rather than null, even though only
            // bytes 0 to 4 are read. A null array throws NullPointerException when data.length is
            // read.
            if (data.length >= 8) {
                int[] bytes = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    // Masking with 0xff turns each signed byte into 0 to 255, which the header
                    // test needs: without it, 0xA5 would read as -91 and never equal 0xa5.
                    bytes[i] = data[i] & 0xff;
                }
                // A wrong header also leaves the result empty, so callers tell a rejected frame
                // from a parsed one by whether the "state" key is present.
                if (bytes[0] == 0x5a && bytes[1] == 0xa5) {
                    // The raw Map holds Boolean and Integer values side by side under string keys,
                    // so readers have to cast each value by its key.
                    Map states = new HashMap<>();
                    // Bit 7 of byte 2 gives live, and bits 0 and 1 of the same byte give zoom
                    // below, so one byte carries both.
                    states.put("live", (bytes[2] & 0x80) > 0);
                    // Raw codes 1 to 10 become indices 0 to 9 by subtracting one, and code 13
                    // becomes 10, matching the eleven-entry probe list. Codes 0, 11, 12 and 14 to
                    // 255 fall to the default and also yield 0, so in the result they look the
                    // same as code 1.
                    switch (bytes[4]) {
                        case 1:
                            states.put("trans", 0);
                            break;
                        case 2:
                            states.put("trans", 1);
                            break;
                        case 3:
                            states.put("trans", 2);
                            break;
                        case 4:
                            states.put("trans", 3);
                            break;
                        case 5:
                            states.put("trans", 4);
                            break;
                        case 6:
                            states.put("trans", 5);
                            break;
                        case 7:
                            states.put("trans", 6);
                            break;
                        case 8:
                            states.put("trans", 7);
                            break;
                        case 9:
                            states.put("trans", 8);
                            break;
                        case 10:
                            states.put("trans", 9);
                            break;
                        case 13:
                            states.put("trans", 10);
                            break;
                        default:
                            states.put("trans", 0);
                            break;
                    }
                    // zoom ranges from 0 to 3 and gain from 0 to 127. Example: the bytes 5A A5 82
                    // 90 0D followed by three more give live true, trans 10, zoom 2 and gain 16.
                    states.put("zoom", bytes[2] & 0x3);
                    states.put("gain", bytes[3] & 0x7f);
                    // The decoded values sit one level down, under the key "state", not at the top
                    // of the returned map.
                    result.put("state", states);
                }
            }
            return result;
        }
    }

    /**
     * Maps a raw value to a signed gain of 7, -7 or 0. The channel argument is never read, so
     * every channel gets the same result for the same value.
     */
    public static class ChannelGainCurve implements GainCurve {

        @Override
        public float gainAt(int channel, int value) {
            // Only values with bit 7 set are examined; the low four bits then choose 7.0 for 1,
            // -7.0 for 3 and 0 for anything else. Example: 0x81 → 7.0, 0x83 → -7.0, 0x82 → 0, and
            // 0x01 → 0 because bit 7 is clear. Bits above the low eight have no effect on either
            // test.
            if ((value & 0x80) > 0) {
                int c = value & 0xf;
                if (c == 1) {
                    return 7.0f;
                }
                if (c == 3) {
                    return -7.0f;
                }
            }
            return 0f;
        }
    }

    /**
     * Works in the reverse direction: a value near 7, 12, -7 or -12 becomes code 1 to 4, and
     * everything else becomes 0; the int argument is never read. Codes 1 and 3 are the same ones
     * ChannelGainCurve turns back into 7 and -7.
     */
    public static class ValueCodeMapper implements ModeMapper {
        @Override
        public int map(float v, int i) {
            // Each test allows ±0.1 around its target, with the float difference widened to double
            // for the comparison. Example: 6.95 → 1, 12.05 → 2, -7.08 → 3 and 7.2 → 0. The four
            // windows do not overlap, so the order of the tests does not change the result.
            if (Math.abs(v - 7.0f) <= 0.1) {
                return 1;
            }
            if (Math.abs(v - 12f) <= 0.1) {
                return 2;
            }
            // Written as 7 + v, this measures the distance from -7 and is the same check as v + 7.
            if (Math.abs(7.0f + v) <= 0.1) {
                return 3;
            }
            if (Math.abs(v + 12f) <= 0.1) {
                return 4;
            }
            return 0;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Scalars are copied into the call at this moment and arrays are passed by reference, so a
        // scalar field changed afterwards would no longer match these arguments, while later edits
        // to array contents would still show through. Fields such as type, lineStep, filterSize,
        // gains, levels and the two enable flags are not passed separately and reach the call only
        // through t.
        PipelineConfig.joinDoppler(t, t.depthCount, t.depths, t.lineOffset, t.lineCount, t.packetSize,
                t.sampleDepth, t.frequencyCount, t.frequencies, t.gain, t.steerCount, t.steerAngles,
                t.secondaryDepthCount, t.secondaryDepths, t.secondaryFrequencyCount, t.secondaryFrequencies,
                t.secondaryFilterSize, t.secondaryGain, t.secondarySteerCount, t.secondarySteerAngles);
    }
}
