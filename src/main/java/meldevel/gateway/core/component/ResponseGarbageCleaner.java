/*
 * Expires entries from a shared Properties map of responses and can append expired GatewayMessage
 * entries to a rolling backup file. Each process call first checks whether the file name,
 * formatted from the current time, has changed. If so, the previous temp file is gzipped and moved
 * to a dated backup folder, or deleted. The call then scans the map once. Messages expire by their
 * backup time, Long values by their own timestamp, and any other value is removed at once.
 * mstrBackupFileName carries the previous name from one call to the next.
 */
package meldevel.gateway.core.component;

import com.meldevel.util.FileUtil;
import com.meldevel.util.SmartZip;
import com.meldevel.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import meldevel.gateway.core.message.GatewayMessage;

/**
 * Description: the class is used to manage the expired responses.
 */

public class ResponseGarbageCleaner {

	protected String mstrTempDir; // directory to keep temporary responses
	protected String mstrBackupDir; // directory to store all backup response
	protected String mstrBackupData; // backup type 'All response' or
										// 'Unsuccessful response'
	protected String mstrBackupStyle; // backup style 'Do not backup', 'Daily',
										// 'Monthly', 'Yearly'
	protected String mstrBackupFileFormat; // format of backup file
	/**
	 * This is null before the first process call, so no rotation can happen on that call.
	 */
	protected String mstrBackupFileName; // backup file name
	protected Properties mprtResponse; // container of responses

	/**
	 * Held in seconds. It is public so ResponseCleaner can change it between passes.
	 */
	public int miKeepingDuration; // time keeping of message's response

	public ResponseGarbageCleaner(Properties prtResponse,
								  String strTempDir,
								  String strBackupDir,
								  String strBackupData,
								  String strBackupStyle,
								  String strBackupFileFormat,
								  int iKeepingDuration) {
		mstrTempDir = strTempDir;
		// Appends '/' unless either separator already ends the path, so file names can be joined
		// directly. After this the directory strings are never empty.
		if (!mstrTempDir.endsWith("\\") && !mstrTempDir.endsWith("/")) {
			mstrTempDir += '/';
		}
		mstrBackupDir = strBackupDir;
		if (!mstrBackupDir.endsWith("\\") && !mstrBackupDir.endsWith("/")) {
			mstrBackupDir += '/';
		}
		mstrBackupData = strBackupData;
		mstrBackupStyle = strBackupStyle;
		mstrBackupFileFormat = strBackupFileFormat;
		miKeepingDuration = iKeepingDuration;
		mprtResponse = prtResponse;
	}

	protected String getBackupDir() throws Exception {
		// Because mstrBackupDir is never empty after construction, only the style decides here.
		// "Do not backup" returns null.
		if (!mstrBackupStyle.equals("Do not backup") && mstrBackupDir.length() > 0) {
			String strCurrentDate = "";
			if (mstrBackupStyle.equals("Daily")) {
				strCurrentDate = StringUtil.format(new Date(), "yyyyMMdd") + '/';
			} else if (mstrBackupStyle.equals("Monthly")) {
				strCurrentDate = StringUtil.format(new Date(), "yyyyMM") + '/';
			} else if (mstrBackupStyle.equals("Yearly")) {
				strCurrentDate = StringUtil.format(new Date(), "yyyy") + '/';
			}
			String strPath = mstrBackupDir + strCurrentDate;
			FileUtil.forceFolderExist(strPath);
			return strPath;
		}
		return null;
	}

	/**
	 * Replaces the time tokens with parts of the current time. A format such as
	 * "resp_$YYYY$MM$DD_$HH.log" yields a new name each hour, and that sets how often process
	 * rotates the file.
	 */
	protected String formatFileName() {
		String strFileName = mstrBackupFileFormat;
		Date dt = new Date();
		strFileName = StringUtil.replaceAll(strFileName, "$YYYY", StringUtil.format(dt, "yyyy"));
		strFileName = StringUtil.replaceAll(strFileName, "$MM", StringUtil.format(dt, "MM"));
		strFileName = StringUtil.replaceAll(strFileName, "$DD", StringUtil.format(dt, "dd"));
		strFileName = StringUtil.replaceAll(strFileName, "$HH", StringUtil.format(dt, "HH"));
		strFileName = StringUtil.replaceAll(strFileName, "$MI", StringUtil.format(dt, "mm"));
		strFileName = StringUtil.replaceAll(strFileName, "$SS", StringUtil.format(dt, "ss"));

		return strFileName;
	}

	public void process() throws Exception {
		FileUtil.forceFolderExist(mstrTempDir);
		FileUtil.forceFolderExist(mstrBackupDir);
		String strNewName = formatFileName();
		// A format with no time tokens never changes name, so its file is never rotated.
		if (mstrBackupFileName != null && mstrBackupFileName.length() > 0
				&& !strNewName.equals(mstrBackupFileName)) { // back up the old file once the file name has changed
			String strFilePath = mstrTempDir + mstrBackupFileName;
			File fl = new File(strFilePath);
			if (fl.exists()) { // only if the file exists
				if (fl.length() > 0) { // empty files are just deleted
					// The .gz copy is made in the temp directory and the original is then deleted.
					// If no backup directory applies, the .gz is deleted as well.
					SmartZip.GZip(mstrTempDir + mstrBackupFileName, mstrTempDir + mstrBackupFileName + ".gz");
					FileUtil.deleteFile(mstrTempDir + mstrBackupFileName);
					String strBackupDir = getBackupDir();
					if (strBackupDir != null && strBackupDir.length() > 0) { // move to backup folder
						// A failed move throws before the map scan, leaving the .gz in the temp
						// directory.
						if (!FileUtil.renameFile(mstrTempDir + mstrBackupFileName + ".gz", strBackupDir
								+ mstrBackupFileName + ".gz")) {
							throw new Exception("Can not rename file '" + mstrTempDir + mstrBackupFileName + ".gz"
									+ "' to '" + strBackupDir + mstrBackupFileName + ".gz" + "'");
						}
					} else {
						FileUtil.deleteFile(mstrTempDir + mstrBackupFileName + ".gz");
					}
				} else {
					FileUtil.deleteFile(mstrTempDir + mstrBackupFileName);
				}
			}
		}
		mstrBackupFileName = strNewName;
		String strFilePath = mstrTempDir + mstrBackupFileName;
		// With the default 300 seconds, anything stamped more than 300000 ms ago expires. The
		// 1000L keeps the product in long arithmetic.
		long lExpireTime = System.currentTimeMillis() - miKeepingDuration * 1000L;
		FileOutputStream os = null;
		int iRecordCount = 0;
		try {
			// With style "Do not backup" no file is opened. os then stays null and expired
			// messages are dropped without being written.
			if (strFilePath != null && strFilePath.length() > 0 && !mstrBackupStyle.equals("Do not backup")) {
				os = new FileOutputStream(strFilePath, true); // open file for append
			}
			// Hashtable enumerations are not fail-fast, so removing the current key inside this
			// loop does not throw.
			Enumeration enm = mprtResponse.keys();
			while (enm.hasMoreElements()) {
				Object objKey = enm.nextElement();
				Object objValue = mprtResponse.get(objKey);
				long lBackupTime = 0;
				if (objValue instanceof GatewayMessage) {
					GatewayMessage msg = (GatewayMessage) objValue;
					lBackupTime = msg.getBackupTime();
					if (lBackupTime < lExpireTime) {
						// The entry is removed before the backup test, so a sent message skipped
						// by the continue below still leaves the map.
						mprtResponse.remove(objKey);
						if (os != null) {
							boolean bSent = msg.isSent();
							// With any BackupData other than "All response", only unsent messages
							// are written.
							if (!mstrBackupData.equals("All response") && bSent) {
								continue; // only unsuccessful responses are backed up
							}
							if (!bSent) {
								os.write("Unsuccessful response".getBytes());
							} else {
								os.write("Successful response".getBytes());
							}
							// Each record is a status line, the backup time, a "Backup content"
							// line, then whatever msg.store writes.
							os.write((" backup at " + new Date(lBackupTime)).getBytes());
							os.write("\r\nBackup content\r\n".getBytes());
							msg.store(os);
							iRecordCount++;
						}
					}
				} else if (objValue instanceof Long) {
					// A Long value is read as a millisecond timestamp and compared directly with
					// lExpireTime.
					if ((Long) objValue < lExpireTime) {
						mprtResponse.remove(objKey);
					}
				} else {
					// A value of any other type is removed on the first pass, whatever its age.
					mprtResponse.remove(objKey);
				}
			}
		} finally {
			// Closes the backup file even when a write throws.
			FileUtil.safeClose(os);
		}
	}
}
