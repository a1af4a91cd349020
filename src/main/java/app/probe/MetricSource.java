/*
 * Declares one sampling call that returns named values for a given first and last bound.
 */
package app.probe;

import java.util.Map;

public interface MetricSource {
    Map<String, Object> sample(int first, int last);
}
