package z6;

import kotlin.SinceKotlin;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchGroup;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchNamedGroupCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class a_2 {

    /**
     * Retrieves the group with the specified name; throws UnsupportedOperationException
     * when the collection does not support lookup by name.
     */
    @SinceKotlin(version = "1.2")
    @Nullable
    public static final MatchGroup a(@NotNull MatchGroupCollection k_, @NotNull String name) {
        Intrinsics.checkNotNullParameter(k_, "<this>");
        Intrinsics.checkNotNullParameter(name, "name");
        MatchNamedGroupCollection l_;
        // Only MatchNamedGroupCollection finds groups by name; any other throws instead of returning
        // null.
        if (k_ instanceof MatchNamedGroupCollection) {
            l_ = (MatchNamedGroupCollection) k_;
        } else {
            l_ = null;
        }
        if (l_ == null) {
            throw new UnsupportedOperationException("Retrieving groups by name is not supported on this platform.");
        }
        return l_.get(name);
    }
}
