/*
 * Cleans up colour-flow frames of signed velocity bytes and unsigned power bytes, stored as rows
 * of 256 samples that the pipeline widens to 512. In full mode each of the four entry methods runs
 * the same chain: a spatial medoid or median at half width, optional smoothing in the gated
 * variants, a five-frame temporal presence test, column and optional row upsampling, a 3x3
 * max-then-min despeckle, and blending with the previous output frame. Velocity is treated as
 * circular, with -128 and 127 adjacent, so its averages and distances unwrap across that boundary,
 * while power is averaged plainly. The history lists and previous-frame fields carry state between
 * calls, separately for velocity and power, so frames must arrive in display order, and a change
 * in frame length restarts that state.
 */
package ultrasound;

import java.util.ArrayList;

public class ColorFlowFilter {
   /**
    * When true, the gated entry points run only one 3x3 cross-shaped medoid or median pass plus
    * upsampling, skipping smoothing, temporal filtering, despeckle and persistence, so history and
    * previous-frame state are not touched.
    */
   public boolean simpleMode = false;
   /**
    * When true, the input holds roughly every second line, so the line count is computed from
    * halved start and end lines and the rows are regrown to 2n-1 by averaging neighbours.
    */
   public boolean interpolate = false;
   /**
    * Read only by the ungated filterVelocity and filterPower; when false they stay 256 wide with
    * halved column bounds. The gated variants always widen to 512.
    */
   public boolean interpolateHorizontal = true;
   /**
    * Values 1 and 2 give that many 3x3 smoothing passes in the gated pipelines; any other value
    * gives none.
    */
   public int smoothingLevel;
   /**
    * Blend divisor: a blended sample is cur*(p-1)/p + prev/p. persistPower divides by it without a
    * guard, so it must not be 0.
    */
   public int persistence = 2;

   public void setInterpolate(boolean interpolate) {
      this.interpolate = interpolate;
   }

   public void setInterpolateHorizontal(boolean v) {
      this.interpolateHorizontal = v;
   }

   public void setSmoothingLevel(int level) {
      this.smoothingLevel = level;
   }

   /**
    * Mode 1 gives two 3x3 spatial passes, mode 2 one 5x5 pass, and any other value one 3x3 pass.
    */
   public void setKernelMode(int mode) {
      this.kernelMode = mode;
   }

   public void setSimpleMode(boolean v) {
      this.simpleMode = v;
   }

   public void setPersistence(int p) {
      this.persistence = p;
   }

   /**
    * Moves each 256-sample line right by amount samples (left when negative) into a new array,
    * leaving the input untouched.
    */
   public final byte[] shiftFrame(byte[] data, int amount) {
      int sourcePixels = data.length;
      byte[] result = new byte[sourcePixels];
      // Copying first means the columns with no source, the first amount of each line for a
      // positive shift, keep their own values rather than turning to zero, as does any partial
      // line past length/256 full lines.
      System.arraycopy(data, 0, result, 0, data.length);

      for (int line = 0; line < sourcePixels / 256; ++line) {
         for (int x = 0; x < 256; ++x) {
            int srcX = x - amount;
            if (srcX >= 0 && srcX < 256) {
               int idx = line * 256 + x;
               // For amount 3, result[line*256+5] takes data[line*256+2], while x = 0..2 fail the
               // srcX test and stay as copied.
               result[idx] = data[idx - amount];
            }
         }
      }

      return result;
   }

   /**
    * Two 3x3 passes over rows [0, lines) and columns [offset, origWidth], written into data in
    * place: the first keeps the largest-magnitude neighbour, the second the smallest-magnitude
    * one, so isolated gaps are filled and then the grown edges pulled back.
    */
   public byte[] despeckleVelocity(byte[] data, int lines, int width, int offset, int origWidth) {
      byte[] orig = new byte[data.length];
      // Each pass reads from this snapshot so pixels already rewritten in the same pass do not
      // feed their neighbours.
      System.arraycopy(data, 0, orig, 0, data.length);

      int line;
      int x;
      byte negative;
      int y;
      int yi;
      byte xi;
      for (line = 0; line < lines; ++line) {
         for (x = offset; x <= origWidth; ++x) {
            // Both start at 0, so a neighbourhood of all zeros yields 0 and a one-signed
            // neighbourhood still compares against zero.
            negative = 0;
            byte greatest = 0;

            for (y = line - 1; y <= line + 1; ++y) {
               if (y >= 0 && y < lines) {
                  for (yi = x - 1; yi <= x + 1; ++yi) {
                     if (yi >= offset && yi <= origWidth) {
                        xi = orig[y * width + yi];
                        if (xi < negative) {
                           negative = xi;
                        }

                        if (xi > greatest) {
                           greatest = xi;
                        }
                     }
                  }
               }
            }

            y = line * width + x;
            // On equal magnitude the positive value wins; for neighbours {-5, 0, 3} this writes
            // -5.
            if (Math.abs(negative) > Math.abs(greatest)) {
               data[y] = negative;
            } else {
               data[y] = greatest;
            }
         }
      }

      // Refreshes the snapshot with the first pass's output so the second pass erodes the dilated
      // frame.
      System.arraycopy(data, 0, orig, 0, data.length);

      for (line = 0; line < lines; ++line) {
         for (x = offset; x <= origWidth; ++x) {
            // Only negatives in -125..-1 and non-negatives in 0..125 can replace these starts. If
            // every neighbour is 127, least stays 126 and the tie below writes 126.
            negative = -126;
            byte least = 126;

            for (y = line - 1; y <= line + 1; ++y) {
               if (y >= 0 && y < lines) {
                  for (yi = x - 1; yi <= x + 1; ++yi) {
                     if (yi >= offset && yi <= origWidth) {
                        xi = orig[y * width + yi];
                        if (xi < 0 && xi > negative) {
                           negative = xi;
                        } else if (xi >= 0 && xi < least) {
                           least = xi;
                        }
                     }
                  }
               }
            }

            y = line * width + x;
            // Any 0 in the neighbourhood makes least 0 and wins, so {-5, 3, 0} becomes 0; on equal
            // magnitude the non-negative value wins.
            if (Math.abs(negative) < Math.abs(least)) {
               data[y] = negative;
            } else {
               data[y] = least;
            }
         }
      }

      return data;
   }

   /**
    * Unsigned power version of the same two passes: a 3x3 maximum, then a 3x3 minimum of that
    * result, both clipped to the column range and written into data in place.
    */
   public byte[] despecklePower(byte[] data, int lines, int width, int offset, int origWidth) {
      byte[] orig = new byte[data.length];
      System.arraycopy(data, 0, orig, 0, data.length);

      int line;
      int x;
      byte peak;
      int y;
      int yi;
      int xi;
      for (line = 0; line < lines; ++line) {
         for (x = offset; x <= origWidth; ++x) {
            // 0 is the smallest unsigned value, so any neighbour can raise it.
            peak = 0;

            for (y = line - 1; y <= line + 1; ++y) {
               if (y >= 0 && y < lines) {
                  for (yi = x - 1; yi <= x + 1; ++yi) {
                     if (yi >= offset && yi <= origWidth) {
                        xi = orig[y * width + yi] & 255;
                        if (xi > (peak & 255)) {
                           peak = (byte)xi;
                        }
                     }
                  }
               }
            }

            y = line * width + x;
            data[y] = peak;
         }
      }

      System.arraycopy(data, 0, orig, 0, data.length);

      for (line = 0; line < lines; ++line) {
         for (x = offset; x <= origWidth; ++x) {
            // -1 reads as 255 unsigned, the largest value, so any neighbour can lower it.
            peak = -1;

            for (y = line - 1; y <= line + 1; ++y) {
               if (y >= 0 && y < lines) {
                  for (yi = x - 1; yi <= x + 1; ++yi) {
                     if (yi >= offset && yi <= origWidth) {
                        xi = orig[y * width + yi] & 255;
                        if (xi < (peak & 255)) {
                           peak = (byte)xi;
                        }
                     }
                  }
               }
            }

            y = line * width + x;
            data[y] = peak;
         }
      }

      return data;
   }

   /**
    * Zeroes velocity or power samples wherever the 512-wide previous frame exceeds the unsigned
    * threshold, over lines [startLine, endLine). previous needs at least endLine*512 bytes and
    * current (endLine-startLine)*256.
    */
   public final byte[] applyThreshold(byte[] current, byte[] previous, int startLine, int endLine, int threshold) {
      // Masking to 0..255 lets the unsigned comparison below accept any int.
      threshold &= 255;
      byte[] modifiedCurrent = new byte[current.length];
      System.arraycopy(current, 0, modifiedCurrent, 0, current.length);
      byte[] originalFrame = new byte[previous.length];
      System.arraycopy(previous, 0, originalFrame, 0, previous.length);

      for (int y = startLine; y < endLine; ++y) {
         for (int x = 0; x < 512; ++x) {
            if ((originalFrame[y * 512 + x] & 255) > (threshold & 255)) {
               // Two previous columns map onto one current column, so either exceeding the
               // threshold clears it; with startLine 10, previous[10*512+10] above 24 clears
               // current[5].
               modifiedCurrent[(y - startLine) * 256 + x / 2] = 0;
            }
         }
      }

      // The result is written back into current and the same array returned, so the caller's array
      // is changed.
      System.arraycopy(modifiedCurrent, 0, current, 0, current.length);
      return current;
   }
   public boolean thresholdEnabled;

   /**
    * The value is only stored when enabling with a positive value; otherwise the previous
    * threshold, initially 24, is kept.
    */
   public void setThreshold(boolean enabled, int value) {
      this.thresholdEnabled = enabled;
      if (enabled && value > 0) {
         this.threshold = value;
      }
   }
   public boolean shiftEnabled = false;
   public int shiftAmount = 0;

   /**
    * Applied only by the gated pipelines, which shift the current frame by shiftFrame before any
    * other step.
    */
   public void setShift(boolean enabled, int value) {
      this.shiftEnabled = enabled;
      this.shiftAmount = value;
   }

   /**
    * Blends the new velocity frame with the previous output inside rows [0, lines) and columns
    * [offset, widthOrig], then stores the result for the next call.
    */
   public byte[] persistVelocity(byte[] current, int lines, int width, int offset, int widthOrig) {
      // On the first call or after a size change there is nothing to blend with, so the frame
      // itself, not a copy, becomes the reference and is returned unchanged.
      if (this.previousVelocity == null || this.previousVelocity.length != current.length) {
         this.previousVelocity = current;
         return current;
      }
      // Samples outside the row and column range are never written and stay 0 in the output.
      byte[] result = new byte[current.length];

      for (int y = 0; y < lines; ++y) {
         for (int x = offset; x <= widthOrig; ++x) {
            int idx = y * width + x;
            // A persistence of 1 or less disables blending, which also keeps the division below
            // from seeing 0.
            if (this.persistence <= 1) {
               result[idx] = current[idx];
            } else {
               int cur = current[idx];
               int prev = this.previousVelocity[idx];
               // Opposite signs always blend; a gap over 128 is unwrapped first. cur=120,
               // prev=-120 lifts prev to 136, giving 60+68=128, which wraps to -128. With cur=10,
               // prev=-10 no unwrap occurs and the blend is 5-5=0.
               if ((cur > 0 && prev < 0) || (cur < 0 && prev > 0)) {
                  // unwrap across the aliasing boundary before blending
                  if (cur > prev) {
                     if (cur - prev > 128) {
                        prev += 256;
                     }
                  } else if (prev - cur > 128) {
                     cur += 256;
                  }
                  int blended = cur * (this.persistence - 1) / this.persistence + prev / this.persistence;
                  cur = blended >= 128 ? blended - 256 : blended;
               } else if (Math.abs(cur) < Math.abs(prev)) {
                  int blended = cur * (this.persistence - 1) / this.persistence + prev / this.persistence;
                  cur = blended >= 128 ? blended - 256 : blended;
               }

               result[idx] = (byte) cur;
            }
         }
      }

      // The blended output, not the raw input, becomes the reference, so decay accumulates across
      // frames.
      this.previousVelocity = result;
      return result;
   }

   /**
    * Unsigned power counterpart: a rising sample replaces the stored one, a falling sample is
    * blended with it. The first call or a size change stores the frame and returns it as is.
    */
   public byte[] persistPower(byte[] current, int lines, int width, int offset, int widthOrig) {
      if (this.previousPower == null || this.previousPower.length != current.length) {
         this.previousPower = current;
         return current;
      }
      byte[] result = new byte[current.length];

      for (int y = 0; y < lines; ++y) {
         for (int x = offset; x <= widthOrig; ++x) {
            int idx = y * width + x;
            byte cur = current[idx];
            byte prev = this.previousPower[idx];
            if ((cur & 255) > (prev & 255)) {
               result[idx] = cur;
            } else {
               // With p=2, cur=50 and prev=200 give 25+100=125. With p=1 the blend is exactly
               // prev, so a falling value holds the stored peak.
               result[idx] = (byte) ((cur & 255) * (this.persistence - 1) / this.persistence + (prev & 255) / this.persistence);
            }
         }
      }

      this.previousPower = result;
      return result;
   }
   public int kernelMode = 0;

   public int getSmoothingLevel() {
      return this.smoothingLevel;
   }

   public int getKernelMode() {
      return this.kernelMode;
   }
   public boolean tablesReady = false;
   /**
    * Default used until setThreshold stores a positive value while enabling.
    */
   public int threshold = 24;
   /**
    * Cosine and sine of i*2*pi/256 for each unsigned velocity code i, filled once by initTables
    * and read by circularMeanVelocity.
    */
   public float[] cosTable = new float[256];
   public float[] sinTable = new float[256];

   /**
    * The tablesReady flag makes repeat calls cheap; the entry points call this on every velocity
    * frame.
    */
   public final void initTables() {
      if (!tablesReady) {
         tablesReady = true;

         for (int i = 0; i < 256; ++i) {
            // one step is 2*pi/256
            double angle = 0.02454369260617026 * i;
            this.cosTable[i] = (float)Math.cos(angle);
            this.sinTable[i] = (float)Math.sin(angle);
         }
      }

   }

   /**
    * Doubles the row count to 2*srcH-1: source rows go to even rows and each odd row is the
    * circular mean of the rows above and below. Only columns startX..endX are filled; the rest
    * stay 0, and srcH must be at least 1.
    */
   public byte[] upsampleVelocityRows(byte[] src, int srcH, int width, int startX, int endX) {
      int dstH = srcH * 2 - 1;
      byte[] dst = new byte[dstH * width];

      int line;
      int x;
      int above;
      int below;
      for (line = 0; line < srcH; ++line) {
         for (x = startX; x <= endX; ++x) {
            dst[line * 2 * width + x] = src[line * width + x];
         }
      }

      for (line = 1; line < dstH; line += 2) {
         for (x = startX; x <= endX; ++x) {
            above = dst[(line - 1) * width + x];
            below = dst[(line + 1) * width + x];
            // Unwrapping keeps the average on the short arc: above=100, below=-100 differ by 200,
            // so below becomes 156, the mean 128 wraps to -128 instead of falling to 0.
            if ((above > 0 && below < 0) || (above < 0 && below > 0)) {
               if (above > below) {
                  if (above - below >= 128) {
                     below += 256;
                  }
               } else if (below - above >= 128) {
                  above += 256;
               }
            }

            int avg = (above + below) / 2;
            // Java division truncates toward zero, so above=-3, below=0 gives -1.
            dst[line * width + x] = avg >= 128 ? (byte)(avg - 256) : (byte)avg;
         }
      }

      return dst;
   }

   /**
    * Doubles the width: source column x goes to 2x and each odd column between 2*startX and 2*endX
    * is the circular mean of its two neighbours. Column 2*endX+1 and anything outside the range
    * stay 0.
    */
   public byte[] upsampleVelocityColumns(byte[] src, int lines, int srcWidth, int startX, int endX) {
      byte[] dst = new byte[lines * srcWidth * 2];

      int line;
      int x;
      int idx;
      int left;
      for (line = 0; line < lines; ++line) {
         for (x = startX; x <= endX; ++x) {
            dst[line * srcWidth * 2 + x * 2] = src[line * srcWidth + x];
         }

         // Stopping below 2*endX keeps idx+1 inside the filled even columns.
         for (x = startX * 2 + 1; x < endX * 2; x += 2) {
            idx = line * srcWidth * 2 + x;
            left = dst[idx - 1];
            int right = dst[idx + 1];
            if ((left > 0 && right < 0) || (left < 0 && right > 0)) {
               if (left > right) {
                  if (left - right >= 128) {
                     right += 256;
                  }
               } else if (right - left >= 128) {
                  left += 256;
               }
            }

            int avg = (left + right) / 2;
            dst[idx] = avg >= 128 ? (byte)(avg - 256) : (byte)avg;
         }
      }

      return dst;
   }

   /**
    * Power version of the row doubling: odd rows take the truncated unsigned mean of the rows
    * either side, for example 200 and 101 giving 150.
    */
   public byte[] upsamplePowerRows(byte[] src, int srcH, int width, int startX, int endX) {
      int dstH = srcH * 2 - 1;
      byte[] dst = new byte[dstH * width];

      int line;
      int x;
      for (line = 0; line < srcH; ++line) {
         for (x = startX; x <= endX; ++x) {
            dst[line * 2 * width + x] = src[line * width + x];
         }
      }

      for (line = 1; line < dstH; line += 2) {
         for (x = startX; x <= endX; ++x) {
            int a = dst[(line - 1) * width + x] & 255;
            int b = dst[(line + 1) * width + x] & 255;
            int avg = (a + b) / 2;
            dst[line * width + x] = (byte)(avg & 255);
         }
      }

      return dst;
   }

   /**
    * Power version of the column doubling, with the same column bounds and plain unsigned
    * averaging.
    */
   public byte[] upsamplePowerColumns(byte[] src, int lines, int srcWidth, int startX, int endX) {
      byte[] dst = new byte[lines * srcWidth * 2];

      for (int line = 0; line < lines; ++line) {
         int x;
         for (x = startX; x <= endX; ++x) {
            dst[line * srcWidth * 2 + x * 2] = src[line * srcWidth + x];
         }

         for (x = startX * 2 + 1; x < endX * 2; x += 2) {
            int left = line * srcWidth * 2 + x;
            int a = dst[left - 1] & 255;
            int b = dst[left + 1] & 255;
            int avg = (a + b) / 2;
            dst[left] = (byte)(avg & 255);
         }
      }

      return dst;
   }
   /**
    * Presence masks of the last five velocity frames, oldest first; it persists across calls.
    */
   public ArrayList<byte[]> velocityHistory = new ArrayList<>();
   /**
    * Last output of persistVelocity, the reference for the next blend.
    */
   public byte[] previousVelocity = null;

   /**
    * Clears velocity samples that showed flow in too few of the last five frames. mode 0 needs at
    * least one hit out of five, any other mode two. Until five frames are stored the input is
    * returned as is; after that the output has length lines*width.
    */
   public byte[] temporalVelocityFilter(byte[] current, int lines, int width, int offset, int origWidth, int mode) {
      byte[] binary = new byte[current.length];

      int i;
      for (i = 0; i < lines * width; ++i) {
         byte val = current[i];
         // A sample counts as flow when its magnitude is at least 2, so -1, 0 and 1 are absent.
         if (val <= -2 || val >= 2) {
            binary[i] = 1;
         } else {
            binary[i] = 0;
         }
      }

      // A frame of a different length makes the stored masks incomparable, so the history
      // restarts.
      if (this.velocityHistory.size() > 0 && this.velocityHistory.get(0).length != current.length) {
         this.velocityHistory.clear();
      }

      this.velocityHistory.add(binary);

      while(this.velocityHistory.size() > 5) {
         this.velocityHistory.remove(0);
      }

      // The current frame's mask is already in the history, so the count covers it and the four
      // before it.
      if (this.velocityHistory.size() < 5) {
         return current;
      } else {
         byte minSum;
         if (mode == 0) {
            minSum = 1;
         } else {
            minSum = 2;
         }

         byte[] filtered = new byte[lines * width];
         System.arraycopy(current, 0, filtered, 0, lines * width);

         for (i = 0; i < lines * width; ++i) {
            int sum = 0;

            for (int j = 0; j < 5; ++j) {
               sum += this.velocityHistory.get(j)[i];
            }

            // With mode 1, a pixel flowing only in the current frame sums to 1, below 2, and is
            // zeroed; every other value is kept from current.
            if (sum < minSum) {
               filtered[i] = 0;
            }
         }

         return filtered;
      }
   }

   /**
    * Power counterpart of the temporal test on the shared power history, with the same five-frame
    * warm-up and reset on a length change.
    */
   public byte[] temporalPowerFilter(byte[] current, int lines, int width, int offset, int origWidth, int mode) {
      byte[] binary = new byte[current.length];

      for (int i = 0; i < lines * width; ++i) {
         // Tested as unsigned, so only 0 and 1 count as absent and 255 is present. mode
         // is ignored and the rule is always 2 of 5.
         if ((current[i] & 255) >= 2) {
            binary[i] = 1;
         } else {
            binary[i] = 0;
         }
      }

      // Restarting on a length change keeps masks of different sizes from being summed.
      if (this.powerHistory.size() > 0 && current.length != this.powerHistory.get(0).length) {
         this.powerHistory.clear();
      }

      this.powerHistory.add(binary);

      while(this.powerHistory.size() > 5) {
         this.powerHistory.remove(0);
      }

      if (this.powerHistory.size() < 5) {
         return current;
      } else {
         byte[] filtered = new byte[lines * width];
         System.arraycopy(current, 0, filtered, 0, lines * width);

         for (int i = 0; i < lines * width; ++i) {
            int sum = 0;

            for (int j = 0; j < 5; ++j) {
               sum += this.powerHistory.get(j)[i];
            }

            // Fewer than two hits in the last five frames clears the sample.
            if (sum < 2) {
               filtered[i] = 0;
            }
         }

         return filtered;
      }
   }

   /**
    * Smooths velocity as angles: each sample in the window adds the unit vector for its code, and
    * the vector sum's direction becomes the new value. Rows use a stride of 256 and width is not
    * read; output is a new array, with pixels outside the range copied from data.
    */
   public final byte[] circularMeanVelocity(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      byte[] buffer = new byte[data.length];
      System.arraycopy(data, 0, buffer, 0, data.length);
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         // Each pass reads this snapshot so it smooths the previous pass's result rather than its
         // own partial output.
         System.arraycopy(buffer, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               float x1 = 0.0F;
               float y1 = 0.0F;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        if (col >= offset && col <= origWidth) {
                           int val = tempBuffer[lineOffset * 256 + col];
                           // Negative codes are moved to 128..255 so they can index the 256-entry
                           // tables.
                           if (val < 0) {
                              val += 256;
                           }

                           x1 += this.cosTable[val];
                           y1 += this.sinTable[val];
                        }
                     }
                  }
               }

               // mean angle back to 256 steps of 2*pi/256
               int val = (int)((Math.atan2(y1, x1) + Math.PI) / 0.02454369260617026 + 0.5);
               // atan2 plus pi maps the mean to 0..2*pi, which is code+128 steps; subtracting 128
               // undoes that. Code 64 gives 192-128=64, code -64 gives 64-128=-64, and an angle of
               // pi gives 256-128=128, wrapped below to -128.
               val -= 128;
               if (val > 127) {
                  val -= 256;
               }

               if (val < -128) {
                  val += 256;
               }

               buffer[line * 256 + x] = (byte)val;
            }
         }
      }

      byte[] result = new byte[data.length];
      System.arraycopy(buffer, 0, result, 0, data.length);
      return result;
   }

   /**
    * Box mean of unsigned power over the clipped window, repeated for the given passes; rows use a
    * stride of 256 and the result is a new array.
    */
   public final byte[] meanPower(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      byte[] buffer = new byte[data.length];
      System.arraycopy(data, 0, buffer, 0, data.length);
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         System.arraycopy(buffer, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               int sum = 0;
               // 49 slots hold up to a 7x7 window; band only stages values for the sum.
               byte[] band = new byte[49];
               int n = 0;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        if (col >= offset && col <= origWidth) {
                           band[n] = (byte)(tempBuffer[lineOffset * 256 + col] & 255);
                           sum += band[n] & 255;
                           ++n;
                        }
                     }
                  }
               }

               // The centre sample is always inside the range, so n is at least 1; the mean
               // truncates, so 10, 11 and 11 give 10.
               int mean = sum / n;
               buffer[line * 256 + x] = (byte)(mean & 255);
            }
         }
      }

      byte[] result = new byte[data.length];
      System.arraycopy(buffer, 0, result, 0, data.length);
      return result;
   }

   /**
    * Replaces each velocity sample with the window member whose summed circular distance to all
    * other members is smallest, a medoid that never invents a value. Rows use a stride of 256 and
    * the result is a new array.
    */
   public byte[] medoidVelocity(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      byte[] buffer = new byte[data.length];
      System.arraycopy(data, 0, buffer, 0, data.length);
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         System.arraycopy(buffer, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               // 49 slots limit kernelSize to 7.
               byte[] band = new byte[49];
               int n = 0;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        if (col >= offset && col <= origWidth) {
                           int idx = lineOffset * 256 + col;
                           // An index past the array end still increases n, so it enters the
                           // comparison as a zero sample.
                           if (idx < tempBuffer.length) {
                              band[n] = tempBuffer[idx];
                           }

                           ++n;
                        }
                     }
                  }
               }

               // pick the sample with the smallest summed circular distance to the others
               int bestIdx = 0;
               // No cost can reach this start: 48 other samples at most 128 apart sum to 6144, so
               // the first candidate always replaces it.
               int bestCost = 65536;

               for (int i = 0; i < n; ++i) {
                  int cost = 0;
                  byte candidate = band[i];

                  for (int j = 0; j < n; ++j) {
                     if (i != j) {
                        int d = candidate - band[j];
                        if (d < 0) {
                           d = -d;
                        }

                        // Distances over 128 go the short way round: 120 and -120 are 240 apart
                        // directly but 16 around the wrap.
                        if (d > 128) {
                           d = 256 - d;
                        }

                        cost += d;
                     }
                  }

                  // Strict less-than keeps the earliest sample on a tie.
                  if (cost < bestCost) {
                     bestCost = cost;
                     bestIdx = i;
                  }
               }

               buffer[line * 256 + x] = band[bestIdx];
            }
         }
      }

      byte[] result = new byte[data.length];
      System.arraycopy(buffer, 0, result, 0, data.length);
      return result;
   }

   /**
    * Medoid as above, but the window leaves out the four diagonal neighbours at distance 1, so a
    * 3x3 kernel uses a five-point cross and a 5x5 kernel 21 samples.
    */
   public byte[] medoidVelocityCross(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      byte[] buffer = new byte[data.length];
      System.arraycopy(data, 0, buffer, 0, data.length);
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         System.arraycopy(buffer, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               byte[] band = new byte[49];
               int n = 0;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        int dy = lineOffset - line;
                        // skip the four diagonal neighbours
                        if (col >= offset && col <= origWidth && (dy != -1 || col - x != -1) && (dy != -1 || col - x != 1) && (dy != 1 || col - x != -1) && (dy != 1 || col - x != 1)) {
                           band[n] = tempBuffer[lineOffset * 256 + col];
                           ++n;
                        }
                     }
                  }
               }

               int bestIdx = 0;
               int bestCost = 65536;

               for (int i = 0; i < n; ++i) {
                  int cost = 0;
                  byte candidate = band[i];

                  for (int j = 0; j < n; ++j) {
                     if (i != j) {
                        int d = candidate - band[j];
                        if (d < 0) {
                           d = -d;
                        }

                        if (d > 128) {
                           d = 256 - d;
                        }

                        cost += d;
                     }
                  }

                  if (cost < bestCost) {
                     bestCost = cost;
                     bestIdx = i;
                  }
               }

               buffer[line * 256 + x] = band[bestIdx];
            }
         }
      }

      byte[] result = new byte[data.length];
      System.arraycopy(buffer, 0, result, 0, data.length);
      return result;
   }

   /**
    * Unsigned median over the clipped window, written into data in place and returned; unlike the
    * mean and medoid, rows use the width argument as stride.
    */
   public byte[] medianPower(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         // The snapshot is retaken from data each pass because data itself holds the previous
         // pass's output.
         System.arraycopy(data, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               byte[] rank = new byte[49];
               int n = 0;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        if (col >= offset && col <= origWidth) {
                           rank[n] = tempBuffer[lineOffset * width + col];
                           ++n;
                        }
                     }
                  }
               }

               // Bubble sort on unsigned values; a window has at most 49 samples.
               for (int i = 0; i < n - 1; ++i) {
                  for (int j = 0; j < n - 1 - i; ++j) {
                     byte a = rank[j];
                     byte b = rank[j + 1];
                     if ((a & 255) > (b & 255)) {
                        rank[j] = b;
                        rank[j + 1] = a;
                     }
                  }
               }

               // For an even count the upper middle is taken: a corner 3x3 window has n=4 and
               // takes rank[2].
               data[line * width + x] = rank[n / 2];
            }
         }
      }

      return data;
   }

   /**
    * Median as above over the cross-shaped window without the four inner diagonals; a 3x3 window
    * has 5 samples and takes the third smallest.
    */
   public byte[] medianPowerCross(byte[] data, int lines, int width, int offset, int origWidth, int passes, int kernelSize) {
      int kHalf = kernelSize / 2;
      byte[] tempBuffer = new byte[data.length];

      for (int pass = 0; pass < passes; ++pass) {
         System.arraycopy(data, 0, tempBuffer, 0, data.length);

         for (int line = 0; line < lines; ++line) {
            for (int x = offset; x <= origWidth; ++x) {
               byte[] rank = new byte[49];
               int n = 0;

               for (int lineOffset = line - kHalf; lineOffset <= line + kHalf; ++lineOffset) {
                  if (lineOffset >= 0 && lineOffset < lines) {
                     for (int col = x - kHalf; col <= x + kHalf; ++col) {
                        int dy = lineOffset - line;
                        // skip the four diagonal neighbours
                        if (col >= offset && col <= origWidth && (dy != -1 || col - x != -1) && (dy != -1 || col - x != 1) && (dy != 1 || col - x != -1) && (dy != 1 || col - x != 1)) {
                           rank[n] = tempBuffer[lineOffset * width + col];
                           ++n;
                        }
                     }
                  }
               }

               for (int i = 0; i < n - 1; ++i) {
                  for (int j = 0; j < n - 1 - i; ++j) {
                     byte a = rank[j];
                     byte b = rank[j + 1];
                     if ((a & 255) > (b & 255)) {
                        rank[j] = b;
                        rank[j + 1] = a;
                     }
                  }
               }

               data[line * width + x] = rank[n / 2];
            }
         }
      }

      return data;
   }

   /**
    * Presence masks of the last five power frames, oldest first.
    */
   public ArrayList<byte[]> powerHistory = new ArrayList<>();
   /**
    * Last output of persistPower, the reference for the next blend.
    */
   public byte[] previousPower = null;

   /**
    * Ungated velocity chain: medoid, temporal test with mode 1, optional column and row
    * upsampling, despeckle and persistence.
    */
   public byte[] filterVelocity(byte[] data, int startLine, int endLine, int offset, int origWidth) {
      this.initTables();
      int kernelSize = 3;
      int newLines;
      if (this.interpolate) {
         // startLine 10 and endLine 100 give 46 rows with interpolation, later regrown to
         // 2*46-1=91, the same as the 91 rows without it.
         newLines = endLine / 2 - startLine / 2 + 1;
      } else {
         newLines = endLine - startLine + 1;
      }

      int passes = 1;
      if (this.kernelMode == 1) {
         passes = 2;
      } else if (this.kernelMode == 2) {
         kernelSize = 5;
      }

      // The spatial and temporal steps run at 256 width, so the column bounds are halved for them.
      int positiveOffset = offset / 2;
      int positiveOrigWidth = origWidth / 2;
      byte[] despeckled = this.temporalVelocityFilter(this.medoidVelocity(data, newLines, 256, positiveOffset, positiveOrigWidth, passes, kernelSize), newLines, 256, positiveOffset, positiveOrigWidth, 1);
      int intermediateWidth = 256;
      if (this.interpolateHorizontal) {
         despeckled = this.upsampleVelocityColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         intermediateWidth = 512;
      } else {
         // Without column upsampling the later steps stay at 256 width and must use the halved
         // bounds.
         offset = positiveOffset;
         origWidth = positiveOrigWidth;
      }

      if (this.interpolate) {
         despeckled = this.upsampleVelocityRows(despeckled, newLines, intermediateWidth, offset, origWidth);
         newLines = newLines * 2 - 1;
      }

      // Despeckle and persistence run last, on the final resolution and row count.
      despeckled = this.despeckleVelocity(despeckled, newLines, intermediateWidth, offset, origWidth);
      despeckled = this.persistVelocity(despeckled, newLines, intermediateWidth, offset, origWidth);
      return despeckled;
   }

   /**
    * Gated velocity chain: optional shift, threshold gating against previous, then either the
    * simple path or medoid, optional circular smoothing, temporal test with the given mode,
    * upsampling to 512, despeckle and persistence.
    */
   public byte[] filterVelocityGated(byte[] current, byte[] previous, int startLine, int endLine, int offset, int origWidth, int mode) {
      this.initTables();
      int kernelSize = 3;
      int newLines;
      if (this.interpolate) {
         newLines = endLine / 2 - startLine / 2 + 1;
      } else {
         newLines = endLine - startLine + 1;
      }

      // With shifting off, data is the caller's current array, so applyThreshold below writes into
      // it.
      byte[] data = this.shiftEnabled ? this.shiftFrame(current, this.shiftAmount) : current;
      int passes = 1;
      if (this.kernelMode == 1) {
         passes = 2;
      } else if (this.kernelMode == 2) {
         kernelSize = 5;
      }

      int smoothPasses = 0;
      if (this.smoothingLevel == 1) {
         smoothPasses = 1;
      } else if (this.smoothingLevel == 2) {
         smoothPasses = 2;
      }

      if (this.thresholdEnabled) {
         data = this.applyThreshold(data, previous, startLine, endLine, this.threshold);
      }

      int positiveOffset = offset / 2;
      int positiveOrigWidth = origWidth / 2;
      byte[] despeckled;
      // The simple path returns without touching the history or previous-frame state; its row
      // count is not updated because nothing after the upsampling uses it.
      if (this.simpleMode) {
         despeckled = this.medoidVelocityCross(data, newLines, 256, positiveOffset, positiveOrigWidth, 1, 3);
         despeckled = this.upsampleVelocityColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         if (this.interpolate) {
            despeckled = this.upsampleVelocityRows(despeckled, newLines, 512, offset, origWidth);
         }

         return despeckled;
      } else {
         despeckled = this.medoidVelocity(data, newLines, 256, positiveOffset, positiveOrigWidth, passes, kernelSize);
         if (smoothPasses > 0) {
            despeckled = this.circularMeanVelocity(despeckled, newLines, 256, positiveOffset, positiveOrigWidth, smoothPasses, 3);
         }

         // mode selects the one-of-five or two-of-five rule in temporalVelocityFilter.
         despeckled = this.temporalVelocityFilter(despeckled, newLines, 256, positiveOffset, positiveOrigWidth, mode);
         despeckled = this.upsampleVelocityColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         if (this.interpolate) {
            despeckled = this.upsampleVelocityRows(despeckled, newLines, 512, offset, origWidth);
            newLines = newLines * 2 - 1;
         }

         despeckled = this.despeckleVelocity(despeckled, newLines, 512, offset, origWidth);
         despeckled = this.persistVelocity(despeckled, newLines, 512, offset, origWidth);
         return despeckled;
      }
   }

   /**
    * Ungated power chain: median, two-of-five temporal test, optional column and row upsampling,
    * max-then-min despeckle and peak-holding persistence.
    */
   public byte[] filterPower(byte[] data, int startLine, int endLine, int offset, int origWidth) {
      int kernelSize = 3;
      int newLines;
      if (this.interpolate) {
         newLines = endLine / 2 - startLine / 2 + 1;
      } else {
         newLines = endLine - startLine + 1;
      }

      int passes = 1;
      if (this.kernelMode == 1) {
         passes = 2;
      } else if (this.kernelMode == 2) {
         kernelSize = 5;
      }

      int positiveOffset = offset / 2;
      int positiveOrigWidth = origWidth / 2;
      // temporalPowerFilter applies two of five whatever mode is passed.
      byte[] despeckled = this.temporalPowerFilter(this.medianPower(data, newLines, 256, positiveOffset, positiveOrigWidth, passes, kernelSize), newLines, 256, positiveOffset, positiveOrigWidth, 1);
      int intermediateWidth = 256;
      if (this.interpolateHorizontal) {
         despeckled = this.upsamplePowerColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         intermediateWidth = 512;
      } else {
         offset = positiveOffset;
         origWidth = positiveOrigWidth;
      }

      if (this.interpolate) {
         despeckled = this.upsamplePowerRows(despeckled, newLines, intermediateWidth, offset, origWidth);
         newLines = newLines * 2 - 1;
      }

      // Despeckle and persistence run on the final resolution and row count.
      despeckled = this.despecklePower(despeckled, newLines, intermediateWidth, offset, origWidth);
      despeckled = this.persistPower(despeckled, newLines, intermediateWidth, offset, origWidth);
      return despeckled;
   }

   /**
    * Gated power chain, matching filterVelocityGated step for step but with unsigned median, box
    * mean and peak-holding persistence.
    */
   public byte[] filterPowerGated(byte[] current, byte[] previous, int startLine, int endLine, int offset, int origWidth, int mode) {
      int kernelSize = 3;
      int newLines;
      if (this.interpolate) {
         newLines = endLine / 2 - startLine / 2 + 1;
      } else {
         newLines = endLine - startLine + 1;
      }

      byte[] data = this.shiftEnabled ? this.shiftFrame(current, this.shiftAmount) : current;
      int passes = 1;
      if (this.kernelMode == 1) {
         passes = 2;
      } else if (this.kernelMode == 2) {
         kernelSize = 5;
      }

      int smoothPasses = 0;
      if (this.smoothingLevel == 1) {
         smoothPasses = 1;
      } else if (this.smoothingLevel == 2) {
         smoothPasses = 2;
      }

      // Like the velocity path, this can write into the caller's current array when shifting is
      // off.
      if (this.thresholdEnabled) {
         data = this.applyThreshold(data, previous, startLine, endLine, this.threshold);
      }

      int positiveOffset = offset / 2;
      int positiveOrigWidth = origWidth / 2;
      byte[] despeckled;
      // Simple mode uses one 3x3 cross median pass and always widens to 512.
      if (this.simpleMode) {
         despeckled = this.medianPowerCross(data, newLines, 256, positiveOffset, positiveOrigWidth, 1, 3);
         despeckled = this.upsamplePowerColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         if (this.interpolate) {
            despeckled = this.upsamplePowerRows(despeckled, newLines, 512, offset, origWidth);
         }

         return despeckled;
      } else {
         // Smoothing passes, when set, use a 3x3 box mean on top of the median.
         despeckled = this.medianPower(data, newLines, 256, positiveOffset, positiveOrigWidth, passes, kernelSize);
         if (smoothPasses > 0) {
            despeckled = this.meanPower(despeckled, newLines, 256, positiveOffset, positiveOrigWidth, smoothPasses, 3);
         }

         despeckled = this.temporalPowerFilter(despeckled, newLines, 256, positiveOffset, positiveOrigWidth, mode);
         despeckled = this.upsamplePowerColumns(despeckled, newLines, 256, positiveOffset, positiveOrigWidth);
         if (this.interpolate) {
            despeckled = this.upsamplePowerRows(despeckled, newLines, 512, offset, origWidth);
            newLines = newLines * 2 - 1;
         }

         despeckled = this.despecklePower(despeckled, newLines, 512, offset, origWidth);
         despeckled = this.persistPower(despeckled, newLines, 512, offset, origWidth);
         return despeckled;
      }
   }
}
