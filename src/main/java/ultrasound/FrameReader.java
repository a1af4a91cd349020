/*
 * Reassembles image frames from a stream of 525-byte line packets, each an eight-byte sync
 * pattern, a type byte, a line byte and 512 bytes of line data. Incoming chunks are appended to a
 * buffer and resynchronised on the pattern. Lines are then copied into imageData in sequence, and
 * the feed methods' return value reports when a frame's first line arrives or a frame, with
 * optional extra rows, is complete. Callers then read the frame rows with getFrameData and extra
 * rows with getDataBuffer or getRawData, optionally flipped and smoothed.
 */
package ultrasound;

import java.util.Date;

public class FrameReader {
  public static final int TYPE_A = 0;
  public static final int TYPE_B = 1;
  public static final int TYPE_C = 2;
  public static final int TYPE_D = 3;

  /**
   * Rows of the image proper; extraRows more rows follow them in imageData.
   */
  public int frameRows;
  public int extraRows;
  public int bufferFill;
  public byte[] buffer;
  public int bufferLimit;
  public byte[] imageData;
  public byte[] workBuffer;
  public int imageSize;
  public Date timestamp;
  /**
   * Mode 1 uses 12-bit line numbers with a 4-bit type; any other value uses one byte for each.
   */
  public int mode;
  /**
   * Index of the next expected line; with currentType it is the sequence state both feed methods
   * share.
   */
  public int currentCount;
  public int currentType;
  public byte packetType;
  public boolean reversed;
  public boolean smoothed;

  public FrameReader() {
    this.currentType = TYPE_A;
    this.currentCount = 0;
  }

  public int feedPacket(byte[] data) {
    // A chunk that would fill the buffer to its limit is dropped whole and 0 returned.
    if (data.length + bufferFill >= bufferLimit) return 0;
    System.arraycopy(data, 0, buffer, bufferFill, data.length);
    bufferFill += data.length;

    while (bufferFill >= 525) {
      // Find sync pattern 5A A5 FF 00 (repeated twice); without one, keep only the last 7 bytes
      int syncPos = bufferFill - 7;
      for (int i = 0; i <= bufferFill - 8; i++) {
        if (buffer[i] == 0x5a &&
            buffer[i + 1] == (byte) 0xa5 &&
            buffer[i + 2] == (byte) 0xff &&
            buffer[i + 3] == 0x00 &&
            buffer[i + 4] == 0x5a &&
            buffer[i + 5] == (byte) 0xa5 &&
            buffer[i + 6] == (byte) 0xff &&
            buffer[i + 7] == 0x00) {
          syncPos = i;
          break;
        }
      }

      // Bytes before the sync, or before the kept tail, are discarded by shifting the rest to
      // index 0.
      if (syncPos > 0) {
        // Skip to sync position
        bufferFill -= syncPos;
        for (int i = 0; i < bufferFill; i++) {
          buffer[i] = buffer[i + syncPos];
        }
      }

      // Check if we have enough data for full packet
      if (bufferFill < 525) return 0;

      int pktType = buffer[8] & 0xff;
      int lineNum = buffer[9] & 0xff;

      if (mode == 1) {
        lineNum = (buffer[8] & 0x0f) << 8 | (buffer[9] & 0xff);
        pktType = buffer[8] & 0xf0;
      }

      // A packet that breaks the sequence ends the frame if enough rows arrived; the packet is not
      // consumed, so the next call examines it again as the start of a new frame.
      if (currentCount != lineNum || currentType != pktType) {
        // Completed a frame
        if (extraRows > 0) {
          // With 128 rows and 4 extra, 132 lines give 3 and 128 to 131 give 2.
          if (currentCount >= frameRows + extraRows) {
            currentCount = 0;
            currentType = pktType;
            return 3; // Frame and extra rows complete
          }
          if (currentCount >= frameRows) {
            currentCount = 0;
            currentType = pktType;
            return 2; // Frame complete
          }
        } else {
          if (currentCount >= frameRows) {
            currentCount = 0;
            currentType = pktType;
            return 2; // Frame complete
          }
        }
      }

      if (lineNum == 0) {
        currentCount = 0;
        currentType = pktType;
      }

      if (currentType != pktType) {
        // Type mismatch, skip packet
        bufferFill -= 525;
        for (int i = 0; i < bufferFill; i++) {
          buffer[i] = buffer[i + 525];
        }
        continue;
      }

      if (currentCount != lineNum) {
        // Line number mismatch, skip packet
        bufferFill -= 525;
        for (int i = 0; i < bufferFill; i++) {
          buffer[i] = buffer[i + 525];
        }
        continue;
      }

      if (currentType == pktType && currentCount == lineNum) {
        // Copy line data to image buffer
        if (currentCount < imageData.length / 512) {
          System.arraycopy(buffer, 10, imageData, currentCount * 512, 512);
        }

        bufferFill -= 525;
        for (int i = 0; i < bufferFill; i++) {
          buffer[i] = buffer[i + 525];
        }

        currentCount++;
        // 1 is returned only for a frame's first line, which also stamps the frame time.
        if (currentCount == 1) {
          packetType = (byte) (pktType & 0xff);
          timestamp = new Date();
          if (mode == 1) packetType = (byte) (pktType & 0xf0);
          return 1;
        }
      }
    }
    return 0;
  }

  public int feedPacketBatch(byte[] data) {
    if (data.length + bufferFill >= bufferLimit) return 0;
    System.arraycopy(data, 0, buffer, bufferFill, data.length);
    bufferFill += data.length;
    int result = 0;

    while (bufferFill >= 525) {
      // Find sync pattern and move it to the start of the buffer
      int syncPos = bufferFill - 7;
      for (int i = 0; i <= bufferFill - 8; i++) {
        if (buffer[i] == 0x5a &&
            buffer[i + 1] == (byte) 0xa5 &&
            buffer[i + 2] == (byte) 0xff &&
            buffer[i + 3] == 0x00 &&
            buffer[i + 4] == 0x5a &&
            buffer[i + 5] == (byte) 0xa5 &&
            buffer[i + 6] == (byte) 0xff &&
            buffer[i + 7] == 0x00) {
          // The sync is moved to index 0, so syncPos 0 means a packet starts at the front.
          if (i > 0) {
            bufferFill -= i;
            System.arraycopy(buffer, i, buffer, 0, bufferFill);
          }
          syncPos = 0;
          break;
        }
      }

      // No sync found or too little data left: keep the tail and wait for more
      if (syncPos >= bufferFill - 8) {
        // The last 7 bytes are kept, since they may begin a pattern split across chunks.
        bufferFill -= syncPos;
        System.arraycopy(buffer, syncPos, buffer, 0, bufferFill);
        return result;
      }

      if (bufferFill < 525) return result;

      int pktType = buffer[8] & 0xff;
      int lineNum = buffer[9] & 0xff;

      if (mode == 1) {
        lineNum = (buffer[8] & 0x0f) << 8 | (buffer[9] & 0xff);
        pktType = buffer[8] & 0xf0;
      }

      // Unlike feedPacket, a line that would overflow imageData is handled as out of sequence.
      if (currentType == pktType && currentCount == lineNum &&
          currentCount * 512 + 512 <= imageData.length) {
        System.arraycopy(buffer, 10, imageData, currentCount * 512, 512);
        bufferFill -= 525;
        System.arraycopy(buffer, 525, buffer, 0, bufferFill);

        currentCount++;
        if (currentCount == 1) {
          packetType = (byte) (pktType & 0xff);
          timestamp = new Date();
          if (mode == 1) packetType = (byte) (pktType & 0xf0);
          return 1;
        }
      } else {
        // The interrupted frame is graded 3, 2 or 0 by how many lines it collected, then counting
        // restarts with the new packet's type.
        if (extraRows > 0 && currentCount >= frameRows + extraRows) {
          result = 3;
        } else if (currentCount >= frameRows) {
          result = 2;
        } else {
          result = 0;
        }
        // Restart frame
        currentType = pktType;
        currentCount = 0;
        // A line-0 packet stays so it becomes the restarted frame's first line; any other is
        // dropped.
        if (lineNum != 0) {
          bufferFill -= 525;
          System.arraycopy(buffer, 525, buffer, 0, bufferFill);
        }
        // A complete frame returns at once; otherwise scanning continues through this chunk.
        if (result >= 2) return result;
      }
    }
    return result;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public byte getPacketType() {
    return packetType;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  public void setSmoothed(boolean smoothed) {
    this.smoothed = smoothed;
  }

  public byte[] flipRows(byte[] data, int height, int width) {
    byte[] result = new byte[height * width];
    for (int i = 0; i < height; i++) {
      // Row i moves to row height-1-i, so rows 0, 1, 2 become 2, 1, 0.
      System.arraycopy(data, i * width, result, (height - 1 - i) * width, width);
    }
    return result;
  }

  public byte[] getFrameData() {
    byte[] frame = new byte[frameRows * 512];
    System.arraycopy(imageData, 0, frame, 0, frameRows * 512);

    if (reversed) {
      frame = flipRows(frame, frameRows, 512);
    }

    if (smoothed) {
      byte[] temp = new byte[frameRows * 512];
      System.arraycopy(frame, 0, temp, 0, frameRows * 512);
      // Each row is averaged with the next row of the unsmoothed copy; the last row is unchanged.
      // Bytes 10 and 21 give 15.
      for (int i = 0; i < frameRows - 1; i++) {
        for (int j = 0; j < 512; j++) {
          frame[i * 512 + j] = (byte) (((temp[i * 512 + j] & 0xff) + (temp[(i * 512) + 512 + j] & 0xff)) / 2 & 0xff);
        }
      }
    }

    return frame;
  }

  public byte[] getDataBuffer() {
    // Null when there are no extra rows; getRawData is the same without flipping.
    if (extraRows <= 0) return null;
    byte[] data = new byte[extraRows * 512];
    System.arraycopy(imageData, frameRows * 512, data, 0, extraRows * 512);
    if (reversed) data = flipRows(data, extraRows, 512);
    return data;
  }

  public byte[] getRawData() {
    if (extraRows <= 0) return null;
    byte[] data = new byte[extraRows * 512];
    System.arraycopy(imageData, frameRows * 512, data, 0, extraRows * 512);
    return data;
  }

  public FrameReader(int frameRows, int extraRows) {
    this.frameRows = frameRows;
    this.extraRows = extraRows;
    this.bufferFill = 0;
    // For 128 rows and no extra rows this gives a 327680-byte input buffer and a 65536-byte image.
    bufferLimit = (frameRows + extraRows) * 2560;
    buffer = new byte[bufferLimit];
    imageSize = (frameRows + extraRows) * 512;
    imageData = new byte[imageSize];
    workBuffer = new byte[imageSize];
    this.currentType = TYPE_A;
    this.currentCount = 0;
  }

  public FrameReader(int frameRows, int extraRows, int mode) {
    this.frameRows = frameRows;
    this.extraRows = extraRows;
    this.bufferFill = 0;
    bufferLimit = (frameRows + extraRows) * 2560;
    buffer = new byte[bufferLimit];
    imageSize = (frameRows + extraRows) * 512;
    imageData = new byte[imageSize];
    workBuffer = new byte[imageSize];
    this.currentType = TYPE_A;
    this.currentCount = 0;
    this.mode = mode;
  }
}
