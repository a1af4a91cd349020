/*
 * A ProbeBase that answers geometry, timing, gain, color-flow and scan queries, and applies
 * setters, by forwarding each call to the probe held in inner. For these calls inner decides every
 * value, and a setter changes inner rather than this object. setInnerMode just stores the mode and
 * auto flag that ModeSwitchProbe passes. createView wraps the inner probe's view in a
 * ModeSwitchProbe whose settings is this object.
 */
package ultrasound;

/**
 * Delegates to another probe.
 *
 */
public class WrappedProbe extends ProbeBase {
    /**
     * Null after either constructor, since the field initializer runs after super(). Assign it
     * before calling any forwarding member, or those calls throw NullPointerException.
     */
    public ProbeBase inner = null;

    /**
     * 0 or 1 as passed by ModeSwitchProbe; innerAuto mirrors its autoMode.
     */
    public int innerMode = 0;

    public boolean innerAuto = false;

    public WrappedProbe()
    {

    }

    /**
     * Called by ModeSwitchProbe on each mode switch, before it reads the probe code and pipeline
     * parts.
     */
    public void setInnerMode( int i, boolean z )
    {
        innerMode = i;
        innerAuto = z;
    }

    @Override
    public boolean isPaSupported()
    {
        return inner.isPaSupported();
    }

    /**
     * Depth, focus and frequency lookups pass the index straight through, so any range check on it
     * is inner's.
     */
    @Override
    public float getDepthMm( int i )
    {
        return inner.getDepthMm( i );
    }

    @Override
    public int getHarmonicFrequency()
    {
        return inner.getHarmonicFrequency();
    }

    @Override
    public int getFocusDepthAt( int i )
    {
        return inner.getFocusDepthAt( i );
    }

    /**
     * Each one-liner re-reads inner on every call, so assigning a different inner changes every
     * answer at once.
     */
    @Override public int getGainStep() { return inner.getGainStep(); }
    @Override public int getFocusCount() { return inner.getFocusCount(); }
    @Override public int getLineCount() { return inner.getLineCount(); }
    @Override public int getSampleCount() { return inner.getSampleCount(); }
    @Override public int getFrameRate() { return inner.getFrameRate(); }
    @Override public int getLevelForCode( byte b ) { return inner.getLevelForCode( b ); }
    @Override public float getSoundSpeed() { return inner.getSoundSpeed(); }
    @Override public float getRadius() { return inner.getRadius(); }
    @Override public float getLineAngle( int i ) { return inner.getLineAngle( i ); }
    @Override public float getPitch() { return inner.getPitch(); }
    @Override public float getScanAngle() { return inner.getScanAngle(); }
    @Override public float getFrequencyMhz( int i ) { return inner.getFrequencyMhz( i ); }
    @Override public int getLineCountAt( int i ) { return inner.getLineCountAt( i ); }
    @Override public int getFocusIndex() { return inner.getFocusIndex(); }
    @Override public int getFrequencyAt( int i ) { return inner.getFrequencyAt( i ); }
    @Override public float getPixelSize( int i, int i2 ) { return inner.getPixelSize( i, i2 ); }
    @Override public int getDepthMin() { return inner.getDepthMin(); }
    @Override public int getDepthMax() { return inner.getDepthMax(); }
    @Override public int getDepthStep() { return inner.getDepthStep(); }
    @Override public int getGainMin() { return inner.getGainMin(); }
    @Override public int getGainMax() { return inner.getGainMax(); }
    @Override public int getZoomMin() { return inner.getZoomMin(); }
    @Override public int getZoomMax() { return inner.getZoomMax(); }
    @Override public int getBaseFrequency() { return inner.getBaseFrequency(); }
    @Override public int getPulseCount() { return inner.getPulseCount(); }
    @Override public int getPulseWidth() { return inner.getPulseWidth(); }
    /**
     * ModeSwitchProbe sends this code to its encoder and to applyProbe.
     */
    @Override public int getProbeCode() { return inner.getProbeCode(); }
    @Override public int getDepthIndex() { return inner.getDepthIndex(); }
    @Override public int getGainIndex() { return inner.getGainIndex(); }
    @Override public int getScanMode() { return inner.getScanMode(); }
    /**
     * Returns whatever inner returns; ModeSwitchProbe adopts these pipeline parts on each switch.
     */
    @Override public BlockTransform getBlockTransform() { return inner.getBlockTransform(); }
    /**
     * Setters change inner's state, not this object's.
     */
    @Override public void setHarmonicEnabled( boolean b ) { inner.setHarmonicEnabled( b ); }
    @Override public void setLineDensity( int i ) { inner.setLineDensity( i ); }
    @Override public void setBaseFrequency( int i ) { inner.setBaseFrequency( i ); }
    @Override public void setColorEnabled( boolean b ) { inner.setColorEnabled( b ); }
    @Override public FrameReader getFrameReader() { return inner.getFrameReader(); }
    @Override public boolean isHarmonicSupported() { return inner.isHarmonicSupported(); }
    @Override public int getElementCount() { return inner.getElementCount(); }
    @Override public int getPrfIndex() { return inner.getPrfIndex(); }
    @Override public int getPrfCount() { return inner.getPrfCount(); }
    @Override public int getWallFilterIndex() { return inner.getWallFilterIndex(); }
    @Override public boolean isDopplerSupported() { return inner.isDopplerSupported(); }
    @Override public int getWallFilterCount() { return inner.getWallFilterCount(); }
    @Override public int getSteerAngle() { return inner.getSteerAngle(); }
    @Override public int getDepthAt( int i ) { return inner.getDepthAt( i ); }
    @Override public int getSteerCount() { return inner.getSteerCount(); }
    @Override public int getGainAt( int i ) { return inner.getGainAt( i ); }
    @Override public int getPacketSize() { return inner.getPacketSize(); }
    @Override public int getColorGain() { return inner.getColorGain(); }
    @Override public int getColorGainMax() { return inner.getColorGainMax(); }
    @Override public int getDynamicRangeLevel() { return inner.getDynamicRangeLevel(); }
    @Override public int getPersistence() { return inner.getPersistence(); }
    @Override public int getTransmitVoltage() { return inner.getTransmitVoltage(); }
    /**
     * Feeds ModeSwitchProbe.applyGeometry together with the probe code.
     */
    @Override public boolean isLinear() { return inner.isLinear(); }
    @Override public ColorFlowFilter getColorFlowFilter() { return inner.getColorFlowFilter(); }
    @Override public Modulator getModulator() { return inner.getModulator(); }
    /**
     * Used by ModeSwitchProbe.setLevel after each switch.
     */
    @Override public int getDefaultLevel() { return inner.getDefaultLevel(); }
    @Override public void setDepthIndex( int i ) { inner.setDepthIndex( i ); }
    @Override public void setGainIndex( int i ) { inner.setGainIndex( i ); }
    @Override public void setFocusIndex( int i ) { inner.setFocusIndex( i ); }
    @Override public void setZoomIndex( int i ) { inner.setZoomIndex( i ); }
    @Override public void setPrfIndex( int i ) { inner.setPrfIndex( i ); }
    @Override public void setWallFilterIndex( int i ) { inner.setWallFilterIndex( i ); }
    @Override public void setSteerIndex( int i ) { inner.setSteerIndex( i ); }
    @Override public void setPacketSize( int i ) { inner.setPacketSize( i ); }
    @Override public void setColorGainIndex( int i ) { inner.setColorGainIndex( i ); }
    @Override public void setPersistence( int i ) { inner.setPersistence( i ); }
    @Override public void setFrequencyIndex( int i ) { inner.setFrequencyIndex( i ); }
    @Override public void setPulseCount( int i ) { inner.setPulseCount( i ); }
    @Override public void setPulseWidth( int i ) { inner.setPulseWidth( i ); }
    @Override public void setTransmitVoltage( int i ) { inner.setTransmitVoltage( i ); }
    @Override public void setScanMode( int i ) { inner.setScanMode( i ); }
    @Override public void setDynamicRangeIndex( int i ) { inner.setDynamicRangeIndex( i ); }
    @Override public void setHarmonicIndex( int i ) { inner.setHarmonicIndex( i ); }
    @Override public void setFrameRate( int i ) { inner.setFrameRate( i ); }

    /**
     * Constructor
     */
    public WrappedProbe(String contour)
    {
        // Only passes contour up; inner must still be assigned afterwards.
        super( contour );
    }

    /**
     * Passes the code through, so the params come from inner rather than from this object's
     * imagingParams.
     */
    @Override
    public ProbeSettings.ImagingParams getImagingParams( int code )
    {
        return inner.getImagingParams( code );
    }

    /**
     * Requires inner.createView to return a TransmitController. Its frame reader, block transform,
     * modulator, color-flow filter and level go to a new ModeSwitchProbe, whose settings is this
     * object so that getWrapped works. Each call registers another StateListener through the
     * ModeSwitchProbe constructor, and ModeSwitchProbe.setMode calls this method on every switch.
     */
    @Override
    public ScanDevice createView()
    {
        ModeSwitchProbe v = new ModeSwitchProbe();
        TransmitController r = ((TransmitController) inner.createView());
        // setMode and applyAutoMode replace the reader and filters taken here on the first switch.
        v.frameReader = r.frameReader;
        v.blockTransform = r.blockTransform;
        v.modulator = r.modulator;
        v.colorFlowFilter = r.colorFlowFilter;
        v.settings = this;
        v.setLevel(r.getLevel());
        // Depth is half of inner's element count: 128 elements give 64, and 127 give 63.
        v.setDepth(this.inner.imagingParams.elementCount / 2);
        return v;
    }
}
