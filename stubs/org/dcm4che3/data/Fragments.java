// Stands in for org.dcm4che3.data.Fragments of the dcm4che3 library: the items of an
// encapsulated (compressed) pixel data element, the first one being the basic offset table.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<byte[]> {
    public Fragments(int initialCapacity) {
        super(initialCapacity);
    }
}
