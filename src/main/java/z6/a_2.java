package z6;

import k6.l0_2;

import l5.g1_2;

import l7.d_2;
import l7.e_2;

import y6.j_2;
import y6.k_2;
import y6.l_2;

public final class a_2 {

    /**
     * Retrieves the group with the specified name; throws UnsupportedOperationException
     * when the collection does not support lookup by name.
     */
    @g1_2(version = "1.2")
    @e_2
    public static final j_2 a(@d_2 k_2 k_, @d_2 String name) {
        l0_2.p(k_, "<this>");
        l0_2.p(name, "name");
        l_2 l_;
        // Only l_2 instances support lookup by name, and any other k_2 throws instead of returning
        // null.
        if (k_ instanceof l_2) {
            l_ = (l_2) k_;
        } else {
            l_ = null;
        }
        if (l_ == null) {
            throw new UnsupportedOperationException("Retrieving groups by name is not supported on this platform.");
        }
        return l_.get(name);
    }
}
