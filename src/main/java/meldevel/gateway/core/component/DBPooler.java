/*
 * Provides a single JDBC connection pool built from the configuration section named by the
 * DefaultDatabase parameter. init reads pool sizes and timeouts, registers the JDBC driver when
 * needed, assembles the connection properties and creates the pool, whose create and destroy hooks
 * raise gateway DB events; it has to run before getConnection. The group and alias overloads
 * ignore their arguments and use the same pool, and close releases the pool and drops the
 * reference.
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
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snaq.db.CacheConnection;
import snaq.db.ConnectionPool;
import snaq.db.ConnectionPoolEventAdapter;
import snaq.db.PasswordDecoder;
import snaq.util.Reusable;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;

public class DBPooler extends GWComponent implements DBPool{
	private static final Logger logger = LoggerFactory.getLogger("DBPOOL");
	private ConnectionPool pool = null;
	private PasswordDecoder pwd = new Utility();
	private int miGetConnectionTimeout;

	public DBPooler(GatewayManager gateway) {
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

	public String dumpInformation() {
		return null;
	}
	
    private ConnectionPoolEventAdapter listener = new ConnectionPoolEventAdapter() {
    };

	@Override
	public void init() throws Exception {
		String strNode = getManager().getConfig().getParameter("DefaultDatabase");
		DictionaryNode 	ndConnection = getManager().getConfig().getDictionary().getChild("Connection." + strNode);
		
		// Defaults: at most 20 connections, 1 created up front, idle connections expire after 1800
		// seconds (30*60), and a timeout of 0 selects the untimed pool call in getConnection.
		int iConnectPoolSize = getManager().getConfig().getInt("ConnectionPoolSize",20);
		int iConnectPoolMin = getManager().getConfig().getInt("ConnectionPoolInitial", 1);
		int iIdleTimeout = getManager().getConfig().getInt("ConnectionIdleTimeout", 30*60);//Second 
		miGetConnectionTimeout = getManager().getConfig().getInt("GetConnectionTimeout", 0);
		int iDebug = getManager().getConfig().getInt("DatabaseDebug", 0);
		
		// Validate must parse to exactly 1; any other value, or an unparsable one that falls back
		// to 0, leaves validation off.
		boolean hasValidator = GWUtil.parseInt(ndConnection.getString("Validate", "0"), 0) == 1;
		
		String strDriver = ndConnection.getString("Driver");
		Properties prop = new Properties();
		DictionaryNode ndProperties = ndConnection.getChildIgnoreCase("Properties");
		if (ndProperties != null){
			Vector vtPropChild = ndProperties.getChildList();
			for(int i = 0; i < vtPropChild.size(); i++){
				DictionaryNode nd = (DictionaryNode)vtPropChild.get(i);
				prop.setProperty(nd.mstrName, nd.mstrValue);
			}
		}
	
		// A failed driver lookup is ignored; if no driver came back, the class named by Driver is
		// loaded and registered.
		Driver driver = null;
		try{
			driver = DriverManager.getDriver(strDriver);
		}
		catch(SQLException ex){
		}
		if (driver == null){
			DriverManager.registerDriver((Driver)Class.forName(strDriver).newInstance());
		}

		// Set after the Properties children, so these three override any same-named entries from
		// that section.
		prop.setProperty("user", ndConnection.getString("UserName"));
		prop.setProperty("password", ndConnection.getString("Password"));
		prop.setProperty("v$session.program", getManager().getAppName());
		
		pool = new ConnectionPool("<default>", iConnectPoolMin, iConnectPoolSize, iIdleTimeout, ndConnection.getString("Url"), prop) {
            // Fires DB_CONNECT and DB_DISCONNECT through the manager on connection creation and
            // destruction; the disconnect event fires before the connection is actually destroyed.
            protected CacheConnection create() throws SQLException {
            	CacheConnection conn = super.create();
            	if (conn instanceof CacheConnection){  
            		getManager().getEvent().fireDBEvent(GWEvent.DB_CONNECT, conn);
            	}
            	return conn;
            }
            protected void destroy(CacheConnection o) {
            	if (o instanceof CacheConnection){  
            		getManager().getEvent().fireDBEvent(GWEvent.DB_DISCONNECT, o);
            	}
            	super.destroy(o);
            }
        };
		
		// The system property named after the Database class selects the password decoder: absent
		// or "1" installs the Utility decoder, and any other value sets none.
		String strPasswordDecoder = StringUtil.nvl(System.getProperty(Database.class.getName()), "1");
		if (strPasswordDecoder.equals("1"))
			pool.setPasswordDecoder(pwd);
		else
			pool.setPasswordDecoder(null);
		pool.setCaching(false);
		pool.addConnectionPoolListener(listener);
		pool.setLog(createLoggingProxyOut());
		pool.getCustomLogger().setDebug(iDebug != 0);
		if (hasValidator){
			pool.setValidator(new SimpleValidator("SELECT 'x' from dual"));
		}
	}

	/**
	 * A null from the pool is turned into an SQLException, so callers never receive null.
	 */
	public Connection getConnection() throws SQLException {
		Connection cn = null;
		if (miGetConnectionTimeout > 0){
			cn = pool.getConnection(miGetConnectionTimeout);
		}
		else{
			cn = pool.getConnection();
		}
		if (cn == null){
			throw new SQLException("Can't get connection");
		}
		return cn;
	}

	/**
	 * immediate forcibly releases connections still in use, otherwise a normal release is done.
	 * The field is cleared, so a second close does nothing.
	 */
	public void close(boolean immediate) {
		if (pool != null) {
			if (immediate) {
				pool.releaseForcibly();
			} else {
				pool.release();
			}
			pool = null;
		}
	}

	@Override
	public Connection getConnection(String group, String alias)
			throws SQLException {
		return getConnection();
	}

	@Override
	public Connection getConnection(String group) throws SQLException {
		return getConnection();
	}

}
