/*
 * Describes one device that switches among three fixed parameter sets. Each set is a nested
 * ProbeBase subclass whose constructor fills scan, imaging and flow parameters, only when the name
 * starts with "UX-1C ", and then calls applyDefaults. The outer constructor builds all three, and
 * setInnerMode picks one as inner and points the outer scanParams, imagingParams and flowParams at
 * that config's objects. Limits and the reported name are delegated to inner, and createView
 * assembles a ModeSwitchProbe from the pipeline parts of inner's view. The sets differ in
 * geometry, per-mode tables, which pipeline parts they build and their color flow filter settings.
 */
package ultrasound;

public class UxDevice extends WrappedProbe {

    /**
     * Parameter set selected by setInnerMode for mode 0 with auto on; it returns null for both the
     * scan converter and the block transform.
     */
    public static class PaOnConfig extends ProbeBase {
        public PaOnConfig(String name) {
            super(name);
            // A name without the prefix leaves the parameters as super(name) left them, and skips
            // the applyDefaults call at the end.
            if (!name.startsWith("UX-1C  ") && !name.startsWith("UX-1C ")) {
                return;
            }
            setPrefix("UXC");
            scanParams.beginX = 0f;
            scanParams.endX = 1.186823840920539f;
            scanParams.linear = false;
            scanParams.samples = 128;
            scanParams.lines = 512;
            scanParams.depths[0] = 512;
            scanParams.depths[1] = 512;
            scanParams.depths[2] = 512;
            scanParams.depths[3] = 512;
            scanParams.limits[0] = 90;
            scanParams.limits[1] = 120;
            scanParams.limits[2] = 140;
            scanParams.limits[3] = 160;
            scanParams.hpf = Calibration.getInstance().createFilter(4);
            scanParams.sos = 4.0E7f;
            // UxFlowDecoder.getGateSteps divides by filters at the decoder's effective offset, so
            // each entry read there must stay nonzero.
            scanParams.filters[0] = 9;
            scanParams.filters[1] = 12;
            scanParams.filters[2] = 14;
            scanParams.filters[3] = 16;
            imagingParams.numModes = 1;
            imagingParams.numDefaultTe = 1;
            // Each of the four rows holds numDefaultTe filled entries, so with a count of 1 only
            // column 0 is set here, and likewise for tes with numTe.
            imagingParams.defaultTes[0][0] = 50;
            imagingParams.defaultTes[1][0] = 50;
            imagingParams.defaultTes[2][0] = 80;
            imagingParams.defaultTes[3][0] = 80;
            imagingParams.numTe = 1;
            imagingParams.tes[0][0] = 50;
            imagingParams.tes[1][0] = 50;
            imagingParams.tes[2][0] = 80;
            imagingParams.tes[3][0] = 80;
            imagingParams.defaultMode = 3;
            imagingParams.defaultOffs[0] = 0;
            imagingParams.defaultOffs[1] = -7;
            imagingParams.defaultOffs[2] = 7;
            imagingParams.range = 2.5f;
            imagingParams.gate = 5.0f;
            flowParams.title = 1;
            flowParams.numModes = 4;
            flowParams.gainChannel[0] = 50;
            flowParams.gainChannel[1] = 50;
            flowParams.gainChannel[2] = 80;
            flowParams.gainChannel[3] = 80;
            flowParams.cfmPriBytes = 20;
            flowParams.tissueEnergyBytes = 16;
            // Derived from lines, so it must come after the lines assignment: 2 * 512 / 5 is 204
            // in integer arithmetic.
            flowParams.cfmWeightBytes = 2 * scanParams.lines / 5;
            flowParams.cfmPackBytes = 16;//16
            flowParams.cfmPacks = 64;
            flowParams.cfmFrameInterval = 4;
            // Four entries, one per flow mode, to match numModes 4.
            flowParams.cfmKaiserIndex[0] = 2500;
            flowParams.cfmKaiserIndex[1] = 3200;
            flowParams.cfmKaiserIndex[2] = 4000;
            flowParams.cfmKaiserIndex[3] = 5000;
            flowParams.cfmGp = 2.5f;
            flowParams.tissueEnergyCount = 16;
            // spectraLines counts the filled entries of spectraOffsets, here the single entry 0.
            flowParams.spectraLines = 1;
            flowParams.spectraOffsets[0] = 0;
            flowParams.hasDoppler = false;

            // vbwGainChannel repeats gainChannel, and vbwQfs holds one value per kernel, four to
            // match vbwNumKernels.
            flowParams.vbwNumModes = 4;
            flowParams.vbwGainChannel[0] = 50;
            flowParams.vbwGainChannel[1] = 50;
            flowParams.vbwGainChannel[2] = 80;
            flowParams.vbwGainChannel[3] = 80;
            flowParams.vbwNumKernels = 4;
            flowParams.vbwQfs[0] = 2000;
            flowParams.vbwQfs[1] = 2500;
            flowParams.vbwQfs[2] = 3200;
            flowParams.vbwQfs[3] = 4000;
            flowParams.vbwGp = 2.5f;
            flowParams.vbwEnergyCount = 8;
            flowParams.vbwSpectraLines = 1;
            flowParams.vbwSpectraOffsets[0] = 0;
            // The count matches the three vbwPnum entries filled below.
            flowParams.vbwSpectraPnumCount = 3;
            flowParams.vbwPnum[0] = 255;
            flowParams.vbwPnum[1] = 128;
            flowParams.vbwPnum[2] = 64;
            flowParams.hasVbwSpectra = false;

            // Called last so that the range defaults in applyDefaults see the samples value set
            // above.
            applyDefaults();
        }

        @Override
        public int getAmpMode() {
            return 0;
        }

        /**
         * Modes 0 and 1 get 66 with color flow and 51 without; any other mode gets 95 whatever cfm
         * is.
         */
        @Override
        public int getLimit(int mode, boolean cfm) {
            if (mode != 0 && mode != 1) {
                return 95;
            }
            if (cfm) {
                return 66;
            }
            return 51;
        }

        @Override
        public boolean hasFlowAngle() {
            return false;
        }

        /**
         * Values stored in preferences under this config's keys win. Otherwise the range is
         * centred on half the sample count, so 128 samples give start 34, end 94 and centre 64.
         */
        @Override
        public void applyDefaults() {
            super.applyDefaults();
            setFrameRate(40);
            setSteerable(false);
            PreferenceStore pref = PreferenceStore.getInstance(null);
            rangeStart = pref.getInt(startKey(), scanParams.samples / 2 - 30);
            rangeEnd = pref.getInt(endKey(), scanParams.samples / 2 + 30);
            rangeCenter = pref.getInt(centerKey(), scanParams.samples / 2);
        }

        /**
         * Returns null, so this config supplies no scan converter.
         */
        @Override
        public ScanConverter createScanConverter() {
            return null;
        }

        @Override
        public FrameReader createFrameReader() {
            return super.createFrameReader();
        }

        /**
         * No block transform here; of the three configs only UxBConfig configures one.
         */
        @Override
        public BlockTransform createBlockTransform() {
            return null;
        }

        /**
         * Starts from the base filter and overrides kernel mode, persistence, smoothing and
         * threshold. PaOffConfig changes only kernel mode and persistence, and UxBConfig only
         * kernel mode.
         */
        @Override
        public ColorFlowFilter createColorFlowFilter() {
            ColorFlowFilter cc = super.createColorFlowFilter();
            cc.setKernelMode(2);
            cc.setPersistence(3);
            cc.setSmoothingLevel(1);
            cc.setThreshold(true, 48);
            return cc;
        }

        /**
         * This string, not the device name passed in, is what UxDevice.getName reports while this
         * config is inner.
         */
        @Override
        public String getName() {
            return "UX-1CA_PAON";
        }
    }

    /**
     * Parameter set for mode 0 with auto off, which is also the one the outer constructor selects
     * first.
     */
    public static class PaOffConfig extends ProbeBase {
        public PaOffConfig(String name) {
            super(name);
            if (!name.startsWith("UX-1C  ") && !name.startsWith("UX-1C ")) {
                return;
            }
            setPrefix("UXC");
            // beginX and endX repeat the geometry passed to ScanConverter.configure in
            // createScanConverter, so the two places must change together.
            scanParams.beginX = 45.0f;
            scanParams.endX = 0.8709192967451703f;
            scanParams.linear = false;
            // 160 samples give range defaults of start 50, end 110 and centre 80, and a starting
            // depth of 80 in UxDevice.createView.
            scanParams.samples = 160;
            scanParams.lines = 512;
            scanParams.depths[0] = 512;
            scanParams.depths[1] = 512;
            scanParams.depths[2] = 512;
            scanParams.depths[3] = 512;
            scanParams.limits[0] = 90;
            scanParams.limits[1] = 160;
            scanParams.limits[2] = 220;
            scanParams.limits[3] = 305;
            scanParams.hpf = Calibration.getInstance().createFilter(4);
            scanParams.sos = 4.0E7f;
            scanParams.filters[0] = 9;
            scanParams.filters[1] = 16;
            scanParams.filters[2] = 22;
            scanParams.filters[3] = 31;
            imagingParams.numModes = 1;
            imagingParams.numDefaultTe = 1;
            imagingParams.defaultTes[0][0] = 40;
            imagingParams.defaultTes[1][0] = 60;
            imagingParams.defaultTes[2][0] = 80;
            imagingParams.defaultTes[3][0] = 100;
            imagingParams.numTe = 1;
            imagingParams.tes[0][0] = 40;
            imagingParams.tes[1][0] = 60;
            imagingParams.tes[2][0] = 80;
            imagingParams.tes[3][0] = 100;
            imagingParams.defaultMode = 3;
            imagingParams.defaultOffs[0] = 0;
            imagingParams.defaultOffs[1] = -7;
            imagingParams.defaultOffs[2] = 7;
            imagingParams.range = 3.2f;
            imagingParams.gate = 5.0f;
            flowParams.title = 1;
            flowParams.numModes = 4;
            flowParams.gainChannel[0] = 40;
            flowParams.gainChannel[1] = 60;
            flowParams.gainChannel[2] = 80;
            flowParams.gainChannel[3] = 100;
            flowParams.cfmPriBytes = 20;//20
            flowParams.tissueEnergyBytes = 16;
            // 2 * 512 / 5 - 12 is 192.
            flowParams.cfmWeightBytes = 2 * scanParams.lines / 5 - 12;
            flowParams.cfmPackBytes = 16;//16
            flowParams.cfmPacks = 64;
            flowParams.cfmFrameInterval = 4;
            flowParams.cfmKaiserIndex[0] = 1250;
            flowParams.cfmKaiserIndex[1] = 1600;
            flowParams.cfmKaiserIndex[2] = 2000;
            flowParams.cfmKaiserIndex[3] = 2500;
            flowParams.cfmGp = 2.5f;
            flowParams.tissueEnergyCount = 16;
            flowParams.spectraLines = 1;
            flowParams.spectraOffsets[0] = 0;
            flowParams.hasDoppler = false;

            flowParams.vbwNumModes = 4;
            flowParams.vbwGainChannel[0] = 40;
            flowParams.vbwGainChannel[1] = 60;
            flowParams.vbwGainChannel[2] = 80;
            flowParams.vbwGainChannel[3] = 100;
            flowParams.vbwNumKernels = 4;
            flowParams.vbwQfs[0] = 1250;
            flowParams.vbwQfs[1] = 1600;
            flowParams.vbwQfs[2] = 2000;
            flowParams.vbwQfs[3] = 2500;
            flowParams.vbwGp = 2.5f;
            flowParams.vbwEnergyCount = 8;
            flowParams.vbwSpectraLines = 1;
            flowParams.vbwSpectraOffsets[0] = 0;
            flowParams.vbwSpectraPnumCount = 3;
            flowParams.vbwPnum[0] = 255;
            flowParams.vbwPnum[1] = 128;
            flowParams.vbwPnum[2] = 64;
            flowParams.hasVbwSpectra = false;

            applyDefaults();
        }

        /**
         * PaOff is the only config here that reports amp mode 1.
         */
        @Override
        public int getAmpMode() {
            return 1;
        }

        /**
         * Ignores cfm: modes 0 and 1 get 111, and every other mode gets 200.
         */
        @Override
        public int getLimit(int mode, boolean cfm) {
            if (mode != 0 && mode != 1) {
                return 200;
            }
            return 111;
        }

        @Override
        public void applyDefaults() {
            super.applyDefaults();
            setFrameRate(40);
            setSteerable(false);
            PreferenceStore pref = PreferenceStore.getInstance(null);
            rangeStart = pref.getInt(startKey(), scanParams.samples / 2 - 30);
            rangeEnd = pref.getInt(endKey(), scanParams.samples / 2 + 30);
            rangeCenter = pref.getInt(centerKey(), scanParams.samples / 2);
        }

        /**
         * Builds a new converter on each call from the line and sample counts, four timing values
         * read with getTiming(0) to getTiming(3), and fixed geometry.
         */
        @Override
        public ScanConverter createScanConverter() {
            float[] deltaT = new float[4];
            for (int i = 0; i < deltaT.length; i++) {
                deltaT[i] = getTiming(i);
            }
            int lineCount = getLineCount();
            int sampleCount = getSampleCount();
            ScanConverter converter = new ScanConverter();
            converter.configure(lineCount,
                    sampleCount,
                    45.0,
                    0.8709192967451703,
                    0.12217304763960307,
                    deltaT);
            return converter;
        }

        @Override
        public FrameReader createFrameReader() {
            return super.createFrameReader();
        }

        @Override
        public BlockTransform createBlockTransform() {
            return null;
        }

        @Override
        public ColorFlowFilter createColorFlowFilter() {
            ColorFlowFilter cc = super.createColorFlowFilter();
            cc.setKernelMode(2);
            cc.setPersistence(2);
            return cc;
        }

        @Override
        public String getName() {
            return "UX-1CA_PAOFF";
        }
    }

    /**
     * Parameter set for every inner mode other than 0. Of the three configs, it is the only one
     * that sets hasDoppler, hasVbwSpectra and steerable to true and configures a block transform.
     */
    public static class UxBConfig extends ProbeBase {
        public UxBConfig(String name) {
            super(name);
            if (!name.startsWith("UX-1C ")) {
                return;
            }
            setPrefix("UXC");
            scanParams.beginX = 45.0f;
            scanParams.endX = 0.8709192967451703f;
            scanParams.linear = false;
            scanParams.samples = 128;
            scanParams.lines = 512;
            scanParams.depths[0] = 502;
            scanParams.depths[1] = 502;
            scanParams.depths[2] = 502;
            scanParams.depths[3] = 502;
            scanParams.limits[0] = 20;
            scanParams.limits[1] = 40;
            scanParams.limits[2] = 60;
            scanParams.limits[3] = 80;
            scanParams.hpf = Calibration.getInstance().createFilter(4);
            scanParams.sos = 4.0E7f;
            scanParams.filters[0] = 2;
            scanParams.filters[1] = 4;
            scanParams.filters[2] = 6;
            scanParams.filters[3] = 8;
            imagingParams.numModes = 1;
            // Two TE values per row: numDefaultTe and numTe are 2, so columns 0 and 1 of all four
            // rows are filled in both tables.
            imagingParams.numDefaultTe = 2;
            imagingParams.defaultTes[0][0] = 6;
            imagingParams.defaultTes[0][1] = 15;
            imagingParams.defaultTes[1][0] = 9;
            imagingParams.defaultTes[1][1] = 20;
            imagingParams.defaultTes[2][0] = 12;
            imagingParams.defaultTes[2][1] = 25;
            imagingParams.defaultTes[3][0] = 15;
            imagingParams.defaultTes[3][1] = 30;
            imagingParams.numTe = 2;
            imagingParams.tes[0][0] = 4;
            imagingParams.tes[0][1] = 9;
            imagingParams.tes[1][0] = 9;
            imagingParams.tes[1][1] = 15;
            imagingParams.tes[2][0] = 9;
            imagingParams.tes[2][1] = 20;
            imagingParams.tes[3][0] = 12;
            imagingParams.tes[3][1] = 25;
            imagingParams.range = 7.5f;
            imagingParams.gate = 10.0f;
            imagingParams.defaultMode = 3;
            imagingParams.defaultOffs[0] = 0;
            imagingParams.defaultOffs[1] = -7;
            imagingParams.defaultOffs[2] = 7;
            flowParams.title = 0;
            flowParams.numModes = 4;
            flowParams.gainChannel[0] = 6;
            flowParams.gainChannel[1] = 12;
            flowParams.gainChannel[2] = 20;
            flowParams.gainChannel[3] = 25;
            flowParams.cfmPriBytes = 10;
            flowParams.tissueEnergyBytes = 16;
            // 512 / 2 - 12 is 244. cfmPackBytes and cfmPacks are not assigned in this constructor.
            flowParams.cfmWeightBytes = scanParams.lines / 2 - 12;
            flowParams.cfmFrameInterval = 4;
            flowParams.cfmKaiserIndex[0] = 1250;
            flowParams.cfmKaiserIndex[1] = 2000;
            flowParams.cfmKaiserIndex[2] = 3200;
            flowParams.cfmKaiserIndex[3] = 4000;
            // About 6.667, the same value as vbwGp below.
            flowParams.cfmGp = 20.0f / 3.0f;
            flowParams.tissueEnergyCount = 16;
            // Five spectra lines, so offsets 0 to 4 are filled, and the vbw spectra below repeat
            // the same five offsets.
            flowParams.spectraLines = 5;
            flowParams.spectraOffsets[0] = 0;
            flowParams.spectraOffsets[1] = -7;
            flowParams.spectraOffsets[2] = -12;
            flowParams.spectraOffsets[3] = 7;
            flowParams.spectraOffsets[4] = 12;
            flowParams.hasDoppler = true;

            flowParams.vbwNumModes = 4;
            flowParams.vbwGainChannel[0] = 6;
            flowParams.vbwGainChannel[1] = 12;
            flowParams.vbwGainChannel[2] = 20;
            flowParams.vbwGainChannel[3] = 25;
            flowParams.vbwNumKernels = 4;
            flowParams.vbwQfs[0] = 1250;
            flowParams.vbwQfs[1] = 2000;
            flowParams.vbwQfs[2] = 3200;
            flowParams.vbwQfs[3] = 4000;
            flowParams.vbwGp = 20.0f / 3.0f;
            flowParams.vbwEnergyCount = 8;
            flowParams.vbwSpectraLines = 5;
            flowParams.vbwSpectraOffsets[0] = 0;
            flowParams.vbwSpectraOffsets[1] = -7;
            flowParams.vbwSpectraOffsets[2] = -12;
            flowParams.vbwSpectraOffsets[3] = 7;
            flowParams.vbwSpectraOffsets[4] = 12;
            flowParams.vbwSpectraPnumCount = 3;
            flowParams.vbwPnum[0] = 255;
            flowParams.vbwPnum[1] = 128;
            flowParams.vbwPnum[2] = 64;
            flowParams.hasVbwSpectra = true;//VBW

            applyDefaults();
        }

        @Override
        public int getAmpMode() {
            return 0;
        }

        /**
         * Ignores cfm: modes 0 and 1 get 81, and every other mode gets 142.
         */
        @Override
        public int getLimit(int mode, boolean cfm) {
            if (mode != 0 && mode != 1) {
                return 142;
            }
            return 81;
        }

        /**
         * Same range rule as the other configs, giving 34, 94 and 64 for 128 samples, but this
         * config leaves steering on.
         */
        @Override
        public void applyDefaults() {
            super.applyDefaults();
            setFrameRate(40);
            setSteerable(true);
            PreferenceStore pref = PreferenceStore.getInstance(null);
            rangeStart = pref.getInt(startKey(), scanParams.samples / 2 - 30);
            rangeEnd = pref.getInt(endKey(), scanParams.samples / 2 + 30);
            rangeCenter = pref.getInt(centerKey(), scanParams.samples / 2);
        }

        /**
         * Same construction as PaOffConfig's converter; the geometry constants again mirror the
         * beginX and endX set in the constructor.
         */
        @Override
        public ScanConverter createScanConverter() {
            float[] deltaT = new float[4];
            for (int i = 0; i < deltaT.length; i++) {
                deltaT[i] = getTiming(i);
            }
            int lineCount = getLineCount();
            int sampleCount = getSampleCount();
            ScanConverter converter = new ScanConverter();
            converter.configure(lineCount,
                    sampleCount,
                    45.0,
                    0.8709192967451703,
                    0.12217304763960307,
                    deltaT);
            return converter;
        }

        @Override
        public FrameReader createFrameReader() {
            return super.createFrameReader();
        }

        @Override
        public boolean usesBlockTransform() {
            return true;
        }

        @Override
        public boolean hasFlowAngle() {
            return true;
        }

        /**
         * Takes the base transform and turns on block reversal and line extraction. Blocks are
         * lines bytes (512) and lines are half that (256), so each block holds two lines.
         * halveLines stays off, so startLine and endLine are used as given.
         */
        @Override
        public BlockTransform createBlockTransform() {
            BlockTransform bt = super.createBlockTransform();
            bt.reverseEnabled = true;
            bt.extractEnabled = true;
            bt.halveLines = false;
            bt.blockSize = scanParams.lines;
            bt.lineSize = scanParams.lines / 2;
            return bt;
        }

        /**
         * Only the kernel mode is changed from the base filter.
         */
        @Override
        public ColorFlowFilter createColorFlowFilter() {
            ColorFlowFilter cc = super.createColorFlowFilter();
            cc.setKernelMode(2);
            return cc;
        }

        @Override
        public ScanDevice createView() {
            return super.createView();
        }

        @Override
        public String getName() {
            return "UX-1CB";
        }
    }
    /**
     * One config per inner mode, built only when the name has the prefix and null otherwise.
     */
    public PaOffConfig paOffConfig = null;
    public PaOnConfig paOnConfig = null;
    public UxBConfig uxBConfig = null;

    /**
     * Builds no configs, so a later setInnerMode call would set inner to null and skip the
     * parameter hand-over.
     */
    public UxDevice() {
    }

    /**
     * Rebuilds the device from its name rather than copying fields, then reapplies the current
     * inner mode and auto flag so the copy selects the same config.
     */
    @Override
    public DeviceInfo copy() {
        UxDevice cp = new UxDevice(name);
        cp.setInnerMode(innerMode, innerAuto);
        return cp;
    }

    /**
     * Mode 0 picks PaOff when auto is false and PaOn when it is true; any other mode picks UxB.
     * The outer parameter fields then refer to the same objects as the chosen config's, so writes
     * through either are seen by both.
     */
    @Override
    public void setInnerMode(int mode, boolean auto) {
        super.setInnerMode(mode, auto);
        if (mode == 0) {
            if (!auto) {
                inner = paOffConfig;
            } else {
                inner = paOnConfig;
            }
        } else {
            inner = uxBConfig;
        }
        // A null config, which happens when the name lacked the prefix, leaves the outer parameter
        // objects unchanged.
        if (inner != null) {
            scanParams = inner.scanParams;
            imagingParams = inner.imagingParams;
            flowParams = inner.flowParams;
        }
    }

    /**
     * Each config repeats the prefix test and fills its own parameters. setInnerMode(0, false)
     * then selects PaOff, so the device starts on that set.
     */
    public UxDevice(String name) {
        super(name);
        if (!name.startsWith("UX-1C ")) {
            return;
        }
        setPrefix("UXC");
        paOffConfig = new PaOffConfig(name);
        paOnConfig = new PaOnConfig(name);
        uxBConfig = new UxBConfig(name);
        setInnerMode(0, false);
    }

    /**
     * Reports true, since this device swaps its parameter set through setInnerMode.
     */
    @Override
    public boolean isMultiMode() {
        return true;
    }

    /**
     * Delegates to the selected config, so the result follows its table; for example, PaOff in
     * mode 2 gives 200.
     */
    @Override
    public int getLimit(int mode, boolean cfm) {
        return inner.getLimit(mode, cfm);
    }

    /**
     * Reads whichever scanParams the outer holds at call time, and turns steering on whichever
     * config is selected.
     */
    @Override
    public void applyDefaults() {
        super.applyDefaults();
        setFrameRate(40);
        setSteerable(true);
        PreferenceStore pref = PreferenceStore.getInstance(null);
        rangeStart = pref.getInt(startKey(), scanParams.samples / 2 - 30);
        rangeEnd = pref.getInt(endKey(), scanParams.samples / 2 + 30);
        rangeCenter = pref.getInt(centerKey(), scanParams.samples / 2);
    }

    @Override
    public String getName() {
        return inner.getName();
    }


    /**
     * Builds a ModeSwitchProbe from the selected config's view. The cast needs that view to be a
     * BaseDevice. Its frame reader, block transform, scan converter and color flow filter are
     * taken as they are at this call, and settings points back at this device. Depth starts at
     * half the config's samples: 64 for PaOn and UxB, 80 for PaOff.
     */
    @Override
    public ScanDevice createView() {
        ModeSwitchProbe mp = new ModeSwitchProbe();
        BaseDevice sd = (BaseDevice) inner.createView();
        mp.frameReader = sd.frameReader;
        mp.blockTransform = sd.blockTransform;
        mp.scanConverter = sd.scanConverter;
        mp.colorFlowFilter = sd.colorFlowFilter;
        mp.settings = this;
        mp.setLevel(sd.getLevel());
        mp.setDepth(inner.scanParams.samples / 2);
        return mp;
    }

}
