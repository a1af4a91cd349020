package app.dicom;

import java.util.Arrays;

/**
 * Sorting of int arrays, as the colour box's angle steps use it.
 */
public class ArraySorter {
    /** Sorts values in place, smallest first. */
    public static void sort(int[] values) {
        Arrays.sort(values);
    }
}
