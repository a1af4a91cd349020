/*
 * Plays streamed stereo 16-bit PCM through one shared AudioTrack. onPacket takes the PwData from
 * each message and reopens the track whenever the sample rate changes. It then hands the bytes to
 * a PcmWriteTask, whose background run calls upsampleAndPlay. That method doubles and clamps each
 * sample, interpolates up when the rate is below 4000 Hz, and passes the result to writeSamples,
 * which prebuffers before writing straight to the track. startTrack, stopTrack and upsampleAndPlay
 * synchronize on the instance, so a track change cannot happen in the middle of a conversion.
 */
package app.wifi.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import app.dsc.Message2;
import app.dsc.PwData;

public class AudioPlayer {
	
	public static final int BUFFER_CAPACITY = 16384;
	/**
	 * Prebuffer threshold in shorts: once buffer holds more than this, the whole prebuffer is
	 * written and later blocks go to the track directly.
	 */
	public static final int BUFFER_LIMIT    = 4000;
	
	public static AudioPlayer instance = new AudioPlayer();
	public AudioTrack track;
	
	public int sampleRate;
	public int bufferSize;
	public boolean enabled = false, bufferFull, paused;
	public short[] buffer = new short[BUFFER_CAPACITY];
	public int bufferLength = 0;
	public int upsampleFactor=1;
	/**
	 * Last left and right samples of the previous block, carried over so interpolation stays
	 * continuous across calls.
	 */
	public int lastLeft=0,lastRight=0;
	
	public static AudioPlayer getInstance() {
		return instance;
	}
	
	public void setEnabled(boolean enabled) {
		// stopTrack acts only while enabled is true, so it has to run before the flag is cleared.
		if (!enabled) {
			stopTrack();
		}
		this.enabled = enabled;
	}
	
	public class PcmWriteTask extends AsyncTask<Integer, Integer, Integer> {

        public byte[] pcm = null;

        @Override
        public Integer doInBackground( Integer... params) {
             upsampleAndPlay(pcm);
            return 0;
        }

        public void setPcm(byte[] _pcm) { 
        	pcm = _pcm;
        }
    }
	
	public synchronized void upsampleAndPlay(byte[] src)
	{
		int len=src.length/2;
		short[] x=new short[len];
		int y=0;
		int z=0;
		for(int i=0;i<len;i++)
		{
			// Little-endian byte pair to a signed sample, then doubled and clamped to ±32767; e.g.
			// bytes 0x00,0x40 give 16384, doubled to 32768, clamped to 32767.
			z=(((src[i*2]&0xFF)+((src[i*2+1]&0xFF)<<8))&0xFFFF);
			y=(int)((short)z)*2;
			if(y>Short.MAX_VALUE)
				y=Short.MAX_VALUE;
			else if (y < -Short.MAX_VALUE)
				y=-Short.MAX_VALUE;
			x[i]=(short)y;
		}

		if(upsampleFactor<=1) {
			writeSamples(x);
			return;
		}

		// Drop a trailing odd sample so only whole left/right frames are interpolated.
		len=len/2*2;
		short[] gb=new short[len*upsampleFactor];
		switch(upsampleFactor)
		{
			case	2:
			{
				for(int i=0;i<len/2;i++)
				{
					int ss=x[2*i];
					int ss1=x[2*i+1];
					// Factor 2 emits the midpoint of the previous and current frame, then the
					// current frame; with lastLeft 100 and ss 300 the left outputs are 200, 300.
					gb[2*i*upsampleFactor]=(short)((lastLeft+ss)>>1);
					gb[2*i*upsampleFactor+1]=(short)((lastRight+ss1)>>1);					
					gb[2*i*upsampleFactor+2]=(short)ss;
					gb[2*i*upsampleFactor+3]=(short)ss1;
					lastLeft=ss;
					lastRight=ss1;
				}
			}break;
			case	4:
			{
				for(int i=0;i<len/2;i++)
				{
					int ss=x[2*i];
					int ss1=x[2*i+1];
					// Factor 4 emits quarter steps; with lastLeft 100 and ss 300, mid is 200 and
					// the left outputs are 150, 200, 250, 300.
					int mid=(lastLeft+ss)>>1;
					int mid1=(lastRight+ss1)>>1;
					gb[2*i*upsampleFactor]=(short)((lastLeft+mid)>>1);
					gb[2*i*upsampleFactor+1]=(short)((lastRight+mid1)>>1);		
					gb[2*i*upsampleFactor+2]=(short)mid;
					gb[2*i*upsampleFactor+3]=(short)mid1;
					gb[2*i*upsampleFactor+4]=(short)((mid+ss)>>1);
					gb[2*i*upsampleFactor+5]=(short)((mid1+ss1)>>1);		
					gb[2*i*upsampleFactor+6]=(short)ss;
					gb[2*i*upsampleFactor+7]=(short)ss1;
					lastLeft=ss;
					lastRight=ss1;
				}
			}break;
		}
		writeSamples(gb);
	}

	public void writeSamples(short[] samples) {
		
		// Samples arriving while paused or with no track are dropped, not queued.
		if (paused || track == null) {
			return;
		}
    	
		if (!bufferFull) {
			System.arraycopy(samples, 0, buffer, bufferLength, samples.length);
			
			bufferLength += samples.length;
			
	    	if (bufferLength > BUFFER_LIMIT) {
	        	bufferFull = true;
	        	track.write(buffer, 0, bufferLength);
	    	}
		}
		else {
	    	track.write(samples, 0, samples.length);
		}
	}
	
	
	public void onPacket(Message2 message) {
		PwData data = message.data.containsKey("pw_data") ? (PwData)message.data.get("pw_data") : null;
		
		if (data == null || !enabled) {
			return;
		}
		
		int newSampleRate = data.sampleRate;
		
		// A new track is built when the rate changes or none exists yet.
		if (newSampleRate != sampleRate || track == null) {
		
			stopTrack();
			
			// 切换采样率后暂停写入 1 秒
			new Thread() {

				public void run() {
					super.run();
					setPaused(AudioPlayer.this, true);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					setPaused(AudioPlayer.this, false);
				};
				
			}.start();
			
			startTrack(newSampleRate);
		}
		
		// Conversion and writing run off the caller's thread in an AsyncTask.
		PcmWriteTask c = new PcmWriteTask();
		
		c.setPcm(data.audioData);
		
		c.execute(0);
	}
	
	public synchronized void startTrack(int samplerate) {
		
		if (samplerate <= 0 || track != null) {
			return;
		}
		
		this.sampleRate = samplerate;
	    
		// 采样率低于 4000 时按 2 的倍数上采样
		upsampleFactor=1;
		if(samplerate<4000)
		{
			// E.g. 1000 Hz gives factor 4 and a 4000 Hz track; 3000 Hz gives factor 2 and 6000 Hz.
			while(samplerate*upsampleFactor<4000)
				upsampleFactor*=2;
			bufferSize=samplerate*upsampleFactor;
		}else if(samplerate>192000)
		{
			// Rates above 192000 are capped at 192000.
			bufferSize=192000;
		}else bufferSize=samplerate;
		
	    // The same value is passed as the output rate and as the buffer size in bytes.
	    track = new AudioTrack(AudioManager.STREAM_MUSIC, bufferSize, AudioFormat.CHANNEL_OUT_STEREO,
	            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

		track.play();
	}
	
	
	public synchronized void stopTrack() {
		
		if (enabled) {
		
	        // Prebuffering restarts with the next track.
	        bufferFull = false;
	        bufferLength = 0;
			
			if (track != null) {		
		    	track.stop();
		    	track.release();
		    	track = null;
			}
		}
	}
	
	public static void setPaused(AudioPlayer player, boolean b) {
		player.paused = b;
	}
}
