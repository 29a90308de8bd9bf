package meldevel.gateway.core.component;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.AuthenticateInterface;

import java.lang.reflect.Constructor;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayAuthenticator;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.DefaultGatewayLogger;
import meldevel.gateway.core.log.DefaultSessionLogger;
import meldevel.gateway.core.log.GatewayLogger;
import meldevel.gateway.core.log.SessionLogger;
import meldevel.gateway.core.queue.GatewayQueueIn;
import meldevel.gateway.core.queue.GatewayQueueOUT;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.core.translator.CommandTranslator;

/**
 * Creates the gateway's pluggable parts, each from a class named in the Factory config node or
 * from a built-in default. init resolves each configured name to a GatewayManager constructor
 * after checking the class against the expected type. Each create method then builds a new
 * instance with that constructor, or the default when none was resolved. init must run first,
 * otherwise every create method returns its default.
 */
public class GatewayFactory extends GWComponent {
	private Constructor clazzQueueIN;
	private Constructor clazzQueueOUT;
	private Constructor clazzEvent;
	private Constructor clazzCommandTranslator;
	private Constructor clazzGatewayLogger;
	private Constructor clazzSessionLogger;
	private Constructor clazzUserManager;
	private Constructor clazzDBPool;
	private Constructor clazzAuthenticator;

	public GatewayFactory(GatewayManager gateway) {
		super(gateway);
	}

	/**
	 * Any failure yields null: an unloadable name, a class of the wrong type, or one without a
	 * public GatewayManager constructor. The ClassCastException thrown here is caught by its own
	 * handler.
	 */
	private static Constructor loadClass(String strClass, Class superClass) {
		try {
			Class clazz = Class.forName(strClass);
			if (superClass.isAssignableFrom(clazz)) {
				return clazz.getConstructor(GatewayManager.class);
			} else {
				throw new ClassCastException(clazz.getName());
			}
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void init() throws Exception {
		DictionaryNode dic = getManager().getConfig().getDictionary();
		DictionaryNode dicFactory = dic.getChild("Factory");
		// Without a Factory node nothing is resolved and every part uses its default.
		if (dicFactory != null) {
			String strClassQueueIN = dicFactory.getString("QueueINClass");
			clazzQueueIN = loadClass(strClassQueueIN, QueueIN.class);

			String strClassQueueOUT = dicFactory.getString("QueueOUTClass");
			clazzQueueOUT = loadClass(strClassQueueOUT, QueueOUT.class);

			String strClassEvent = dicFactory.getString("EventClass");
			clazzEvent = loadClass(strClassEvent, GWEvent.class);

			String strClassCommandTranslator = dicFactory
					.getString("CommandTranslatorClass");
			clazzCommandTranslator = loadClass(strClassCommandTranslator,
					CommandTranslator.class);

			String strClassGatewayLogger = dicFactory
					.getString("GatewayLoggerClass");
			clazzGatewayLogger = loadClass(strClassGatewayLogger,
					GatewayLogger.class);

			String strClassSessionLogger = dicFactory
					.getString("SessionLoggerClass");
			clazzSessionLogger = loadClass(strClassSessionLogger,
					SessionLogger.class);

			String strClassUserManager = dicFactory
					.getString("UserManagerClass");
			clazzUserManager = loadClass(strClassUserManager, UserManager.class);

			String strDBPool = dicFactory.getString("DBPoolClass");
			clazzDBPool = loadClass(strDBPool, DBPool.class);

			String strAuthenticator = dicFactory.getString("AuthenticatorClass");
			// This class is checked against AuthenticateInterface rather than a gateway type, but
			// it still needs a GatewayManager constructor.
			clazzAuthenticator = loadClass(strAuthenticator, AuthenticateInterface.class);
		}
	}

	/**
	 * Each call builds a new object, and nothing is cached by the factory.
	 */
	public QueueIN createQueueIN() throws Exception {
		if (clazzQueueIN != null) {
			return (QueueIN) clazzQueueIN.newInstance(getManager());
		} else {
			return new GatewayQueueIn(getManager());
		}
	}

	public QueueOUT createQueueOUT() throws Exception {
		if (clazzQueueOUT != null) {
			return (QueueOUT) clazzQueueOUT.newInstance(getManager());
		} else {
			return new GatewayQueueOUT(getManager());
		}
	}

	/**
	 * The default event hub is GWEventAdapter, which loads its own listeners from EventChilds.
	 */
	public GWEvent createEvent() throws Exception {
		if (clazzEvent != null) {
			return (GWEvent) clazzEvent.newInstance(getManager());
		} else {
			return new GWEventAdapter(getManager());
		}
	}

	public CommandTranslator createCommandTranslation() throws Exception {
		if (clazzCommandTranslator != null) {
			return (CommandTranslator) clazzCommandTranslator
					.newInstance(getManager());
		} else {
			return new CommandTranslator(getManager());
		}

	}

	public GatewayLogger createGatewayLogger() throws Exception {
		if (clazzGatewayLogger != null) {
			return (GatewayLogger) clazzGatewayLogger.newInstance(getManager());
		} else {
			// The default loggers, like the default authenticator, are built without the manager.
			return new DefaultGatewayLogger();
		}
	}

	public SessionLogger createSessionLogger() throws Exception {
		if (clazzSessionLogger != null) {
			return (SessionLogger) clazzSessionLogger.newInstance(getManager());
		} else {
			return new DefaultSessionLogger();
		}
	}

	public UserManager createUserManager() throws Exception {
		if (clazzUserManager != null) {
			return (UserManager) clazzUserManager.newInstance(getManager());
		} else {
			return new DBUserManager(getManager());
		}
	}

	public DBPool createDBPool() throws Exception {
		if (clazzDBPool != null) {
			return (DBPool) clazzDBPool.newInstance(getManager());
		} else {
			// The default is DBPooler, so DBPoolerv3 is chosen here only when DBPoolClass names
			// it.
			return new DBPooler(getManager());
		}
	}

	public AuthenticateInterface createAuthenticator() throws Exception {
		if (clazzAuthenticator != null) {
			return (AuthenticateInterface) clazzAuthenticator.newInstance(getManager());
		} else {
			return new GatewayAuthenticator();
		}
	}
}
