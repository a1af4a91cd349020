/*
 * Serializable base for a scan device. It holds the settings, the frame reader and the depth/state
 * values, and provides empty lifecycle and data hooks that DeviceConnection calls. Changes to the
 * pause state are forwarded to the hub, and leaving the active state clears the shared ScanBuffer.
 */
package ultrasound;

import java.io.Serializable;

import org.json.JSONObject;

import app.dsc.ScanBuffer;

public class ScanDevice implements Serializable {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public DeviceHub hub;
    public ProbeSettings settings;
    public FrameReader frameReader;

    public int depth = 64;
    public int state = STATE_IDLE;

    public int getDepth(){

        return depth;
    }

    public int getPeriod(){
        return 30;
    }

    public int getState(){
        return state;

    }

    public void setActive(boolean active){


    }

    public void setState(int state){

        // Setting the same state again does nothing, so the buffer is only cleared on a real
        // change away from STATE_ACTIVE.
        if(this.state!=state) {
            // Leaving the active state discards buffered scan data
            if (this.state == ScanDevice.STATE_ACTIVE) {
                ScanBuffer.getInstance().clear();
            }
            this.state = state;
        }
    }

    public void setGainLevel(int level) {

    }

    public void setZoomLevel(int level) {

    }

    public int getOffset(){
        return 0;
    }

    /**
     * Treats null as empty. Example: null and a 3-byte array give a new 3-byte copy, while two
     * null or empty inputs give null, not an empty array.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a!=null?a.length:0;
        int bLen = b!=null?b.length:0;
        int cLen = aLen+bLen;
        byte[] c = cLen>0?new byte[cLen]:null;
        if(c!=null) {
            int pos = 0;
            if (a != null) {
                System.arraycopy(a, 0, c, pos, a.length);
                pos += a.length;
            }
            if (b != null) System.arraycopy(b, 0, c, pos, b.length);
        }
        return c;
    }

    public void onDestroy(){}

    public void onStart(){}
    public void onStop(){}
    public void onPause(){}
    public void onResume(){}
    public void onReset(){}



    public void onPrepare(){}
    public void onFinish(){}


    public boolean isReady(){
        return false;
    }


    public boolean isBusy(){
        return false;
    }

    public boolean isPaused(){
        return false;
    }

    /**
     * Forwards the pause flag to the hub as a refresh request; with no hub it does nothing.
     */
    public void setTransportPaused(boolean paused){

        if(hub!=null) {
            hub.requestRefresh(paused);
        }
    }

    public void applyConfig(JSONObject options) {

    }


    public void setFocus(int focus) {



    }
    /**
     * Returning null tells DeviceConnection.heartbeat there is nothing to write this tick.
     */
    public byte[] readFrame(int tick){

        return null;
    }



    public void onFrameRead(byte[] responseData) {

    }

    public void onFrameSent(byte[] controlData) {
    }

    /**
     * Clamps to 0 through lineCount-1 and needs settings to be set. Example: with 128 lines, 200
     * becomes 127 and -5 becomes 0.
     */
    public void setDepth(int depth){

        if(depth < 0){
            this.depth = 0;
        }
        else if(depth >= settings.imaging.lineCount){
            this.depth = settings.imaging.lineCount-1;
        }
        else {
            this.depth = depth;
        }

    }
}
