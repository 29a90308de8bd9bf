/*
 * Compiles each row of GW_TRANSLATOR_SCRIPT as a Java class body and keeps the class and its
 * processMessage(MessageContext, Dispatcher) method in a map keyed by script id. syncData builds a
 * new map and swaps it in after the query loop. Rows that fail are logged and left out. validate
 * runs the same compile and signature check on one script without storing it.
 */
package meldevel.gateway.subsystem.script;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.commons.compiler.CompilerFactoryFactory;
import org.codehaus.commons.compiler.IClassBodyEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.SubSystem;

public class ScriptSS implements SubSystem {
	private static final Logger log = LoggerFactory.getLogger(ScriptSS.class);
	public static final String SUB_SYSTEM_NAME = "SCRIPT";

	private GatewayManager manager;

	/**
	 * One loaded row: the compiled class, its resolved processMessage, changed_time as read, and
	 * the mc_class classes in column order.
	 */
	public class ScriptInfo {
		public String strScriptId;

		public Class[] mcClasses;

		public Method scriptEndPoint;

		public String mstrChangedTime;

		public Class scriptClass;
	}

	private Map<String, ScriptInfo> mpData = new HashMap<String, ScriptInfo>();

	/**
	 * Imported into every compiled script, so script bodies can use gateway types such as
	 * MessageContext without import statements.
	 */
	private static final String[] DEFAULT_IMPORT = new String[] { "java.util.*", "org.slf4j.*", "meldevel.util.*",
			"meldevel.gateway.commons.*", "meldevel.gateway.core.*", "meldevel.gateway.core.dsp.*",
			"meldevel.gateway.core.excp.*", "meldevel.gateway.core.gw.*", "meldevel.gateway.core.log.*",
			"meldevel.gateway.core.message.*", "meldevel.gateway.core.queue.*", "meldevel.gateway.core.translator.*",
			"meldevel.gateway.core.component.*", "meldevel.gateway.core.cmp.*" };

	/**
	 * Keeps ASCII digits and lowercase letters, lower-cases ASCII capitals and drops everything
	 * else, e.g. "Abc-12_X" becomes "abc12x". Distinct ids can collapse together, as "A-1" and
	 * "a1" both give "a1".
	 */
	public static String getAlphaCharacterOnly(String str) {
		if (str == null)
			return null;
		StringBuilder buf = new StringBuilder();
		int n = str.length();

		for (int i = 0; i < n; i++) {
			char ch = str.charAt(i);
			if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9')
				buf.append(ch);
			else if (ch >= 'A' && ch <= 'Z')
				buf.append((char) (ch + ('a' - 'A')));
		}

		return buf.toString();
	}

	@Override
	public void syncData(Connection conn, int type) throws Exception {
		String strSQL = "SELECT script_id,script, mc_class,changed_time FROM GW_TRANSLATOR_SCRIPT";
		Statement stmt = null;
		ResultSet rs = null;
		// Assigned to mpData only after every row is read, so a failing query leaves the previous
		// scripts in use.
		Map<String, ScriptInfo> tmpData = new HashMap<String, ScriptInfo>();

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSQL);
			while (rs.next()) {
				String strScriptId = rs.getString(1);
				// Per-row try: an unknown class, a compile error or a wrong signature drops only
				// this script, and the loop continues.
				try {
					Class[] tmpMcClass = null;
					Method m = null;
					String tmpScript = rs.getString(2);
					String[] strMcClass = StringUtil.toStringArray(rs.getString(3), ",");
					String strChangedTime = rs.getString(4);
					tmpMcClass = new Class[strMcClass.length];
					for (int i = 0; i < strMcClass.length; i++) {
						String classname = strMcClass[i];
						tmpMcClass[i] = Class.forName(classname);
						// Interfaces are accepted as listed; a concrete class must be
						// MessageChannel or a subtype.
						if (!tmpMcClass[i].isInterface()) {
							if (!MessageChannel.class.isAssignableFrom(tmpMcClass[i])) {
								throw new Exception("Class must be inherited from MessageChannel");
							}
						}
					}
					// Compile the script and check its entry point
					IClassBodyEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory()
							.newClassBodyEvaluator();
					cbe.setDefaultImports(DEFAULT_IMPORT);
					// E.g. id "Order-In" gives the class SCRIPT_orderin.
					cbe.setClassName("SCRIPT_" + getAlphaCharacterOnly(strScriptId));
					cbe.cook(tmpScript);
					Class c = cbe.getClazz();
					// getMethod sees only public methods, so a non-public processMessage fails
					// here with NoSuchMethodException.
					m = c.getMethod("processMessage", MessageContext.class, Dispatcher.class);
					// Exact match: a script that declares a GatewayMessage subclass as its return
					// type is rejected.
					if (!m.getReturnType().equals(GatewayMessage.class))
						throw new Exception(
								"Script must have a function processMessage(MessageContext,Dispatcher):GatewayMessage");
					ScriptInfo si = new ScriptInfo();
					si.mcClasses = tmpMcClass;
					si.scriptEndPoint = m;
					si.mstrChangedTime = strChangedTime;
					si.strScriptId = strScriptId;
					si.scriptClass = c;
					// A later row with the same id overwrites this one.
					tmpData.put(si.strScriptId, si);
				} catch (Exception ex) {
					log.error("Error when load script:" + strScriptId, ex);
				}
			}
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		mpData = tmpData;
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void init(GatewayManager gwMain, DictionaryNode config) throws Exception {
		manager = gwMain;
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public void invoke(String strCommand) throws Exception {
	}

	@Override
	public String getName() {
		return SUB_SYSTEM_NAME;
	}

	/**
	 * Null for an unknown id, or for one whose row failed in the latest sync.
	 */
	public ScriptInfo getScriptInfo(String strScriptId) {
		return mpData.get(strScriptId);
	}

	/**
	 * Same compile and signature check as syncData, but without the generated class name or
	 * storing anything. A null script passes, and any failure goes to the caller.
	 */
	public static void validate(String strScript) throws Exception {
		if (strScript != null) {
			IClassBodyEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory().newClassBodyEvaluator();
			cbe.setDefaultImports(DEFAULT_IMPORT);
			cbe.cook(strScript);
			Class c = cbe.getClazz();
			Method m = c.getMethod("processMessage", MessageContext.class, Dispatcher.class);
			if (!m.getReturnType().equals(GatewayMessage.class))
				throw new Exception(
						"Script must have a function processMessage(MessageContext,Dispatcher):GatewayMessage");
		}
	}
}
