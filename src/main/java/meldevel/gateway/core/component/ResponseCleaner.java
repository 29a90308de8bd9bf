/*
 * Owns the shared Properties map of responses and hands it to a ResponseGarbageCleaner, which init
 * builds from the "<logger>.Response" configuration node. process delegates one cleaning pass to
 * that cleaner, so init must run first. getResponseList returns the very map the cleaner scans, so
 * entries other code puts there become subject to expiry and backup.
 */
package meldevel.gateway.core.component;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ParameterUtil;

import java.util.Properties;

import meldevel.gateway.core.GatewayManager;

public class ResponseCleaner extends GWComponent {
	private Properties mprtResponse = new Properties();
	private String mstrLoggerName;
	/**
	 * This default holds only until init, which replaces it with the configured KeepingDuration.
	 */
	private int miKeepingDuration = 300; // 300 seconds or 5 minutes to keep responses
	private ResponseGarbageCleaner cleaner;

	public ResponseCleaner(GatewayManager gateway, String strLoggerName) {
		super(gateway);
		mstrLoggerName = strLoggerName;
	}

	public void init() throws Exception {
		cleaner = prepareCleaner();
	}

	public void process() throws Exception {
		cleaner.process();
	}

	public Properties getResponseList() {
		return mprtResponse;
	}

	public void setKeepingDuration(int iValue) {
		miKeepingDuration = iValue;
		// Keeps the cleaner's copy in step once it exists. Before init, only this field changes.
		if (cleaner != null)
			cleaner.miKeepingDuration = iValue;
	}

	private ResponseGarbageCleaner prepareCleaner() throws Exception {
		DictionaryNode nd = getManager().getConfig().getDictionary().getChild(mstrLoggerName + ".Response");
		String strTempDir = nd.getString("TempDir");
		String strBackupDir = nd.getString("BackupDir");
		String strBackupData = nd.getString("BackupData");
		String strBackupStyle = nd.getString("BackupStyle");
		String strBackupFileFormat = nd.getString("BackupFileFormat");
		// Routing through setKeepingDuration stores the configured value before the cleaner is
		// built with it.
		setKeepingDuration(ParameterUtil.loadUnsignedInteger(mstrLoggerName + ".Response.KeepingDuration",
				nd.getString("KeepingDuration")));
		return new ResponseGarbageCleaner(mprtResponse, strTempDir, strBackupDir, strBackupData, strBackupStyle,
				strBackupFileFormat, miKeepingDuration);
	}
}
