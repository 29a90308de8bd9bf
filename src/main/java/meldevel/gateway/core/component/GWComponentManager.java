/*
 * Builds and registers the gateway components listed under the GWComponents config node, then lets
 * the database-aware ones synchronise. init loads each enabled entry's class by reflection,
 * constructs it with the GatewayManager, links it back to this manager, runs its init and stores
 * it by name. syncData later walks the stored components.
 */
package meldevel.gateway.core.component;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;

public class GWComponentManager {
	private Logger log = LoggerFactory.getLogger(GWComponentManager.class);
	private GatewayManager manager;
	private Map<String, GWComponent> mpComponents;

	public GWComponentManager(GatewayManager manager) {
		mpComponents = new HashMap<String, GWComponent>();
		this.manager = manager;
	}

	public void init() throws Exception {
		log.debug("Init Gateway Components");

		DictionaryNode gcNode = getManager().getConfig().getDictionary()
				.getChild("GWComponents");

		if (gcNode == null) {
			log.debug("Not found Gateway Component");
			return;
		}

		Vector<DictionaryNode> vtChild = gcNode.getChildList();

		for (DictionaryNode subComponent : vtChild) {
			String name = subComponent.getString("Name");
			log.debug("Init handler : {}", name);

			boolean enabled = false;

			try {
				// Only an Enabled value of "1" turns a component on; a missing value, or an
				// exception while reading it, leaves it off.
				enabled = StringUtil.nvl(subComponent.getString("Enabled"), "0").equals("1");
			} catch (Exception ex) {

			}
			if (enabled) {
				// A bad class name, a missing GatewayManager constructor or a failing init
				// propagates out of this method and stops the loop, so later entries are not
				// built.
				@SuppressWarnings("unchecked")
				Class<GWComponent> clazz = (Class<GWComponent>) Class
						.forName(subComponent.getString("Class"));

				Constructor<GWComponent> cons = clazz
						.getConstructor(GatewayManager.class);

				// Components are constructed, initialised and registered here. A repeated Name
				// replaces the earlier one.
				GWComponent gc = cons.newInstance(getManager());
				gc.setComponentManager(this);
				gc.init();
				addGWComponent(name, gc);
			}
		}
	}

	public void addGWComponent(String name, GWComponent gc) {
		mpComponents.put(name, gc);
	}

	public GWComponent getGWComponent(String name) {
		return mpComponents.get(name);
	}

	public GatewayManager getManager() {
		return manager;
	}

	/**
	 * Every DBSynchronizable component shares one connection and receives 0 as the second
	 * argument. The first exception ends the loop and is logged, and the connection is closed in
	 * finally either way.
	 */
	public void syncData() {
		Connection conn = null;
		try {
			conn = getManager().getConnection();
			for (GWComponent gc : mpComponents.values()) {
				if (gc instanceof DBSynchronizable) {
					((DBSynchronizable) gc).syncData(conn, 0);
				}
			}
		} catch (Exception e) {
			log.error("Sync data error: ", e);
		} finally {
			Database.closeObject(conn);
		}
	}
}
