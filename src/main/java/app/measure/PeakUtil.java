/*
 * Scans a byte image stored column by column, where column i occupies pixels[i*height ..
 * i*height+height-1], for columns that stay bright and steady over rows left to right-1.
 * findStableFrames returns those column indices, and mergeIndices turns runs of nearby indices
 * into one averaged index per run.
 */
package app.measure;

import java.util.ArrayList;
import java.util.Collections;

public class PeakUtil {

    public static ArrayList<Integer> findStableFrames(byte[] pixels, int width, int height, int threshold, int variance, int left, int right) {
        ArrayList<Integer> candidates = new ArrayList<>();
        // Columns below index 5 are never tested, although their sums are still computed.
        int secondLeft = 5;
        // sum
        int sums[] = new int[width];
        for (int i = 0; i < width; i++) {
            int sum = 0;
            for (int j = left; j < right; j++) sum += pixels[i * height + j] & 0xff;
            sums[i] = sum;
        }
        // find candidates
        int frames = right - left;
        float variances[] = new float[width];
        for (int i = secondLeft; i < width; i++) {
            // brightness threshold
            float brightness = sums[i] / (float) frames;
            // The threshold compares against the column's mean brightness over the row window;
            // only brighter columns have their variance computed.
            if (brightness < threshold) {
                continue;
            }
            for (int j = left; j < right; j++) {
                variances[i] += (float) Math.pow((pixels[i * height + j] & 0xff) - brightness, 2);
            }
            variances[i] = variances[i] / frames;
            // Population variance, dividing by frames. A column is kept when it is strictly below
            // the limit.
            if (variances[i] < variance) {
                candidates.add(i);
            }
        }
        return candidates;
    }

    public static ArrayList<Integer> mergeIndices(ArrayList<Integer> candidates, int range, int minSize) {
        // An empty input returns null, while a non-empty input that forms no large-enough group
        // returns an empty list. Sorting reorders the caller's list in place.
        if (candidates.size() == 0) return null;
        Collections.sort(candidates);
        ArrayList<Integer> results = new ArrayList<>();
        int current = candidates.get(0);
        int size = 1;
        for (int i = 1; i < candidates.size(); i++) {
            // Adjacent indices closer than range join one group. Example: [10,11,12,30] with range
            // 3 and minSize 2 gives group 10..12, averaged to 33/3 = 11, while 30 forms a group of
            // 1 and is dropped, so the result is [11].
            if ((candidates.get(i) - candidates.get(i - 1)) < range) {
                current += candidates.get(i);
                size++;
            } else {
                if (size > minSize) {
                    results.add(current / size);
                }
                // the current index starts the next group
                size = 1;
                current = candidates.get(i);
            }
        }
        if (size > minSize) {
            results.add(current / size);
        }
        return results;
    }
}
