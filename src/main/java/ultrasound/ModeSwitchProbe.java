/*
 * Runs a WrappedProbe's inner probe in mode 0 or 1 and reconfigures the scan pipeline on every
 * switch. setMode and applyAutoMode set the encoder channel and probe code, adopt the wrapped
 * probe's filters, frame reader, geometry and level, take the render layers from a fresh nested
 * view and mark them for redraw. onStatus reads switch frames: code 1 clears the pause or enables
 * and cancels the timer, while code 2 disables and starts an AutoModeTimer that flips the mode
 * after more than one second. The timer's flip and onStatus both lock this object.
 */
package ultrasound;

import org.json.JSONException;
import org.json.JSONObject;
import usb.Scheduler;

/**
 * Scan state that switches between the two modes of a wrapped probe
 *
 */
public class ModeSwitchProbe extends TransmitController
{
    public WrappedProbe getWrapped()
    {
        // Valid only while settings holds a WrappedProbe, as WrappedProbe.createView sets it.
        return (WrappedProbe) settings;
    }

    /**
     * Constructor
     */
    public ModeSwitchProbe()
    {
        // Each instance registers its own StateListener with the Scheduler.
        stateListener = new TransmitController.StateListener();
        Scheduler.getInstance( null ).register( stateListener );
    }

    /**
     * Sets the flag only, with no rebuild; applyAutoMode is the method that rebuilds.
     */
    public void setAutoMode( boolean z )
    {
        autoMode = z;
    }

    @Override
    public void start()
    {
        // setMode(0) does nothing unless modeIndex is 1.
        super.start();
        if (settings instanceof DefaultModeProbe) {
            // 切换回模式 0
            setMode( 0 );
        }
    }

    public void setMode( int i )
    {
        // The check uses the unclamped value, so setMode(5) while in mode 1 clamps to 1 and still
        // rebuilds.
        if ( modeIndex == i ) {
            return;
        }
        modeIndex = i;
        if (i < 0) {
            modeIndex = 0;
        } else if (modeIndex > 1) {
            modeIndex = 1;
        }

        // For mode 0, PrimaryPaProbe uses channel 1 and other probes use 2; mode 1 uses 3 for
        // both.
        byte channel = 1;
        if  (!(settings instanceof PrimaryPaProbe) ) {
            channel = modeIndex == 0 ? (byte) 2 : (byte) 3;
        } else if ( modeIndex != 0 ) {
            channel = (byte) 3;
        }

        encoder.setChannel( channel );
        getWrapped().setInnerMode( modeIndex,  autoMode );
        encoder.setProbeCode( getWrapped().getProbeCode() );
        applyProbe( getWrapped().getProbeCode(),  32 );
        // The view built by the wrapped probe lends its image, color and spectrum layers. Harmonic
        // is turned off on that view when mode 5 or 6 lacks color support, or when mode 7 lacks pw
        // support.
        TransmitController t = (TransmitController) getWrapped().createView();
        t.setNested(true);
        colorFlowFilter = getWrapped().getColorFlowFilter();
        modulator = getWrapped().getModulator();
        setHarmonicSupported( getWrapped().inner.isHarmonicSupported() );
        blockTransform = getWrapped().getBlockTransform();
        this.frameReader = getWrapped().getFrameReader();
        applyGeometry( getWrapped().isLinear(), getWrapped().getProbeCode() );
        setLevel( getWrapped().getDefaultLevel() );
        this.imageLayer = t.imageLayer;
        this.colorLayer = t.colorLayer;
        this.spectrumLayer = t.spectrumLayer;
        imageLayer.setDirty( true );
        colorLayer.setInvalidated( true );
        spectrumLayer.setRefreshNeeded( true );
        DeviceInfo probe = (DeviceInfo) settings;
        if ( mode == 5 || mode == 6 ) {
            if ( !probe.features.colorSupported ) {
                t.setHarmonic( false );
            }
        } else if ( mode == 7 && !probe.features.pwSupported ) {
            t.setHarmonic( false );
        }

        // Unlike applyAutoMode, this reports the new modeIndex to the listener.
        if ( listener != null ) {
            listener.postCode( modeIndex );
        }
    }

    public boolean isAutoMode()
    {
        return autoMode;
    }

    @Override
    public void applyConfig( JSONObject jsonObject )
    {
        if (jsonObject == null) {
            return;
        } else {
            try {
                // 0 turns auto mode off and any other integer turns it on. super.applyConfig still
                // runs if this key fails to parse.
                if (!jsonObject.isNull("enablePA")) {
                    if (jsonObject.getInt("enablePA") == 0) {
                        this.applyAutoMode(false);
                    } else {
                        this.applyAutoMode(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            super.applyConfig(jsonObject);
        }
    }

    /**
     * Byte 5 is overwritten only in auto mode at mode 0: 5 for PrimaryPaProbe and 3 otherwise.
     * Frames then need at least 6 bytes.
     */
    @Override
    public byte[] buildFrame( int i )
    {
        byte[] frame = super.buildFrame( i );
        if ( modeIndex != 0 || !autoMode ) {
            return frame;
        } else {
            if ( frame != null ) {
                if ( settings instanceof PrimaryPaProbe ) {
                    frame[5] = 5;
                } else {
                    frame[5] = 3;
                }
            }
        }
        return frame;
    }

    // 解析开关帧以及反馈控制
    @Override
    public synchronized void onStatus( byte[] data )
    {
        if (data != null) {
            // Data without the header leaves code at 0, which changes nothing but still notifies
            // the listener.
            byte code = 0;
            // 解析开关帧【5AA5 XX】
            if (data[0] == 90 && data[1] == -91) {
                code = data[2];
            }

            // 1 开启，2 关闭
            if (code == 1 && !enabled) {
                // After a code-2 disable, the first code 1 only clears paused, and a second code 1
                // re-enables.
                if (paused) {
                    paused = false;
                } else {
                    setEnabled( true );
                }
            } else if (code == 2 && enabled) {
                paused = true;
                setEnabled( false );
            }

            // 关闭超过 1s 则切换模式
            if ( code == 2 ) {
                // A repeated code 2 keeps the first timer and its start time.
                if ( pollThread == null ) {
                    pollThread = new AutoModeTimer();
                    pollThread.setStartTime( System.currentTimeMillis() );
                    pollThread.start();
                }
            } else if ( code == 1 ) {
                // pollThread 关闭
                AutoModeTimer t = pollThread;
                if ( t != null ) {
                    t.setStopped( true );
                    pollThread = null;
                }
            }
        }
        if ( listener != null ) {
            listener.postToggle( enabled );
        }
    }

    public boolean autoMode = false;

    /**
     * pollThread stays set after its timer fires, so starting a new timer needs a code 1 first.
     */
    public AutoModeTimer pollThread;

    public int modeIndex = 0;

    /**
     * Lets one call that repeats the current autoMode still rebuild; later repeats return early.
     */
    public int pendingAuto = 1;

    /**
     * For example, with autoMode false, applyAutoMode(false) rebuilds and drops pendingAuto to 0,
     * and a second such call does nothing.
     */
    public void applyAutoMode(boolean flag)
    {
        if ( flag == autoMode ) {
            if ( pendingAuto <= 0 ) {
                return;
            } else {
                --pendingAuto;
            }
        }
        autoMode = flag;
        // Auto-mode changes always rebuild in mode 0, resetting modeIndex and the channel to match.
        modeIndex = 0;
        encoder.setChannel( settings instanceof PrimaryPaProbe ? (byte) 1 : (byte) 2 );
        getWrapped().setInnerMode( 0, autoMode );
        encoder.setProbeCode( getWrapped().getProbeCode() );
        applyProbe( getWrapped().getProbeCode(),  32 );
        colorFlowFilter = getWrapped().getColorFlowFilter();
        modulator = getWrapped().getModulator();
        setHarmonicSupported( getWrapped().inner.isHarmonicSupported() );
        blockTransform = getWrapped().getBlockTransform();
        frameReader = getWrapped().getFrameReader();
        applyGeometry( getWrapped().isLinear(), getWrapped().getProbeCode() );
        setLevel( getWrapped().getDefaultLevel() );
        TransmitController t = (TransmitController) getWrapped().createView();
        t.setNested(true);
        this.imageLayer = t.imageLayer;
        this.colorLayer = t.colorLayer;
        this.spectrumLayer = t.spectrumLayer;
        imageLayer.setDirty( true );
        colorLayer.setInvalidated( true );
        spectrumLayer.setRefreshNeeded( true );
        DeviceInfo probe = (DeviceInfo) settings;
        if ( mode == 5 || mode == 6 ) {
            if ( !probe.features.colorSupported ) {
                t.setHarmonic( false );
            }
        } else if ( mode == 7 && !probe.features.pwSupported ) {
            t.setHarmonic( false );
       }
    }


    /**
     * Polls every 50 ms. stopped is volatile because onStatus sets it from another thread.
     */
    public class AutoModeTimer extends Thread
    {
        public volatile boolean stopped = false;
        public long startTime;

        public void setStopped( boolean z )
        {
            stopped = z;
        }

        public void setStartTime( long startTime )
        {
            this.startTime = startTime;
        }

        @Override
        public void run()
        {
            super.run();
            while ( !stopped ) {
                try {
                    Thread.sleep( 50 );
                } catch ( InterruptedException exc ) {
                    // Interruption does not end the loop; only stopped does.
                    exc.printStackTrace();
                }
                // A start time of 0 makes the count begin at the first tick.
                if ( startTime == 0 ) {
                    startTime = System.currentTimeMillis();
                    continue;
                }
                if ( System.currentTimeMillis() - startTime > 1000 ) {
                    synchronized ( ModeSwitchProbe.this ) {
                        // Rechecked under the lock, so a code 1 that arrived meanwhile cancels the
                        // flip. stopped is then set, so the timer flips at most once.
                        if ( !stopped ) {
                            if ( modeIndex == 0 ) {
                                setMode( 1 );
                            } else {
                                setMode( 0 );
                            }
                        }
                        stopped = true;
                    }
                }
            }
        }
    }
}
