/*
 * Blends a centre frame with a forward and a backward frame, each resampled through per-pixel
 * lookup cells. The constructor stores the geometry, allocates the arrays and calls buildMapping.
 * buildMapping projects every line and depth sample into forwardCells and mirrors that map across
 * the line axis into backwardCells. blend reads both cell arrays for each pixel, so buildMapping
 * must have run with the current geometry first. Frames, output and cells are line-major: index =
 * line * height + sample.
 */
package app.probe;

public class PolarMap {
    public int height;
    public int width;
    public byte[] output = null;
    public PolarCell[] forwardCells = null;
    public PolarCell[] backwardCells = null;
    public double rowScale;
    public double spanAngle;
    public double tilt;
    public final short initialWeight = 4;
    public boolean ready = false;

    /**
     * rowFrac and colFrac are weights out of 256 for row and col, with the rest going to row + 1
     * and col + 1; weight is set against the centre frame's fixed weight of 4 in blend.
     */
    public static class PolarCell {
        public boolean valid;
        public short row;
        public short col;
        public short rowFrac;
        public short colFrac;
        public short weight;
    }

    /**
     * width counts lines and height counts samples per line; width must be at least 2, since
     * buildMapping divides spanAngle by width - 1.
     */
    public PolarMap(int width, int height, double radius, double spanAngle, double tilt, double rowScale) {
        this.width = width;
        this.height = height;
        this.output = new byte[width * height];
        this.radius = radius;
        this.spanAngle = spanAngle;
        this.tilt = tilt;
        this.rowScale = rowScale;
        this.forwardCells = null;
        this.backwardCells = null;
        this.forwardCells = new PolarCell[width * height];
        this.backwardCells = new PolarCell[width * height];
        buildMapping();
    }

    // Samples both frames bilinearly through their cell maps and averages them with the centre frame by cell weight.
    public byte[] blend(byte[] forwardFrame, byte[] centerFrame, byte[] backwardFrame) {
        int index = 0;
        while (true) {
            int rows = this.width;
            int cols = this.height;
            if (index >= rows * cols) {
                return this.output;
            }
            // The centre counts with weight 4, so a pixel whose two cells are both invalid keeps
            // the centre value. Example: centre 100, forward 200 at weight 4, backward invalid
            // gives (400 + 800) / 8 = 150.
            int weightSum = 4;
            int sum = (centerFrame[index] & 0xff) * 4;
            PolarCell forwardCell = this.forwardCells[index];
            if (forwardCell.valid) {
                short row = forwardCell.row;
                short col = forwardCell.col;
                int base = row * cols + col;
                int below;
                int diagonal;
                // On the last line or the last sample a neighbour falls back to the pixel itself,
                // which keeps all four reads inside the frame.
                if (row < rows - 1) {
                    below = base + cols;
                    diagonal = base + cols;
                } else {
                    below = base;
                    diagonal = below;
                }
                int right;
                if (col < cols - 1) {
                    right = base + 1;
                    diagonal++;
                } else {
                    right = base;
                }
                short topLeft = (short) (forwardFrame[base] & 0xff);
                short bottomLeft = (short) (forwardFrame[below] & 0xff);
                short topRight = (short) (forwardFrame[right] & 0xff);
                short bottomRight = (short) (forwardFrame[diagonal] & 0xff);
                short colFrac = forwardCell.colFrac;
                short rowFrac = forwardCell.rowFrac;
                // Fixed-point bilinear mix: the fraction products total 256 * 256, hence the shift
                // by 16. Example: 100 beside 200 with both fractions 128 gives (38400 * 128 * 2)
                // >> 16 = 150.
                int value = (topLeft * colFrac + topRight * (256 - colFrac)) * rowFrac + (bottomLeft * colFrac + bottomRight * (256 - colFrac)) * (256 - rowFrac) >> 16;
                if (value > 255) {
                    value = 255;
                }
                short weight = forwardCell.weight;
                sum += value * weight;
                weightSum = 4 + weight;
            }
            PolarCell backwardCell = this.backwardCells[index];
            if (backwardCell.valid) {
                short row = backwardCell.row;
                short col = backwardCell.col;
                int base = row * cols + col;
                int below;
                int diagonal;
                if (row < rows - 1) {
                    below = base + cols;
                    diagonal = base + cols;
                } else {
                    below = base;
                    diagonal = below;
                }
                int right;
                if (col < cols - 1) {
                    right = base + 1;
                    diagonal++;
                } else {
                    right = base;
                }
                short topLeft = (short) (backwardFrame[base] & 0xff);
                short bottomLeft = (short) (backwardFrame[below] & 0xff);
                short topRight = (short) (backwardFrame[right] & 0xff);
                short bottomRight = (short) (backwardFrame[diagonal] & 0xff);
                short colFrac = backwardCell.colFrac;
                short rowFrac = backwardCell.rowFrac;
                int value = (topLeft * colFrac + topRight * (256 - colFrac)) * rowFrac + (bottomLeft * colFrac + bottomRight * (256 - colFrac)) * (256 - rowFrac) >> 16;
                if (value > 255) {
                    value = 255;
                }
                short weight = backwardCell.weight;
                sum += value * weight;
                weightSum += weight;
            }
            int result = sum / weightSum;
            if (result > 255) {
                result = 255;
            }
            if (result < 0) {
                result = 0;
            }
            this.output[index] = (byte) (result & 0xff);
            index++;
        }
    }

    public double radius;

    public PolarMap() {
    }

    public void buildMapping() {
        double tilt = this.tilt;
        double angleStep = this.spanAngle / (this.width - 1);
        double radius = this.radius;
        double offset = Math.sin(tilt) * radius;
        // baseAngle is the angle at depth 0, where distance equals radius, so linePos there is
        // line itself up to rounding; the shift grows as distance grows.
        double baseAngle = Math.acos(offset / radius);
        for (int i = 0; i < this.height; i++) {
            double depth = i;
            double distance = (this.rowScale * depth) + radius;
            // Reset for each depth. Walking down from the last line, the first three valid cells
            // get weights 1, 2 and 3 and later ones get 4, which eases in the edge where lines
            // fall out of range.
            int weight = 0;
            for (int line = this.width - 1; line >= 0; line--) {
                double linePos = (Math.acos(offset / distance) + line * angleStep - baseAngle) / angleStep;
                double depthPos = depth / Math.cos(this.tilt);
                PolarCell polarCell = new PolarCell();
                int row = (int) Math.floor(linePos);
                int col = (int) depthPos;
                // row needs room for row + 1, hence width - 1; a negative col is rejected, while a
                // col past the end is clamped so that only the last sample is read.
                if (row >= 0 && row < this.width - 1 && col >= 0) {
                    if (weight < 4) {
                        weight++;
                    }
                    if (col >= this.height - 1) {
                        col = this.height - 1;
                        depthPos = col;
                    }
                    polarCell.valid = true;
                    polarCell.weight = (short) weight;
                    polarCell.row = (short) row;
                    // Because row is floor(linePos), rowFrac lies in (0, 256]; for example,
                    // linePos 3.25 gives row 3 and rowFrac 192.
                    polarCell.rowFrac = (short) ((row + 1.0d - linePos) * 256.0d);
                    polarCell.col = (short) col;
                    polarCell.colFrac = (short) ((col + 1.0d - depthPos) * 256.0d);
                } else {
                    polarCell.valid = false;
                    polarCell.weight = (short) weight;
                }
                this.forwardCells[(this.height * line) + i] = polarCell;
                PolarCell mirroredCell = new PolarCell();
                mirroredCell.valid = polarCell.valid;
                mirroredCell.col = polarCell.col;
                mirroredCell.weight = polarCell.weight;
                mirroredCell.colFrac = polarCell.colFrac;
                int lines = this.width;
                // row' = width - 2 - row and rowFrac' = 256 - rowFrac place the sample at width -
                // 1 - linePos, and the cell is stored at line width - 1 - line. Invalid cells keep
                // row 0, so their mirrored row is width - 2 and is never read.
                mirroredCell.row = (short) ((lines - 2) - polarCell.row);
                mirroredCell.rowFrac = (short) (256 - polarCell.rowFrac);
                this.backwardCells[(((lines - 1) - line) * this.height) + i] = mirroredCell;
            }
        }
    }
}
