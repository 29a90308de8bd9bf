// Stand-in for the maker's library (com.meldevel.thread.DBManageableThread): a ManageableThread that,
// when mbAutoConnectDB is set (parameter ConnectDB = Y), takes mcnMain from the manager for each
// session and gives it back afterwards.
package com.meldevel.thread;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;

import java.sql.Connection;
import java.util.Vector;

public abstract class DBManageableThread extends ManageableThread {
	protected Connection mcnMain;
	protected boolean mbAutoConnectDB;

	public DBManageableThread() {
	}

	@Override
	public Vector getParameterDefinition() {
		Vector vtReturn = super.getParameterDefinition();
		vtReturn.add(createParameter("ConnectDB", "N", 4, Boolean.class, "Open a database connection for each session"));
		return vtReturn;
	}

	@Override
	public void fillParameter() throws AppException {
		super.fillParameter();
		mbAutoConnectDB = loadBoolean("ConnectDB");
	}

	@Override
	public void session() throws Exception {
		if (mbAutoConnectDB)
			mcnMain = mmgrMain.getConnection();
		try {
			super.session();
		} finally {
			if (mbAutoConnectDB) {
				Database.closeObject(mcnMain);
				mcnMain = null;
			}
		}
	}
}
