/*
 * Adapts the colour parameters to a mirrored image: each line index it reads or writes is
 * reflected across the image width, and steering is pinned to zero. Its two median filters smooth
 * a grid of samples from each frame. Each then passes the result through a temporal filter that
 * blanks samples not active in enough recent frames. The signed and unsigned paths keep separate
 * history masks, so one path never alters the other's history.
 */
package ultrasound;

public class FilteredDevice extends ColorParams {
  /**
   * Five rolling activity masks per path, oldest in slot 0 and newest in the last slot, each
   * covering the first 16384 bytes of a frame.
   */
  public byte[][] historyMasksA;
  public byte[][] historyMasksB;
  public final int historyDepth = 5;

  public FilteredDevice() {
    historyMasksA = new byte[historyDepth][16384];
    historyMasksB = new byte[historyDepth][16384];
  }

  @Override
  public void setMode(int mode) {
    super.setMode(mode);
    // Entering sub-mode 2 or 3 re-clamps a direction set earlier, because setDirection only limits
    // it while mode is 2 or 3.
    if ((subMode == 2) || (subMode == 3)) {
      if (getDirection() > 2) {
        setDirection(2);
      }
    }
  }

  @Override
  public void setDirection(int direction) {
    // Modes 2 and 3 allow at most direction 2
    if (((mode == 2) || (mode == 3)) && (direction > 2)) {
      direction = 2;
    }
    super.setDirection(direction);
  }

  // Mirrors a line index across the image width
  public int mirrorIndex(int i) {
    // With width 256, index 0 maps to 255 and 10 to 245; applying it twice returns the original
    // index.
    return (device.imaging.widthPx - 1 - i);
  }

  @Override
  public int getLastTableValue() {
    // Mirroring reverses order, so the last value comes from the parent's first and vice versa.
    return mirrorIndex(super.getFirstTableValue());
  }

  @Override
  public int getFirstTableValue() {
    return mirrorIndex(super.getLastTableValue());
  }

  @Override
  public int[] getTableValues() {
    int[] src = super.getTableValues();
    int[] dst = new int[src.length];
    for (int i = 0; i < src.length; i++) {
      // Writing from the end keeps the parent's ordering: with width 256, {10, 20} becomes {235,
      // 245}.
      dst[(src.length - 1) - i] = mirrorIndex(src[i]);
    }
    return dst;
  }

  @Override
  public int getBdLinePos() {
    return mirrorIndex(super.getBdLinePos());
  }

  @Override
  public byte[] medianFilterBytes(byte[] data, int offset, int lo, int hi) {
    byte[] result = new byte[data.length];
    byte[] values = new byte[49];
    System.arraycopy(data, 0, result, 0, data.length);
    byte[] src = new byte[data.length];
    int w = device.imaging.heightPx;
    System.arraycopy(result, 0, src, 0, data.length);

    // Source rows are read with a stride of 512, results written with the image stride
    for (int y = 0; 16 > y; y++) {
      for (int x = lo; (hi >= x); x += 2) {
        int idx = 0;
        // The neighbourhood is this sample, the ones above and below, and the samples two columns
        // either side on the row below, so it holds two to five values depending on the edges.
        values[idx] = src[(y * 512) + x];
        byte signCount = (byte) ((values[idx++] < 0) ? 1 : 0);

        // Row y-1
        if (y - 1 >= 0) {
          values[idx] = src[((y - 1) * 512) + x];
          if (values[idx++] < 0) signCount += 1;
        }
        // Row y+1
        if (y + 1 <= 127) {
          values[idx] = src[((y + 1) * 512) + x];
          if (values[idx++] < 0) signCount += 1;
        }
        // Row y+1, column x-2
        if (x - 2 >= lo) {
          values[idx] = src[((y + 1) * 512) + (x - 2)];
          if (values[idx++] < 0) signCount += 1;
        }
        // Row y+1, column x+2
        if (x + 2 <= hi) {
          values[idx] = src[((y + 1) * 512) + (x + 2)];
          if (values[idx++] < 0) signCount += 1;
        }

        // Bubble sort
        for (int i = 0; i < idx - 1; i++)
          for (int j = 0; j < (idx - 1) - i; j++) {
            byte a = values[j];
            byte b = values[j + 1];
            if (a > b) {
              values[j] = b;
              values[j + 1] = a;
            }
          }

        // The sorted values form a negative run followed by a non-negative run; the median is
        // taken inside the negative run when negatives number at least idx / 2, else inside the
        // other run. For -5, -3, 1, 4, 7 the count is 2, which reaches 5 / 2 = 2, so values[1] =
        // -3 is used.
        int medVal = (signCount >= idx / 2) ?
            values[signCount / 2] :
            values[signCount + ((idx - signCount) / 2)];
        result[(y * w) + x] = (byte) medVal;
      }
    }
    return temporalFilterA(result);
  }

  public byte[] temporalFilterA(byte[] data) {
    for (int i = 0; i < historyDepth - 1; i++) {
      // Each slot moves one place older, dropping the oldest mask before the newest is written.
      System.arraycopy(historyMasksA[i + 1], 0, historyMasksA[i], 0, 0x4000);
    }
    for (int i = 0; i < 0x4000; i++) {
      // A sample is active when its signed value is at least 2 or at most -2.
      if ((data[i] < 2) && (data[i] > -2)) {
        historyMasksA[historyDepth - 1][i] = 0;
      } else {
        historyMasksA[historyDepth - 1][i] = 1;
      }
    }
    for (int i = 0; i < 0x4000; i++) {
      byte count = 0;
      for (int j = 0; j < historyDepth; j++) {
        count += historyMasksA[j][i];
      }
      // With depth 5, a sample survives only if it was active in at least 3 of the last 5 frames,
      // this one included.
      if (count < (historyDepth - 2)) {
        data[i] = 0;
      }
    }
    return data;
  }

  @Override
  public byte[] medianFilterUnsigned(byte[] data, int offset, int lo, int hi) {
    byte[] result = new byte[data.length];
    int[] values = new int[49];
    System.arraycopy(data, 0, result, 0, data.length);
    byte[] src = new byte[data.length];
    int w = device.imaging.heightPx;
    System.arraycopy(result, 0, src, 0, data.length);

    for (int y = 0; 16 > y; y++) {
      for (int x = lo; (hi >= x); x += 2) {
        int idx = 0;
        values[idx++] = src[(y * 512) + x];

        if (y - 1 >= 0) {
          values[idx] = src[((y - 1) * 512) + x];
          idx++;
        }
        if (y + 1 <= 127) {
          values[idx] = src[((y + 1) * 512) + x];
          idx++;
        }
        if (x - 2 >= lo) {
          values[idx] = src[((y + 1) * 512) + (x - 2)];
          idx++;
        }
        if (x + 2 <= hi) {
          values[idx] = src[((y + 1) * 512) + (x + 2)];
          idx++;
        }

        for (int i = 0; i < idx - 1; i++)
          for (int j = 0; j < (idx - 1) - i; j++) {
            int a = values[j];
            int b = values[j + 1];
            // Masking compares as 0 to 255, so byte 0xF0, held as -16, sorts above 0x10.
            if ((a & 0xff) > (b & 0xff)) {
              values[j] = b;
              values[j + 1] = a;
            }
          }

        // Index idx / 2 of the sorted values: 2 for five values, 1 for two.
        int medVal = values[idx / 2] & 0xff;
        result[(y * w) + x] = (byte) medVal;
      }
    }
    return temporalFilterB(result);
  }

  /**
   * Same rolling-mask rule as temporalFilterA, on its own history.
   */
  public byte[] temporalFilterB(byte[] data) {
    for (int i = 0; i < historyDepth - 1; i++) {
      System.arraycopy(historyMasksB[i + 1], 0, historyMasksB[i], 0, 0x4000);
    }
    for (int i = 0; i < 0x4000; i++) {
      if ((data[i] < 2) && (data[i] > -2)) {
        historyMasksB[historyDepth - 1][i] = 0;
      } else {
        historyMasksB[historyDepth - 1][i] = 1;
      }
    }
    for (int i = 0; i < 0x4000; i++) {
      byte count = 0;
      for (int j = 0; j < historyDepth; j++) {
        count += historyMasksB[j][i];
      }
      if (count < (historyDepth - 2)) {
        data[i] = 0;
      }
    }
    return data;
  }

  @Override
  public void setLineRange(int first, int last) {
    int mirroredFirst = mirrorIndex(first);
    int mirroredLast = mirrorIndex(last);
    // The mirrored ends swap roles and round down to even: with width 256, first 100 and last 140
    // become 114 and 154, a range of 41, which is accepted.
    first = (mirroredLast / 2) * 2;
    last = (mirroredFirst / 2) * 2;
    int range = (last - first) + 1;
    // Ranges outside 32 to 64 lines return without calling the parent.
    if ((range < 32) || (range > 64)) {
      return;
    }
    super.setLineRange(first, last);
  }

  @Override
  public void setSteer(int v) {
    // Any requested steer is replaced by 0; setBdSteer does the same.
    super.setSteer(0);
  }

  @Override
  public void setBdLinePos(int lo) {
    // Positions are stored mirrored, and getBdLinePos mirrors them back on read.
    super.setBdLinePos(mirrorIndex(lo));
  }

  @Override
  public void setBdSteer(int v) {
    super.setBdSteer(0);
  }
}
