/*
 * Resamples frames through interpolation cells precomputed from arc geometry and blends in a
 * banded steering mask. The constructor sizes every buffer to sampleCount × lineCount and calls
 * buildGeometry, which fills a forward and a mirrored cell for each output entry. interpolate
 * averages a base frame with bilinear samples of two further frames taken through those cells.
 * updateSteerMask and rotate fill mask and rotated, which blendMask combines with an echo frame,
 * so both run before blendMask for the result to reflect the current steering. Buffers are reused,
 * so each returned array is overwritten by the next call of the same method.
 */
package app.probe;

// Converts beam-space frames into the display grid using precomputed interpolation cells.
public class ScanConverter {
    public int reserved;
    /**
     * Buffers hold sampleCount blocks of lineCount entries, so the entry for sample s and line l
     * sits at s × lineCount + l.
     */
    public int sampleCount;
    public int lineCount;
    /**
     * These geometry inputs drive buildGeometry; radialStep and pixelSpacing are also used by
     * rotate and updateSteerMask.
     */
    public double radius;
    public double angleSpan;
    public double startAngle;
    public double radialStep;
    public double radialOffset;
    public double pixelSpacing;

    // maximum hit weight used during mapping
    public final int maxWeight = 10;

    // output buffer of interpolate()
    public byte[] output = null;
    // forward mapping cells
    public Cell[] forwardCells = null;
    // mirrored mapping cells
    public Cell[] reverseCells = null;
    // blend surface maintained by blendMask()
    public byte[] blended = null;
    // buffer populated by rotate()
    public byte[] rotated = null;
    // steering mask built by updateSteerMask()
    public byte[] mask = null;
    // last applied steering offset
    public float steerOffset;
    // last applied steering angle
    public int steerAngle;

    /**
     * Every buffer and cell array is allocated here and then reused. buildGeometry runs last
     * because it writes into the freshly allocated cell arrays.
     */
    public ScanConverter(int sampleCount, int lineCount, double radius, double angleSpan, double startAngle, double radialStep, double radialOffset, double pixelSpacing) {
        this.output = null;
        this.forwardCells = null;
        this.reverseCells = null;
        this.sampleCount = sampleCount;
        this.lineCount = lineCount;
        this.radius = radius;
        this.angleSpan = angleSpan;
        this.startAngle = startAngle;
        this.radialStep = radialStep;
        this.radialOffset = radialOffset;
        this.pixelSpacing = pixelSpacing;
        this.output = new byte[sampleCount * lineCount];
        this.blended = new byte[sampleCount * lineCount];
        this.forwardCells = new Cell[sampleCount * lineCount];
        this.reverseCells = new Cell[sampleCount * lineCount];
        this.rotated = new byte[sampleCount * lineCount];
        this.mask = new byte[sampleCount * lineCount];
        this.blended = new byte[sampleCount * lineCount];
        this.buildGeometry();
    }

    /**
     * Each output entry is a weighted mean. The base value from weightTiles carries weight
     * maxWeight, and each valid cell adds its bilinear sample at the cell's weight. With a base of
     * 100, a forward sample of 200 at weight 10 and an invalid mirrored cell, the result is (1000
     * + 2000) / 20 = 150.
     */
    public byte[] interpolate(byte[] beamTiles, byte[] weightTiles, byte[] colorTiles) {
        int weight;
        int value;

        for (int i = 0; i < this.sampleCount * this.lineCount; i++) {
            weight = (weightTiles[i] & 0xFF) * this.maxWeight;
            value = this.maxWeight;
            Cell cellA = this.forwardCells[i];

            if (cellA.valid) {
                // indices of the four neighbouring source samples
                int c = cellA.row * this.lineCount + cellA.column;
                int c2;
                int c3;
                int c4;

                // On the last row or column, the missing neighbours fall back to c, so no index
                // past the frame is read.
                if (cellA.row < this.sampleCount - 1) {
                    c2 = c + this.lineCount;
                    c4 = c + this.lineCount;
                } else {
                    c2 = c;
                    c4 = c2;
                }

                if (cellA.column < this.lineCount - 1) {
                    c3 = c + 1;
                    c4++;
                } else {
                    c3 = c;
                }

                int bv1 = beamTiles[c] & 0xFF;
                int bv2 = beamTiles[c2] & 0xFF;
                int bv3 = beamTiles[c3] & 0xFF;
                int bv4 = beamTiles[c4] & 0xFF;

                // Fractions are in 1/256 units, so the double product is scaled by 65536 and the
                // 16-bit shift undoes that. With both fractions at 256, the result is exactly bv1.
                int weighted = (bv1 * cellA.columnFraction + bv3 * (0x100 - cellA.columnFraction)) * cellA.rowFraction;
                int weighted2 = (bv2 * cellA.columnFraction + bv4 * (0x100 - cellA.columnFraction)) * (0x100 - cellA.rowFraction);
                int fused = (weighted + weighted2) >> 0x10;

                if (fused > 0xFF) {
                    fused = 0xFF;
                }

                weight += fused * cellA.weight;
                value += cellA.weight;
            }

            // The mirrored cell samples colorTiles instead of beamTiles, using the same bilinear
            // arithmetic.
            Cell cellB = this.reverseCells[i];

            if (cellB.valid) {
                int n = cellB.row * this.lineCount + cellB.column;
                int n2;
                int n3;
                int n4;

                // Mirrored rows run from 0 to sampleCount - 2, like forward rows.
                if (cellB.row < this.sampleCount - 1) {
                    n2 = n + this.lineCount;
                    n4 = n + this.lineCount;
                } else {
                    n2 = n;
                    n4 = n2;
                }

                if (cellB.column < this.lineCount - 1) {
                    n3 = n + 1;
                    n4++;
                } else {
                    n3 = n;
                }

                int bv1 = colorTiles[n] & 0xFF;
                int bv2 = colorTiles[n2] & 0xFF;
                int bv3 = colorTiles[n3] & 0xFF;
                int bv4 = colorTiles[n4] & 0xFF;

                int weighted = (bv1 * cellB.columnFraction + bv3 * (0x100 - cellB.columnFraction)) * cellB.rowFraction;
                int weighted2 = (bv2 * cellB.columnFraction + bv4 * (0x100 - cellB.columnFraction)) * (0x100 - cellB.rowFraction);
                int fused = (weighted + weighted2) >> 0x10;

                if (fused > 0xFF) {
                    fused = 0xFF;
                }

                weight += fused * cellB.weight;
                value += cellB.weight;
            }

            // value starts at maxWeight, so the divisor is never zero; the clamps then keep the
            // result within 0 to 255.
            weight /= value;
            if (weight > 0xFF) {
                weight = 0xFF;
            }
            if (weight <= 0) {
                weight = 0;
            }

            this.output[i] = (byte) (weight & 0xFF);
        }

        return this.output;
    }

    /**
     * Returns null if echo, mask or rotated is null. Where the mask is 0, the echo is copied;
     * elsewhere the larger of the scaled rotated value and the echo wins. A mask of 8 with rotated
     * 200 gives 8 × 200 / 16 = 100, so an echo of 90 becomes 100 while an echo of 120 is kept.
     */
    public byte[] blendMask(byte[] echo) {
        if (echo == null) {
            return null;
        } else if (this.mask == null) {
            return null;
        } else if (this.rotated == null) {
            return null;
        } else {
            for (int i = 0; i < this.sampleCount * this.lineCount; i++) {
                if (this.mask[i] == 0) {
                    this.blended[i] = echo[i];
                } else {
                    // Mask values from updateSteerMask reach at most 0x10, so 16 × 255 / 16 = 255
                    // is the largest possible result.
                    int maskVal = (this.mask[i] & 0xFF) * (this.rotated[i] & 0xFF) / 0x10;
                    maskVal &= 0xFF;

                    if (maskVal > (echo[i] & 0xFF)) {
                        this.blended[i] = (byte) maskVal;
                    } else {
                        this.blended[i] = (byte) (echo[i] & 0xFF);
                    }
                }
            }

            return this.blended;
        }
    }

    /**
     * Shears the frame by an angle in degrees using nearest-sample lookup; this steerAngle
     * parameter shadows the field, which stays untouched. Along each sample block, the source line
     * advances by 1 / cos(angle) per entry and the source sample by radialStep × tan(angle) /
     * pixelSpacing. At angle 0 these steps are 1 and 0, so the output is a straight copy.
     */
    public byte[] rotate(byte[] frame, float steerAngle) {
        double slope = (float) ((steerAngle / 180.0F) * Math.PI);
        float iPerJ = (float) (1.0 / Math.cos(slope));
        float jPerI = (float) (this.radialStep * Math.tan(slope) / this.pixelSpacing);
        float scanLine = 0.0F;
        float scaleY = iPerJ;
        float translate = jPerI;
        int id = 0;
        int x;
        int y;
        float srcX;
        float srcY;

        for (x = 0; x < this.sampleCount; x++) {
            srcX = x;
            srcY = scanLine;

            for (y = 0; y < this.lineCount; y++) {
                // Adding 0.5 before the int cast rounds to the nearest index, and any source
                // position outside the frame yields 0.
                int v3 = (int) (srcY + 0.5f);
                int v1 = (int) (srcX + 0.5f);

                if (v3 >= 0 && v3 < this.lineCount && v1 >= 0 && v1 < this.sampleCount) {
                    this.rotated[id] = frame[v1 * this.lineCount + v3];
                } else {
                    this.rotated[id] = 0;
                }

                id++;
                srcY += scaleY;
                srcX += translate;
            }
        }

        return this.rotated;
    }

    /**
     * For each line and each sample position, derives a fractional beam index from the angle at
     * that line's radius and a fractional depth from the distance along the arc. Each is floored
     * into row and column, and the remainders are kept as fractions out of 256.
     */
    public void buildGeometry() {
        int posX;
        int posY;

        double alpha = this.startAngle;
        double thetaSlice = this.angleSpan / (this.sampleCount - 1);
        double radialRadius = this.radius;
        double arcX = Math.sin(alpha) * this.radius;
        double arcY = Math.cos(alpha) * this.radius;
        // acos(arcX / radius) is the start angle measured from the x axis. Each cell's angle is
        // taken relative to it, in units of thetaSlice.
        double centerDistance = Math.acos(arcX / this.radius);

        for (posY = 0; posY < this.lineCount; posY++) {
            double rowRadius = (posY * this.radialStep) + this.radialOffset + radialRadius;
            int lineBase = posY;
            // grows with each valid cell along this line, capped at maxWeight
            int sharedWeight = 0;

            // Samples are walked from last to first, so the weight ramp begins at the high-index
            // end of each line.
            for (posX = this.sampleCount - 1; posX >= 0; posX--) {
                double angle = (Math.acos(arcX / rowRadius) + (posX * thetaSlice) - centerDistance) / thetaSlice;
                double linear = ((rowRadius * rowRadius) - (arcX * arcX));
                linear = (Math.sqrt(linear) - arcY - this.radialOffset) / this.radialStep;

                Cell cell = new Cell();
                int downBeam = (int) Math.floor(angle);
                int nearDepth = (int) Math.floor(linear);

                // A cell is invalid when its beam index lies outside 0 to sampleCount - 2 or its
                // depth is negative. interpolate skips invalid cells, so their stored weight is
                // never used.
                if (downBeam < 0 || downBeam >= this.sampleCount - 1 || nearDepth < 0) {
                    cell.valid = false;
                    cell.weight = (short) sharedWeight;
                } else {
                    // The first valid cell on a line gets weight 1, the next 2, and from the tenth
                    // on maxWeight. This tapers those samples against the base frame.
                    if (sharedWeight < this.maxWeight) sharedWeight++;

                    // A depth past the last line is clamped to it, with linear equal to that line.
                    // That makes columnFraction 256 and puts all column weight on the clamped
                    // line.
                    if (nearDepth >= this.lineCount - 1) {
                        nearDepth = this.lineCount - 1;
                        linear = nearDepth;
                    }

                    cell.valid = true;
                    cell.row = (short) downBeam;
                    cell.column = (short) nearDepth;
                    // Each fraction is the distance to the next index: an angle of 3.25 gives row
                    // 3 with rowFraction 192.
                    cell.rowFraction = (short) (256 * ((downBeam + 1) - angle));
                    cell.columnFraction = (short) (256 * ((nearDepth + 1) - linear));
                    cell.weight = (short) (sharedWeight);
                }

                this.forwardCells[this.lineCount * posX + lineBase] = cell;

                Cell mirrored = new Cell();
                mirrored.valid = cell.valid;
                mirrored.column = cell.column;
                mirrored.weight = cell.weight;
                mirrored.columnFraction = cell.columnFraction;
                // The beam index is reflected. With sampleCount 64, row 0 at fraction 64 becomes
                // row 62 at fraction 192, stored at the reflected sample position.
                mirrored.row = (short) (this.sampleCount - 2 - cell.row);
                mirrored.rowFraction = (short) (256 - cell.rowFraction);
                this.reverseCells[(this.sampleCount - 1 - posX) * this.lineCount + lineBase] = mirrored;
            }
        }

    }

    /**
     * Rebuilds the mask only when focus or steer differs from the last call. A steer outside 50 to
     * 85 and outside -85 to -50 leaves the mask all zero, so blendMask copies the echo. Otherwise
     * each sample row gets a band of 0x10 spanning 48 lines each side of a centre that moves by
     * stepDepth per row.
     */
    public void updateSteerMask(float focus, int steer) {
        if (this.steerOffset == focus && this.steerAngle == steer) {
            return;
        } else {
            this.steerOffset = focus;
            this.steerAngle = steer;
            this.mask = new byte[this.mask.length];
            // For steer 30 both halves are true, so the mask stays zero; for steer 60 the second
            // half is false, so the mask is built.
            if ((steer < -85 || steer > -50) && (steer > 85 || steer < 50)) {
                return;
            } else {
                float steerR = (float) ((steer > 0 ? (90 - steer) : (90 + steer)) / 180.0F * Math.PI);
                // The origin is focus converted to samples plus half of sampleCount. A positive
                // steer starts the offset from the other end and fills rows from the last one
                // back.
                float originSample = (float) ((focus + ((this.sampleCount / 2.0F) * this.pixelSpacing)) / this.pixelSpacing);
                float stepDepth = (float) (Math.tan(steerR) * this.pixelSpacing / this.radialStep);
                float sampleOffset = (0 - originSample) * stepDepth;

                if (this.steerAngle > 0) {
                    sampleOffset = (originSample - this.sampleCount) * stepDepth;
                }

                for (int depth = 0; depth < this.sampleCount; depth++) {
                    int rowBase = depth * this.lineCount;

                    if (this.steerAngle > 0) {
                        rowBase = (this.sampleCount - depth - 1) * this.lineCount;
                    }

                    int center = (int) (sampleOffset + 0.5);
                    int baseIndex = rowBase + center;
                    int weightBase = 0x10;

                    if (center >= 0 && center < this.lineCount) {
                        this.mask[baseIndex] = 0x10;
                    }

                    for (int xx = Math.max((center - 0x30), 0); xx <= Math.min((center + 0x30), this.lineCount - 1); xx++) {
                        this.mask[rowBase + xx] = 0x10;
                    }

                    // fade out to the left of the band
                    for (int xx = Math.max((center - 0x30), 0); xx >= 0; xx--) {
                        if (weightBase > 0 && xx < this.lineCount) {
                            this.mask[rowBase + xx] = (byte) (weightBase & 0xff);
                        }

                        weightBase--;
                    }

                    weightBase = 0x10;

                    // fade out to the right of the band
                    for (int xx = Math.min((center + 0x30), this.lineCount - 1); xx < this.lineCount; xx++) {
                        if (weightBase <= 0) {
                            break;
                        }

                        if (xx >= 0 && rowBase + xx > 0) {
                            this.mask[rowBase + xx] = (byte) (weightBase & 0xff);
                        }
                        weightBase--;
                    }

                    // The band centre shifts by stepDepth for each successive row.
                    sampleOffset += stepDepth;
                }

                return;
            }
        }
    }

    // interpolation cell: source sample position, blend fractions and weight
    public class Cell {
        /**
         * interpolate reads the other fields only when this is true.
         */
        public boolean valid;
        // source row index
        public short row;
        // source column index
        public short column;
        // interpolation factor between rows (0-256)
        public short rowFraction;
        // interpolation factor between columns (0-256)
        public short columnFraction;
        // weight (0-10)
        public short weight;
    }
}
