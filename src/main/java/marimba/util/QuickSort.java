package marimba.util;

/**
 * In-place ascending quicksort of the range [from, to) of an array.
 */
public class QuickSort {
    /**
     * Sorts a[from..to-1] by String.compareTo.
     */
    public static void sort(String[] a, int from, int to) {
	while (to - from > 1) {
	    String pivot = a[(from + to) >>> 1];
	    int i = from, j = to - 1;
	    while (i <= j) {
		while (a[i].compareTo(pivot) < 0) i++;
		while (a[j].compareTo(pivot) > 0) j--;
		if (i <= j) {
		    String t = a[i];
		    a[i++] = a[j];
		    a[j--] = t;
		}
	    }
	    // Recurse into the shorter part and loop on the longer one.
	    if (j + 1 - from < to - i) {
		sort(a, from, j + 1);
		from = i;
	    } else {
		sort(a, i, to);
		to = j + 1;
	    }
	}
    }

    /**
     * Sorts a[from..to-1] by Sortable.compareTo, passing context through.
     */
    public static void sort(Sortable[] a, int from, int to, Object context) {
	while (to - from > 1) {
	    Sortable pivot = a[(from + to) >>> 1];
	    int i = from, j = to - 1;
	    while (i <= j) {
		while (a[i].compareTo(pivot, context) < 0) i++;
		while (a[j].compareTo(pivot, context) > 0) j--;
		if (i <= j) {
		    Sortable t = a[i];
		    a[i++] = a[j];
		    a[j--] = t;
		}
	    }
	    if (j + 1 - from < to - i) {
		sort(a, from, j + 1, context);
		from = i;
	    } else {
		sort(a, i, to, context);
		to = j + 1;
	    }
	}
    }
}
