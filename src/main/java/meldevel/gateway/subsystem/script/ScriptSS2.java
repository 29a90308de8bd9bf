/*
 * Compiles each detail row of gw_script/gw_script_detail with nonzero status as a class body
 * implementing the interface named in script_type. Each result is stored under its lower-cased
 * group and command. syncData builds a new map, reusing classes whose rows have not changed since
 * the last sync, and swaps it in after all rows are read. getInfo looks up one command;
 * getScriptInfo instantiates every class in a group.
 */
package meldevel.gateway.subsystem.script;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.commons.compiler.CompilerFactoryFactory;
import org.codehaus.commons.compiler.IClassBodyEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.subsystem.SubSystem;

public class ScriptSS2 implements SubSystem {
	private static final Logger log = LoggerFactory.getLogger(ScriptSS2.class);
	public static final String SUB_SYSTEM_NAME = "SCRIPT2";

	private GatewayManager manager;

	/**
	 * scriptClass maps each lower-cased command to its entry. arrayScriptClass holds the same
	 * entries, filled after the load loop for getScriptInfo to iterate. strScriptId is the scr_id
	 * of the group's first row.
	 */
	public class ScriptGroup {
		public String strScriptId;
		public String strScriptGroup;
		public Map<String, ScriptInfo> scriptClass;
		public ScriptInfo[] arrayScriptClass;
	}

	/**
	 * dtLastUpdated is the row time the class was compiled from, carried over when the class is
	 * reused.
	 */
	public class ScriptInfo {
		public String strScriptDtlId;
		public String strCommand;
		public Class scriptClass;
		public Date dtLastUpdated;
	}

	private Map<String, ScriptGroup> mpData = new HashMap<String, ScriptGroup>();

	private static final String[] DEFAULT_IMPORT = new String[] { "java.util.*", "org.slf4j.*", "meldevel.util.*",
			"meldevel.gateway.commons.*", "meldevel.gateway.core.*", "meldevel.gateway.core.dsp.*",
			"meldevel.gateway.core.excp.*", "meldevel.gateway.core.gw.*", "meldevel.gateway.core.log.*",
			"meldevel.gateway.core.message.*", "meldevel.gateway.core.queue.*", "meldevel.gateway.core.translator.*",
			"meldevel.gateway.core.component.*", "meldevel.gateway.core.cmp.*" };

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
		// The to_char format yyyy/mm/dd hh24:mi:ss matches the SimpleDateFormat pattern below, so
		// the text parses back to the stored time.
		String strSQL = " select d.scr_id,d.scr_id_dtl, script_type,script_group,command,script," +
				"to_char(last_updated,'yyyy/mm/dd hh24:mi:ss') from gw_script s, gw_script_detail d "
				+ " where s.scr_id =  d.scr_id and status != 0 ";
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, ScriptGroup> tmpData = new HashMap<String, ScriptGroup>();

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSQL);
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			while (rs.next()) {

				String scr_id = rs.getString(1);
				String scr_id_dtl = rs.getString(2);
				String script_type = rs.getString(3);
				String script_group = rs.getString(4);
				String command = rs.getString(5);
				String script = rs.getString(6);
				String last_updated = rs.getString(7);
				// Built before the try so the catch can log it; e.g. group "Bank-A" with command
				// "Get_Info" gives SCRIPT_banka_getinfo.
				String strScriptClassName = "SCRIPT_" + getAlphaCharacterOnly(script_group) + "_"
						+ getAlphaCharacterOnly(command);
				try {
					// A null or unparsable last_updated throws here, so the row is logged and
					// skipped.
					Date dtLastUpdated = df.parse(last_updated);
					// Groups match case-insensitively; the first row seen fixes strScriptGroup and
					// strScriptId.
					ScriptGroup sg = tmpData.get(script_group.toLowerCase());
					if (sg == null) {
						sg = new ScriptGroup();
						sg.scriptClass = new HashMap<String, ScriptInfo>();
						sg.strScriptGroup = script_group;
						sg.strScriptId = scr_id;
						tmpData.put(script_group.toLowerCase(), sg);

					}
					// getInfo reads mpData, which is still the previous sync's map. So this
					// compares against what was compiled last time, not against rows earlier in
					// this loop.
					ScriptInfo siOldInfo = getInfo(script_group, command);
					ScriptInfo siNewInfo = new ScriptInfo();
					siNewInfo.strCommand = command;
					siNewInfo.strScriptDtlId = scr_id_dtl;
					// reuse the already compiled class if it is not older than the database row
					if (siOldInfo != null && siOldInfo.dtLastUpdated.compareTo(dtLastUpdated) >= 0) {
						siNewInfo.scriptClass = siOldInfo.scriptClass;
						siNewInfo.dtLastUpdated = siOldInfo.dtLastUpdated;
					} else {
						siNewInfo.dtLastUpdated = dtLastUpdated;
						IClassBodyEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory()
								.newClassBodyEvaluator();
						cbe.setDefaultImports(DEFAULT_IMPORT);
						Class clazz = Class.forName(script_type);
						cbe.setImplementedInterfaces(new Class[] { clazz });
						cbe.setClassName(strScriptClassName);
						// continue skips the put below, so an empty script leaves the command out
						// of the new map.
						if (script == null || script.length() <= 0) {
							log.error("Error when load script:" + strScriptClassName + ", script is empty");
							continue;
						}
						cbe.cook(script);
						siNewInfo.scriptClass = cbe.getClazz();
					}
					// A later row with the same group and command, ignoring case, replaces this
					// one.
					sg.scriptClass.put(command.toLowerCase(), siNewInfo);
				} catch (Exception ex) {
					log.error("Error when load script:" + strScriptClassName, ex);
				}
			}
			// A group stays even when every row failed after creating it; it then has an empty
			// array.
			for (ScriptGroup sg : tmpData.values()) {
				ScriptInfo[] array = new ScriptInfo[sg.scriptClass.size()];
				sg.arrayScriptClass = sg.scriptClass.values().toArray(array);
			}
			// Inside the try, so a failure while reading rows leaves the old map in place.
			mpData = tmpData;
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}

	/**
	 * Null for a null, empty or unknown group, or for an unknown command. command must be non-null
	 * once the group is found.
	 */
	public ScriptInfo getInfo(String strGroup, String command) {
		if (strGroup != null && strGroup.length() > 0) {
			ScriptGroup sg = mpData.get(strGroup.toLowerCase());
			if (sg == null)
				return null;
			return sg.scriptClass.get(command.toLowerCase());
		}
		return null;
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
	 * Compiles one body against the interface named in script_type without storing it. A null
	 * script passes, and a bad type name or compile error reaches the caller.
	 */
	public static void validate(String strScript, String script_type) throws Exception {
		if (strScript != null) {
			IClassBodyEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory().newClassBodyEvaluator();
			cbe.setDefaultImports(DEFAULT_IMPORT);
			Class clazz = Class.forName(script_type);
			cbe.setImplementedInterfaces(new Class[] { clazz });
			cbe.cook(strScript);
		}

	}

	/**
	 * Creates a new instance of every command class on each call, keyed by the lower-cased command
	 * that ScriptTranslator and ScriptFlowProcessor look up.
	 * Returns null for a null or empty group and an empty map for an unknown group.
	 */
	public Map getScriptInfo(String strScriptGroup) throws IllegalAccessException, InstantiationException {
		if (strScriptGroup != null && strScriptGroup.length() > 0) {
			ScriptGroup sg = mpData.get(strScriptGroup.toLowerCase());
			if (sg != null) {
				Map mpReturn = new HashMap();
				for (ScriptInfo si : sg.arrayScriptClass) {
					// newInstance needs an accessible no-argument constructor; any failure
					// propagates and no map is returned.
					mpReturn.put(si.strCommand.toLowerCase(), si.scriptClass.newInstance());
				}
				return mpReturn;
			}
			return Collections.emptyMap();
		}
		return null;
	}
}
