// Stands in for org.dcm4che3.util.UIDUtils of the dcm4che3 library: new unique UIDs.
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {
    /** A UID under the 2.25 root, made of a random UUID as one decimal number (PS3.5 B.2). */
    public static String createUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return "2.25." + new BigInteger(1, bb.array());
    }
}
