/*
 * Keeps Oracle range-partitioned tables supplied with upcoming partitions, and keeps their
 * tablespaces supplied with space. processSession opens one pooled connection and, for each
 * configured Partition, adds a datafile to any data or index tablespace of the table that runs
 * low. It then steps forward from the table's last partition bound one period at a time, creating
 * tablespaces, the partition and relocated index partitions, until the next bound would pass
 * SYSDATE plus ReservedDate days. Every datafile path comes from getStorageDir, which asks the
 * configured StorageCapacityDetector about a comma-separated directory list and picks either the
 * roomiest directory or the next one in turn after the directory saved as LastStorage.
 * fillParameter loads thread-wide defaults and keeps the raw PartitionSetting rows;
 * validateParameter must then run to turn those rows into Partition objects, whose getters fall
 * back to the thread-wide defaults when a row leaves a setting blank.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.ParameterUtil;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.DateUtil;
import com.meldevel.util.StringUtil;
import com.meldevel.util.WildcardFilter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.codehaus.commons.compiler.CompilerFactoryFactory;
import org.codehaus.commons.compiler.IExpressionEvaluator;

import meldevel.gateway.DBParameter;

public class GatewayPartitionGenerator2 extends AbstractGatewayThread
{    
    /**
     * Database connection settings; its parameters lead the definition list, and its pool is
     * opened and closed around each processSession run.
     */
    protected DBParameter dbParameter = new DBParameter();    
    /**
     * Thread-wide defaults: Partition getters return these when a row's own column is blank, so
     * fillParameter must load them before processSession reads any Partition.
     */
    protected String mstrDefaultStorageDir;
    protected String mstrDefaultStorageStyle;
    protected int miDefaultExtendedSize;
    protected int miDefaultRemainFileSize;
    protected int miDefaultReservedSize;
    protected String mstrDefaultReservedDate;
    /**
     * Used-percent ceiling for storage directories, applied to every partition row alike;
     * getListStorage drops directories at or above it.
     */
    protected int miUsedPercent;
    /**
     * Chooses which directory picker getStorageDir calls.
     */
    protected SELECT_STORAGE_TYPE selectStorageType;
    /**
     * Holds the PartitionSetting rows and, once validateParameter has run, the Partition objects
     * that processSession walks.
     */
    protected PartitionInfo partitionInfo = new PartitionInfo();
    /**
     * When every storage directory is at or over miUsedPercent, true makes getListStorage throw,
     * and false lets the pickers choose among all of them.
     */
    private boolean stopExtendOnLimited = false;

    /**
     * LOWER_FREESIZE picks the directory with the most free space; ROUND walks the directories in
     * turn, starting after the one saved as LastStorage.
     */
    public enum SELECT_STORAGE_TYPE
    {
    	LOWER_FREESIZE, ROUND;
    };
    
    /**
     * Created by reflection in fillParameter from CapacityDetectorClass, and queried for the free
     * kilobytes and used percent of each storage directory.
     */
    private StorageCapacityDetector capacityDetector;

    /**
     * Finds the first counter, from 1 upward, whose formatted form strDataFileName_NNNN occurs
     * nowhere in the names of the instance's datafiles, matched case-insensitively as a substring,
     * and returns it formatted. Example with format 0000: files TS_A_0001 and TS_A_0002 exist, so
     * probes 1 and 2 hit, 3 misses, and the result is 0003.
     */
    private static String getDataFileIndex(Connection cn,String strDataFileName,String strFormat)
        throws Exception
    {
        int iReturn = 1;
        boolean bExist = true;
        // The name is spliced into the SQL text while the counter is bound, so one prepared
        // statement serves every probe; TRIM removes the leading sign position that TO_CHAR
        // reserves.
        String strSQL = "SELECT 1 FROM GV$DATAFILE " +
            "WHERE INSTR(UPPER(NAME),UPPER('" + strDataFileName + "' || '_' || TRIM(TO_CHAR(?,'" + strFormat + "'))))>0";
        PreparedStatement stmt = cn.prepareStatement(strSQL);
        // Upper bound of the probe, taken from the digit count of the format: 0000 yields 10000,
        // so the loop throws once every value up to 9999 is taken.
        int iMax = (int)Math.pow(10,strFormat.length());
        while(bExist)
        {
            stmt.setInt(1,iReturn);
            ResultSet rs = stmt.executeQuery();
            if(!rs.next())
                bExist = false;
            else
                iReturn++;
            rs.close();
            if(iReturn>=iMax)
                throw new Exception("Unlimited loop found");
        }
        stmt.close();
        // Formats the found counter through Oracle with the same mask, so the returned suffix is
        // exactly the text that was probed.
        strSQL = "SELECT TRIM(TO_CHAR(?,'" + strFormat + "')) FROM DUAL";
        stmt = cn.prepareStatement(strSQL);
        stmt.setInt(1,iReturn);
        ResultSet rs = stmt.executeQuery();
        String strReturn = "";
        if(rs.next())
            strReturn = rs.getString(1);
        rs.close();
        stmt.close();
        
        return strReturn;
    }
    
    /**
     * Returns the suffix that makes strPartitionName unused among the table's partitions: empty
     * when the bare name is free, otherwise the first number from 1 upward whose appended form is
     * free. Example: if P and P1 exist but P2 does not, the probes for P, P1 and P2 run and the
     * result is 2. There is no upper bound; the loop stops only when a probe finds no row.
     */
    private static String getPartitionIndex(Connection cn,String strTableName,String strPartitionName)
            throws Exception
    {
        int iReturn = 0;
        boolean bExist = true;
        String strSQL = "SELECT 1 FROM USER_TAB_PARTITIONS " +
            "WHERE UPPER(TABLE_NAME)=UPPER('" + strTableName + "') AND" +
            " UPPER(PARTITION_NAME)=UPPER('" + strPartitionName + "' || ?)";
        PreparedStatement stmt = cn.prepareStatement(strSQL);
        while(bExist)
        {
        	// The first probe binds an empty string, which Oracle treats as NULL, so the
        	// concatenation leaves the bare name; later probes bind the counter.
        	if(iReturn>0)
        		stmt.setInt(1,iReturn);
        	else
        		stmt.setString(1,"");
        	
            ResultSet rs = stmt.executeQuery();
            if(!rs.next())
                bExist = false;
            else
                iReturn++;
            rs.close();
        }
        stmt.close();
        
        if(iReturn>0)
        	return String.valueOf(iReturn);
        else
        	return "";
    }    
    
    
    /**
     * Prints, for each month of one year, the month number and the result of substituting a
     * commons-compiler expression into the $Custom placeholder, the same mechanism
     * formatTablespaceName uses with CustomTablespaceFormat. Example: April gives (3+1)%3 = 1 and
     * prints 4:HELLO_1; June gives 6%3 = 0 and HELLO_0.
     */
    public static void main(String[] args) throws Exception
    {
        for(int i = 1;i <= 12;i++)
        {
            String tablespaceName = "HELLO_$Custom";
            IExpressionEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory().newExpressionEvaluator();
            cbe.setParameters(new String[] {"date","table_name"},
                              new Class[] {Date.class,String.class});
            // cook compiles the expression text; getMonth is zero-based, hence the +1 before the
            // modulo.
            cbe.cook("(date.getMonth()+1)%3");
            
            Date dt = DateUtil.toDate(i + "/01/2015","MM/dd/yyyy");
            System.out.println(dt.getMonth()+1);
            Object ret = cbe.evaluate(new Object[] { dt, "TEST" });
                        
            tablespaceName = StringUtil.replaceAll(tablespaceName,"$Custom",String.valueOf(ret));
            System.out.println(i+":"+tablespaceName);
        }             
    }	       
        
    /**
     * Builds the parameter list in a fixed order: database settings, thread-wide storage and size
     * defaults, the PartitionSetting table, the detector class choice, and finally the
     * superclass's parameters. Names such as StorageDir and ExtendedSize appear both here and as
     * PartitionSetting columns; a filled-in column overrides the thread-wide value for that row
     * only.
     */
    public Vector getParameterDefinition()
    {
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        dbParameter.getParameterDefinition(this,vtReturn);

        vtReturn.add(createParameter("StorageDir","",
                                     2,"256",
                                     "Path to directory contain data file (usually is root dir)"));
        vtReturn.add(createParameter("StorageStyle","",
                                     4,
                                     new String[] { "Directly","Daily","Monthly","Yearly" },""));
        vtReturn.add(createParameter("UsedPercent","",
                                     1,"99",
                                     "Limited used percent (%)"));

        vtReturn.add(createParameter("StopExtendOnLimited","",
                4,
                boolean.class));

        vtReturn.add(createParameter("ExtendedSize","",
                                     1,"99999",
                                     "Size of extending data file (in MB)"));
        vtReturn.add(createParameter("RemainFileSize","",
                                     1,"99999",
                                     "Remain size of each data file (In MB)"));

        vtReturn.add(createParameter("ReservedSize","",
                1,"99999",
                "If size of a table space less than this value (in MB), it will be extended automatically"));
        vtReturn.add(createParameter("ReservedDate","",
                1,"99999",
                "Number of day partition will be automatically generated before the partition date"));

        
        // Its values must match the enum constant names exactly, because fillParameter converts
        // them with valueOf.
        vtReturn.add(createParameter("SelectStorageType","",
                4,SELECT_STORAGE_TYPE.class));
        partitionInfo.getParameterDefinition(this,vtReturn);

        
        // The two offered class names are what fillParameter instantiates by reflection.
        vtReturn.add(createParameter("CapacityDetectorClass","",
                                     4,
        							 new String[] {FileSystemCapacityDetector.class.getName(),
        							 			   ASMCapacityDetector.class.getName()}));

      vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }
    
    /**
     * Loads thread-wide values, instantiates the capacity detector and stores the raw
     * PartitionSetting rows. The rows are not parsed here; validateParameter does that.
     */
    public void fillParameter() throws AppException
    {
        dbParameter.fillParameter(this);
        mstrDefaultStorageDir = loadDirectory("StorageDir",false,true);
        mstrDefaultStorageStyle = StringUtil.nvl(getParameter("StorageStyle"),"");
        miUsedPercent = 99;
        if(StringUtil.nvl(getParameter("UsedPercent"),"100").length()>0)
            miUsedPercent = loadUnsignedInteger("UsedPercent");

        stopExtendOnLimited = loadBoolean("StopExtendOnLimited");
        miDefaultExtendedSize = loadUnsignedInteger("ExtendedSize");
        // RemainFileSize is optional: when blank it stays 0, so the data tablespace check then
        // compares against ReservedSize alone.
        miDefaultRemainFileSize = 0;
        if(StringUtil.nvl(getParameter("RemainFileSize"),"").length()>0)
            miDefaultRemainFileSize = loadUnsignedInteger("RemainFileSize");

        miDefaultReservedSize = loadUnsignedInteger("ReservedSize");
        // Kept as text because it is concatenated straight into the partition look-ahead SQL as a
        // number of days.
        mstrDefaultReservedDate = loadString("ReservedDate");

        
        // valueOf throws IllegalArgumentException for any text other than LOWER_FREESIZE or ROUND.
        selectStorageType = SELECT_STORAGE_TYPE.valueOf(loadString("SelectStorageType"));
        
        String capacityDetectorClass = loadString("CapacityDetectorClass");
        try {
        	// Needs a public no-argument constructor; a missing class, a failed constructor or a
        	// class that is not a StorageCapacityDetector all end up wrapped in the AppException
        	// below.
        	capacityDetector = (StorageCapacityDetector) Class.forName(capacityDetectorClass).newInstance();
        } catch(Exception e) {
        	throw new AppException(e, "Error load detector class");
        }
        
        partitionInfo.fillParameter(this);
        super.fillParameter();
    }
    
    /**
     * Runs the superclass checks first, then validates the PartitionSetting rows and rebuilds the
     * Partition array; until this completes, partitionInfo.count() is 0 and processSession handles
     * no tables.
     */
    public void validateParameter() throws Exception
    {
        super.validateParameter();
        partitionInfo.validateParameter(this);
    }
    
    /**
     * Each run opens a one-connection pool and handles the Partition entries in configuration
     * order. Any SQL or parse error propagates and ends the whole run, so later tables wait for
     * the next session, while DDL already executed stays in place.
     */
    public void processSession() throws Exception
    {        
        String strSQL = "";
        Connection cn = null;
        Statement stmt = null,stmtIndex = null;
        ResultSet rs;
        
        try
        {
            logMonitor("Start checking tablespace and partition...");
            dbParameter.initPool(1,this);
            cn = dbParameter.getDBConnection();
            // Two statements are needed: stmt runs queries and DDL, and stmtIndex runs index
            // rebuilds while a result set from stmt is still being read, because executing a JDBC
            // Statement again closes its open result set.
            stmt = cn.createStatement();
            stmtIndex = cn.createStatement();
            for(int iIndex = 0;iIndex<partitionInfo.count();iIndex++)
        	{
                Partition partition = partitionInfo.getPartition(iIndex);
                
                String strAddContition = "";
                // Selects data tablespaces of this table's partitions, outside the listed system
                // ones, whose free bytes plus autoextend headroom (maxbytes minus bytes for
                // autoextensible files) fall below ReservedSize MB plus RemainFileSize MB per
                // datafile. Example: ReservedSize 500, RemainFileSize 100 and three datafiles give
                // a threshold of 800 MB, or 838860800 bytes. The join keeps only tablespaces
                // present in both aggregates.
                strSQL =
                    " Select a.Tablespace_name, (b.Free_space + a.Extend_space) From " +
                    " (Select count(*) Total_datafile, tablespace_name, " +
                    " Round(Sum(Decode(autoextensible,'YES',maxbytes-bytes,0))) Extend_space " +
                    " From dba_data_files " +
                    " Group by tablespace_name) " +
                    " a, " +
                    " (Select tablespace_name, Round(Sum(bytes)) Free_space " +
                    " From dba_free_space " +
                    " Group by tablespace_name) " +
                    " b "+
                    " Where a.tablespace_name = b.tablespace_name " +
                    " And a.tablespace_name not in('SYSTEM','UNDOTBS1','UNDOTBS2','SYSAUX','TEMP','USERS') " +
                    " And ((b.Free_space + a.Extend_space) < ((1024*1024*" + String.valueOf(partition.getReservedSize()) + ")" +
                    " + " + String.valueOf(partition.getRemainFileSize()) + "*1024*1024*a.Total_datafile))" +
                    " And a.tablespace_name in " +
                    "(Select distinct tablespace_name From user_tab_partitions " +
                    " Where Upper(table_name)=Upper('" + partition.mstrTableName + "'))";
                debugMonitor("Checking table space size");
                debugMonitor(strSQL);
                rs = stmt.executeQuery(strSQL);
                // Names are buffered first because stmt is reused for ALTER TABLESPACE inside the
                // loop, which would close rs.
                Vector vtTableSpace = new Vector();
                while(rs.next())
                    vtTableSpace.add(rs.getString(1));
                
                for(int iTableSpaceIndex = 0;iTableSpaceIndex<vtTableSpace.size();iTableSpaceIndex++)
    	    	{
        	    	String strTableSpace = (String)vtTableSpace.get(iTableSpaceIndex);
        	    	
        	    	// Tablespaces matching the UnmanageTablespace wildcard pattern are left alone.
        	    	if(partition.mstrUnmanageTablespace!=null && partition.mstrUnmanageTablespace.length()>0)
        	    	{
        	    		if(WildcardFilter.match(partition.mstrUnmanageTablespace,strTableSpace,true))
        	    			continue;
        	    	}
        	    	
        	    	debugMonitor("Extend tablesace " + strTableSpace );
                    Date dtTableSpace = null;
                    // With $Date in the format, the date is cut from the name as substring(First,
                    // Last), end exclusive. Example: First 3 and Last 11 take the eight characters
                    // at indices 3 to 10 and parse them with TablespaceDateFormat. A name too
                    // short for those positions, or an unparsable date, aborts the run with the
                    // AppException below.
                    if(partition.mstrTablespaceFormat.toUpperCase().indexOf("$DATE")>=0) 
                    {
                		try
                		{
                            SimpleDateFormat fmt = new SimpleDateFormat(partition.mstrTablespaceDateFormat);
                            dtTableSpace = fmt.parse(strTableSpace.substring(partition.miTablespaceFirstDatePos,partition.miTablespaceLastDatePos));

                		} catch (Exception e) {
                			logMonitor("Error tablespace "+strTableSpace+" with format "+partition.mstrTablespaceDateFormat+" start "+partition.miTablespaceFirstDatePos+" and "+partition.miTablespaceLastDatePos);
                			throw new AppException("Could not get tablespace date from tablespace name, please ensure that parameter TablespaceFirstDatePos, TablespaceLastDatePos and TablespaceDateFormat are correct. Error is "+e.getMessage());
                		}
                    } 
        	    	
            	    // StorageStyle adds a date subdirectory: Daily uses yyyyMMdd/, Monthly yyyyMM/
            	    // and Yearly yyyy/, while Directly or any other value adds nothing. The date
            	    // comes from the tablespace name, so it is set only when the format contains
            	    // $Date.
            	    String strCurrentDate = "";
                    if(partition.getStorageStyle().equals("Daily"))
                        strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMMdd") + "/";
                    else if(partition.getStorageStyle().equals("Monthly"))
                        strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMM") + "/";
                    else if(partition.getStorageStyle().equals("Yearly"))
                        strCurrentDate = StringUtil.format(dtTableSpace,"yyyy") + "/";
        	    	// Full datafile path without extension: a directory ending in a slash, the
        	    	// optional date subdirectory, the tablespace name, an underscore and the next
        	    	// free four-digit counter. Example: directory /data1/, style Directly and
        	    	// tablespace TS_A with files 0001 and 0002 present give /data1/TS_A_0003, and
        	    	// .dbf is appended below.
        	    	String strDataFile = getStorageDir(cn,partition.getStorageDir(),partition.getExtendedSize(),miUsedPercent,selectStorageType,stopExtendOnLimited)
        	    		+ strCurrentDate + strTableSpace +
        	    		"_" + getDataFileIndex(cn,strTableSpace,"0000");

            	    // Each low tablespace gets one new datafile of ExtendedSize MB per run,
            	    // whatever the shortfall.
            	    strSQL = "ALTER TABLESPACE " + strTableSpace +
            	        " ADD DATAFILE '" + strDataFile + ".dbf' " +
            	        "SIZE " + String.valueOf(partition.getExtendedSize()) + "M";
            	            	        	    
            	    logMonitor("Start extending tablespace " + strTableSpace);
            	    stmt.executeUpdate(strSQL);
            	    logMonitor("Extending tablespace " + strTableSpace + " completed.\r\n\t" +
        	    		"Data file " + strDataFile + " was created.");
    	    	}        	    
                rs.close();
                
                // Index tablespaces are checked only when the row has an IndexTablespaceFormat.
                if(!partition.mstrIndexTablespaceFormat.equals(""))
                {
                	logMonitor("Start checking index tablespace...");
                    // A simpler test than for data tablespaces: free space in rounded whole MB
                    // below ReservedSize, with neither autoextend headroom nor RemainFileSize
                    // counted. It covers the tablespaces holding any index partition of this
                    // table.
                    strSQL = " SELECT fs.tablespace_name,fs.freespace " +
                             " FROM (SELECT tablespace_name,ROUND(SUM(bytes) / 1048576) totalspace " +
                                   " FROM dba_data_files GROUP BY tablespace_name) df, " +
                            " (SELECT tablespace_name,ROUND(SUM(bytes) / 1048576) freespace " +
                                   " FROM dba_free_space GROUP BY tablespace_name) fs " +
                             " WHERE df.tablespace_name = fs.tablespace_name " +
                             " AND fs.freespace < " + String.valueOf(partition.getReservedSize()) +
                             " AND fs.tablespace_name IN "+
                             	 "(SELECT DISTINCT a.tablespace_name " +
                                    " FROM user_ind_partitions a, user_indexes b" +
                                     " WHERE a.index_name = b.index_name " +
                                     " AND upper(table_name) = upper('" + partition.mstrTableName + "')) " +
                             " ORDER BY fs.tablespace_name";
                    debugMonitor(strSQL);
                    rs = stmt.executeQuery(strSQL);
                    Vector vtIndxTableSpace = new Vector();
                    while(rs.next())
                        vtIndxTableSpace.add(rs.getString(1));
                    rs.close();
                    for(int j = 0;j<vtIndxTableSpace.size();j++)
            	    {
                		String strIndxTableSpace = (String)vtIndxTableSpace.get(j);
                        debugMonitor("Extend index tablespace " + strIndxTableSpace );
                        Date dtIndxTableSpace = null;
                        if(partition.mstrIndexTablespaceFormat.toUpperCase().indexOf("$DATE")>=0)
                        {
                    		try
                    		{
                                SimpleDateFormat fmt = new SimpleDateFormat(partition.mstrIndexTablespaceDateFormat);
                                // Strict parsing rejects out-of-range fields such as month 13
                                // instead of rolling them over.
                                fmt.setLenient(false);
                                dtIndxTableSpace = fmt.parse(strIndxTableSpace.substring(partition.miIndexTablespaceFirstDatePos,partition.miIndexTablespaceLastDatePos));

                    		} catch (Exception e) {
                    			logMonitor("Error index tablespace "+strIndxTableSpace+" with format "+partition.mstrIndexTablespaceDateFormat+" start "+partition.miIndexTablespaceFirstDatePos+" and "+partition.miIndexTablespaceLastDatePos);
                    			throw new AppException("Could not get tablespace date from tablespace name, please ensure that parameter TablespaceFirstDatePos, TablespaceLastDatePos and TablespaceDateFormat are correct. Error is "+e.getMessage());
                    		}

                        }
                	    
                	    String strCurrentDate = "";
                        if(partition.getStorageStyle().equals("Daily"))
                            strCurrentDate = StringUtil.format(dtIndxTableSpace,"yyyyMMdd") + "/";
                        else if(partition.getStorageStyle().equals("Monthly"))
                            strCurrentDate = StringUtil.format(dtIndxTableSpace,"yyyyMM") + "/";
                        else if(partition.getStorageStyle().equals("Yearly"))
                            strCurrentDate = StringUtil.format(dtIndxTableSpace,"yyyy") + "/";
            	    	String strDataFile = getStorageDir(cn,partition.getStorageDir(),partition.getExtendedSize(),miUsedPercent,selectStorageType,stopExtendOnLimited)
            	    		+ strCurrentDate + strIndxTableSpace +
            	    		"_" + getDataFileIndex(cn,strIndxTableSpace,"0000");
            	    	
                	    strSQL = "ALTER TABLESPACE " + strIndxTableSpace +
        	    	        " ADD DATAFILE '" + strDataFile + ".dbf' " +
        	    	        "SIZE " + String.valueOf(partition.getExtendedSize()/2) + "M";
                	    logMonitor("Start extending index tablespace " + strIndxTableSpace );
    	    	    	stmt.executeUpdate(strSQL);
        	    	    logMonitor("Extending tablespace " + strIndxTableSpace + " completed.\r\n\t" +
            	    		"Data file " + strDataFile + " was created.");            	    	    	
            	    }
                }
                
                
                debugMonitor("Get last partition");
                // Reads the upper bound of the highest-positioned partition as the text of its
                // bound expression. No row means the table is not partitioned, and the loop below
                // never starts.
                strSQL = "SELECT HIGH_VALUE FROM USER_TAB_PARTITIONS TP " +
                    "WHERE PARTITION_POSITION=(SELECT MAX(PARTITION_POSITION) FROM USER_TAB_PARTITIONS TP1 " +
                        "WHERE TP1.TABLE_NAME=TP.TABLE_NAME) " +
                    "AND UPPER(TP.TABLE_NAME)=UPPER('" + partition.mstrTableName + "')";
                rs = stmt.executeQuery(strSQL);
                debugMonitor("Get last partition high value");
                debugMonitor(strSQL);
                
                String strHighValue = "";
                if(rs.next())
                    strHighValue = rs.getString(1);
                rs.close();
                if(strHighValue.length()==0)
                	logMonitor("Table '" + partition.mstrTableName + "' isn't a partition table");
                
                Date dtTableSpace = null;
                // Each pass lets Oracle evaluate the current bound plus one period. If that next
                // bound is at or before SYSDATE plus ReservedDate days, the row returns the next
                // bound as TO_DATE expression text and the current bound as yyyyMMddHHmmss;
                // otherwise no row comes back and the loop ends. Example for Daily with
                // ReservedDate 3, run after midnight when the last bound is today's midnight:
                // bounds for the next three midnights are added, and the fourth fails the test.
                while(strHighValue.length()>0)
                {
                    debugMonitor("Checking partition");
                    // Hourly adds 1/24 day, Daily one day and Monthly one month; any other
                    // PartitionType, Yearly included, adds twelve months.
                    if(partition.mstrPartitionType.equals("Hourly"))
                        strSQL = "SELECT 'TO_DATE(' || TO_CHAR(" + strHighValue + " + 1/24,'YYYYMMDDHH24') || ',''YYYYMMDDHH24'')'," +
                                "TO_CHAR(" + strHighValue + ",'YYYYMMDDHH24MISS') " +
                                "FROM DUAL WHERE (" + strHighValue + " + 1/24)<=(SYSDATE + " + partition.getReservedDate() + ")";
                    else if(partition.mstrPartitionType.equals("Daily"))
                        strSQL = "SELECT 'TO_DATE(' || TO_CHAR(" + strHighValue + " + 1,'YYYYMMDD') || ',''YYYYMMDD'')'," +
                                "TO_CHAR(" + strHighValue + ",'YYYYMMDDHH24MISS') " +
                                "FROM DUAL WHERE (" + strHighValue + " + 1)<=(SYSDATE + " + partition.getReservedDate() + ")";
                    else if(partition.mstrPartitionType.equals("Monthly"))
                        strSQL = "SELECT 'TO_DATE(' || TO_CHAR(ADD_MONTHS(" + strHighValue + ",1),'YYYYMMDD') || ',''YYYYMMDD'')'," +
                                "TO_CHAR(" + strHighValue + ",'YYYYMMDDHH24MISS') " +
                                "FROM DUAL WHERE ADD_MONTHS(" + strHighValue + ",1)<=(SYSDATE + " + partition.getReservedDate() + ")";
                    else
                        strSQL = "SELECT 'TO_DATE(' || TO_CHAR(ADD_MONTHS(" + strHighValue + ",12),'YYYYMMDD') || ',''YYYYMMDD'')'," +
                                "TO_CHAR(" + strHighValue + ",'YYYYMMDDHH24MISS') " +
                                "FROM DUAL WHERE ADD_MONTHS(" + strHighValue + ",12)<=(SYSDATE + " + partition.getReservedDate() + ")";
                    
                    debugMonitor("HighValue = " + strHighValue);
                    debugMonitor(strSQL);
                    rs = stmt.executeQuery(strSQL);
                    if(rs.next())
                    {
                        // The next bound becomes the current one for the following pass, so
                        // partitions are added one after another without gaps.
                        strHighValue = rs.getString(1);
                        
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                        fmt.setLenient(false);
                        // The new partition is dated and named by its lower bound, the previous
                        // high value, not by its own upper bound.
                        dtTableSpace = fmt.parse(rs.getString(2));
                    }
                    else
                        strHighValue = "";
                    rs.close();
                    
                    /* Create partition and tablespace */
                    if(strHighValue.length()>0)
                    {                    
                    	/* Create tablespace */
                    	String strTablespaceName = formatTablespaceName(partition.mstrTablespaceFormat,
                    			                                        dtTableSpace,
                    			                                        partition.mstrTablespaceDateFormat,
                    			                                        partition.mstrTableName,
                    			                                        partition.mstrCustomTablespaceFormat);
                    	boolean bExist = false;
                    	strSQL = "SELECT 1 FROM USER_TABLESPACES " +
                    			"WHERE UPPER(TABLESPACE_NAME)=UPPER('" + strTablespaceName + "')";
                    	rs = stmt.executeQuery(strSQL);
                    	if(rs.next())
                    		bExist = true;
                    	rs.close();
                    	if(!bExist)
                    	{
                    	    String strCurrentDate = "";
                            if(partition.getStorageStyle().equals("Daily"))
                                strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMMdd") + "/";
                            else if(partition.getStorageStyle().equals("Monthly"))
                                strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMM") + "/";
                            else if(partition.getStorageStyle().equals("Yearly"))
                                strCurrentDate = StringUtil.format(dtTableSpace,"yyyy") + "/";
                            
                    		debugMonitor("Create tablespace");
                    		String strDataFile = getStorageDir(cn,partition.getStorageDir(),partition.getExtendedSize(),miUsedPercent,selectStorageType,stopExtendOnLimited)
                    			 + strCurrentDate + strTablespaceName+
                    			"_" + getDataFileIndex(cn,strTablespaceName,"0000");
                    		strSQL = "CREATE TABLESPACE " + strTablespaceName +
                    		         " DEFAULT STORAGE" +
                    		         " (INITIAL 10M NEXT 10M MAXEXTENTS UNLIMITED)" +
                    		         " DATAFILE '" + strDataFile + ".dbf' SIZE " + String.valueOf(partition.getExtendedSize()) + "M";
                    		
                    	    stmt.executeUpdate(strSQL);                    		
                    	    logMonitor("Creating table space " + strTablespaceName + " completed");
                    	}


                        // Stays null without an IndexTablespaceFormat; the index rebuild block
                        // below runs under the same condition, so it never sees null.
                        String strIndexTablspaceName = null;
        	            if(!partition.mstrIndexTablespaceFormat.equals("")) 
        	            {
                                strIndexTablspaceName = formatTablespaceName(partition.mstrIndexTablespaceFormat,
                			                                                   dtTableSpace,
                			                                                   partition.mstrIndexTablespaceDateFormat,
                			                                                   partition.mstrTableName,
                			                                                   partition.mstrCustomTablespaceFormat);
                	    	bExist = false;
                	    	strSQL = "SELECT 1 FROM USER_TABLESPACES " +
                	    			"WHERE UPPER(TABLESPACE_NAME)=UPPER('" + strIndexTablspaceName + "')";
                	    	rs = stmt.executeQuery(strSQL);
                	    	if(rs.next())
                	    		bExist = true;
                	    	rs.close();
                	    	if(!bExist)
                	    	{
                	    	    String strCurrentDate = "";
                                if(partition.getStorageStyle().equals("Daily"))
                                    strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMMdd") + "/";
                                else if(partition.getStorageStyle().equals("Monthly"))
                                    strCurrentDate = StringUtil.format(dtTableSpace,"yyyyMM") + "/";
                                else if(partition.getStorageStyle().equals("Yearly"))
                                    strCurrentDate = StringUtil.format(dtTableSpace,"yyyy") + "/";
                    		    
                	    		debugMonitor("Create tablespace");
                	    		String strDataFile = getStorageDir(cn,partition.getStorageDir(),partition.getExtendedSize(),miUsedPercent, selectStorageType,stopExtendOnLimited)
                	    			 + strCurrentDate + strIndexTablspaceName +
                	    			"_" + getDataFileIndex(cn,strIndexTablspaceName,"0000");
                	    		strSQL = "CREATE TABLESPACE " + strIndexTablspaceName +
                	    		         " DEFAULT STORAGE" +
                	    		         " (INITIAL 10M NEXT 10M MAXEXTENTS UNLIMITED)" +
                	    		         " DATAFILE '" + strDataFile + ".dbf' SIZE " + String.valueOf(partition.getExtendedSize()/2)+ "M";
                	    		
                	    	    stmt.executeUpdate(strSQL);                    		
                	    	    logMonitor("Creating table space " + strIndexTablspaceName + " completed");
                	    	}        	                    	                    
        	           }
                        
            	    	// The partition name comes from PartitionFormat, followed by the suffix
            	    	// that getPartitionIndex returns when probing the table's partitions with
            	    	// the tablespace name as the base.
            	    	String strPartition = formatPartitionName(partition.mstrPartitionFormat,
            			                                          dtTableSpace,
            			                                          partition.mstrPartitionDateFormat,
            			                                          partition.mstrTableName,
            			                                          strTablespaceName) +
            			                    getPartitionIndex(cn, partition.mstrTableName, strTablespaceName);
            	    	logMonitor("Start creating partition " + strPartition + " for table " + partition.mstrTableName);
                        // The partition holds rows below the new bound and lives in the data
                        // tablespace just ensured.
                        strSQL = " ALTER TABLE " + partition.mstrTableName +
                                 " ADD PARTITION " + strPartition +
                                 " VALUES LESS THAN (" + strHighValue + ")" +
                                 " STORAGE (INITIAL 2M NEXT 2M MAXEXTENTS UNLIMITED)" +
                                 " TABLESPACE " + strTablespaceName;
                        stmt.executeUpdate(strSQL);
                        logMonitor("Creating partition " + strPartition + " for table " + partition.mstrTableName + " completed");
            	    	
                        // Oracle places the new local index partitions by its own defaults, so
                        // with an index tablespace configured each one is rebuilt there.
                        // SUBPARTITION_COUNT tells whether the table partition is composite, which
                        // decides between rebuilding subpartitions and rebuilding partitions.
                        if(!partition.mstrIndexTablespaceFormat.equals(""))
                        {
                            //Check existing of sub partition
                            strSQL = "SELECT SUBPARTITION_COUNT FROM user_tab_partitions WHERE upper(TABLE_NAME) = upper('" + partition.mstrTableName + 
                                	"') AND upper(partition_name) = upper('" + strPartition + "')";
                            
                            rs = stmt.executeQuery(strSQL);

                            int iCount = 0;
                            // No row leaves iCount at 0, so the plain partition query is used.
                            if(rs.next())
                            {
                            	iCount = rs.getInt(1);
                            }
                            rs.close();

                            //This partition is actually SUBPARTITIONED
                            if(iCount>0)
                            {                                	
                            	// Lists every index subpartition of this table's indexes under the
                            	// new partition name, one row per subpartition.
                            	strSQL = " SELECT a.index_name,SUBPARTITION_NAME FROM user_ind_partitions a,user_ind_subpartitions b" +
                                	 " WHERE a.index_name = b.index_name AND a.index_name IN " +
                                	 "(SELECT DISTINCT index_name FROM user_indexes WHERE UPPER (table_name) = UPPER ('" + partition.mstrTableName + "'))" +
                                	 " AND UPPER (a.PARTITION_NAME) = UPPER ('" + strPartition + "')" +
                                	 " AND UPPER (b.PARTITION_NAME) = UPPER ('" + strPartition + "')";
                            }                                
                            //This partition is actually NOT subpartitioned
                            else
                            {         
                            	strSQL = " SELECT a.index_name FROM user_ind_partitions a" +
                                	 " WHERE a.index_name IN " +
                                	 "(SELECT DISTINCT index_name FROM user_indexes WHERE UPPER (table_name) = UPPER ('" + partition.mstrTableName + "'))" +
                                	 " AND UPPER (a.PARTITION_NAME) = UPPER ('" + strPartition + "')";
                            }

                            rs = stmt.executeQuery(strSQL);
                            String strRebuildIndx = null;
                            String strIndexName = null;
                            String strSubPartitionName = null;
                            Vector vtIndexName = new Vector();
                            //Rebuild each index (sub)partition into the index tablespace
                            while(rs.next())
                            {
                            	strIndexName = rs.getString(1);
                            	//Has subpartition
                            	if(iCount>0)
                            	{
                            		// Each index name is gathered once, so default attributes can
                            		// be changed per index after all its subpartitions are
                            		// rebuilt.
                            		if(!vtIndexName.contains(strIndexName))
                            			vtIndexName.add(strIndexName);
                                    strSubPartitionName = rs.getString(2);

                            		strRebuildIndx = "ALTER INDEX " + strIndexName + " REBUILD" +	
                            						" SUBPARTITION " + strSubPartitionName + 
                            						" TABLESPACE " + strIndexTablspaceName;
                            		// Runs on stmtIndex because rs is still open on stmt.
                            		stmtIndex.executeUpdate(strRebuildIndx);
                                    logMonitor("\tRebuilding INDEX " + strIndexName + " subpartition " + strSubPartitionName + " completed");
                            	}
                            	//No subpartition
                            	else
                            	{
                            		strRebuildIndx = "ALTER INDEX " + strIndexName + " REBUILD" +
                            						" PARTITION " + strPartition + 
                            						" TABLESPACE " + strIndexTablspaceName;
                            		stmtIndex.executeUpdate(strRebuildIndx);
                                    logMonitor("\tRebuilding INDEX " + strIndexName + " completed");	                            		
                            	}
                            }

                            // Sets the index partition's default tablespace and NOLOGGING so
                            // subpartitions added to it later land in the index tablespace too;
                            // the list is filled only in the subpartitioned case.
                            for(int i = 0;i<vtIndexName.size();i++)
                            {
                            	strRebuildIndx = "ALTER INDEX " + vtIndexName.get(i) + 
                            					" MODIFY DEFAULT ATTRIBUTES" +
                            					" FOR PARTITION " + strPartition +
                            					" NOLOGGING" +
                            					" TABLESPACE " + strIndexTablspaceName;
                            	stmtIndex.executeUpdate(strRebuildIndx);
                            	logMonitor("\rModify INDEX " + vtIndexName.get(i) + " completed");
                            }                                
                            rs.close();
                        }
                    }
                }
    	    }
            // The finally block releases the statements, the connection and the pool on every
            // exit, including when an exception ends the loop early.
            stmt.close();
            stmtIndex.close();
            logMonitor("Finish checking tablespace and partition");
        }
        finally
        {
            Database.closeObject(stmt);
            Database.closeObject(stmtIndex);
            Database.closeObject(cn);
            dbParameter.closePool(this);
        }
    }
    
    /**
     * Picks a directory with the chosen strategy and makes sure it ends with a slash, so callers
     * can append a subdirectory or file name; for example, /data1 becomes /data1/. An empty pick,
     * meaning no directory passed the checks, raises IOException, so the DDL needing the file is
     * never issued.
     */
    protected String getStorageDir(Connection cn, 
    		       String strStorageDir,
    		       int iExtendedSize,
    		       int iLimitUsedPercent, 
    		       SELECT_STORAGE_TYPE _type,
    		       boolean stopExtendOnLimited)
        throws Exception
    {
        String strUsedStorage = "";
        
        switch(_type) {
        case LOWER_FREESIZE:
        	strUsedStorage = getStorageDirMin(cn,strStorageDir,iExtendedSize,iLimitUsedPercent, stopExtendOnLimited);
        	break;
        // The ROUND case continues into default, which does nothing further.
        case ROUND:
        	strUsedStorage = getStorageDirRound(cn,strStorageDir,iExtendedSize,iLimitUsedPercent, stopExtendOnLimited);
        default:
        	break;
        }
        
        if(strUsedStorage.equals(""))
            throw new IOException("Can't find satisfied storage");
        if(strUsedStorage.charAt(strUsedStorage.length()-1)!='/')
            strUsedStorage = strUsedStorage + "/";
        return strUsedStorage;
    }
    
    /**
     * Queries the detector for each comma-separated directory, storing free space in whole MB
     * (kilobytes divided by 1024, truncated) and used percent, and logs both. Example with limit
     * 90: A at 95% and B at 60% give [B]; A at 95% and B at 92% give an IOException when
     * stopExtendOnLimited is true, else [A, B]. An empty directory list makes 0 equal 0 and takes
     * the all-over branch.
     */
    public List<StorageCapacityDetector.StorageInfo> getListStorage(Connection cn, String strStorageDir, int iLimitUsedPercent, boolean stopExtendOnLimited)
    	    throws Exception
    {
    	List<StorageCapacityDetector.StorageInfo> ls = new ArrayList<StorageCapacityDetector.StorageInfo>();
    	
        Vector<String> vtStorateDir = StringUtil.toStringVector(strStorageDir,",");

        int iOverLimited = 0;
        for(String storageDir : vtStorateDir) {
        	StorageCapacityDetector.StorageInfo si = new StorageCapacityDetector.StorageInfo();
        	si.directory = storageDir;
        	si.freeSize = capacityDetector.freeSpaceKb(this,cn,storageDir)/1024L;
        	si.usedPercent = capacityDetector.getUsedPercent(this,cn,storageDir);
        	logMonitor(storageDir + " " + si.freeSize + " " + si.usedPercent);
        	
        	ls.add(si);
        	
        	if(si.usedPercent>=iLimitUsedPercent) iOverLimited++;
        }
        
        if(iOverLimited == ls.size()) { //all storage overlimited
        	if(stopExtendOnLimited) {
        		throw new IOException("All storage excceed limited amount");
        	}
        	else {
        		return ls;
        	}
        }
        else {
        	//remove overlimited storage
        	for(int i=ls.size()-1;i>=0;i--) {
        		StorageCapacityDetector.StorageInfo si = ls.get(i);
                if(si.usedPercent>=iLimitUsedPercent) ls.remove(i);
        	}
        }
        
        return ls;
    }
    
    /**
     * Returns the directory with the most free MB among those getListStorage keeps, counting only
     * ones with strictly more free MB than the file size; ties keep the earlier directory. Example
     * with ExtendedSize 1000: A 1500, B 3000 and C 800 give B; if every directory has 1000 or
     * less, the result is empty.
     */
    protected String getStorageDirMin(Connection cn, String strStorageDir,int iExtendedSize,int iLimitUsedPercent, boolean stopExtendOnLimited)
        throws Exception
    {
        String strUsedStorage = "";
        
        long lMaxFreeSize = 0;

        for(StorageCapacityDetector.StorageInfo si : getListStorage(cn,strStorageDir,iLimitUsedPercent, stopExtendOnLimited)) {
        	if(   si.freeSize>iExtendedSize 
        	   && si.freeSize>lMaxFreeSize) {
        		strUsedStorage = si.directory;
        		lMaxFreeSize = si.freeSize;
        	}
        }
        
        return strUsedStorage;
    }
    
    /**
     * Round-robin over the configured directory list that remembers the last pick in the
     * LastStorage parameter and persists it with storeConfig, so the rotation carries over to
     * later runs. Example: directories A, B and C with LastStorage B are tried as C, then A, then
     * B.
     */
    protected String getStorageDirRound(Connection cn, String strStorageDir,int iExtendedSize,int iLimitUsedPercent, boolean stopExtendOnLimited)
            throws Exception
    {
        String strLastStorage = StringUtil.nvl(getParameter("LastStorage"),"");
        String strUsedStorage = "";
        Vector<String> vtStorateDir = StringUtil.toStringVector(strStorageDir,",");

        // When LastStorage is not in the list, as on a first run or after the list changed, this
        // falls back to the roomiest directory and saves that as the new starting point.
        int index = vtStorateDir.indexOf(strLastStorage); 
        if(index == -1) {
        	strUsedStorage = getStorageDirMin(cn,strStorageDir,iExtendedSize,iLimitUsedPercent, stopExtendOnLimited);
        	setParameter("LastStorage", strUsedStorage);
        	storeConfig();
        	return  strUsedStorage;
        }
        
        int iOldIndex = index;
        List<StorageCapacityDetector.StorageInfo> lsStorageInfo = getListStorage(cn,strStorageDir,iLimitUsedPercent, stopExtendOnLimited);
        // Walks the directories after the remembered one, wrapping to index 0, and ends with the
        // remembered one. The first that is still in the (limit-filtered) list and has more free
        // MB than ExtendedSize is used and saved as LastStorage.
        do {
        	index++;
        	if(index>=vtStorateDir.size()) index = 0;
        	for(StorageCapacityDetector.StorageInfo si : lsStorageInfo)
        		if(si.directory.equals(vtStorateDir.get(index)) && si.freeSize>iExtendedSize)
        			strUsedStorage = si.directory;
        } while(strUsedStorage.equals("") && index!=iOldIndex);
        
        // LastStorage is left unchanged when no directory qualifies, and getStorageDir then
        // throws.
        if(!strUsedStorage.equals("")) {
        	setParameter("LastStorage", strUsedStorage);
        	storeConfig();
        }
        return strUsedStorage;
    }
    
    /**
     * Fills the placeholders of a tablespace format: $Date (any case) with the date in
     * strDateFormat, $TableName (any case) with the table name, and $Custom with the value of a
     * Java expression over date and table_name when one is configured. Example: format
     * TS_$TableName_$Custom, table SALES, expression (date.getMonth()+1)%3 and an April date give
     * TS_SALES_1. The expression is compiled anew on each call.
     */
    protected String formatTablespaceName(String strFormat,Date dt,String strDateFormat,String strTableName, String custom)
        throws Exception
    {
        String strReturn = strFormat;
    	if(strReturn.toUpperCase().indexOf("$DATE")>=0)
            strReturn = StringUtil.replaceAllIgnoreCase(strReturn,"$Date",StringUtil.format(dt,strDateFormat));
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn,"$TableName",strTableName);
        if(custom != null && custom.length()>0)
        {
            IExpressionEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory().newExpressionEvaluator();
            cbe.setParameters(new String[] {"date","table_name"},
                              new Class[] {Date.class,String.class});
            cbe.cook(custom);
            
            Object ret = cbe.evaluate(new Object[] { dt, strTableName });
            
            // String.valueOf turns any result, null included, into text.
            strReturn = StringUtil.replaceAllIgnoreCase(strReturn,"$Custom",String.valueOf(ret));            
        }
        return strReturn;
    }
    
    /**
     * Fills $Date, $TableName and $TablespaceName in the partition format. Unlike
     * formatTablespaceName, the replacement is case-sensitive, and StringUtil.format is called for
     * $Date even when the format does not contain it.
     */
    protected String formatPartitionName(String strFormat,Date dt,String strDateFormat,String strTableName
                                         ,String strTablespaceName)
        throws Exception
    {
        String strReturn = strFormat;
        strReturn = StringUtil.replaceAll(strReturn,"$Date",StringUtil.format(dt,strDateFormat));
        strReturn = StringUtil.replaceAll(strReturn,"$TableName",strTableName);
        strReturn = StringUtil.replaceAll(strReturn,"$TablespaceName",strTablespaceName);
        return strReturn;
    }
    
    /**
     * Two-step holder: fillParameter keeps the raw PartitionSetting rows, and validateParameter
     * checks them and replaces the Partition array. Starting from an empty array makes count()
     * return 0 until then.
     */
    private static class PartitionInfo
    {
        private Vector mvtPartitionSetting;
        private Partition[] partitionSetting = new Partition[] {};
        
        /**
         * Declares the PartitionSetting table. Column order is a contract: validateParameter reads
         * each row Vector by position, from 0 for TableName to 19 for CustomTablespaceFormat, so
         * inserting or reordering a column here shifts every later index there.
         */
        public void getParameterDefinition(GatewayPartitionGenerator2 thread,Vector vtReturn)
        {
            Vector<ThreadParameter> vtDefinition = new Vector<ThreadParameter>();
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("TableName","",2,
                                                          "256","Table to generate partition","0"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("PartitionType","",4,
                                                          new String[] { "Hourly","Daily","Monthly","Yearly" },"","1"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("PartitionFormat","",2,
                                                          "256","Format of partition name, can use $Date, " +
                                                            "$TablespaceName, $TableName as parameter","2"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("PartitionDateFormat","",2,
                                                          "256","Format of $Date for partition name","3"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("TablespaceFormat","",2,
                                                          "256","Format of tablespace name, can use $Date, " +
                                                            "$TableName as parameter","4"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("TablespaceDateFormat","",2,
                                                          "256","Format of $Date for tablespace name","5"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("TablespaceFirstDatePos","",1,
                                                          "99","First position of $Date in tablespace name","6"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("TablespaceLastDatePos","",1,
                                                          "99","Last position of $Date in tablespace name","7"));

	    vtDefinition.add(GatewayPartitionGenerator2.createParameter("IndexTablespaceFormat","",2,
                                                          "256","Format of index tablespace name, can use $Date, " +
                                                            "$TableName as parameter","8"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("IndexTablespaceDateFormat","",2,
                                                          "256","Format of $Date for index tablespace name","9"));
		vtDefinition.add(GatewayPartitionGenerator2.createParameter("IndexTablespaceFirstDatePos","",1,
                                                          "99","First position of $Date in index tablespace name","10"));

            vtDefinition.add(GatewayPartitionGenerator2.createParameter("IndexTablespaceLastDatePos","",1,
                                                          "99","Last position of $Date in index tablespace name","11"));
	    

            vtDefinition.add(GatewayPartitionGenerator2.createParameter("StorageDir","",2,
                                                          "256","Path to directory contain data file (usually is root dir)"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("StorageStyle","",4,
                                                          new String[] { "Directly","Daily","Monthly","Yearly" },""));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("ExtendedSize","",1,"99999",
                                                          "Size of extending data file (in MB)"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("RemainFileSize","",1,"99999",
                                                          "Remain size of each data file (In MB)"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("ReservedSize","",1,"99999",
                    "If size of a table space less than this value (in MB), it will be extended automatically"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("ReservedDate","",1,"99999",
                    "Number of day partition will be automatically generated before the partition date"));
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("UnmanageTablespace","",2,"999"));
            
            vtDefinition.add(GatewayPartitionGenerator2.createParameter("CustomTablespaceFormat","",2,"999"));
            

            vtReturn.add(GatewayPartitionGenerator2.createParameter("PartitionSetting","",6,
                                                          vtDefinition,
                                                          "Contain partition information"));
        }
        
        public void fillParameter(GatewayPartitionGenerator2 thread) throws AppException
        {
            // Anything that is not a Vector, including a missing value, becomes an empty list,
            // which yields zero partitions.
            Object obj = thread.getParameter("PartitionSetting");
            if(obj==null || !(obj instanceof Vector))
                mvtPartitionSetting = new Vector();
            else
                mvtPartitionSetting = (Vector)obj;            
            if(mvtPartitionSetting==null)
            {
                mvtPartitionSetting = new Vector();
                return;
            }
            
            
        }

        
        
        /**
         * The first pass checks every row: TableName must be unique, compared with equals so case
         * matters, and when a format contains $Date its last date position must exceed its first.
         * The second pass builds Partition objects into a temporary array that replaces
         * partitionSetting only at the end, so a failing row leaves the previous array in use.
         * Each row needs at least 20 elements.
         */
        public void validateParameter(GatewayPartitionGenerator2 thread)
            throws Exception
        {
            if(mvtPartitionSetting==null)
                return;
            
            /* Add unique validate */
            Vector vtUnique = new Vector();
            for(int iIndex = 0;iIndex<mvtPartitionSetting.size();iIndex++)
            {
                Vector vtRow = (Vector)mvtPartitionSetting.get(iIndex);
                if(vtUnique.indexOf(vtRow.get(0))>=0)
                    throw new AppException("MELDEVEL-00010",
                                           "PartitionManager.validateParameter",
                                           "PartitionSetting.TableName");
                vtUnique.add(vtRow.get(0));
                
                String strTablespaceFrm = GatewayPartitionGenerator2.loadString("PartitionSetting.TablespaceFormat",
                        (String)vtRow.get(4));
	        if(strTablespaceFrm.toUpperCase().indexOf("$DATE")>=0)
        	{
	                int iTablespaceFirstDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.TablespaceFirstDatePos",
        	                (String)vtRow.get(6));
                	int iTablespaceLastDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.TablespaceLastDatePos",
                        	(String)vtRow.get(7));

	                // Equal or reversed positions would give an empty or failing substring when
	                // processSession cuts the date out of tablespace names.
	                if(iTablespaceLastDatePos<=iTablespaceFirstDatePos)
        	            throw new AppException("MELDEVEL-00003",
                        	                   "PartitionManager.validateParameter",
                            	               "PartitionSetting.TablespaceLastDatePos," +
                                    	       "PartitionSetting.TablespaceFirstDatePos");
	        }

		/*check valid index tablespace*/
		String strTemp = StringUtil.nvl(vtRow.get(8),"");
		// An empty IndexTablespaceFormat turns off index handling, so its date positions are not
		// checked.
		if(!strTemp.equals(""))
		{
		       String strIndxTablespaceFrm = GatewayPartitionGenerator2.loadString("PartitionSetting.IndexTablespaceFormat",
               	                StringUtil.nvl(vtRow.get(8),""));
	        	if(strIndxTablespaceFrm.toUpperCase().indexOf("$DATE")>=0)
        		{
	                int iTablespaceFirstDatePos = ParameterUtil.loadUnsignedInteger("PartitionSetting.IndexTablespaceFirstDatePos",
        	                (String)vtRow.get(10));
                	int iTablespaceLastDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.IndexTablespaceLastDatePos",
                        	(String)vtRow.get(11));

	                if(iTablespaceLastDatePos<=iTablespaceFirstDatePos)
        	            throw new AppException("MELDEVEL-00003",
                        	                   "PartitionManager.validateParameter",
                            	               "PartitionSetting.IndexTablespaceLastDatePos," +
                                    	       "PartitionSetting.IndexTablespaceFirstDatePos");
	        	}
		}

            }
            
            Partition[] tempPart = new Partition[mvtPartitionSetting.size()];
            for(int i=0;i<tempPart.length;i++)
            {
                Vector vtRow = (Vector)mvtPartitionSetting.get(i);
                Partition part = new Partition(thread);
                tempPart[i] = part;
                part.mstrTableName = GatewayPartitionGenerator2.loadString("PartitionSetting.TableName",
                                                         (String)vtRow.get(0));
                part.mstrPartitionType = GatewayPartitionGenerator2.loadString("PartitionSetting.PartitionType",
                                                             (String)vtRow.get(1));
                part.mstrPartitionFormat = GatewayPartitionGenerator2.loadString("PartitionSetting.PartitionFormat",
                                                               (String)vtRow.get(2));
                part.mstrPartitionDateFormat = GatewayPartitionGenerator2.loadString("PartitionSetting.PartitionDateFormat",
                                                                   (String)vtRow.get(3));
                part.mstrTablespaceFormat = GatewayPartitionGenerator2.loadString("PartitionSetting.TablespaceFormat",
                                                                (String)vtRow.get(4));
	        // The date format and positions are read only when the format has $Date; otherwise
	        // they keep their field defaults and the name is never parsed.
	        if(part.mstrTablespaceFormat.toUpperCase().indexOf("$DATE")>=0)
        	{
                	part.mstrTablespaceDateFormat = GatewayPartitionGenerator2.loadString("PartitionSetting.TablespaceDateFormat",
                        	                (String)vtRow.get(5));
                	part.miTablespaceFirstDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.TablespaceFirstDatePos",
                        	        (String)vtRow.get(6));
                	part.miTablespaceLastDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.TablespaceLastDatePos",
                        	                (String)vtRow.get(7));
	        }

		part.mstrIndexTablespaceFormat = StringUtil.nvl(thread.getParameter("PartitionSetting.IndexTablespaceFormat"),(String)vtRow.get(8));
		// Empty means no index tablespace, and processSession then skips the index checks, the
		// index tablespace creation and the index rebuilds for this table.
		if(!part.mstrIndexTablespaceFormat.equals(""))
		{

                	part.mstrIndexTablespaceFormat = GatewayPartitionGenerator2.loadString("PartitionSetting.IndexTablespaceFormat",
                        	                                       StringUtil.nvl(vtRow.get(8),""));

			if(part.mstrIndexTablespaceFormat.toUpperCase().indexOf("$DATE")>=0)
	        	{
                        	part.mstrIndexTablespaceDateFormat = ParameterUtil.loadString("PartitionSetting.IndexTablespaceDateFormat",
                                	                        (String)vtRow.get(9));
	                	part.miIndexTablespaceFirstDatePos = ParameterUtil.loadUnsignedInteger("PartitionSetting.IndexTablespaceFirstDatePos",
        	        	                (String)vtRow.get(10));
	                	part.miIndexTablespaceLastDatePos = GatewayPartitionGenerator2.loadUnsignedInteger("PartitionSetting.IndexTablespaceLastDatePos",
        	                	          (String)vtRow.get(11));
	        	}
		}


	        // Storage and size settings come from the row's columns when set (a StorageDir list
	        // need not exist on this host, e.g. ASM disk groups). Otherwise the Partition keeps its
	        // sentinel and its getters fall back to the owner's defaults.
	        if(StringUtil.nvl(vtRow.get(12),"").length()>0)
                	part.mstrStorageDir = ParameterUtil.loadDirectory("PartitionSetting.StorageDir",(String)vtRow.get(12),false,false);
                // Copied as text; empty means getStorageStyle returns the thread-wide style.
                part.mstrStorageStyle = StringUtil.nvl(vtRow.get(13),"");
                if(StringUtil.nvl(vtRow.get(14),"").length()>0)
                	part.miExtendedSize = ParameterUtil.loadUnsignedInteger("PartitionSetting.ExtendedSize",(String)vtRow.get(14));
                if(StringUtil.nvl(vtRow.get(15),"").length()>0)
        	        part.miRemainFileSize = ParameterUtil.loadUnsignedInteger("PartitionSetting.RemainFileSize",(String)vtRow.get(15));
                if(StringUtil.nvl(vtRow.get(16),"").length()>0)
        	        part.miReservedSize = ParameterUtil.loadUnsignedInteger("PartitionSetting.ReservedSize",(String)vtRow.get(16));
                // Parsed as an unsigned integer to validate it, then kept as text for the SQL.
                if(StringUtil.nvl(vtRow.get(17),"").length()>0)
                    part.mstrReservedDate = String.valueOf(ParameterUtil.loadUnsignedInteger("PartitionSetting.ReservedDate",(String)vtRow.get(17)));
                
                // Null becomes empty, so processSession skips wildcard matching and
                // formatTablespaceName skips the expression.
                part.mstrUnmanageTablespace = StringUtil.nvl(vtRow.get(18),"");
                part.mstrCustomTablespaceFormat = StringUtil.nvl(vtRow.get(19),"");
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
    
    /* Information of a partition */
    private static class Partition
    {
        /**
         * Back-reference the getters below use to reach the thread-wide defaults.
         */
        private GatewayPartitionGenerator2 mOwner;
        private String mstrTableName;
        private String mstrPartitionType;
        private String mstrPartitionFormat;
        private String mstrPartitionDateFormat;
        private String mstrUnmanageTablespace;
        private String mstrTablespaceFormat;
        private String mstrTablespaceDateFormat;
        private int miTablespaceFirstDatePos;
        private int miTablespaceLastDatePos;
	private String mstrIndexTablespaceFormat = "";
        private String mstrIndexTablespaceDateFormat;
        private int miIndexTablespaceFirstDatePos;
        private int miIndexTablespaceLastDatePos;
        /**
         * Empty string and -1 are sentinels meaning the row left the setting blank, and each
         * getter then returns the owner's thread-wide value. Example: a row with ExtendedSize
         * blank keeps -1, so getExtendedSize returns the thread-wide ExtendedSize.
         */
        private String mstrStorageDir = "";
        private String mstrStorageStyle = "";
        private int miExtendedSize = -1;
        private int miRemainFileSize = -1;
        private int miReservedSize = -1;
        private String mstrReservedDate = "";
        private String mstrCustomTablespaceFormat;
        
        public Partition(GatewayPartitionGenerator2 owner)
        {
            mOwner = owner;
        }
        
        /**
         * Getters resolve each setting on every call, so thread-wide defaults loaded after this
         * Partition was built still apply while its own value is unset.
         */
        public String getStorageDir()
        {
            if(mstrStorageDir.equals(""))
                return mOwner.mstrDefaultStorageDir;
            return mstrStorageDir;
        }
        public String getStorageStyle()
        {
            if(mstrStorageStyle.equals(""))
                return mOwner.mstrDefaultStorageStyle;
            return mstrStorageStyle;
        }
        public String getReservedDate()
        {
            if(mstrReservedDate.equals(""))
                return mOwner.mstrDefaultReservedDate;
            return mstrReservedDate;
        }
        public int getExtendedSize()
        {
            if(miExtendedSize==-1)
                return mOwner.miDefaultExtendedSize;
            return miExtendedSize;
        }
        public int getRemainFileSize()
        {
            if(miRemainFileSize==-1)
                return mOwner.miDefaultRemainFileSize;
            return miRemainFileSize;
        }
        public int getReservedSize()
        {
            if(miReservedSize==-1)
                return mOwner.miDefaultReservedSize;
            return miReservedSize;
        }
    }
}
