package y6;

/** Stands in for the shrunk Kotlin MatchNamedGroupCollection interface: groups also by name. */
public interface l_2 extends k_2 {
    j_2 get(String name);
}
