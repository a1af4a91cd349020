package loop;

/**
 * Hears which item a LoopView settled on.
 */
public interface LoopListener {
    /** index is the item's position in the list given to setItems, from 0. */
    void onItemSelected(int index);
}
