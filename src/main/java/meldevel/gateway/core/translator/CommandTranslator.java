package meldevel.gateway.core.translator;

import java.sql.Connection;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWComponent;

/**
 * Default command translator (Factory.CommandTranslatorClass may name a subclass). The gateway
 * itself keeps no translation data; protocol plug-ins subclass it and reload theirs in syncData.
 */
public class CommandTranslator extends GWComponent implements DBSynchronizable {
	public CommandTranslator(GatewayManager gateway) {
		super(gateway);
	}

	/**
	 * Called on every configuration change; the default translator has nothing to reload.
	 */
	@Override
	public void syncData(Connection cn, int iSyncCode) throws Exception {
	}
}
