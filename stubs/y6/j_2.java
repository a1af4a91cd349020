package y6;

/** Stands in for the shrunk Kotlin MatchGroup class: the text of one captured group and where it is. */
public class j_2 {
    public final String value;
    public final int start;
    public final int end;

    public j_2(String value, int start, int end) {
        this.value = value;
        this.start = start;
        this.end = end;
    }
}
