/*
 * Base for gateway components: it keeps the GatewayManager given at construction and the component
 * manager set afterwards, and its init does nothing unless a subclass overrides it.
 */
package meldevel.gateway.core.component;

import meldevel.gateway.core.GatewayManager;

/**
 * Bao gom cac thanh phan: DBPooler UserManager AplicationLogManager GateWay
 * Manager
 */
public abstract class GWComponent {
	protected GWComponentManager gcManager;
	private GatewayManager gateway;

	public GWComponent(GatewayManager gateway) {
		this.gateway = gateway;
	}

	public void init() throws Exception {

	}

	public GatewayManager getManager() {
		return gateway;
	}

	public void setComponentManager(GWComponentManager gcManager) {
		this.gcManager = gcManager;
	}
}
