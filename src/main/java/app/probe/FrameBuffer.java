/*
 * Reassembles a probe byte stream into frames. append copies input into streamBuffer, and
 * alignToHeader drops any bytes ahead of an eight-byte header. Each 525-byte block is then moved
 * into frameBuffer. When a block's byte at index 8 equals FRAME_MARK, the blocks gathered before
 * it are copied into a fresh array and handed to listener, so a frame is delivered only when the
 * next frame's first block arrives. streamLength and frameLength carry partial data from one
 * append call to the next.
 */
package app.probe;

/**
 * 超声探头数据接收：原始字节流按 525 字节分块，并先对齐到帧头；
 * 块内第 8 字节为 FRAME_MARK 时，把之前累积的整帧交给监听者。
 */
public class FrameBuffer {

    public static final int BUFFER_SIZE = 672000;

    /** 无偏移量 */
    public static final int NO_OFFSET = 0x00;
    /** 帧起始标记（块内第 8 字节） */
    public static final int FRAME_MARK = 0xFF;

    /** 原始字节流缓冲 */
    public byte[] streamBuffer = new byte[BUFFER_SIZE];
    /** 已写入且未被消费的字节数量 */
    public int streamLength = 0;

    /** 帧拼接缓冲 */
    public byte[] frameBuffer = new byte[BUFFER_SIZE];
    /** 已写入字节数量 */
    public int frameLength = 0;
    public int frameCount;
    public ByteDataListener listener;

    public int pendingLength;
    public int writeOffset;


    /** 丢弃帧头之前的字节；帧头为两组连续的 0x5a 0xA5 0xFF 0x00，找不到时不移动 */
    public final void alignToHeader() {
        if(streamLength>HEAD_SIZE){
            int offset = NO_OFFSET;
            while (true){
                // The scan gives up once offset reaches streamLength - 533, and offset is then
                // reset to zero so nothing is shifted. This bound also keeps offset + 7 inside the
                // written bytes.
                if (offset >= streamLength - 533) {
                    offset = NO_OFFSET;
                    break;
                }
                if(streamBuffer[offset]==(byte)0x5a&&streamBuffer[offset+1]==(byte)0xA5&&streamBuffer[offset+2]==(byte)0xFF&&streamBuffer[offset+3]==(byte)0x00
                        &&streamBuffer[offset+4]==(byte)0x5a&&streamBuffer[offset+5]==(byte)0xA5&&streamBuffer[offset+6]==(byte)0xFF&&streamBuffer[offset+7]==(byte)0x00){
                    break;
                }
                offset++;
            }
            // 帧头不在位置 0 时，把其后的数据前移
            if (offset > NO_OFFSET) {
                streamLength -= offset;
                if (streamLength > NO_OFFSET) {
                    // Copying in ascending order works on this overlapping range because each
                    // source index is offset places ahead of its destination.
                    for (int i = NO_OFFSET; i < streamLength; i = i + 1) {
                        streamBuffer[i + NO_OFFSET] = streamBuffer[i + offset];
                    }
                }
            }
        }else{
            return;
        }
    }


    /** 推送到监听通道 */
    public final void notifyEnd(byte[] command) {
        if (listener != null) {
            listener.onData(command, NO_OFFSET);
        }
    }
    /** 每个数据块的字节数 */
    private static final int HEAD_SIZE = 525;
    /** 构造函数 */
    public FrameBuffer() {
    }
    // ============================================================
    //  追加数据（核心方法）
    // ============================================================
    public void append(byte[] data) {

        int consumed = NO_OFFSET;
        while (consumed < data.length) {
        // 按缓冲剩余容量分段写入
        int count = Math.min(data.length - consumed, streamBuffer.length - streamLength);
        System.arraycopy(data, consumed, streamBuffer, streamLength, count);
        streamLength += count;
        consumed += count;
        alignToHeader();
        // 循环处理尽可能多的数据块
        while (streamLength > HEAD_SIZE) {

            // 块内第 8 字节为帧标记
            int header_mark;
            // When a header was found, index 8 is the first byte after the eight-byte header that
            // alignToHeader moved to position 0.
            header_mark =streamBuffer[8]&0xFF;

            Boolean is_marked;
            is_marked = header_mark == FRAME_MARK;

            // 新帧开始：把已累积的帧推送出去
            if (is_marked) {
                // A mark with nothing accumulated, such as on the very first block, only starts a
                // new frame.
                if (frameLength > NO_OFFSET) {
                    byte[]  frame_data = new byte[frameLength];
                    System.arraycopy(frameBuffer, NO_OFFSET, frame_data, NO_OFFSET, frameLength);
                    notifyEnd(frame_data);
                }
                frameLength = NO_OFFSET;
            }

            // 帧缓冲已满仍未遇到帧标记：丢弃已累积的数据
            if (frameLength + HEAD_SIZE > frameBuffer.length) {
                frameLength = NO_OFFSET;
            }

            // 将当前数据块拷入帧缓冲
            System.arraycopy(streamBuffer, NO_OFFSET, frameBuffer, frameLength,HEAD_SIZE);

            frameLength =HEAD_SIZE + frameLength;

            streamLength =streamLength- HEAD_SIZE;

            // 剩余数据前移
            if (streamLength > NO_OFFSET) {
                for (int i = NO_OFFSET; i < streamLength; i = i + 1) {
                    streamBuffer[i + NO_OFFSET] = streamBuffer[i + HEAD_SIZE];
                }
            }
            // Realigning after each consumed block makes the next block start at a header whenever
            // one is present.
            alignToHeader();
        }
        }
    }


    /** 
     * 重置：释放全部缓冲并清零计数。
     */
    public void reset() {
        streamBuffer  = null;
        frameBuffer  = null;
        pendingLength = 0;
        frameCount = 0;
    }
}
