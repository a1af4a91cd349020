package app.probe;

import java.util.List;

/** Takes the image units a probe reports checked (ImageDispatcher's state). */
public interface UnitSink {
    void setActiveUnits(List<Integer> used);
}
