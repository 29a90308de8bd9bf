package meldevel.gateway;

import java.util.ArrayList;
import java.util.List;

import meldevel.gateway.core.handlers.route.NumberRangeItem;
import meldevel.gateway.core.handlers.route.RouteItem;
import meldevel.gateway.core.handlers.route.WildCardItem;

/**
 * Allowed values of a user policy, from GW_POLICY_USER.RANGE: a comma or semicolon list of
 * "low-high" number ranges and wildcard patterns, e.g. "100-199,5*". An empty range allows nothing.
 */
public class PolicyBlock {
	private final List<RouteItem> mvtItem = new ArrayList<RouteItem>();

	public PolicyBlock(String strRange) {
		if (strRange == null)
			return;
		for (String strItem : strRange.split("[,;]")) {
			strItem = strItem.trim();
			if (strItem.length() == 0)
				continue;
			RouteItem item = null;
			int iPos = strItem.indexOf('-', 1);
			if (iPos > 0) {
				// Read as a number range like IsdnRangeBlocker does; otherwise a wildcard.
				try {
					item = new NumberRangeItem(strItem.substring(0, iPos).trim(), strItem.substring(iPos + 1).trim());
				} catch (Exception ex) {
					item = null;
				}
			}
			mvtItem.add(item != null ? item : new WildCardItem(strItem));
		}
	}

	/**
	 * True when the value matches any item of the range.
	 */
	public boolean inRange(String strValue) {
		if (strValue == null)
			return false;
		strValue = strValue.trim();
		for (RouteItem item : mvtItem)
			if (item.match(strValue))
				return true;
		return false;
	}
}
