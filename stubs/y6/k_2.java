package y6;

/** Stands in for the shrunk Kotlin MatchGroupCollection interface: the groups of a match by index. */
public interface k_2 {
    j_2 get(int index);
}
