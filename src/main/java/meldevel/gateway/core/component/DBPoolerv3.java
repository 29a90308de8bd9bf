/*
 * Groups named JDBC connection pools and hands out connections by group and alias. init turns each
 * configured connection into a MyConnectionPool and files it under its group and alias, but opens
 * nothing; the underlying ConnectionPool is built lazily on the first request for that alias. A
 * request without an alias tries every pool in the group in priority order until one yields a
 * connection. The volatile closing flag is true until init finishes and again from close, and
 * every request fails while it is set.
 */
package meldevel.gateway.core.component;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;
import com.meldevel.util.Utility;

import dbpool.SimpleValidator;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snaq.db.CacheConnection;
import snaq.db.ConnectionPool;
import snaq.db.PasswordDecoder;
import snaq.util.Reusable;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;

public class DBPoolerv3 extends GWComponent implements DBPool {
	/**
	 * Holds the settings for one configured connection and, once created, its pool. The setters
	 * must run before the first connection request, because createPool copies them into the pool
	 * only when it builds it.
	 */
	public class MyConnectionPool {
		/**
		 * Failover sort key within a group, compared as text, so lower strings are tried first and
		 * "100" sorts before "50".
		 */
		public String strPriority = "50";
		public boolean isActive = false;
		public ConnectionPool pool = null;
		private String url;
		private long expiryTime;
		private int maxSize;
		private int poolSize;
		private String name;

		private SimpleValidator simpleValidator;
		private boolean isDBDebug;
		private boolean isDBCaching;
		private PasswordDecoder passwordDecoder;
		private Properties props;

		private long lastGetConnection = -1;

		public MyConnectionPool(String name, int poolSize, int maxSize,
				long expiryTime, String url, Properties props) {
			this.name = name;
			this.poolSize = poolSize;
			this.maxSize = maxSize;
			this.expiryTime = expiryTime;
			this.url = url;
			this.props = props;
		}

		/**
		 * Dropping the reference after release means a later request would build a fresh pool.
		 */
		private void releaseForcibly() {
			if (pool != null) {
				pool.releaseForcibly();
				pool = null;
			}
		}

		private void release() {
			if (pool != null) {
				pool.release();
				pool = null;
			}
		}

		/**
		 * The null check and createPool share the monitor, so two first callers cannot both build
		 * a pool; the borrow itself runs outside the lock. It returns null only if no pool exists
		 * after creation.
		 */
		private Connection getConnection() throws SQLException {
			synchronized (this) {
				if (pool == null) {
					createPool();
				}
			}
			if (pool != null) {
				lastGetConnection = System.currentTimeMillis();
				return pool.getConnection();
			} else {
				return null;
			}
		}

		/**
		 * Same as the untimed variant, but it passes the configured timeout to the pool's timed
		 * borrow.
		 */
		private Connection getConnection(int iTimeout)
				throws SQLException {

			synchronized (this) {
				if (pool == null) {
					createPool();
				}
			}
			if (pool != null) {
				lastGetConnection = System.currentTimeMillis();
				return pool.getConnection(iTimeout);
			} else {
				return null;
			}
		}

		private void setValidator(SimpleValidator simpleValidator) {
			this.simpleValidator = simpleValidator;
		}

		private void setDebug(boolean b) {
			isDBDebug = b;
		}

		private void setCaching(boolean b) {
			isDBCaching = b;
		}

		private void setPasswordDecoder(PasswordDecoder object) {
			passwordDecoder = object;
		}

		/**
		 * Throws if a pool already exists. The anonymous subclass announces each physical
		 * connection the pool opens as DB_CONNECT and each one it destroys as DB_DISCONNECT
		 * through the manager's event hub; the instanceof checks only skip null. Caching, logging,
		 * debug and the password decoder are applied on every build, and a validator only when one
		 * was set.
		 */
		public void createPool() throws SQLException {
			if (this.pool != null) {
				throw new SQLException("Pool has already created");
			}

			pool = new ConnectionPool(name, poolSize, maxSize, expiryTime, url,
					props) {
				@Override
				protected CacheConnection create() throws SQLException {
					CacheConnection conn = super.create();
					if (conn instanceof CacheConnection) {
						getManager().getEvent().fireDBEvent(GWEvent.DB_CONNECT,
								conn);
					}
					return conn;
				}

				@Override
				protected void destroy(CacheConnection o) {
					if (o instanceof CacheConnection) {
						getManager().getEvent().fireDBEvent(GWEvent.DB_DISCONNECT,
								o);
					}
					super.destroy(o);
				}
			};
			pool.setPasswordDecoder(passwordDecoder);
			pool.setCaching(isDBCaching);
			pool.setLog(createLoggingProxyOut());
			pool.getCustomLogger().setDebug(isDBDebug);
			if (simpleValidator != null) {
				pool.setValidator(simpleValidator);
			}
		}
	}

	/**
	 * Maps group name to alias to pool, so an alias is unique within its group only.
	 */
	private Map<String, Map<String, MyConnectionPool>> poolList = new ConcurrentHashMap<String, Map<String, MyConnectionPool>>();

	private PasswordDecoder pwd = new Utility();
	/**
	 * Comes from GetConnectionTimeout; zero or less selects the untimed borrow.
	 */
	private int miGetConnectionTimeout;

	private static final Logger logger = LoggerFactory
			.getLogger("DBPOOLv3");

	private static final String DEFAULT_GROUP = "DEFAULT";

	/**
	 * Routes the pool's log output to this class's slf4j logger at debug level. print(String) and
	 * the write overloads are redirected, and write(int) logs one character per call.
	 */
	public static PrintWriter createLoggingProxyOut() {
		return new PrintWriter(System.out) {
			@Override
			public void print(String string) {
				logger.debug(string);
			}

			@Override
			public void write(int i) {
				logger.debug(String.valueOf((char) i));
			}

			public void write(byte[] bt) {
				logger.debug(new String(bt));
			}

			public void write(byte[] bt, int offset, int length) {
				logger.debug(new String(bt, offset, length));
			}
		};
	}

	@Override
	public void init() throws Exception {
		DictionaryNode ndConnections = getManager().getConfig().getDictionary()
				.getChild("Connection");

		Vector<DictionaryNode> listConnection = ndConnections.getChildList();

		// Defaults are at most 20 connections, 1 initially, and an idle timeout of 1800 seconds,
		// passed in seconds as dbpool 5 expects.
		int iConnectPoolSize = getManager().getConfig().getInt(
				"ConnectionPoolSize", 20);
		int iConnectPoolMin = getManager().getConfig().getInt(
				"ConnectionPoolInitial", 1);
		int iIdleTimeout = getManager().getConfig().getInt(
				"ConnectionIdleTimeout", 1800);
		miGetConnectionTimeout = getManager().getConfig().getInt(
				"GetConnectionTimeout", 0);
		int iDebug = getManager().getConfig().getInt("DatabaseDebug", 0);

		// 1 : decode password
		// 0 : no password decoding
		String strPasswordDecoder = StringUtil.nvl(System
				.getProperty(Database.class.getName()), "1");

		for (DictionaryNode ndConnection : listConnection) {
			boolean hasValidator = GWUtil.parseInt(ndConnection.getString(
					"Validate", "0"), 0) == 1;

			// The Driver value is registered as a new instance loaded by class name only when the
			// DriverManager lookup fails.
			String strDriver = ndConnection.getString("Driver");

			Driver driver = null;
			try {
				driver = DriverManager.getDriver(strDriver);
			} catch (SQLException e) {
				// driver not registered yet
			}

			if (driver == null) {
				DriverManager.registerDriver((Driver) Class.forName(strDriver)
						.newInstance());
			}

			Properties prop = new Properties();

			DictionaryNode ndProperties = ndConnection
					.getChildIgnoreCase("Properties");

			if (ndProperties != null) {
				Vector<DictionaryNode> vtPropChild = ndProperties.getChildList();
				for (DictionaryNode nd : vtPropChild) {
					prop.setProperty(nd.mstrName, nd.mstrValue);
				}
			}

			// These three are set after the configured Properties are copied, so they override
			// entries with the same names.
			prop.setProperty("user", ndConnection.getString("UserName"));
			prop.setProperty("password", ndConnection.getString("Password"));
			prop.setProperty("v$session.program", getManager().getAppName());

			String strGroup = ndConnection.getString("Group");
			String strPriority = ndConnection.getString("Priority");
			if (strPriority == null || strPriority.length() == 0) {
				strPriority = "50";
			}

			if (strGroup == null || strGroup.length() == 0) {
				strGroup = DEFAULT_GROUP;
			}

			String strAlias = ndConnection.mstrName;

			// Mind the argument order: ConnectionPoolInitial becomes the pool size and
			// ConnectionPoolSize the maximum, for example 1 and 20 with the defaults.
			MyConnectionPool pool = new MyConnectionPool(strAlias,
					iConnectPoolMin, iConnectPoolSize, iIdleTimeout,
					ndConnection.getString("Url"), prop);
			pool.strPriority = strPriority;

			// Decoding stays on unless the system property named after the Database class holds
			// something other than "1"; with "0" the configured password is passed as given.
			if (strPasswordDecoder.equals("1")) {
				pool.setPasswordDecoder(pwd);
			} else {
				pool.setPasswordDecoder(null);
			}

			pool.setDebug(iDebug != 0);
			pool.setCaching(false);

			// Validate=1 gives the pool a SimpleValidator built on a dual-table query; any other
			// value leaves validation off.
			if (hasValidator) {
				pool.setValidator(new SimpleValidator("SELECT 'x' from dual"));
			}

			// A group is created on first use, and a repeated alias in the same group replaces the
			// earlier pool.
			Map<String, MyConnectionPool> groupPool = poolList.get(strGroup);
			if (groupPool == null) {
				groupPool = new ConcurrentHashMap<String, MyConnectionPool>();
				poolList.put(strGroup, groupPool);
			}
			groupPool.put(strAlias, pool);
		}

		// Requests are accepted only after every entry has been read; an exception above leaves
		// the flag set.
		closing = false;
	}

	public DBPoolerv3(GatewayManager gateway) {
		super(gateway);
	}

	private volatile boolean closing = true;

	@Override
	public void close(boolean immediate) {
		// The flag is set first so new requests are refused during release. Exceptions from either
		// release are ignored so the remaining pools are still released, and both map levels are
		// emptied at the end.
		closing = true;
		for (Map<String, MyConnectionPool> group : poolList.values()) {
			for (MyConnectionPool p : group.values()) {
				try {
					if (p != null) {
						if (immediate) {
							p.releaseForcibly();
						} else {
							p.release();
						}
					}
				} catch (Exception ex) {
				}
			}
			group.clear();
		}
		poolList.clear();
	}

	private static Comparator<MyConnectionPool> poolComparator = new Comparator<MyConnectionPool>() {
		@Override
		public int compare(MyConnectionPool o1, MyConnectionPool o2) {
			return o1.strPriority.compareTo(o2.strPriority);
		}

		public boolean equals(MyConnectionPool obj) {
			return false;
		}
	};

	/**
	 * Copies the group's pools into a list, sorts it by priority and returns the first connection
	 * obtained; an SQLException or a null from one pool moves on to the next. With priorities "10"
	 * and "50", "50" is tried only if "10" fails. An empty group, or failure of all pools, ends in
	 * "Can't get connection".
	 */
	public Connection getConnectionFromMap(Map<String, MyConnectionPool> groupPool)
			throws SQLException {
		List<MyConnectionPool> vtPool = new ArrayList<MyConnectionPool>();
		vtPool.addAll(groupPool.values());
		Collections.sort(vtPool, poolComparator);
		for (MyConnectionPool pool : vtPool) {
			if (pool == null) {
				continue;
			}
			Connection cn = null;
			try {
				if (miGetConnectionTimeout > 0) {
					cn = pool.getConnection(miGetConnectionTimeout);
				} else {
					cn = pool.getConnection();
				}
			} catch (SQLException ex) {
			}
			if (cn == null) {
				continue;
			} else {
				return cn;
			}
		}
		throw new SQLException("Can't get connection");
	}

	@Override
	public Connection getConnection(String group, String alias)
			throws SQLException {
		// A null or empty group means DEFAULT. With an alias only that pool is tried and its
		// SQLException reaches the caller; without one, the group failover above is used.
		if (closing) {
			throw new SQLException("Pool is initializing or closing");
		}
		if (group == null || group.length() == 0) {
			group = DEFAULT_GROUP;
		}

		Map<String, MyConnectionPool> groupPool = poolList.get(group);
		if (groupPool == null) {
			throw new SQLException("Can't get connection:Pool group not found "
					+ group);
		}

		if (alias == null || alias.length() == 0) {
			return getConnectionFromMap(groupPool);
		} else {
			MyConnectionPool pool = groupPool.get(alias);
			if (pool == null) {
				throw new SQLException("Can't get connection:Pool not found "
						+ alias);
			} else {
				Connection cn = null;
				if (miGetConnectionTimeout > 0) {
					cn = pool.getConnection(miGetConnectionTimeout);
				} else {
					cn = pool.getConnection();
				}
				if (cn != null) {
					return cn;
				} else {
					throw new SQLException("Can't get connection");
				}
			}
		}
	}

	@Override
	public Connection getConnection(String group) throws SQLException {
		return getConnection(group, null);
	}

	/**
	 * Equivalent to getConnection(null, null): any pool of the DEFAULT group, by priority.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	@Override
	public String dumpInformation() {
		return null;
	}
}
