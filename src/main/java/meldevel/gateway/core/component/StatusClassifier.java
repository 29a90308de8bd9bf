package meldevel.gateway.core.component;

import com.meldevel.database.Database;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.MessageContext;

/**
 * Classifies error texts into a status code by rules kept in AP_PARAM (PAR_TYPE
 * 'STATUS_CLASSIFIER'): PAR_NAME is a text the error contains, PAR_VALUE the code. The longest
 * matching text wins. Until the first sync there are no rules.
 */
public class StatusClassifier extends GWComponent implements DBSynchronizable {
	private static final Logger log = LoggerFactory.getLogger(StatusClassifier.class);
	private static final String SQL_RULE = "SELECT PAR_NAME, PAR_VALUE FROM AP_PARAM WHERE PAR_TYPE = 'STATUS_CLASSIFIER'";

	/**
	 * [signal, code] pairs, longest signal first; replaced as a whole on sync.
	 */
	private volatile List<String[]> mvtRule = new ArrayList<String[]>();

	public StatusClassifier(GatewayManager gateway) {
		super(gateway);
	}

	@Override
	public void syncData(Connection cn, int iSyncCode) throws Exception {
		Vector<Vector<String>> vtData = Database.executeQuery(cn, SQL_RULE);
		List<String[]> vtRule = new ArrayList<String[]>();
		for (Vector<String> vtRow : vtData) {
			String strSignal = vtRow.get(0);
			String strCode = vtRow.get(1);
			if (strSignal == null || strSignal.length() == 0 || strCode == null)
				continue;
			vtRule.add(new String[] { strSignal, strCode.trim() });
		}
		Collections.sort(vtRule, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return b[0].length() - a[0].length();
			}
		});
		mvtRule = vtRule;
		log.debug("Loaded {} status rules", vtRule.size());
	}

	/**
	 * The code of the first matching rule, or strDefault.
	 */
	private String classify(String strDescription, String strDefault) {
		if (strDescription == null)
			return strDefault;
		for (String[] rule : mvtRule)
			if (strDescription.indexOf(rule[0]) >= 0)
				return rule[1];
		return strDefault;
	}

	/**
	 * Sets the context's error level from its error description (or its exception's text); an
	 * unmatched error keeps the level it has.
	 */
	public void classifyError(MessageContext ctx) throws Exception {
		String strDescription = ctx.getErrorDescription();
		if (strDescription == null && ctx.getException() != null) {
			strDescription = GWUtil.decodeException(ctx.getException());
			ctx.setErrorDescription(strDescription);
		}
		String strLevel = classify(strDescription, null);
		if (strLevel != null)
			ctx.setErrorLevel(strLevel);
	}

	/**
	 * Throws NumberFormatException when nothing matches and strDefault is not a number.
	 */
	public int classifyIntError(String strDescription, String strDefault) throws Exception {
		return Integer.parseInt(classify(strDescription, strDefault).trim());
	}
}
