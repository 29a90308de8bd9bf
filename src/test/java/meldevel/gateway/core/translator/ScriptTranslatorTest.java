/*
 * Runs script, flow, class-file and template translators inside one gateway started once for the
 * class, sending commands through a cluster node and reading back each reply's "message"
 * parameter. Setup waits for the flow gateway thread to run and for servers 11 and 12 to appear in
 * the queue IN's key info. Some tests change shared state (a script row, dispatcher and template
 * rows, a compiled class under "classes"), and each of those restores it in finally blocks.
 * Helpers compile the plug-in, poll server registration, read and update the script row, and send
 * requests as name/value pairs.
 */
package meldevel.gateway.core.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;


import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.message.PlainMessage;
import meldevel.gateway.core.queue.INConnectionInfo;

/**
 * Script translators on dispatchers 111 and 112 and the script flow of gateway 211 (sample data), the
 * class-file and template translators on this test's dispatcher 113, reached by a cluster node (TestGateway.Node).
 */
public class ScriptTranslatorTest {
	/**
	 * Shared by every test and helper. It is set once in start, before any test runs.
	 */
	private static GatewayManager mgr;

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
		// Status 1 is what this test treats as running. Each test below assumes 211 is up and that
		// servers 11 and 12 are served.
		TestGateway.waitFor(() -> mgr.getThread("211") != null && mgr.getThread("211").getThreadStatus() == 1, 20000);
		waitServers(true, "11", "12");
	}

	@Test
	public void scriptRowAnswersForEchoDispatcher() throws Exception {
		try (Node node = new Node("h10", 9100)) {
			assertEquals("echo hi by ScriptDispatcher", call(node, "11", "echo", "text", "hi"));
		}
	}

	@Test
	public void commandScriptsAnswerTheirCommands() throws Exception {
		try (Node node = new Node("h10", 9100)) {
			assertEquals("hello Ann", call(node, "12", "hello", "name", "Ann"));
			// The script's own reply when name is absent; it is not an exception from the gateway.
			assertEquals("name is missing", call(node, "12", "hello"));
			// stored as BALANCE
			assertEquals("balance 5", call(node, "12", "Balance", "amount", "5"));
			// The command is sent as "NoSuch" but appears as "nosuch" in the reply.
			assertEquals("Command 'nosuch' is not supported by dispatcher Script2Dispatcher", call(node, "12", "NoSuch"));
		}
	}

	@Test
	public void changedScriptRowIsPickedUpOnNextSync() throws Exception {
		// Keeps the current script text so the finally block can put it back.
		String strOld = query("SELECT script FROM gw_script_detail WHERE scr_id_dtl = 101");
		try (Node node = new Node("h10", 9100)) {
			// the periodic re-sync is now SynchronizeInterval (300 s) away
			mgr.syncData(true);
			// last_updated is set 60 s ahead so the next sync sees the row as changed. The first
			// call still answers "hello" because no sync has run since the update.
			updateScript(strOld.replace("\"hello \"", "\"hi \""), 60);
			assertEquals("hello Ann", call(node, "12", "hello", "name", "Ann"));
			mgr.syncData(true);
			assertEquals("hi Ann", call(node, "12", "hello", "name", "Ann"));
		} finally {
			// The restore is stamped 120 s ahead, later than the changed row's 60 s, so the
			// following sync reloads it too.
			updateScript(strOld, 120);
			mgr.syncData(true);
		}
	}

	@Test
	public void flowScriptRunsBeforeTheChannel() throws Exception {
		try (Node node = new Node("h10", 9110)) {
			// No server is given; the flow script answers by itself.
			assertEquals("flow flow on ScriptFlowListener", call(node, null, "FLOW"));
			// no script of group FLOW for hello: the channel routes it to dispatcher 112
			assertEquals("hello Bo", call(node, "12", "hello", "name", "Bo"));
		}
	}

	/** A fallback translator and processor; its sync tells what its owner gave it. */
	public static class Fallback implements Translator, Processor, DBSynchronizable {
		/**
		 * Static, so the test can read what the most recent syncData of any instance saw; each
		 * sync overwrites it.
		 */
		static String strSynced;
		/**
		 * Stays "nothing" if no init method runs before syncData.
		 */
		private String strGiven = "nothing";

		public void init(String strParameter) {
			// init(String) sets "parameter", and canApply then appends the dispatcher's thread
			// name, for example "parameter Script2Dispatcher".
			strGiven = "parameter";
		}

		public boolean canApply(DispatcherManager dsp) {
			strGiven += " " + dsp.getThreadName();
			return true;
		}

		public void init(Gateway gateway, String strParameter) {
			// The gateway form builds the whole value in one step, for example "parameter
			// ScriptFlowListener".
			strGiven = "parameter " + gateway.getThreadName();
		}

		public void syncData(Connection cn, int iCode) {
			strSynced = strGiven;
		}

		public GatewayMessage processMessage(MessageContext ctx, Dispatcher dsp) {
			return null;
		}

		public Class[] getSupportedChannelClasses() {
			return new Class[0];
		}

		public boolean processMessage(MessageContext ctx, MessageChannel ch) {
			return false;
		}

		public boolean postProcess(MessageContext ctx, MessageChannel ch) {
			return false;
		}

		public boolean handleException(MessageChannel ch, MessageContext ctx, Exception ex) {
			return false;
		}

		public void destroy() {
		}
	}

	@Test
	public void fallbacksAreInitialisedByTheirOwners() throws Exception {
		// Appended as one more newline-separated key=value line to each init string below.
		String strFallback = "\nFallbackClass=" + Fallback.class.getName();
		ScriptTranslator tr = new ScriptTranslator();
		tr.init("ScriptGroup=S2\nMessageChannel=meldevel.gateway.subsystem.cluster.listener.ClusterChannel" + strFallback);
		// canApply is called on dispatcher 112 (Script2Dispatcher), which is where its name enters
		// the fallback's value.
		assertTrue(tr.canApply((DispatcherManager) mgr.getThread("112")));
		ScriptFlowProcessor flow = new ScriptFlowProcessor();
		flow.init((Gateway) mgr.getThread("211"), "ScriptGroup=FLOW" + strFallback);
		try (Connection cn = TestGateway.db()) {
			// The translator syncs before the flow because strSynced keeps only the last sync's
			// value.
			tr.syncData(cn, 0);
			assertEquals("parameter Script2Dispatcher", Fallback.strSynced);
			flow.syncData(cn, 0);
			assertEquals("parameter ScriptFlowListener", Fallback.strSynced);
		}
	}

	@Test
	public void classFileTranslatorLoadsAndReloadsItsClassFile() throws Exception {
		// A relative directory. The compiled plug-in lands in classes/plugin, and the finally
		// block removes all of it.
		File dir = new File("classes");
		try (TestGateway.Admin admin = new TestGateway.Admin("admin", "admin"); Node node = new Node("h10", 9100)) {
			// The class file must exist before dispatcher 113 is created and started, since its
			// Translator parameter names plugin.TemplateEcho.
			compilePlugin(dir, "V1");
			// dispatcher 113 on the plug-in, serving server 13, and the plug-in's templates (two rows joined in CMD_ORDER)
			TestGateway.sql("INSERT INTO GW_DISPATCHER (DSP_ID, APP_ID, DSP_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)"
					+ " VALUES (113, 1, 'ECHO', 'ClassFileDispatcher', 'meldevel.gateway.core.dsp.EchoDispatcher', 2)",
					"INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE) SELECT 113, NAME, VALUE FROM GW_DISPATCHER_PARAM"
							+ " WHERE DSP_ID = 101 AND NAME <> 'Translator' UNION ALL SELECT 113, 'Translator', '[Row]\n\tColumn0 = "
							+ "meldevel.gateway.core.translator.ClassFileTranslator\n\tColumn1 = plugin.TemplateEcho' FROM DUAL",
					"INSERT INTO GW_SERVER (SRV_ID, NAME) VALUES (13, 'CLASSFILE')", "INSERT INTO GW_SERVER_DISPATCHER (SRV_ID, DSP_ID) VALUES (13, 113)",
					"INSERT INTO GW_CMD_TEMPLATE (CMD_TYPE, COMMAND, CMD_ORDER, TEMPLATE) VALUES ('ECHO10', 'greet', 1, 'HELLO %name%[, AGE %age%]'),"
							+ " ('ECHO10', 'greet', 2, ' FROM %from=gateway%[$vip; VIP]')");
			// listed by the thread controller's next reload (ReloadTime)
			TestGateway.waitFor(() -> mgr.getThread("113") != null, 90000);
			// Started explicitly through the admin call, once the thread controller has listed
			// thread 113.
			assertEquals("Thread ClassFileDispatcher started", admin.call("StartThread", "ThreadID", "113").getString("Message"));
			waitServers(true, "13");
			// Rows 1 and 2 join as "HELLO %name%[, AGE %age%] FROM %from=gateway%[$vip; VIP]".
			// With name Ann, age 30 and vip y, that gives "HELLO Ann, AGE 30 FROM gateway VIP",
			// prefixed by the plug-in with "V1 ".
			assertEquals("V1 HELLO Ann, AGE 30 FROM gateway VIP", call(node, "13", "greet", "name", "Ann", "age", "30", "vip", "y"));
			// Without age, the section still renders, as "AGE " with an empty value and then "
			// FROM", hence the double space. The from value overrides the default gateway.
			assertEquals("V1 HELLO Bob, AGE  FROM home", call(node, "13", "greet", "name", "Bob", "from", "home"));
			// The missing-parameter failure comes back as the reply's message.
			assertEquals("Parameter name is missing", call(node, "13", "greet"));

			// Recompiling alone is not enough: the dispatcher is stopped, left until server 13
			// disappears, and started again, after which replies carry "V2".
			compilePlugin(dir, "V2");
			admin.call("StopThread", "ThreadID", "113");
			TestGateway.waitFor(() -> mgr.getThread("113").getThreadStatus() == 0, 20000);
			waitServers(false, "13");
			assertEquals("Thread ClassFileDispatcher started", admin.call("StartThread", "ThreadID", "113").getString("Message"));
			waitServers(true, "13");
			assertEquals("V2 HELLO Ann, AGE  FROM gateway", call(node, "13", "greet", "name", "Ann"));
			// Stopped before the finally block deletes its rows.
			admin.call("StopThread", "ThreadID", "113");
			TestGateway.waitFor(() -> mgr.getThread("113").getThreadStatus() == 0, 20000);
		} finally {
			// The server, parameter and mapping rows that point at dispatcher 113 are deleted
			// before the dispatcher row itself.
			TestGateway.sql("DELETE FROM GW_SERVER_DISPATCHER WHERE DSP_ID = 113", "DELETE FROM GW_SERVER WHERE SRV_ID = 13",
					"DELETE FROM GW_DISPATCHER_PARAM WHERE DSP_ID = 113", "DELETE FROM GW_DISPATCHER WHERE DSP_ID = 113",
					"DELETE FROM GW_CMD_TEMPLATE WHERE CMD_TYPE = 'ECHO10'");
			// Files.deleteIfExists fails on a non-empty directory, so the class file goes first,
			// then plugin, then classes.
			Files.deleteIfExists(new File(dir, "plugin/TemplateEcho.class").toPath());
			Files.deleteIfExists(new File(dir, "plugin").toPath());
			Files.deleteIfExists(dir.toPath());
		}
	}

	@Test
	public void testCommandHandlerMainPrintsTheScriptsAnswerTwice() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TestCommandHandler.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Two lines of "test". Removing \r makes the comparison independent of the platform line
		// separator.
		assertEquals("test\ntest\n", buf.toString().replace("\r", ""));
	}

	/** A template translator plug-in, compiled into classes/plugin/TemplateEcho.class. */
	private static void compilePlugin(File dir, String strVersion) throws Exception {
		// A fresh temporary directory holds the source, and the file name matches the public class
		// TemplateEcho.
		File src = Files.createTempDirectory("plugin").resolve("TemplateEcho.java").toFile();
		// The generated class fetches the template named by the request's command, fills
		// parameters and conditions from the request values, and replies with the version string
		// followed by the command text.
		Files.writeString(src.toPath(), "package plugin;\n"
				+ "import meldevel.gateway.core.dsp.*; import meldevel.gateway.core.log.MessageContext;\n"
				+ "import meldevel.gateway.core.message.GatewayMessage; import meldevel.gateway.core.message.template.CommandTemplate;\n"
				+ "import meldevel.gateway.subsystem.cluster.ClusterMessage;\n"
				+ "public class TemplateEcho extends meldevel.gateway.core.translator.AbstractTemplateTranslator {\n"
				+ "  public String getTemplateType() { return \"ECHO10\"; }\n"
				+ "  public void init(String s) {}\n"
				+ "  public boolean canApply(DispatcherManager d) { return true; }\n"
				+ "  public Class[] getSupportedChannelClasses() { return new Class[] { meldevel.gateway.subsystem.cluster.listener.ClusterChannel.class }; }\n"
				+ "  public GatewayMessage processMessage(MessageContext ctx, Dispatcher thr) throws Exception {\n"
				+ "    CommandTemplate t = getTemplateManager().getTemplate(ctx.getCommand(), null);\n"
				+ "    t.setParamters(ctx.getRequest().getValues());\n"
				+ "    t.addConds(ctx.getRequest().getValues());\n"
				+ "    ClusterMessage res = new ClusterMessage();\n"
				+ "    res.setParameter(\"message\", \"" + strVersion + " \" + t.getCommand());\n"
				+ "    return res;\n"
				+ "  }\n"
				+ "}\n");
		// Uses the test's own class path so the gateway classes resolve. -d writes the class under
		// dir/plugin to follow its package, and run returns 0 on success.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
				"-d", dir.getPath(), src.getPath());
		assertEquals(0, rc);
	}

	private static void waitServers(boolean bPresent, String... servers) throws Exception {
		// True only when every listed server's presence in the key info equals bPresent. Polled
		// for up to 20 s.
		TestGateway.waitFor(() -> {
			for (String srv : servers) {
				boolean bFound = false;
				for (INConnectionInfo ci : mgr.getQueueIN().getQueueKeyInfo())
					bFound |= srv.equals(ci.server_id);
				if (bFound != bPresent)
					return false;
			}
			return true;
		}, 20000);
	}

	private static String query(String strSQL) throws Exception {
		try (Connection cn = TestGateway.db(); ResultSet rs = cn.createStatement().executeQuery(strSQL)) {
			// Fails the test if the query returns no row.
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	private static void updateScript(String strScript, int iSecondsAhead) throws Exception {
		try (Connection cn = TestGateway.db();
				PreparedStatement ps = cn.prepareStatement("UPDATE gw_script_detail SET script = ?, last_updated = ? WHERE scr_id_dtl = 101")) {
			ps.setString(1, strScript);
			// 1000L keeps the multiplication in long arithmetic before it is added to the current
			// time.
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() + iSecondsAhead * 1000L));
			ps.executeUpdate();
		}
	}

	/** Sends a command with request values and returns the reply's message. */
	private static String call(Node node, String strServer, String strCommand, String... values) throws Exception {
		PlainMessage raw = new PlainMessage();
		// values are read as name/value pairs, so it must hold an even number of strings.
		for (int i = 0; i < values.length; i += 2)
			raw.setValue(values[i], values[i + 1]);
		// The reply's "message" parameter is cast to String.
		return (String) node.call(node.request(strCommand, strServer, raw)).getParameter("message");
	}
}
