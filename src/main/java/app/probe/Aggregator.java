package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * A pipeline's compounder: one filter per imaging mode (set with put), the default filter for the
 * other modes. The zoom index picks the filter's channel.
 */
public class Aggregator implements Compounder {
    public ByteFilter defaultFilter;
    public Map<String, ByteFilter> filters = new HashMap<>();

    public void setDefault(ByteFilter filter) {
        defaultFilter = filter;
    }

    public void put(ByteFilter filter, String mode) {
        filters.put(mode, filter);
    }

    public ByteFilter filterFor(String mode) {
        ByteFilter filter = filters.get(mode);
        return filter != null ? filter : defaultFilter;
    }

    @Override
    public byte[] apply(byte[] frame, float steer, int zoom, String mode, boolean compound, boolean biopsy,
                        float needleOffset, float needleLimit) {
        return filterFor(mode).processWithOptions(frame, steer, zoom, mode, compound, biopsy, needleOffset, needleLimit);
    }
}
