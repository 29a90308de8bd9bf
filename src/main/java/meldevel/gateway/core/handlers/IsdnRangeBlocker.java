/*
 * Rejects any message whose isdn falls in a blocked range. syncData reads the ISDN_BLOCK rows of
 * AP_PARAM into a list of route items, and invoke tests the context's isdn against each item in
 * turn.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.handlers.route.NumberRangeItem;
import meldevel.gateway.core.handlers.route.RouteItem;
import meldevel.gateway.core.handlers.route.WildCardItem;
import meldevel.gateway.core.log.MessageContext;

/**
 * Handler chan cac dai isdn bi khoa (PAR_TYPE = 'ISDN_BLOCK' trong AP_PARAM)
 *
 */
public class IsdnRangeBlocker implements MutableHandler, DBSynchronizable {
	public IsdnRangeBlocker() {
		log.debug("End invoke {}", this.getClass().getSimpleName());
	}

	private static final Logger log = LoggerFactory.getLogger(IsdnRangeBlocker.class);
	private GatewayManager gatewayManager;
	/**
	 * Replaced as a whole on each sync; it starts empty, so nothing is blocked before the first
	 * syncData.
	 */
	private List<RouteItem> blockedList = new ArrayList<RouteItem>();

	@Override
	public void init(DictionaryNode config) throws Exception {

	}

	private void loadData(Connection cn) throws Exception {
		List<RouteItem> newBlockedList = new ArrayList<RouteItem>();

		String strSQL = "SELECT PAR_VALUE FROM AP_PARAM WHERE PAR_TYPE = 'ISDN_BLOCK' ";
		Vector<Vector<String>> vtData = Database.executeQuery(cn, strSQL);
		for (Vector<String> vtRow : vtData) {
			String strParValue = vtRow.get(0);
			RouteItem routeItem;
			// A value containing a dash becomes a range from the text before it to the text after
			// it, e.g. 84900-84999 gives NumberRangeItem("84900", "84999"); any other value is
			// treated as a wildcard pattern.
			if (strParValue.contains("-")) {
				String[] parts = StringUtil.toStringArray(strParValue, "-");
				routeItem = new NumberRangeItem(parts[0], parts[1]);
			} else {
				routeItem = new WildCardItem(strParValue);
			}

			newBlockedList.add(routeItem);
		}
		// Assigned only after every row is parsed, so a failing query or row keeps the previous
		// list.
		blockedList = newBlockedList;
	}

	@Override
	public void syncData(Connection cn, int iSyncCode) throws Exception {
		loadData(cn);
	}

	@Override
	public void invoke(MessageContext msgContext) throws Exception {
		log.debug("Start invoke {} with Context {}", this.getClass().getSimpleName(), msgContext);
		String isdn = msgContext.getIsdn();
		// A context without an isdn passes; otherwise the first matching item ends the scan with a
		// CommandFailureException.
		if (isdn != null) {
			for (RouteItem ri : blockedList) {
				if (ri.match(isdn)) {
					throw new CommandFailureException("Isdn " + isdn + " is blocked by system");
				}
			}
		}
	}

	@Override
	public GatewayManager getGatewayManager() {
		return gatewayManager;
	}

	@Override
	public void setGatewayManager(GatewayManager gatewayManager) {
		this.gatewayManager = gatewayManager;
	}
}
