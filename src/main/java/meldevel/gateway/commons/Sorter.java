/*
 * Sorts a list with the given comparator through Collections.sort, changing the caller's own list.
 */
package meldevel.gateway.commons;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sorter {
	// Stable ascending sort in place
	public static <T> void doSort(List<T> list, Comparator<? super T> c) {
		Collections.sort(list, c);
	}
}
