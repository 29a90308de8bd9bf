// Stand-in for the maker's library (com.meldevel.util.CollectionUtil): helpers on Vectors of row Vectors.
package com.meldevel.util;

import java.util.Vector;

public final class CollectionUtil {
	private CollectionUtil() {
	}

	// sorts rows in place, ascending by the given columns (cells are Comparable; null first)
	public static void sort2DVector(Vector vtRows, final int[] iColumns) {
		vtRows.sort((o1, o2) -> {
			Vector vt1 = (Vector) o1;
			Vector vt2 = (Vector) o2;
			for (int iColumn : iColumns) {
				Comparable c1 = (Comparable) vt1.get(iColumn);
				Comparable c2 = (Comparable) vt2.get(iColumn);
				int iResult = c1 == null ? (c2 == null ? 0 : -1) : (c2 == null ? 1 : c1.compareTo(c2));
				if (iResult != 0)
					return iResult;
			}
			return 0;
		});
	}

	public static Vector getColumnDataFrom2DVector(Vector vtRows, int iColumn) {
		Vector vtReturn = new Vector();
		for (Object row : vtRows)
			vtReturn.add(((Vector) row).get(iColumn));
		return vtReturn;
	}
}
