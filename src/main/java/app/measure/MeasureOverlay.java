package app.measure;

import java.io.Serializable;

/**
 * A two-handle length measure that overlays its own label lines. It is LineMeasure under the name
 * the measure menu and WeightOverlay use: the handles, getLength and drawLabel come from there.
 */
public class MeasureOverlay extends LineMeasure implements Serializable {
}
