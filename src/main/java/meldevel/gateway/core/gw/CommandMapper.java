/*
 * Maps a command plus a response text to a replacement text, built from rows of command, match
 * text and replacement. The constructor groups rows by lower-cased command and stores each group
 * as ordered pairs. getMapped picks the group for the command, or else the "*" group, and returns
 * the replacement of the first pair whose match text occurs in the response.
 */
package meldevel.gateway.core.gw;

import com.meldevel.util.AppException;
import com.meldevel.util.CollectionUtil;
import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CommandMapper {

	/**
	 * Lower-cased command to its ordered pairs: element 0 is the lower-cased match text, element 1
	 * the replacement.
	 */
	private final Map<String, Vector<String[]>> map;

	public CommandMapper() {
		map = new HashMap<>();
		
	}

	public CommandMapper(Vector vtDefinitions) throws AppException {
		map = new HashMap<String, Vector<String[]>>();
		map.clear();
		Map<String, Vector<Vector>> mpTemp = new HashMap<>();
		for (int i = 0; i < vtDefinitions.size(); i++) {
			Vector vtRow = (Vector) vtDefinitions.get(i);
			String strCommand = StringUtil.nvl(vtRow.get(0), "").toLowerCase();
			String strOrg = StringUtil.nvl(vtRow.get(1), "").toLowerCase();
			String strDest = StringUtil.nvl(vtRow.get(2), "");
			if (!mpTemp.containsKey(strCommand)) {
				Vector<Vector> vtSource = new Vector<>();
				mpTemp.put(strCommand, vtSource);
			}
			Vector<Vector> vtSource = mpTemp.get(strCommand);
			Vector<Object> vtSourceRow = new Vector<>();
			vtSourceRow.add(strOrg);
			vtSourceRow.add(strDest);
			vtSource.add(vtSourceRow);
		}

		for (Map.Entry<String, Vector<Vector>> entry : mpTemp.entrySet()) {
			String strCommand = entry.getKey();
			// Each group is ordered by CollectionUtil.sort2DVector on column 1, the replacement
			// text, and that order decides which pair wins when several match.
			CollectionUtil.sort2DVector(entry.getValue(), new int[] { 1 });
			Vector<String[]> vtSource = new Vector<>();
			for (Vector vtRow : entry.getValue()) {
				String[] data = new String[] { (String) vtRow.get(0), (String) vtRow.get(1) };
				vtSource.add(data);
			}
			map.put(strCommand, vtSource);
		}

	}

	public Set<String> keyCommandSet() {
		return map.keySet();
	}

	public Vector<String[]> getKeySource(String strCommand) {
		return map.get(strCommand);
	}

	public String getMapped(String strCommand, String strResponse) {
		Vector<String[]> vtData = null;
		if (strCommand == null) {
			strCommand = "";
		}
		strCommand = strCommand.toLowerCase();
		if (map.containsKey(strCommand)) {
			vtData = map.get(strCommand);
		} else if (map.containsKey("*")) {
			vtData = map.get("*");
		} else {
			return strResponse;
		}
		if (null == strResponse) {
			return strResponse;
		}
		for (String[] data : vtData) {
			// Case-insensitive substring test: command "LOGIN" with response "Some ERROR" finds
			// pair {"err", "Denied"} and returns "Denied"; with no match the response comes back
			// unchanged.
			if (strResponse.toLowerCase().contains(data[0])) {
				return data[1];
			}
		}

		return strResponse;
	}
}
