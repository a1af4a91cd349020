// Stands in for org.dcm4che3.data.Sequence of the dcm4che3 library: the items of an SQ element.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {
    public Sequence(int initialCapacity) {
        super(initialCapacity);
    }
}
