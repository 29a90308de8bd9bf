/*
 * Moves aged partitions of configured Oracle tables into date-named tablespaces, creating and
 * extending those tablespaces with datafiles placed in the storage directory that has the most
 * free space. getParameterDefinition declares the settings, fillParameter reads them, and
 * validateParameter turns each PartitionSetting row into a Partition. processSession then walks
 * those partitions over one pooled connection. For each table it lists the partitions held in
 * matching tablespaces and asks the database whether each partition's HIGH_VALUE is at least
 * KeepingDay days old; each such partition goes to moveOldPartition. Per-row settings left empty
 * fall back to the thread-level defaults through the owner reference each Partition keeps.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.FileSystemUtils;
import com.meldevel.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.DBParameter;

public class TemperatureManagerThread extends AbstractGatewayThread {
	private static final Logger log = LoggerFactory.getLogger(TemperatureManagerThread.class);
	
	/**
	 * One parsed PartitionSetting row. An empty string or -1 means no per-row value. The getters
	 * then resolve to the owner's current default at call time, so the owner's fill step must have
	 * run first. miKeepingDay is the exception: it is resolved once in validateParameter.
	 */
	private static class Partition {
		private TemperatureManagerThread mOwner;
		private String mstrTableName;
		private String mstrTablespaceFormat;
		private String mstrNewTablespaceFormat;
		private String mstrNewTablespaceDateFormat;
		private String mstrStorageDir;
		private String mstrStorageStyle;
		private int miExtendedSize;
		private int miKeepingDay;
		private boolean mbDeleteEmptyTablespace;
		public Partition(TemperatureManagerThread owner)
		{
			mstrStorageDir="";
			mstrStorageStyle="";
			miExtendedSize = -1;
			miKeepingDay = -1;
			mbDeleteEmptyTablespace=false;
			this.mOwner=owner;
		}

		/**
		 * The result may be a comma-separated list, because the thread-level getStorageDir splits
		 * it on "," before choosing one entry.
		 */
		public String getStorageDir() {
			if (mstrStorageDir.equals("")){
				return mOwner.mstrDefaultStorageDir;
			}else{
				return mstrStorageDir;
			}
		}

		public String getStorageStyle() {
			if (mstrStorageStyle.equals("")){
				return mOwner.mstrDefaultStorageStyle;
			}else{
				return mstrStorageStyle;
			}
		}

		public int getExtendedSize() {
			// -1 is the constructor's marker for "ExtendedSize column left empty".
			if (miExtendedSize==-1) return mOwner.miDefaultExtendedSize;
			return miExtendedSize;
		}
	}
	
	/**
	 * Holds the raw table rows from fillParameter and the Partition array built from them.
	 * partitionSetting starts empty, so count() is 0 until validateParameter completes.
	 */
	private static class PartitionInfo{
		private Vector mvtPartitionSetting;
		private Partition[] partitionSetting= new Partition[0];
		
		/**
		 * The column order declared here is the row index order that validateParameter reads (0
		 * TableName through 8 DeleteEmptyTablespace), so reordering one requires reordering the
		 * other.
		 */
		public void getParameterDefinition(TemperatureManagerThread thread, Vector vtReturn) {
			Vector<ThreadParameter> vtDefinition = new Vector<>();
			vtDefinition.add(createParameter("TableName", "", 2, "50"));
			vtDefinition.add(createParameter("TablespaceFormat", "", 2, "256"));
			vtDefinition.add(createParameter("NewTablespaceFormat", "", 2, "256"));
			vtDefinition.add(createParameter("NewTablespaceFormatDate", "", 2, "256"));
			vtDefinition.add(createParameter("StorageDir", "", 2, "256", "Path to directory contain data file (usually is root dir)"));
			vtDefinition.add(createParameter("StorageStyle", "", 4, new String[]{
					"Directly", "Daily", "Monthly", "Yearly"
			}, ""));
			vtDefinition.add(createParameter("ExtendedSize", "", 1, "99999", "Size of extending data file (in MB)"));
			vtDefinition.add(createParameter("KeepingDay", "", 1, "99999", "Days stored in high speed mount point"));
			vtDefinition.add(createParameter("DeleteEmptyTablespace", "", 4, Boolean.class, "Automatic delete source tablespace if empty after remove"));
			vtReturn.add(createParameter("PartitionSetting", "", 6, vtDefinition, "Contain partition information"));
		}
		
		public void fillParameter(TemperatureManagerThread thread) throws AppException {
			Object obj = thread.getParameter("PartitionSetting");
			// A missing parameter, or one that is not a Vector, leaves an empty row list, so
			// processSession then handles no tables.
			if (obj != null && obj instanceof Vector) {
				mvtPartitionSetting = (Vector)obj;
			}
			else
				mvtPartitionSetting = new Vector();
			if (mvtPartitionSetting == null)
				mvtPartitionSetting = new Vector();
		}
		
		public void validateParameter(TemperatureManagerThread thread) throws Exception {
			if (mvtPartitionSetting == null) return;
			
			// Duplicates are found with Vector.indexOf, which uses equals, so table names that
			// differ only in case count as distinct.
			Vector vtUnique=new Vector();
			for(int iIndex=0; iIndex<mvtPartitionSetting.size(); iIndex++)
			{
				Vector vtRow = (Vector)mvtPartitionSetting.get(iIndex);
				if (vtUnique.indexOf(vtRow.get(0))>=0)
					throw new AppException("MELDEVEL-00010", "PartitionManager.validateParameter", "PartitionSetting.TableName");
				vtUnique.add(vtRow.get(0));
			}
			// Rows are built into a temporary array and published only at the end. A row that
			// fails to load leaves the previously validated partitions in place.
			Partition[] tempPart = new Partition[mvtPartitionSetting.size()];
			for(int i=0; i<tempPart.length; i++)
			{
				Vector vtRow = (Vector)mvtPartitionSetting.get(i);
				Partition part = new Partition(thread);
				tempPart[i]=part;
				part.mstrTableName = loadString("PartitionSetting.TableName", (String)vtRow.get(0));
				part.mstrTablespaceFormat = loadString("PartitionSetting.TablespaceFormat", (String)vtRow.get(1));
				part.mstrNewTablespaceFormat = loadString("PartitionSetting.NewTablespaceFormat", (String)vtRow.get(2));
				part.mstrNewTablespaceDateFormat = loadString("PartitionSetting.NewTablespaceFormatDate", (String)vtRow.get(3));
				// Columns 4-7 override the thread's values when set
				if (StringUtil.nvl(vtRow.get(4),"").length()>0){
					part.mstrStorageDir=loadDirectory("PartitionSetting.StorageDir", (String)vtRow.get(4), false,false);
				}
				// The style is not checked here. Any value other than Daily, Monthly or Yearly,
				// including Directly or empty with an empty default, adds no date subfolder to
				// datafile paths.
				part.mstrStorageStyle=StringUtil.nvl(vtRow.get(5),"");
				
				if (StringUtil.nvl(vtRow.get(6),"").length()>0){
					part.miExtendedSize=loadUnsignedInteger("PartitionSetting.ExtendedSize", (String)vtRow.get(6));
				}
				
				// An empty KeepingDay takes the thread's, which must then be set: the age test
				// subtracts it from trunc(sysdate).
				if (StringUtil.nvl(vtRow.get(7),"").length()>0){
					part.miKeepingDay=loadUnsignedInteger("PartitionSetting.KeepingDay", (String)vtRow.get(7));
				}else{
					part.miKeepingDay=thread.loadUnsignedInteger("KeepingDay");
				}
				
				// Column 8 is read without an emptiness check, so loadYesNo decides how an empty
				// cell is treated. Only a "Y" result enables dropping the old tablespace.
				part.mbDeleteEmptyTablespace = loadYesNo("DeleteEmptyTablespace", (String)vtRow.get(8)).equals("Y");
			}
			partitionSetting = tempPart;
		}
		
		public int count()
		{
			return partitionSetting.length;
		}
		
		public Partition getPartition(int i)
		{
			return partitionSetting[i];
		}
	}
	
	protected DBParameter dbParameter = new DBParameter();
	protected String mstrDefaultStorageDir;
	protected String mstrDefaultStorageStyle;
	protected int miDefaultExtendedSize;
	/**
	 * Storage directories whose used percentage is at or above this value are skipped when placing
	 * a new datafile.
	 */
	protected int miUsedPercent;
	protected PartitionInfo partitionInfo = new PartitionInfo(); 
	
	@Override
	public Vector getParameterDefinition() {
		Vector<ThreadParameter> vtReturn = new Vector<>();
		
		dbParameter.getParameterDefinition(this, vtReturn);
		vtReturn.add(createParameter("StorageDir", "", 2, "256", "Path to directory contain data file (usually is root dir)"));
		vtReturn.add(createParameter("StorageStyle", "", 4, new String[]{
				"Directly", "Daily", "Monthly", "Yearly"
		}, ""));
		vtReturn.add(createParameter("UsedPercent", "", 1, "99", "Limited used percent (%)"));
		vtReturn.add(createParameter("ExtendedSize", "", 1, "99999", "Size of extending data file (in MB)"));
		vtReturn.add(createParameter("KeepingDay", "", 1, "99999", "Days stored in high speed mount point"));
		
		partitionInfo.getParameterDefinition(this, vtReturn);
		vtReturn.addAll(super.getParameterDefinition());
		
		return vtReturn;
	}

	@Override
	public void fillParameter() throws AppException {
		dbParameter.fillParameter(this);
		mstrDefaultStorageDir=loadDirectory("StorageDir", false, true);
		mstrDefaultStorageStyle= StringUtil.nvl(this.getParameter("StorageStyle"), "");
		// 99 is kept only when the condition below is false. Otherwise loadUnsignedInteger
		// supplies the limit.
		miUsedPercent=99;
		
		if (StringUtil.nvl(getParameter("UsedPercent"),"100").length()>0){
			miUsedPercent=loadUnsignedInteger("UsedPercent");
		}
		miDefaultExtendedSize=loadUnsignedInteger("ExtendedSize");
		// Runs after the defaults above are loaded. validateParameter later reads KeepingDay from
		// this thread for rows that leave it empty.
		partitionInfo.fillParameter(this);
	
		super.fillParameter();
	}


	@Override
	public void validateParameter() throws Exception {
		super.validateParameter();
		// The thread-level validation runs before the partition rows are parsed.
		partitionInfo.validateParameter(this);
	}

	public void processSession() throws Exception {
		String strSQL = "";
		Connection cn = null;

		try {
			logMonitor("Start checking tablespace and partition...");
			// A pool of one connection is enough because every statement of the session runs on
			// cn. The finally block closes the connection before the pool.
			dbParameter.initPool(1, this);
			cn = dbParameter.getDBConnection();
			for (int iIndex = 0; iIndex < partitionInfo.count(); iIndex++) {
				Partition partition = partitionInfo.getPartition(iIndex);
				// Only partitions whose tablespace name starts with TablespaceFormat are listed,
				// newest first. A moved partition is listed again on a later run only if its new
				// tablespace name also starts with that prefix.
				strSQL = "select PARTITION_NAME,HIGH_VALUE,TABLESPACE_NAME from user_tab_partitions "
						+ "\twhere table_name = upper('" + partition.mstrTableName + "') "
						+ "\tand tablespace_name like upper('" + partition.mstrTablespaceFormat + "%') "
						+ "\torder by partition_position desc";

				Vector<Vector> vtAllPartition = Database.executeQuery(cn, strSQL);// lay danh sach tat ca partition
				// An empty result also occurs for a partitioned table whose partitions all sit in
				// tablespaces outside the prefix.
				if (vtAllPartition.size() == 0) {
					logMonitor("Table '" + partition.mstrTableName + "' isn't a partition table");
				} else {
					// HIGH_VALUE is SQL expression text, so it is pasted in as an expression
					// rather than bound. A row comes back only when that bound is on or before
					// trunc(sysdate) minus KeepingDay. With KeepingDay 30, a bound 31 days ago
					// qualifies and one 29 days ago does not.
					String strSQLCompare = "select to_char(%s,'yyyymmdd') from dual where %s <= trunc(sysdate)-%s";
					for (int i = 0; i < vtAllPartition.size(); i++) {
						Vector vtRow = vtAllPartition.get(i);
						strSQL = String.format(strSQLCompare, vtRow.get(1).toString(),
								vtRow.get(1).toString(), String.valueOf(partition.miKeepingDay));// kiem tra voi KeepingDay
																			
						Vector vt = Database.executeQuery(cn, strSQL);
						if (vt.size() > 0) {
							// chuyen du lieu
							moveOldPartition(cn, partition.mstrTableName, partition, vtRow.get(0).toString(), vtRow.get(2).toString(), vtRow.get(1).toString(), partition.mbDeleteEmptyTablespace);
						}
					}
				}
			}
			
			logMonitor("Finish checking tablespace and partition");
		} finally {
			Database.closeObject(cn);
			dbParameter.closePool(this);
		}
	}
	
	/**
	 * Returns the first column of the first row, which may be null. No row at all raises
	 * MELDEVEL-00009.
	 */
	public static String getValue(Connection cn, String strSql) throws Exception {
		// Returns the first column of the first row. A SQL NULL is returned as a null String, and
		// callers such as parseLong map that to their default.
		try {
			java.sql.Statement stmt = cn.createStatement();
			java.sql.ResultSet rs = stmt.executeQuery(strSql);
			if (!rs.next()) {
				rs.close();
				stmt.close();
				throw new AppException("MELDEVEL-00009", "Database.getValue", "Cannot get value");
			}
			String strReturn = rs.getString(1);
			rs.close();
			stmt.close();
			return strReturn;
		} catch (SQLException e) {
			log.error(strSql, e);
			throw e;
		}
	}
	
	/**
	 * Any failure, including a null input from an aggregate with no rows, yields iDef after a
	 * warning, so a NULL sum becomes -1 in moveOldPartition.
	 */
	public static long parseLong(String strValue, long iDef)
	{
		try {
			return Long.parseLong(strValue);
		} catch (Exception e) {
			log.warn("Error when parse integer value {}", strValue);
			return iDef;
		}
	}
	
	private void moveOldPartition(Connection cn, String table_name, Partition partition, String partition_name,
			String old_tablespace_name, String partition_value, boolean deleteEmptyTablespace) throws Exception {
		// Bytes of the table partition segment itself. The query below adds the same-named
		// partitions of every index on the table.
		String strSQLSizeData = " select sum(bytes) from user_segments s, " + " (  select table_name segment_name,'TABLE PARTITION' segment_type from user_tab_partitions "
				+ " where partition_name = '" + partition_name + "' " + " and table_name = upper('" + table_name + "') " + " ) d "
				+ " where s.segment_name = d.segment_name " + " and  s.segment_type = d.segment_type " + " and s.partition_name = '" + partition_name + "'";
		String strSQLSizeIndex = " select sum(bytes) from user_segments s, " + " (  select index_name segment_name,'INDEX PARTITION' segment_type from user_ind_partitions "
				+ " where partition_name = '" + partition_name + "' " 
				+ " and index_name in ( " 
				+ " select index_name from user_indexes " 
				+ " where table_name = upper('" + table_name + "')) "
				+ " ) d " + " where s.segment_name = d.segment_name " + " and  s.segment_type = d.segment_type " + " and s.partition_name = '"
				+ partition_name + "'";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// HIGH_VALUE is the exclusive upper bound, so one day before it is the last day the
		// partition holds. That day names the tablespace. A bound on the first of a month gives
		// the previous month's last day, so a yyyyMM date format yields the previous month.
		String datetime = getValue(cn, "SELECT to_char(" + partition_value +"-1,'yyyymmdd') FROM DUAL");
		
		Date dtTablespace=sdf.parse(datetime);
		String strNewTablespaceName=formatTablespaceName(partition.mstrNewTablespaceFormat, dtTablespace, partition.mstrNewTablespaceDateFormat,partition.mstrTableName);
		
		logMonitor("Moving partition " +table_name + "."+partition_name + " to tablespace "+ strNewTablespaceName);
		// kiem tra va tao tablespace
		boolean bExist=false;

		// The name comparison is case-insensitive, matching the upper() comparisons used
		// elsewhere.
		String strSQL="SELECT 1 FROM USER_TABLESPACES WHERE UPPER(TABLESPACE_NAME)=UPPER('"+strNewTablespaceName+"')";
		Statement stmtTs=cn.createStatement();
		ResultSet rs=null;
		try{
			rs=stmtTs.executeQuery(strSQL);
			if (rs.next()) bExist=true;
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmtTs);
		}

		if (!bExist){
			String strCurrentDate = "";
			// The subfolder comes from the partition's own last day, not today. For example,
			// Monthly yields "yyyyMM/" under the chosen storage directory.
			if (partition.getStorageStyle().equals("Daily")){
				strCurrentDate = StringUtil.format(dtTablespace, "yyyyMMdd")+"/";
			}else if(partition.getStorageStyle().equals("Monthly")){
				strCurrentDate = StringUtil.format(dtTablespace, "yyyyMM")+"/";
			}else if(partition.getStorageStyle().equals("Yearly")){
				strCurrentDate = StringUtil.format(dtTablespace, "yyyy")+"/";
			}
			debugMonitor("Create tablespace");
			// The path is directory/subfolder/TABLESPACE_nnnn. nnnn is the first four-digit suffix
			// not already used by a datafile, and ".dbf" is appended below.
			String strDataFile=getStorageDir(partition.getStorageDir(), partition.getExtendedSize(), miUsedPercent)+strCurrentDate+strNewTablespaceName+"_"+getDataFileIndex(cn,strNewTablespaceName,"0000");
						
			// The first datafile is created at ExtendedSize MB. The loop further down adds more
			// files if the partition does not fit.
			strSQL=
				new StringBuilder()
				.append("CREATE TABLESPACE ")
				.append(strNewTablespaceName)
				.append(" DEFAULT STORAGE")
				.append(" (INITIAL 10M NEXT 10M MAXEXTENTS UNLIMITED)")
				.append(" DATAFILE '")
				.append(strDataFile)
				.append(".dbf' SIZE ")
				.append(String.valueOf(partition.getExtendedSize()))
				.append("M")
				.toString();
			
			stmtTs=cn.createStatement();
			try{
				stmtTs.executeUpdate(strSQL);
			}
			finally{
				Database.closeObject(stmtTs);
			}
			logMonitor("Creating table space "+strNewTablespaceName+" completed");
		}
		
		// kiem tra dung luong va add datafile neu can thiet
		
		String strSQLNewTablespaceSize=
			" Select (b.Free_space + a.Extend_space) From " 
			+ " \t(Select Round(Sum(Decode(autoextensible,'YES',maxbytes-bytes,0))) Extend_space "
			+ " \t From dba_data_files "
			+ " \t where tablespace_name = upper('"+strNewTablespaceName+"')) a, "
			+ " \t (Select Round(Sum(bytes)) Free_space "
			+ " \t From dba_free_space "
			+ " \t where tablespace_name = upper('"+strNewTablespaceName+"')) b ";
		long iDataSize = parseLong(getValue(cn, strSQLSizeData),-1);
		long iIndexSize = parseLong(getValue(cn, strSQLSizeIndex),-1);
		long iNewTsFreeSize = parseLong(getValue(cn, strSQLNewTablespaceSize),-1);
		
		// When both sums are NULL the total is -2, which never exceeds the free figure, so no
		// datafile is added.
		iDataSize += iIndexSize;
		// Each pass adds one ExtendedSize datafile and re-measures. For example, 1500 MB of data,
		// 200 MB free and an ExtendedSize of 500 take three passes: 200, then 700, 1200 and 1700
		// MB.
		while (iDataSize > iNewTsFreeSize ){
			logMonitor("DataSize="+iDataSize);
			logMonitor("FreeTablespaceSize="+iNewTsFreeSize);
			logMonitor("Adding datafile to tablespace "+strNewTablespaceName);
			extendTablespace(cn, strNewTablespaceName, dtTablespace, partition);
			iNewTsFreeSize = parseLong(getValue(cn, strSQLNewTablespaceSize),-1);
		}
		// di chuyen
		logMonitor("Moving partition...");
		// Moving the partition invalidates its index partitions, so the loop below rebuilds them
		// into the same new tablespace.
		strSQL="ALTER TABLE " + table_name + " MOVE PARTITION " + partition_name
				+" TABLESPACE "+strNewTablespaceName;
			
		java.sql.Statement stmt=cn.createStatement();
		try{
			stmt.execute(strSQL);
		} finally {
			Database.closeObject(stmt);
		}
		//Lay danh sach index
		String strSQLGetListOfIndex=
			"select index_name,partitioned from user_indexes where table_name = upper('" 
			+ table_name + "') and index_type = 'NORMAL'";
		Vector<Vector> vtIndexes=Database.executeQuery(cn, strSQLGetListOfIndex);
		for(Vector vtRow:vtIndexes){
			String strIndex=vtRow.get(0).toString();
			// Only partitioned NORMAL indexes are rebuilt here. Non-partitioned indexes on the
			// table are not touched by this loop.
			boolean bPartitioned="YES".equals(vtRow.get(1));
			if (bPartitioned){
				//Move index
				String strSQLMoveIndex=
					"Alter index " + strIndex + " rebuild partition " 
					+ partition_name + " tablespace " + strNewTablespaceName
					+ " online ";
				java.sql.Statement stmtIndex = cn.createStatement();
				try{
					logMonitor("Moving indexs "+strIndex +"...");
					stmtIndex.execute(strSQLMoveIndex);
				} finally {
					Database.closeObject(stmtIndex);
				}
			}
		}
		
		// Neu can thiet xoa tablespace cu
		if (deleteEmptyTablespace){
			strSQL = "Select count(1) from dba_segments where tablespace_name = '" + old_tablespace_name + "'";
			String value = Database.getValue(cn, "dba_segments", "count(1)", "tablespace_name = '" + old_tablespace_name + "'");
			if ("0".equals(value)){
				strSQL="Select file_name from dba_data_files where tablespace_name = '" + old_tablespace_name + "'";
				Vector vt = Database.executeQuery(cn, strSQL);
				logMonitor("Dump list datafile of tablespace " + old_tablespace_name.toUpperCase());
				for(int i=0; i<vt.size(); i++){
					Vector<String> vtRow = (Vector)vt.get(i);
					logMonitor(vtRow.get(0));
				}
				logMonitor("Delete empty tablespace " + old_tablespace_name.toUpperCase());
				strSQL = "DROP TABLESPACE "+old_tablespace_name+" INCLUDING CONTENTS AND DATAFILES";
				// A failed drop is logged and swallowed, so the partition move still counts as
				// done and the session continues with the next partition.
				try{
					Database.executeUpdate(cn, strSQL);
					logMonitor("Deleted tablespace " + old_tablespace_name.toUpperCase() + " SUCCESS");
				}catch(Exception ex){
					logMonitor("Delete tablespace " + old_tablespace_name.toUpperCase() + " failed:" + ex.getLocalizedMessage());
				}
			}
		}		
	}

	/**
	 * Adds one datafile of ExtendedSize MB to the tablespace. It builds the path the same way the
	 * tablespace-creation step in moveOldPartition does, so the files of one tablespace share a
	 * date subfolder.
	 */
	private void extendTablespace(Connection cn, String strNewTablespaceName,
			Date dtTablespace, Partition partition) throws Exception {
		debugMonitor("Extend tablesace "+strNewTablespaceName);
		String strCurrentDate="";
		if (partition.getStorageStyle().equals("Daily")){
			strCurrentDate=StringUtil.format(dtTablespace, "yyyyMMdd")+"/";
		}else if(partition.getStorageStyle().equals("Monthly")){
			strCurrentDate=StringUtil.format(dtTablespace, "yyyyMM")+"/";
		}else if(partition.getStorageStyle().equals("Yearly")){
			strCurrentDate=StringUtil.format(dtTablespace, "yyyy")+"/";
		}
		// getDataFileIndex is queried again on every call, so successive extensions take the next
		// unused suffix.
		String strDataFile=getStorageDir(partition.getStorageDir(), partition.getExtendedSize(), miUsedPercent)+strCurrentDate+strNewTablespaceName+"_"+getDataFileIndex(cn, strNewTablespaceName, "0000");
		String strSQL="ALTER TABLESPACE "+strNewTablespaceName+" ADD DATAFILE '"+strDataFile+".dbf' SIZE "+String.valueOf(partition.getExtendedSize())+"M";
		logMonitor("Start extending tablespace "+strNewTablespaceName);
		java.sql.Statement stmt=cn.createStatement();
		try{
			stmt.executeUpdate(strSQL);
		}	finally {
			Database.closeObject(stmt);
		}
		logMonitor(
				new StringBuilder()
				.append("Extending tablespace ")
				.append(strNewTablespaceName)
				.append(" completed.\r\n\t")
				.append("Data file ")
				.append(strDataFile)
				.append(" was created.")
				.toString()
				);
	}
	
	/**
	 * Picks, from a comma-separated list, the directory with the most free MB among those below
	 * the used-percent limit and with more free MB than one extension. For example, with a limit
	 * of 90 and an extension of 500, a directory with 800 MB free at 70% used beats one with 2000
	 * MB free at 95% used. No qualifying directory raises IOException.
	 */
	protected String getStorageDir(String strStorageDir, int iExtendedSize, int iLimitUsedPercent) throws IOException{
		String strUsedStorage ="";
		String strDefaultUsedStorage ="";
		int lMaxFreeSize = 0;
		Vector<String> vtStorateDir = StringUtil.toStringVector(strStorageDir, ",");
		for (int i=0; i < vtStorateDir.size(); i++) {
			// freeSpaceKb divided by 1024 gives MB, the same unit as iExtendedSize.
			int lFreeSize = (int)(FileSystemUtils.freeSpaceKb(vtStorateDir.get(i))/1024);
			int iUsedPercent=FileSystemUtils.getUsedPercent(vtStorateDir.get(i));
			logMonitor(vtStorateDir.get(i) + " " + lFreeSize + " " + iUsedPercent);
			if (iUsedPercent < iLimitUsedPercent){
				if (lFreeSize > iExtendedSize){
					if (lFreeSize > lMaxFreeSize){
						strDefaultUsedStorage=vtStorateDir.get(i);
						strUsedStorage=vtStorateDir.get(i); 
						lMaxFreeSize = lFreeSize;
					}
				}
			}
		}
		if (strUsedStorage.equals("")&& !strDefaultUsedStorage.equals("")){
			strUsedStorage=strDefaultUsedStorage;
		}
		if (strUsedStorage.equals("")){
			throw new IOException("Can't find satisfied storage");
		}else{
			// A trailing slash is guaranteed so that the subfolder and file name can be appended
			// directly.
			if (strUsedStorage.charAt(strUsedStorage.length()-1) != '/'){
				strUsedStorage=strUsedStorage+"/";
			}
		}
		return strUsedStorage;
	}
	
	
	/**
	 * $Date is replaced only when present, found with a case-insensitive check and replaced with
	 * replaceAllIgnoreCase. $TableName goes through replaceAll. For example, format
	 * "TS_$TableName_$Date" with date format yyyyMM builds the table name followed by the
	 * six-digit month.
	 */
	protected  String formatTablespaceName(String strFormat, Date dt, String strDateFormat,String strTableName) throws Exception	{
			String strReturn=strFormat;
			if (strReturn.toUpperCase().indexOf("$DATE")>=0){
				strReturn=StringUtil.replaceAllIgnoreCase(strReturn, "$Date", StringUtil.format(dt, strDateFormat));
			}
			strReturn=StringUtil.replaceAll(strReturn,"$TableName", strTableName);
			return strReturn;
	}

	/**
	 * Like formatTablespaceName, but it also replaces $TablespaceName and always formats $Date
	 * through replaceAll.
	 */
	protected String formatPartitionName(String strFormat, Date dt, String strDateFormat, String strTableName, String strTablespaceName) throws Exception
	{
		String strReturn = strFormat;
		strReturn = StringUtil.replaceAll(strReturn, "$Date", StringUtil.format(dt, strDateFormat));
		strReturn = StringUtil.replaceAll(strReturn, "$TableName", strTableName);
		strReturn = StringUtil.replaceAll(strReturn, "$TablespaceName", strTablespaceName);
		
		return strReturn;
	}
	/**
	 * Probes GV$DATAFILE for file names containing NAME_nnnn, counting nnnn up from 1 and
	 * zero-padding it with strFormat. It stops at the first unused number. If _0001 and _0002
	 * exist, it returns "0003".
	 */
	private static String getDataFileIndex(Connection cn, String strDataFileName, String strFormat) throws Exception{
		int iReturn=1;
		boolean bExist=true;
		// INSTR matches anywhere in the full path, so any file whose name contains the probe, in
		// any directory, counts as taken.
		String strSQL="SELECT 1 FROM GV$DATAFILE WHERE INSTR(UPPER(NAME),UPPER('"+strDataFileName+"' || '_' || TRIM(TO_CHAR(?,'"+strFormat+"'))))>0";
		PreparedStatement stmt=cn.prepareStatement(strSQL);
		// With the format "0000" the bound is 10000, so all four-digit suffixes in use raises an
		// exception instead of looping forever.
		int iMax=(int)Math.pow(10, strFormat.length());
		while(bExist){
			stmt.setInt(1, iReturn);
			ResultSet rs=stmt.executeQuery();
			if (!rs.next()){
				bExist=false;
			}else{					
				iReturn++;
			}
			rs.close();
			if (iReturn>=iMax) throw new Exception("Unlimited loop found");
		}
		stmt.close();	

		strSQL="SELECT TRIM(TO_CHAR(?,'"+strFormat+"')) FROM DUAL";
		stmt=cn.prepareStatement(strSQL);
		stmt.setInt(1, iReturn);
		ResultSet rs=stmt.executeQuery();
		String strReturn="";
		if (rs.next()){
			strReturn=rs.getString(1);
		}
		rs.close();
		stmt.close();
		return strReturn;
	}
	/**
	 * Returns "" when strPartitionName itself is free, otherwise the first number n for which
	 * name+n is free. If P exists and P1 does not, it returns "1".
	 */
	private static String getPartitionIndex(Connection cn, String strTableName, String strPartitionName) throws Exception {
		int iReturn=0;
		boolean bExist=true;
		String strSQL=new StringBuilder()
			.append("SELECT 1 FROM USER_TAB_PARTITIONS WHERE UPPER(TABLE_NAME)=UPPER('")
			.append(strTableName)
			.append("') AND")
			.append(" UPPER(PARTITION_NAME)=UPPER('")
			.append(strPartitionName)
			.append("' || ?)")
			.toString();
		PreparedStatement stmt=cn.prepareStatement(strSQL);
		while(bExist){
			if (iReturn>0){
				stmt.setInt(1, iReturn);
			}else{
				// Binding an empty string on the first pass tests the bare name.
				stmt.setString(1, "");
			}
			ResultSet rs=stmt.executeQuery();
			if (!rs.next()) {
				bExist=false;
			}else{
				iReturn++;
			}
			rs.close();
		}
		stmt.close();
		if (iReturn>0){
			return String.valueOf(iReturn);
		}else{
			return "";
		}
	}
	
}
