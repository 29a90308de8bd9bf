/*
 * Builds, from rows of source, destination and priority, a map from each destination to its
 * sources ordered by priority. The constructor groups rows by destination, with the priority
 * parsed as an integer. It sorts each group with CollectionUtil.sort2DVector on the priority
 * column and then keeps only the source column. Lookups by destination return that list.
 */
package meldevel.gateway.core.gw;

import com.meldevel.util.AppException;
import com.meldevel.util.CollectionUtil;
import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TranslateTable {

	private final Map<String, Vector<String>> mapTranslate;

	public TranslateTable() {
		mapTranslate = new HashMap<>();
	}

	public TranslateTable(Vector vtDefinitions) throws AppException {
		mapTranslate = new HashMap<String, Vector<String>>();
		mapTranslate.clear();
		Map<String, Vector<Vector>> mpTemp = new HashMap<>();
		for (int i = 0; i < vtDefinitions.size(); i++) {
			Vector vtRow = (Vector) vtDefinitions.get(i);
			String strSource = StringUtil.nvl(vtRow.get(0), "");
			String strDest = StringUtil.nvl(vtRow.get(1), "");
			// A null or non-numeric priority makes parseInt throw NumberFormatException, which is
			// not wrapped in AppException.
			Integer iPriority = Integer.parseInt(StringUtil.nvl(vtRow.get(2), ""));
			if (!mpTemp.containsKey(strDest)) {
				Vector<Vector> vtSource = new Vector<>();
				mpTemp.put(strDest, vtSource);
			}
			Vector<Vector> vtSource = mpTemp.get(strDest);
			Vector<Object> vtSourceRow = new Vector<>();
			vtSourceRow.add(strSource);
			vtSourceRow.add(iPriority);
			vtSource.add(vtSourceRow);
		}

		for (Map.Entry<String, Vector<Vector>> entry : mpTemp.entrySet()) {
			String strDest = entry.getKey();
			// For example, rows ("b","X","2") and ("a","X","1") give "X" its sources in priority
			// order.
			CollectionUtil.sort2DVector(entry.getValue(), new int[] { 1 });
			Vector vtSource = null;
			try {
				vtSource = CollectionUtil.getColumnDataFrom2DVector(entry.getValue(), 0);
			} catch (Exception ex) {
				throw new AppException(ex, "TranslateTable.<init>");
			}
			mapTranslate.put(strDest, vtSource);
		}

	}

	public Set<String> keyDestSet() {
		return mapTranslate.keySet();
	}

	public Vector<String> getKeySource(String strKeyDest) {
		return mapTranslate.get(strKeyDest);
	}

}
