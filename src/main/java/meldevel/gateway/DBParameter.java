package meldevel.gateway;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ManageableThread;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;
import com.meldevel.util.Utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snaq.db.ConnectionPool;

/**
 * Database connection settings of a thread or handler (Driver, Url, UserName, Password, as in a
 * server.txt Connection node). With no Url, a thread uses its manager's connections instead.
 */
public class DBParameter {
	private static final Logger log = LoggerFactory.getLogger(DBParameter.class);
	private String mstrDriver = "";
	private String mstrUrl = "";
	private String mstrUserName = "";
	private String mstrPassword = "";
	private ConnectionPool mpool;
	private ManageableThread mthrOwner;

	public DBParameter() {
	}

	public void getParameterDefinition(ManageableThread owner, Vector vtReturn) {
		vtReturn.add(ManageableThread.createParameter("Driver", "", 2, "256", "JDBC driver class", "", "Database"));
		vtReturn.add(ManageableThread.createParameter("Url", "", 2, "512",
				"JDBC url; empty uses the gateway's own database", "", "Database"));
		vtReturn.add(ManageableThread.createParameter("UserName", "", 2, "128", "", "", "Database"));
		vtReturn.add(ManageableThread.createParameter("Password", "", 2, "256", "", "", "Database"));
	}

	public void fillParameter(ManageableThread owner) throws AppException {
		mstrUrl = StringUtil.nvl(owner.getParameter("Url"), "").trim();
		if (mstrUrl.length() > 0) {
			mstrDriver = owner.loadString("Driver");
			mstrUserName = owner.loadString("UserName");
		}
		mstrPassword = StringUtil.nvl(owner.getParameter("Password"), "");
	}

	/**
	 * nd is a node with Driver, Url, UserName and Password children; null means not configured.
	 */
	public void fillParameter(DictionaryNode nd) throws Exception {
		if (nd == null)
			return;
		mstrDriver = StringUtil.nvl(nd.getString("Driver"), "").trim();
		mstrUrl = StringUtil.nvl(nd.getString("Url"), "").trim();
		mstrUserName = StringUtil.nvl(nd.getString("UserName"), "").trim();
		mstrPassword = StringUtil.nvl(nd.getString("Password"), "");
	}

	/**
	 * Opens a pool of up to iSize connections for one session; closePool ends it.
	 */
	public void initPool(int iSize, ManageableThread owner) throws Exception {
		closePool(owner);
		mthrOwner = owner;
		if (mstrUrl.length() == 0)
			return;
		loadDriver();
		mpool = new ConnectionPool(owner.getThreadID() + "-" + owner.getThreadName(), 0, iSize, 0, mstrUrl, createProperties());
		mpool.setCaching(false);
	}

	/**
	 * The caller closes the connection.
	 */
	public Connection getDBConnection() throws Exception {
		if (mpool == null) {
			if (mthrOwner == null)
				throw new AppException("Connection pool is not initialised");
			return mthrOwner.getManager().getConnection();
		}
		Connection cn = mpool.getConnection();
		if (cn == null)
			throw new AppException("No free connection in pool " + mpool.getName());
		return cn;
	}

	public void closePool(ManageableThread owner) {
		if (mpool != null) {
			try {
				mpool.release();
			} catch (Exception ex) {
				log.warn("Cannot release connection pool", ex);
			}
			mpool = null;
		}
	}

	/**
	 * A connection outside any pool, kept by the caller.
	 */
	public Connection getDBConnectionDirect() throws AppException, SQLException {
		if (mstrUrl.length() == 0)
			throw new AppException("Field %p is null or empty", "DBParameter.getDBConnectionDirect", "Database.Url");
		loadDriver();
		return DriverManager.getConnection(mstrUrl, createProperties());
	}

	private void loadDriver() throws AppException {
		if (mstrDriver.length() == 0)
			return;
		try {
			Class.forName(mstrDriver);
		} catch (ClassNotFoundException ex) {
			throw new AppException(ex, "DBParameter.loadDriver");
		}
	}

	/**
	 * The password is decoded like the gateway pool's (see DBPooler).
	 */
	private Properties createProperties() {
		Properties prop = new Properties();
		prop.setProperty("user", mstrUserName);
		String strPassword = mstrPassword;
		if (StringUtil.nvl(System.getProperty(Database.class.getName()), "1").equals("1"))
			strPassword = new String(new Utility().decode(strPassword));
		prop.setProperty("password", strPassword);
		return prop;
	}
}
