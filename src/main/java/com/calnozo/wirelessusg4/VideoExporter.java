/*
 * Encodes a sequence of rendered frames into an H.264 MP4 file in the app's external files
 * directory. start builds an EncodeTask, which creates the output file on the UI thread and then,
 * on a worker thread, asks for each frame through publishProgress. The UI thread renders a bitmap
 * through the listener and hands it over in a one-slot FrameBuffer guarded by wait/notifyAll. Each
 * bitmap is converted to NV12 or I420 and queued into a MediaCodec encoder, whose output is
 * drained into a MediaMuxer. When the task ends, the listener's saveStudy receives the file path.
 */
package com.calnozo.wirelessusg4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoExporter {
	public MainActivity.ImageExporter listener;
    public static VideoExporter instance;

    /**
     * Lazily creates one shared instance; synchronized so two threads cannot each create one.
     */
    public static synchronized VideoExporter getInstance() {
        if (instance == null) {
            instance = new VideoExporter();
        }
        return instance;
    }

    public void setListener(MainActivity.ImageExporter listener) {
        this.listener = listener;
    }

    /**
     * Each call makes a fresh task, so each export has its own file, codec and frame buffer. init
     * must run before execution because onPreExecute reads the context. The thread pool executor
     * lets the task run alongside other AsyncTasks instead of queueing behind them.
     */
    public void start(Context context, int frameTotal, int width, int height, int frameRate) {
        EncodeTask task = new EncodeTask();
        task.init(context, frameTotal, width, height);
        task.setFrameRate(frameRate);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class EncodeTask extends AsyncTask<Void, Integer, Void> {
        public static final String TAG = "INFO";
        public static final boolean DEBUG = false;

        // parameters for the encoder
        public static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
        public static final int I_FRAME_INTERVAL = 10;          // key frame interval in seconds

        /**
         * Frames per second, used both in the encoder format and to space presentation timestamps.
         */
        public int frameRate = 10;
        public int width = -1;
        public int height = -1;
        /**
         * Set in encodeFrames to width*height*2 bits per second; for example, 640x480 gives
         * 614400.
         */
        public int bitrate = -1;
        public int frameTotal;
        /**
         * Copied from frameTotal in encodeFrames; feedInputBuffers queues this many frames before
         * end of stream.
         */
        public int frameCount;

        public File outputFile;
        public File targetFile = null;

        public MediaMuxer muxer;
        public int muxerTrack;
        /**
         * Becomes true once the encoder reports its output format and the track is added. Writing
         * samples before that throws, and the muxer is stopped only when this flag is true.
         */
        public boolean muxerStarted;

        public Context context;
        public int encoderState;
        public Bitmap currentBitmap;

        // pre-calculated color conversion tables
        public int[] yLut = new int[256];
        public int[] uLut = new int[256];
        public int[] vLut = new int[256];
        /**
         * buildColorTables fills the tables once per task. The grey shortcuts in both converters
         * read them, so they must be built before any conversion.
         */
        public boolean tablesReady = false;

        public FrameBuffer buffer;


        /**
         * Single-slot handoff between the UI thread, which puts frames in onProgressUpdate, and
         * the encoding thread, which takes them in fillFrame. Only isReady is synchronized; put
         * and take rely on callers holding the buffer's monitor, which both call sites do.
         */
        public class FrameBuffer {
            public Bitmap bitmap;

            public FrameBuffer() {
                bitmap = null;
            }

            public synchronized boolean isReady() {
                return bitmap != null;
            }

            /**
             * Empties the slot so the producer's wait loop can put the next frame.
             */
            public Bitmap take() {
                Bitmap bitmap = this.bitmap;
                this.bitmap = null;
                return bitmap;
            }

            public void put(Bitmap bitmap) {
                this.bitmap = bitmap;
            }
        }

        public void init(Context context, int frameTotal, int width, int height) {
            this.context = context;
            this.frameTotal = frameTotal;
            this.width = width;
            this.height = height;
            this.buffer = new FrameBuffer();
        }

        /**
         * Returns the first encoder, in MediaCodecList order, that lists the MIME type, compared
         * ignoring case. A null result makes encodeVideo return false.
         */
        public final MediaCodecInfo findEncoder(String mimeType) {
            int codecCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
                if (!codec.isEncoder()) continue;
                String[] types = codec.getSupportedTypes();
                for (int t = 0; t < types.length; t++) {
                    if (types[t].equalsIgnoreCase(mimeType))
                        return codec;
                }
            }
            return null;
        }

        public final boolean isSupportedColorFormat(int colorFormat) {
            boolean ret = false;
            if ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) // NV12
                    || (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) { // I420
                ret = true;
            }
            return ret;
        }

        /**
         * Picks the first advertised format that is NV12 or I420, the only two layouts fillFrame
         * produces. Returns 0 when neither is advertised.
         */
        public final int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];
                if (isSupportedColorFormat(colorFormat))
                {
                    return colorFormat;
                }
            }
            return 0;
        }

        /**
         * Only grey pixels (r == g == b) use these tables, so each coefficient set collapses to
         * one factor. Y uses 66+129+25 = 220, so i = 255 gives ((56100+128)>>8)+16 = 235 and i = 0
         * gives 16. The U and V coefficients each sum to 0, so every U and V entry is (128>>8)+128
         * = 128.
         */
        public final void buildColorTables() {
            if (tablesReady) return;
            for (int i = 0; i < 256; i++) {
                int y = ((66 * i + 129 * i + 25 * i + 128) >> 8) + 16;
                int u = ((-38 * i - 74 * i + 112 * i + 128) >> 8) + 128;
                int v = ((112 * i - 94 * i - 18 * i + 128) >> 8) + 128;

                if (y < 0) y = 0; else if (y > 255) y = 255;
                if (u < 0) u = 0; else if (u > 255) u = 255;
                if (v < 0) v = 0; else if (v > 255) v = 255;

                yLut[i] = y;
                uLut[i] = u;
                vLut[i] = v;
            }
            tablesReady = true;
        }

        // NV12 -- 8bit Y plane followed by an interleaved U/V plane with 2x2 subsampling

        // converts an RGB frame to NV12
        public final void rgbToNv12(int[] rgb, int width, int height, byte[] nv12) {
            // Y fills the first width*height bytes, and interleaved U,V pairs follow, one pair per
            // 2x2 block taken from its top-left pixel. For 4x2 pixels, Y is bytes 0-7 and the
            // pairs sit at 8-9 and 10-11. The chroma writes fit the width*height*3/2 buffer only
            // when width and height are both even.
            int frameSize = width * height;
            int yIndex = 0;
            int uvIndex = frameSize;
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int r, g, b, y;
                    // Alpha is masked off; only the RGB bytes of the ARGB int are used.
                    int p = rgb[index++];
                    r = (p & 0x00ff0000) >> 16;
                    g = (p & 0x0000ff00) >> 8;
                    b = (p & 0x000000ff);
                    // Grey pixels take the table values instead of multiplying. Other pixels use
                    // fixed-point formulas scaled by 256 with +128 for rounding, then clamp to
                    // 0-255.
                    boolean grey = (r == g) && (g == b);

                    if (grey) {
                        y = yLut[r];
                    }
                    else {
                        y = 16 + ((66 * r + 129 * g + 25 * b + 128) >> 8);
                        if (y < 0) y = 0;
                        else if (y > 255) y = 255;
                    }
                    nv12[yIndex++] = (byte) y;
                    // write U and V in chunks of 4 pixels
                    if (i % 2 == 0 && j % 2 == 0) {
                        int u, v;
                        if (grey) {
                            u = uLut[r];
                            v = vLut[r];
                        }
                        else {
                            u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                            v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                            if (u < 0) u = 0;
                            else if (u > 255) u = 255;
                            if (v < 0) v = 0;
                            else if (v > 255) v = 255;
                        }
                        nv12[uvIndex + 0] = (byte) u;
                        nv12[uvIndex + 1] = (byte) v;
                        uvIndex += 2;
                    }
                }
            }
        }

        public final void rgbToI420(int[] rgb, int width, int height, byte[] i420) {
            // Lays out a full Y plane, then a quarter-size U plane at frameSize and a V plane at
            // frameSize + frameSize/4. For 4x4 pixels, Y is 0-15, U entries fill 16-19 and V
            // entries fill 20-23.
            int frameSize = width * height;
            int yIndex = 0;
            int uIndex = frameSize;
            int vIndex = frameSize + ((frameSize) / 4);
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int r, g, b, y, u, v;
                    int p = rgb[index++];
                    r = (p & 0x00ff0000) >> 16;
                    g = (p & 0x0000ff00) >> 8;
                    b = (p & 0x000000ff);
                    boolean grey = (r == g) && (g == b);

                    if (grey) {
                        y = yLut[r];
                    }
                    else {
                        y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                        if (y < 0) y = 0;
                        else if (y > 255) y = 255;
                    }

                    i420[yIndex++] = (byte) y;
                    // U is taken from even rows, V from odd rows, every second column
                    if (i % 2 == 0 && j % 2 == 0) {
                        if (grey) {
                            u = uLut[r];
                        }
                        else {
                            u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;

                            if (u < 0) u = 0;
                            else if (u > 255) u = 255;
                        }
                        i420[uIndex++] = (byte) u;
                    }
                    else if (i % 2 == 0) {
                        if (grey) {
                            v = vLut[r];
                        }
                        else {
                            v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                            if (v < 0) v = 0;
                            else if (v > 255) v = 255;
                        }
                        i420[vIndex++] = (byte) v;
                    }
                }
            }
        }

        /**
         * Microseconds spaced by 1000000/frameRate after a fixed 132 offset; at 10 fps, frame 3 is
         * 132 + 3000000/10 = 300132. The long literal keeps frameIndex*1000000 from overflowing
         * int.
         */
        public final long computePresentationTimeUs(int frameIndex) {
            return 132 + frameIndex * 1000000L / frameRate;
        }

        @SuppressLint("InlinedApi")
        public final boolean feedInputBuffers(MediaCodec encoder, int colorFormat) {
            boolean finished = false;
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            int frameIndex = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One reusable 4:2:0 buffer holding a full luma plane plus two quarter-size chroma
            // planes; 640x480 needs 460800 bytes.
            byte[] yuv = new byte[width * height * 3/2];

            while(!finished) {
                // Waits up to 10 ms for a free input buffer. On timeout the loop retries without
                // advancing frameIndex.
                int inputBufferIndex = encoder.dequeueInputBuffer(10000);
        		if (inputBufferIndex >= 0) {
                    long time = computePresentationTimeUs(frameIndex);

                    // After the last frame, an empty buffer flagged end of stream is queued and
                    // the encoder is drained to completion, which ends the loop.
                    if (frameIndex >= frameCount) {
                        // send BUFFER_FLAG_END_OF_STREAM
                        encoder.queueInputBuffer(inputBufferIndex, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true, info);
                        finished = true;
                    } else {
                        try {
                            fillFrame(frameIndex, colorFormat, yuv);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed render or conversion still queues a frame, filled with zero
                            // bytes, so timestamps and frame count stay in step.
                            Arrays.fill(yuv, (byte)0x00);
                        }
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(yuv);
                        encoder.queueInputBuffer(inputBufferIndex, 0, yuv.length, time, 0);
                        // Pulls whatever output is ready after each frame without waiting for
                        // more.
                        drainEncoder(false, info);
                    }
                    frameIndex++;
                }
        	}
            return finished;
        }

        /**
         * Moves encoded output into the muxer. With endOfStream false it returns at the first
         * timeout. With true it keeps polling until a buffer carrying the end-of-stream flag is
         * released. The track is added and the muxer started on the format-changed event, which
         * must come before any sample data.
         */
        public final void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo info) {
            if (endOfStream) {
                try {
                    encoder.signalEndOfInputStream();
                }
                catch (Exception e) {
                }
            }
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                int encoderStatus = encoder.dequeueOutputBuffer(info, 10000);
                if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // keep waiting only while draining to the end of stream
                    if (!endOfStream) break;
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this event the previously fetched array is stale, so it is fetched
                    // again.
                    encoderOutputBuffers = encoder.getOutputBuffers();
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    muxerTrack = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                }
                else if (encoderStatus < 0) {
                    // let's ignore it
                }
                else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec config data is not written as a sample; the muxer already has it
                    // through the output format passed to addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Position and limit bound the sample to the bytes the encoder reported.
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);
                        try {
                            muxer.writeSampleData(muxerTrack, encodedData, info);
                        } catch (Exception e) {
                            Log.i(TAG, "Too many frames");
                        }
                    }
                    // Every output buffer goes back to the codec, even when nothing was written,
                    // so the encoder keeps buffers to fill.
                    encoder.releaseOutputBuffer(encoderStatus, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        public MediaCodec encoder;

        @SuppressLint("InlinedApi")
        public boolean encodeVideo() throws Exception {
            boolean finished = false;
            encoderState = -1;

            try {
                // Returns false when no H.264 encoder exists. Exceptions from setup reach
                // encodeFrames only after the finally block releases what was created.
                MediaCodecInfo encoderInfo = findEncoder(MIME_TYPE);
                if (encoderInfo == null) return false;
                int colorFormat;
                try {
                    colorFormat = selectColorFormat(encoderInfo, MIME_TYPE);
                }
                catch (Exception e) {
                    // fall back to YUV420SemiPlanar
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }

                // prepare video encoder format
                MediaFormat inputFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
                inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

                // create the actual encoder
                encoder = MediaCodec.createByCodecName(encoderInfo.getName());
                encoder.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();

                // create the muxer for final .mp4 target
                String outputPath = targetFile.getAbsolutePath();

                try {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                finished = feedInputBuffers(encoder, colorFormat);
            } finally {
                // Runs on success and on failure. The muxer is stopped only if it was started,
                // since stopping an unstarted MediaMuxer throws.
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
                if (muxer != null) {
                    if (muxerStarted) muxer.stop();
                    muxer.release();
                }
            }
            return finished;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground. It ensures a WirelessKUS folder exists
            // in the app-specific external files directory and creates an empty file named by the
            // current epoch milliseconds.
            File outPutPath = new File(context.getExternalFilesDir(null), "WirelessKUS");
            if (!outPutPath.exists()) {
                outPutPath.mkdir();
            }
            String strFileName = System.currentTimeMillis() + ".mp4";
            outputFile = new File(outPutPath, strFileName);
            try {
                outputFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
           }
        }

        @Override
        public Void doInBackground(Void... params) {
            Void result = null;
            // A non-positive frame count skips encoding entirely, though onPostExecute still
            // reports the empty file's path.
            if(frameTotal <= 0) return null;
            encodeFrames();
            return result;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public void encodeFrames() {
            // Copies the task inputs into the fields encodeVideo reads. Exceptions are only
            // printed, so onPostExecute runs either way.
            this.frameCount = frameTotal;
            this.targetFile = outputFile;
            this.bitrate = width * height * 2;
            try {
                encodeVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the UI thread for each publishProgress call. It renders frame values[0] at
            // the task size, waits until the slot is empty, puts the bitmap and wakes the encoding
            // thread.
            Bitmap bitmap = listener.renderThumbnail(values[0], width, height);
            synchronized (buffer) {
                try {
                    while (buffer.isReady()) buffer.wait();
                    buffer.put(bitmap);
                    buffer.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the worker thread: it asks the UI thread to render framePosition, waits until a
         * bitmap arrives and takes it. The bitmap needs at least width*height pixels, because the
         * converters walk that many entries of rgbPixels. A color format other than NV12 or I420
         * leaves yuv unchanged.
         */
        public final void fillFrame(int framePosition, int colorFormat, byte[] yuv) {
            publishProgress(framePosition);
            Bitmap bitmap = null;

            synchronized (buffer) {
                while (true) {
                    try {
                        if(!buffer.isReady()) {
                            buffer.wait();
                            continue;
                        }
                        bitmap = buffer.take();
                        // Wakes a producer waiting in onProgressUpdate for the slot to clear.
                        buffer.notifyAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

            buildColorTables();

            int[] rgbPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(rgbPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) rgbToNv12(rgbPixels, width, height, yuv);
            else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) rgbToI420(rgbPixels, width, height, yuv);
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, whether or not encoding succeeded, and
            // passes the output path to the listener.
            if(listener != null) listener.saveStudy("DONE", outputFile.getPath());
        }
    }
}
