package signal;

/**
 * Moves the baseline of a PW spectrum. The spectrum comes as columns of 128 rows with zero
 * velocity at the middle (row 63, baseline step 2); baseline step b (0 to 4, quarters of the
 * column from the top) puts it at row 32 * b - 1, so each column is rotated down by 32 * b - 64
 * rows and the velocities past the ends wrap round to the other side, as aliasing does. Steps 0
 * and 4 give the same column.
 */
public class ArrayRotator {
    public static final int ROWS = 128;

    /** A rotated copy of the first n values, taken as whole columns; values after them stay 0. */
    public static int[] shift(int[] data, int n, int baseline) {
        int[] rotated = new int[data.length];
        int by = Math.floorMod(32 * baseline - 64, ROWS);
        for (int column = 0; column < n / ROWS; column++) {
            int start = column * ROWS;
            for (int row = 0; row < ROWS; row++) {
                rotated[start + (row + by) % ROWS] = data[start + row];
            }
        }
        return rotated;
    }
}
