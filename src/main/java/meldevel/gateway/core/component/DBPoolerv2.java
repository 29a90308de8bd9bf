/*
 * Manages several JDBC connection pools, one per child of the Connection configuration section,
 * organized into named groups with priority-based failover. init builds each pool and registers it
 * under every group listed in its Group entry; only after all pools exist does it clear the
 * closing flag that getConnection checks. A request for a group without an alias tries its pools
 * in descending current priority, lowering a pool's priority on each failure and restoring it
 * gradually over time. An alias request uses that one pool without fallback. close marks the
 * component closing, releases every pool and empties the group map.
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

public class DBPoolerv2 extends GWComponent implements DBPool{
	private static final Logger log = LoggerFactory.getLogger(DBPoolerv2.class);	
	private static final Logger logSwitch = LoggerFactory.getLogger("DB-SWITCH");
	private static final Logger logger = LoggerFactory.getLogger("DBPOOLv2");
	private static final String DEFAULT_GROUP = "DEFAULT";

	/**
	 * Orders pools by descending iRealPriority; for example, real priorities 80 and 50 put the 80
	 * pool first.
	 */
	private static Comparator<MyConnectionPool> poolComparator = new Comparator<MyConnectionPool>() {  
		  
        @Override  
        public int compare(MyConnectionPool o1, MyConnectionPool o2) {  
            int iP1 = o1.iRealPriority;  
            int iP2 = o2.iRealPriority;  
            return iP2 - iP1;  
        }  
          
        public boolean equals(MyConnectionPool obj) {  
			return false;
        }  
    }; 
	/**
	 * Maps group name to (alias to pool); a pool listed in several groups is the same object in
	 * each inner map, so its priority changes are shared.
	 */
	private Map<String, Map<String,MyConnectionPool>> poolList = new ConcurrentHashMap<String, Map<String,MyConnectionPool>>();
	private PasswordDecoder pwd = new Utility();
	private int miGetConnectionTimeout;
	/**
	 * Starts true, so getConnection is refused until init completes, and close sets it true again.
	 */
	private volatile boolean closing = true;

	public DBPoolerv2(GatewayManager gateway) {
		super(gateway);
	}
	
	public static PrintWriter createLoggingProxyOut() {
		return new PrintWriter(System.out) {
		      public void print(final String string) {
		        logger.debug(string);
		      }
		      
		      public void write(int i){
		    	  logger.debug(String.valueOf((char)i));
		      }
		      public void write(byte[] bt){
		    	  logger.debug(new String(bt));
		      }
		      public void write(byte[] bt, int offset, int length){
		    	  logger.debug(new String(bt, offset,length));
		      }
		    };
	  }
	
	@Override
	public void init() throws Exception {
		/*
		 * [Connection]
		 *		[alias]
		 *			Url
		 *			Driver
		 *			UserName
		 *			Password
		 *			Group
		 *			Priority
		 *		[Properties]
		 *			....
		 *
		 */
		DictionaryNode ndConnections = getManager().getConfig().getDictionary().getChild("Connection");
		Vector<DictionaryNode> listConnection = ndConnections.getChildList();
		
		int iConnectPoolSize = getManager().getConfig().getInt("ConnectionPoolSize",20);
		int iConnectPoolMin = getManager().getConfig().getInt("ConnectionPoolInitial", 1);
		int iIdleTimeout = getManager().getConfig().getInt("ConnectionIdleTimeout", 30*60);//Second 
		miGetConnectionTimeout = getManager().getConfig().getInt("GetConnectionTimeout", 0);
		int iDebug = getManager().getConfig().getInt("DatabaseDebug", 0);
		
		String strPasswordDecoder = StringUtil.nvl(System.getProperty(Database.class.getName()), "1");
		
		for(DictionaryNode ndConnection: listConnection){
			
			boolean hasValidator = GWUtil.parseInt(ndConnection.getString("Validate", "0"), 0) == 1;
			
			String strDriver = ndConnection.getString("Driver");
			Driver driver = null;
			try{
				driver = DriverManager.getDriver(strDriver);
			}
			catch(SQLException ex){
			}
			if (driver == null){
				DriverManager.registerDriver((Driver)Class.forName(strDriver).newInstance());
			}
			Properties prop = new Properties();
			DictionaryNode ndProperties = ndConnection.getChildIgnoreCase("Properties");
			if (ndProperties != null){
				Vector vtPropChild = ndProperties.getChildList();
				for(int i = 0; i < vtPropChild.size(); i++){
					DictionaryNode nd = (DictionaryNode)vtPropChild.get(i);
					prop.setProperty(nd.mstrName, nd.mstrValue);
				}
			}
		
			prop.setProperty("user", ndConnection.getString("UserName"));
			prop.setProperty("password", ndConnection.getString("Password"));
			prop.setProperty("v$session.program", getManager().getAppName());
			
			// Group is a comma-separated list defaulting to DEFAULT. Priority defaults to 50 when
			// missing or empty and must otherwise be an integer, or Integer.parseInt throws and
			// init stops.
			String strGroups = StringUtil.nvl(ndConnection.getString("Group"), DEFAULT_GROUP);
			String[] strGroup = StringUtil.toStringArray(strGroups, ",");
			String strPriority = ndConnection.getString("Priority");
			if (strPriority == null || strPriority.length() == 0)
				strPriority = "50";
			if (strGroup == null || strGroup.length == 0)
				strGroup = new String[]{DEFAULT_GROUP};
			
			// The child node's name is the alias used for lookups and as the pool name.
			String strAlias = ndConnection.mstrName;
			MyConnectionPool pool = new MyConnectionPool(strAlias, iConnectPoolMin, iConnectPoolSize, iIdleTimeout, ndConnection.getString("Url"), prop) {
				protected CacheConnection create() throws SQLException {
					CacheConnection conn = super.create();
					if (conn instanceof CacheConnection) {
						getManager().getEvent().fireDBEvent(GWEvent.DB_CONNECT, conn);
					}
					return conn;
				}

				protected void destroy(CacheConnection o) {
					if (o instanceof CacheConnection) {
						getManager().getEvent().fireDBEvent(GWEvent.DB_DISCONNECT, o);
					}
					super.destroy(o);
				}
			};
			// iPriority is the configured ceiling; iRealPriority is the working value, lowered on
			// failures and raised back toward iPriority.
			pool.iPriority = Integer.parseInt(strPriority);
			pool.iRealPriority = pool.iPriority;
			
			if (strPasswordDecoder.equals("1"))
				pool.setPasswordDecoder(pwd);
			else
				pool.setPasswordDecoder(null);
			
			pool.setCaching(false);
			pool.setLog(createLoggingProxyOut());
			pool.getCustomLogger().setDebug(iDebug != 0);
			
			if (hasValidator){
				pool.setValidator(new SimpleValidator("SELECT 'x' from dual"));
			}
			
			// Registers the pool under each listed group, creating a group map on first use.
			for(String s: strGroup){
				Map<String, MyConnectionPool> groupPool = poolList.get(s);
				if (groupPool == null){
					groupPool = new ConcurrentHashMap<String, MyConnectionPool>();
					poolList.put(s, groupPool);
				}
				groupPool.put(strAlias,pool);
			}
		}

		closing = false;		
	}

	
	/**
	 * ConnectionPool that also carries its configured and current priority, and keeps the URL for
	 * DB-SWITCH log lines.
	 */
	public class MyConnectionPool extends ConnectionPool{
		public int iPriority = 50;
		public int iRealPriority = 50;
		public String url;

		public MyConnectionPool(String name, int poolSize, int maxSize, long expiryTime, String url, String username, String password){
			super(name, poolSize, maxSize,expiryTime, url,username,password);
			this.url = url;
		}
		public MyConnectionPool(String name, int poolSize, int maxSize, long expiryTime, String url, Properties props){
			super(name, poolSize, maxSize,expiryTime, url,props);
			this.url = url;
		}
	}

	@Override
	public void close(boolean immediate) {
		closing = true;
		// Every pool is released, with immediate choosing a forcible release; exceptions are
		// swallowed so that one failing pool does not stop the rest.
		for(Map<String, MyConnectionPool> group: poolList.values()){
			for(MyConnectionPool p: group.values()){
				try{
					if (p != null){
						if (immediate) {
							p.releaseForcibly();
						} else {
							p.release();
						}
					}
				}
				catch(Exception ex){}
			}
			group.clear();
		}
		poolList.clear();
	}

	/**
	 * Tries one pool, with a timed wait only when timeout is positive. Success logs the URL at
	 * info on DB-SWITCH. A null result or an SQLException lowers iRealPriority by one (never below
	 * 0) and logs the URL at error; the exception is rethrown.
	 */
	public Connection getConnectionFromPool(MyConnectionPool pool, int timeout) throws SQLException{
		Connection cn = null;
		try{
			if (timeout > 0){
				cn = pool.getConnection(timeout);
			}
			else{
				cn = pool.getConnection();
			}
			if (cn != null) {
				logSwitch.info(pool.url);
			}
			else{
				if (pool.iRealPriority > 0)
					pool.iRealPriority--;
				logSwitch.error(pool.url);
			}
			return cn;
		}
		catch(SQLException ex){
			if (pool.iRealPriority > 0)
				pool.iRealPriority--;
			logSwitch.error(pool.url);
			throw ex;
		}
	}

	/**
	 * Timestamp in milliseconds up to which priority recovery has been credited; it is -1 until
	 * the first group request.
	 */
	private long lastGetConnection = -1;
	
	public Connection getConnectionFromMap(Map<String, MyConnectionPool> groupPool) throws SQLException {
		List<MyConnectionPool> vtPool = new ArrayList<MyConnectionPool>();
		vtPool.addAll(groupPool.values());	
		// Sorting happens before the recovery below, so this call's order uses the priorities as
		// they stood on entry.
		Collections.sort(vtPool, poolComparator);
		// Restore lowered pool priorities by one point per 10 seconds elapsed, up to the configured priority
		if (lastGetConnection != -1){
			long t = System.currentTimeMillis();		
			// One point is restored per whole 10 seconds. After 25 seconds delta is 2, so a pool
			// at 47 with configured 50 rises to 49. The timestamp advances by 20000 ms, so the
			// remaining 5 seconds count toward the next call.
			long delta = (t - lastGetConnection)/10000;
			for(MyConnectionPool pool: vtPool){
				if (pool == null) continue;
				if(pool.iRealPriority<pool.iPriority)
					pool.iRealPriority = (int)Math.min(pool.iPriority, pool.iRealPriority + delta);
			}
			lastGetConnection += delta*10000;
		}
		else
			lastGetConnection = System.currentTimeMillis();
				
		// Pools are tried in order. An exception is logged as a warning and the next pool is
		// tried, and the method throws only when every pool fails.
		for(MyConnectionPool pool: vtPool){
			
			if (pool == null) continue;
			
			Connection cn = null;
			try {
				cn = getConnectionFromPool(pool, miGetConnectionTimeout);
			}
			catch (SQLException ex) {
				
				log.warn("Error get connection from : " + pool.getName(), ex);
			}
			
			if (cn == null) continue;
			return cn;
		}
		throw new SQLException("Can't get connection");
	}
	
	/**
	 * A null or empty group means DEFAULT, and an unknown group or alias is an SQLException. With
	 * an alias, only that pool is tried and a null result becomes an exception; without one,
	 * failover across the group applies.
	 */
	public Connection getConnection(String group, String alias) throws SQLException{
		if (closing)
			throw new SQLException("Pool is initializing or closing");
		
		if (group == null || group.length() == 0)
			group = DEFAULT_GROUP;

		Map<String, MyConnectionPool> groupPool = poolList.get(group);
		if (groupPool == null){
			throw new SQLException("Can't get connection:Pool group not found " + group);
		}
		if (alias != null && alias.length() != 0) {
			MyConnectionPool pool = groupPool.get(alias);
			if (pool == null) {
				throw new SQLException("Can't get connection:Pool not found " + alias);
			}
			Connection cn = getConnectionFromPool(pool, miGetConnectionTimeout);
			if (cn == null) {
				throw new SQLException("Can't get connection");
			}
			return cn;
		}
		return getConnectionFromMap(groupPool);
	}

	@Override
	public Connection getConnection(String group) throws SQLException {
		return getConnection(group, null);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	@Override
	public String dumpInformation() {
		return null;
	}

}
