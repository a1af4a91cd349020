package app.probe;

/**
 * A preset's grey map: 256 grey levels on a curve of the given level, 5 straight, lower levels
 * brighter, higher ones darker (the power level / 5).
 */
public class TableBuilder {
    public int level;

    public TableBuilder(int level) {
        this.level = level;
    }

    public int[] build() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.round(255 * Math.pow(i / 255.0, level / 5.0));
        }
        return table;
    }
}
