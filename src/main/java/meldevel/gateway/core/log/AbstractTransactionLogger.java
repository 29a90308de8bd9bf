package meldevel.gateway.core.log;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import meldevel.gateway.thread.AbstractDBGatewayThread;

/**
 * Base of the transaction loggers: threads that drain one level of the GatewayLogger queue
 * (parameter StorageLevel) into storage. At shutdown GatewayManager flushes them in ascending
 * level order through setIsLogBeforeClose() and session().
 */
public abstract class AbstractTransactionLogger extends AbstractDBGatewayThread {
	private int miStorageLevel = 0;
	private List<String> mvtReloadCommand = new ArrayList<String>();
	/**
	 * Set for the final flush: the next session must drain every record even though the thread
	 * has been told to stop.
	 */
	protected volatile boolean mbLogBeforeClose = false;

	public AbstractTransactionLogger() {
	}

	@Override
	public Vector getParameterDefinition() {
		Vector vtReturn = super.getParameterDefinition();
		vtReturn.add(createParameter("StorageLevel", "0", 1, "99", "Logging queue level this logger drains"));
		vtReturn.add(createParameter("ReloadCommand", "", 8, "4000",
				"Command IDs (comma separated) whose amount, bonus and durations are logged"));
		return vtReturn;
	}

	@Override
	public void fillParameter() throws AppException {
		super.fillParameter();
		miStorageLevel = StringUtil.nvl(getParameter("StorageLevel"), "").trim().length() == 0 ? 0
				: loadUnsignedInteger("StorageLevel");
		List<String> vtCommand = new ArrayList<String>();
		for (String str : StringUtil.nvl(getParameter("ReloadCommand"), "").split(",")) {
			if (str.trim().length() > 0)
				vtCommand.add(str.trim());
		}
		mvtReloadCommand = vtCommand;
	}

	public int getStorageLevel() {
		return miStorageLevel;
	}

	public void setIsLogBeforeClose() {
		mbLogBeforeClose = true;
	}

	public List<String> getReloadCommand() {
		return mvtReloadCommand;
	}
}
