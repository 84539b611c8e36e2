package marimba.util;

/**
 * An object QuickSort can order.
 */
public interface Sortable {
    /**
     * Negative, zero or positive as this object sorts before, with or after
     * other. The context is the one given to QuickSort.sort, unchanged.
     */
    int compareTo(Sortable other, Object context);
}
