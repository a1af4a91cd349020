package app.dsc;

import java.util.Map;

/**
 * PW-Doppler payload of a frame, kept under "pw_data": the spectrum lines, the audio samples and
 * the gate, angle and scale settings they were taken with.
 */
public class PwData {
    public byte[] data;
    public byte[] rawData;
    public byte[] pixels;
    public byte[] audioData;
    public byte[] auxData;
    public byte[] lineData;
    public byte[] firstBuffer;
    public byte[] secondBuffer;
    public byte[] bufferFirst;
    public byte[] bufferSecond;
    public byte[] spectrum;
    public int[] envelope;
    public Map<String, Object> params;
    public Message2 header;
    public int sampleRate;

    public int line;
    public int linePos;
    public float gateStart;
    public float gateEnd;
    public float gateDepth;
    public int gateLine;
    public float gatePosition;
    public int gateSize;
    public float depth;
    public int start;
    public int length;
    public int range;
    public int rangeStart;
    public int rangeEnd;
    public int startOffset;
    public int endOffset;
    public int position;
    public int top;
    public int bottom;
    public int width;

    public int angle;
    public int correctionAngle;
    public float steerAngle;
    public int steer;
    public float rotation;
    public float frequency;
    public float f0;
    public int f0Samples;
    public float prf;
    public double prfValue;
    public double prfAlt;
    public int prfIndex;
    public int prfSamples;
    public float displayPrf;
    public float scalePrf;
    public float scale;
    public float velocityScale;
    public float maxVelocity;
    public int gain;
    public int dynamicRange;
    public float[] focus;
    public int focusPosition;
    public int wallFilter;
    public int frameRate;
    public int volumeMax;
    public double volumeMin;
    public double volumeScale;
    public int volumeLevel;
    public int volumeValue;
    public double sampleVolume;
    public boolean hidePrf;
    public boolean valid;
    public boolean fullMode;
}
