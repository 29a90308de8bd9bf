/*
 * Runs a gateway thread that keeps a pool of Dispatcher worker threads, up to SplitNumber, and the
 * subclass builds each worker in prepareDispatcher. fillParameter reads raw parameter values into
 * fields. validateParameter then turns the Attribute and ExtParameters tables into Properties and
 * checks the translator list, so it must run after fillParameter. beforeSession loads the server
 * list into the attributes. processSession then loops: it tops up the pool, copies shared settings
 * into each new worker with fillDispatcherParameter, and sleeps mSafeDelay between passes. Workers
 * report back through addSuccessConnection, removeSplitThread and incError, and incError lengthens
 * that delay as errors pile up.
 */
package meldevel.gateway.core.dsp;

import com.meldevel.util.AppException;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.cmp.ExceptionFilter;
import meldevel.gateway.core.cmp.SignalHolder;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.translator.Translator;
import meldevel.gateway.thread.AbstractGatewayThread;

public abstract class DispatcherManager extends AbstractGatewayThread implements DBSynchronizable
{
	/**
	 * Holds the live workers. processSession adds to it, and removeSplitThread or destroy take
	 * from it. checkError and syncData both iterate it, but only checkError locks it while doing
	 * so.
	 */
	protected final Vector<Dispatcher> mvtSplitThread = new Vector<Dispatcher>();
	protected List mvtServerId;
	protected List mvtServerName;
	protected Properties mprtAttribute = new Properties();
	protected Properties mprtExtParameters = new Properties();
	protected int miSplitNumber;
	/**
	 * Pause between pool top-up passes, in the same units as miDelayTime. resetDelay restores it
	 * to miDelayTime, and incError doubles it up to mlMaxDelay.
	 */
	protected long mSafeDelay;
	protected String mstrKeepAliveCommand;
	private String mstrDspTypeId;
	private int miChannelSpeed;
	private int miIdleInterval;
	private Vector mvtAttribute, mvtExtParameters;
	private SignalHolder signalHolder = new SignalHolder();
	private ExceptionFilter exceptionFilter = new ExceptionFilter();
	private boolean mbLogCommandProcess = false;
	/**
	 * mlKeepAliveInterval is held in milliseconds. mlMaxDelay caps mSafeDelay and falls back to
	 * 1800 when MaxDelay cannot be loaded.
	 */
	private long mlKeepAliveInterval, mlMaxDelay;
	private Vector mvtTranslator;
	private int mErrorCount;
	private long mlSuccessLastTime;
	private long mlFailLastTime;
	private int mRetryCount;
	/**
	 * Sequence numbers, as strings, of workers that reported a successful open. Its size is what
	 * getCurrentConnection returns.
	 */
	private List<String> successConnectionList = new Vector<String>();

	/** --------------------------
	 * Construction function
	 */
	public DispatcherManager()
	{
		// Protocol takes the concrete subclass's simple name, for example EchoDispatcher.
		setProperty("Type", "Dispatcher");
		setProperty("Protocol", this.getClass().getSimpleName());
	}

	/**
	 * @return the current error count
	 */
	public int getErrorConnection ()
	{
		return mErrorCount;
	}

	
	/**
	 * Builds the configuration schema in this order: connection settings, two Name/Value tables
	 * that share one column definition, the ClassName/Parameters translator table, the keep-alive
	 * settings, then the definitions from the signal holder, the exception filter and the parent
	 * thread.
	 */
	public Vector getParameterDefinition()
	{
		Vector vtReturn = new Vector();
		vtReturn.add(createParameter("SplitNumber", "", 1, "99990", "", "", "Connection"));
		vtReturn.add(createParameter("ChannelSpeed", "", 1, "99990", "The maximum speed of each server channel (milisecond/command)", "", "Connection"));
		vtReturn.add(createParameter("IdleInterval", "", 1, "99990", "", "", "Connection"));
		Vector vtDefinition = new Vector();
		vtDefinition.add(createParameter("Name", "", 2, "256", "", "0"));
		vtDefinition.add(createParameter("Value", "", 2, "256", "", "1"));
		vtReturn.add(createParameter("Attribute", "", 6, vtDefinition, "Contain dispatcher attribute information"));
		vtReturn.add(createParameter("ExtParameters", "", 6, vtDefinition, "Contain dispatcher extension parameters"));
		vtDefinition = new Vector();
		vtDefinition.add(createParameter("ClassName", "", 2, "1024", "", "0"));
		vtDefinition.add(createParameter("Parameters", "", 8, "4000", "", "1"));
		vtReturn.add(createParameter("Translator", "", 6, vtDefinition, "Contain translator list"));
		vtReturn.add(createParameter("KeepAliveInterval", "", 1, "99990", ""));
		vtReturn.add(createParameter("KeepAliveCommand", "", 8, "4000", ""));
		signalHolder.getParameterDefinition(this, vtReturn);
		exceptionFilter.getParameterDefinition(this, vtReturn);
		vtReturn.addAll(super.getParameterDefinition());
		vtReturn.add(createParameter("logging-command-process", "", 2, "1"));
		vtReturn.add(createParameter("MaxDelay", "", 1, "99999"));
		return vtReturn;
	}

	/**
	 * Check this thread can be destroyed
	 * @return Boolean
	 */
	public boolean isDestroyable()
	{
		return false;
	}

	/**
	 * Get vector object contain parameters values defined for these parameters.<br>
	 * Then fill these values into appropriate variables of Gateway Manager.
	 */
	public void fillParameter() throws AppException
	{
		// Command-process logging stays on unless the parameter is set to something other than
		// "y". A missing value counts as "y".
		mbLogCommandProcess = StringUtil.nvl(getParameter("logging-command-process"), "y").equals("y");
		miSplitNumber = loadUnsignedInteger("SplitNumber");
		miChannelSpeed = loadUnsignedInteger("ChannelSpeed");
		// IdleInterval is optional, and any failure while loading it falls back to 10.
		try
		{
			miIdleInterval = loadUnsignedInteger("IdleInterval");
		}
		catch(Exception ex)
		{
			miIdleInterval = 10;
		}

		// A missing or non-Vector table becomes an empty Vector, so later loops see an empty table
		// instead of failing.
		Object obj = getParameter("Attribute");
		if(obj == null || !(obj instanceof Vector))
			mvtAttribute = new Vector();
		else
			mvtAttribute = (Vector)obj;

		obj = getParameter("ExtParameters");
		if(obj == null || !(obj instanceof Vector))
			mvtExtParameters = new Vector();
		else
			mvtExtParameters = (Vector)obj;
                obj = getParameter("Translator");
                if (obj == null || !(obj instanceof Vector))
                    mvtTranslator = new Vector();
                else
                    mvtTranslator = (Vector) obj;

		// The interval is configured in seconds and kept in milliseconds, so 30 becomes 30000.
		mlKeepAliveInterval = loadUnsignedLong("KeepAliveInterval") * 1000L;
		// Java escape sequences in the command are turned into the real characters they stand for.
		// A missing command becomes an empty string.
		mstrKeepAliveCommand = StringEscapeUtil.unescapeJava(StringUtil.nvl(
			getParameter("KeepAliveCommand"), ""));
		
		// Only an AppException falls back to 1800; any other failure propagates.
		try
		{
			mlMaxDelay = loadUnsignedInteger("MaxDelay");
		}
		catch(AppException ex)
		{
			mlMaxDelay = 1800;
		}
		
		signalHolder.fillParameter(this);
		exceptionFilter.fillParameter(this);

		super.fillParameter();
	}

	public SignalHolder getSignalHolder()
	{
		return signalHolder;
	}
	
	public ExceptionFilter getExceptionFilter()
	{
		return exceptionFilter;
	}

	/**
	 * Must run after fillParameter because it reads the tables that fillParameter stored. Each
	 * call rebuilds mprtAttribute and mprtExtParameters from scratch.
	 */
	public void validateParameter() throws Exception
	{
		super.validateParameter();

                //kiem tra tham so ten tor
                mprtAttribute.clear();
                if (mvtAttribute != null)
                {
                    Vector<String> vtUnique = new Vector<String>();
                    for (int iIndex = 0; iIndex < mvtAttribute.size(); iIndex++)
                    {
                        Vector<String> vtRow = (Vector<String>) mvtAttribute.get(iIndex);
                        // Names must be unique; a repeat fails with MELDEVEL-00010 before its value
                        // is loaded.
                        if (vtUnique.indexOf(vtRow.elementAt(0)) >= 0)
                            throw new AppException("MELDEVEL-00010", "", "Attribute.Name");
                        else
                            vtUnique.add(vtRow.get(0));
                        //kiem tra tung tham so trong tor
                        String strName = loadString("Attribute.Name", vtRow.get(0));
                        // Each row is loaded under the table's field names. Because names are
                        // unique, no put overwrites an earlier row.
                        String strValue = loadString("Attribute.Value", vtRow.get(1));
                        mprtAttribute.put(strName, strValue);
                    }
                }

		mprtExtParameters.clear();
		if(mvtExtParameters != null)
		{
			Vector<String> vtUnique = new Vector<String>();
			for(int iIndex = 0; iIndex < mvtExtParameters.size(); iIndex++)
			{
				Vector<String> vtRow = (Vector<String>)mvtExtParameters.get(iIndex);
				// Same duplicate-name rule as the Attribute table, reported against
				// ExtParameters.Name.
				if(vtUnique.indexOf(vtRow.elementAt(0)) >= 0)
					throw new AppException("MELDEVEL-00010", "", "ExtParameters.Name");
				else
					vtUnique.add(vtRow.get(0));

				String strName = loadString("ExtParameters.Name", vtRow.get(0));
				String strValue = loadString("ExtParameters.Value", vtRow.get(1));
				mprtExtParameters.put(strName, strValue);
			}
		}
                if (mvtTranslator != null)
                {
                    Vector vtUnique = new Vector();
                    for (int iIndex = 0; iIndex < mvtTranslator.size(); iIndex++)
                    {
                        Vector vtRow = (Vector) mvtTranslator.elementAt(iIndex);
                        // Missing cells read as empty strings, so a short row yields an empty
                        // class name or parameter string.
                        String strClassName = (String)GWUtil.safeGet(vtRow, 0, "");
                        String strParameter = (String)GWUtil.safeGet(vtRow, 1, "");
                        if (vtUnique.indexOf(strClassName) >= 0)
                            throw new AppException("MELDEVEL-00010", "", "Translator.ClassName");
                        else
                        {
                            // The class is loaded through this class's loader and initialised with
                            // its Parameters cell only so it can be checked. The instance is not
                            // kept: fillDispatcherParameter later hands the raw table to each
                            // worker.
                            Object obj = loadClass(this.getClass().getClassLoader(), "Translator.ClassName", strClassName);
                            if(obj instanceof Translator)
                            {
                                ((Translator) obj).init(strParameter);
                                // canApply lets a translator refuse a dispatcher type; for
                                // example, EchoTranslator accepts only an EchoDispatcher.
                                if (!((Translator) obj).canApply(this))
                                    throw new AppException("Translator " + obj.getClass().getName() + " is not suitable for dispatcher " + this.getClass().getName(),
                                            "", "Translator.ClassName");
                            }
                            else
                                throw new AppException("Element of translator list must be an instance of translator",
                                        "", "Translator.ClassName");
                            // The class name is recorded only after it passes both checks. The
                            // duplicate test compares exact strings.
                            vtUnique.add((String) vtRow.elementAt(0));
                        }
                    }
                }
                // An absent or empty translator list fails validation even when no row above
                // failed.
                if (mvtTranslator == null || mvtTranslator.size() == 0)
                    throw new AppException("No translator is registered", "", "Translator");

		signalHolder.validateParameter(this);
		exceptionFilter.validateParameter(this);
	}

	/**
	 * Close and remove all split threads.
	 */
	public void destroy()
	{
		// A failure in invoke("destroy") is only logged, so the loop below still closes the
		// workers.
		try
		{
			invoke("destroy");
		}
		catch(Exception ex)
		{
			ExceptionHelper.printStackTrace(this, ex);
		}
		// Always takes element 0 and removes it in finally, so a worker whose close throws is
		// still dropped and the loop ends.
		while (mvtSplitThread.size() > 0)
		{
			Dispatcher thr = mvtSplitThread.elementAt(0);
			try
			{
				thr.close();
			}
			catch (Exception ex) {}
			finally
			{
				mvtSplitThread.removeElement(thr);
			}
		}
	}
	
	/**
	 * Republishes the names of this dispatcher's servers as the Server property, but only when the
	 * list has changed, and stores an empty list as null. Any exception is swallowed, which leaves
	 * the old property in place.
	 */
	public void updateServerName(GWDataLayer dbl)
	{
		try
		{
			Map<String, String> serverInfo = dbl.getServerDispatcher(this.getThreadID());
			Vector vtServerName = new Vector();
			
			//Add server to vector
			Iterator<Map.Entry<String, String>> it = serverInfo.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				vtServerName.add(entry.getValue());
			}
			
			Object objOld = getProperty("Server");
			if(objOld == null)
				objOld = new Vector();
			// With no old property and no servers, the two empty lists compare equal and nothing
			// is set.
			if(!objOld.equals(vtServerName))
			{
				if (vtServerName.size() == 0)
					vtServerName = null;
				setProperty("Server", vtServerName);
			}
		}
		catch(Exception ex) {}
	}

	/**--------------------------------------
	 * Fill ID & name of server list as property
	 * Then assign IRI value as attribute for dispatcher
	 */
	protected void beforeSession() throws Exception
	{
		// Opens a data layer for this step alone and frees it in finally, even if a lookup throws.
		super.beforeSession();
		//fill IRI value
		GWDataLayer dbl = new GWDataLayer(getGatewayManager(),
			getGatewayManager().getCachedGroup());
		try
		{
			dbl.init();
			queryServerInformation(dbl);
			// IRI is stored as the List of server IDs rather than a string.
			if(mvtServerId != null && mvtServerId.size() > 0)
				mprtAttribute.put("IRI", mvtServerId);
			// Stored as "-1" when no dispatcher class was found.
			mprtAttribute.put("$server_type", getDspTypeId());
			// Runs while the data layer's connection is still open, before the finally block frees
			// it.
			syncData(dbl.getConnection(), 0);
		}
		finally
		{
			dbl.free();
		}
	}

	
	/**
	 * Splits the server map into parallel ID and name lists in the map's iteration order, so index
	 * i in each refers to the same server. An empty map throws, which stops beforeSession.
	 */
	protected void queryServerInformation(GWDataLayer dbl) throws Exception
	{
		Map<String, String> serverInfo = dbl.getServerDispatcher(this.getThreadID());
		
		if(serverInfo.size() <= 0)
			throw new Exception("No server is registered for dispatcher " + this.getThreadID());
		List vtServerID = new ArrayList();
		List vtServerName = new ArrayList();
		
		Iterator<Map.Entry<String, String>> it = serverInfo.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			vtServerID.add(entry.getKey());
			vtServerName.add(entry.getValue());
		}
		
		mvtServerId = vtServerID;
		mvtServerName = vtServerName;
		mstrDspTypeId = dbl.getDispatcherClass(getThreadID());
	}

	
	/**
	 * The error flag is set when the pool is empty or any worker is not open, and cleared only
	 * when every worker reports open.
	 */
	public void checkError()
	{
		if(mvtSplitThread.size() == 0)
		{
			setError(true);
			return;
		}
		
		synchronized(mvtSplitThread)
		{
			for(Dispatcher dsp : mvtSplitThread)
				if(!dsp.isOpen())
				{
					setError(true);
					return;
				}
		}
		
		setError(false);
	}
	
	/**
	 * Restores the configured pause and zeroes the error and retry counters.
	 */
	public void resetDelay()
	{
		mSafeDelay = miDelayTime;
		mErrorCount = 0;
		mRetryCount = 0; 
	}
	
	
	/**
	 * The success list is replaced by a new Vector rather than cleared.
	 */
	public void resetStatus () 
	{
		mRetryCount = 0;
		mErrorCount = 0;
		mlFailLastTime = 0;
		mlSuccessLastTime = 0;
		successConnectionList = new Vector<String>();
	}
	
	public void addSuccessConnection (Dispatcher dispacher)
	{
		// Duplicates are allowed, so a worker that reports twice counts twice in
		// getCurrentConnection.
		successConnectionList.add(String.valueOf(dispacher._getSequence()));
		mlSuccessLastTime = System.currentTimeMillis ();
	}
	public void removeSuccessConnection (Dispatcher dispacher)
	{
		// Removes one occurrence of the sequence string; if it is absent, nothing changes.
		successConnectionList.remove(String.valueOf(dispacher._getSequence()));
	}
	
	public void logStatus ()
	{
		// Fields are joined by *** in the order CC, CCL, SLT, RC, EC, FLT. A zero timestamp prints
		// as the epoch date.
		StringBuilder status = new StringBuilder ();
		status.append ("CC=" + getCurrentConnection ()).append ("***");
		status.append ("CCL=" + successConnectionList).append ("***");
		status.append ("SLT=" + mlSuccessLastTime + "," + new Date(mlSuccessLastTime)).append ("***");
		status.append ("RC=" + getRetryConnection()).append ("***");
		status.append ("EC=" + getErrorConnection ()).append ("***");
		status.append ("FLT=" + mlFailLastTime + "," + new Date(mlFailLastTime));
		logMonitor ("Dispatcher Status:  " + status.toString());
	}

	/**
	 * Once errors exceed five per worker, the counter resets and the pause doubles: it starts from
	 * 10 if it was zero or less and is capped at mlMaxDelay. Example: with SplitNumber 2,
	 * mSafeDelay 0 and MaxDelay 1800, the 11th error sets the delay to 20, the next eleven set it
	 * to 40, and so on up to 1800.
	 */
	public void incError()
	{
		mErrorCount ++;
		if (mErrorCount > 5 * miSplitNumber)
		{
			mErrorCount = 0;
			if (mSafeDelay <= 0) mSafeDelay = 10;
			mSafeDelay = mSafeDelay * 2;
			if (mSafeDelay > mlMaxDelay)
				mSafeDelay = mlMaxDelay;
		}
	}

	/**
	 * The session starts with the error flag set and the counters reset. resetStatus in finally
	 * clears them again however the session ends.
	 */
	protected void processSession() throws Exception
	{
		resetStatus();
		setError(true);
		resetDelay();
		
		// The outer loop runs until thread command 2 or a server lock. After it, the session
		// sleeps one second at a time until the pool is empty, which relies on each worker calling
		// removeSplitThread.
		try
		{
			//from now , this thread start work
			while((miThreadCommand != 2) && (!mmgrMain.isServerLocked()))
			{
				fillLogFile();

				//fill dispatcher spliter thread array
				GWDataLayer dbl = null;
				try
				{
					getAliveCounter().count();
					// Counting starts from the current pool size, so each pass only replaces
					// workers that have left. For example, SplitNumber 4 with 3 live workers
					// creates one.
					for(int iIndex = mvtSplitThread.size(); iIndex < miSplitNumber
						&& (miThreadCommand != 2)
						&& !mmgrMain.isServerLocked(); iIndex ++)
					{
						/*
						 * Set error flag for waiting Dispatcher.isOpen() is true
						 */
						setError(true);
						Dispatcher thr = prepareDispatcher();
						fillDispatcherParameter(thr);
						// The data layer is opened only on a pass that actually creates a worker,
						// and is freed in finally.
						if(dbl == null)
						{
							dbl = new GWDataLayer(getGatewayManager(), getGatewayManager().getCachedGroup());
							dbl.init();
						}
						// Each worker is configured and synced before it joins the pool and its
						// thread starts.
						thr.syncData(dbl.getConnection(), 0);

						// The worker is added before its thread starts, so checkError and syncData
						// see it from its first run.
						addSplitThread(thr);
						String strThreadName = "Dispatcher " + getThreadName() + "/" + thr._getSequence();
						//new thread to manage split thread
						new Thread(thr, strThreadName).start();
					}
				}
				finally
				{
					if(dbl != null)
						dbl.free();
				}
				// Because incError keeps growing mSafeDelay, failing workers are replaced more and
				// more slowly.
				threadDelay(mSafeDelay);
			}
			//wait until all split thread stop
			while(mvtSplitThread.size() > 0)
				Thread.sleep(1000);
		} 
		finally
		{
			resetStatus();
		}
	}

	protected void afterSession() throws Exception
	{
		super.afterSession();
	}

	public List getServerID()
	{
		return mvtServerId;
	}
	
	public List getServerName()
	{
		return mvtServerName;
	}

	protected Properties getAttributes()
	{
		return mprtAttribute;
	}

	/**-----------------------------------------
	 * @return
	 * true: when manager thread state and server state are not in
	 * stop mode
	 * false: when otherwise
	 */
	protected boolean isOpen()
	{
	    // Same stop test as the processSession loop.
	    return (miThreadCommand != 2)
	    	&& !mmgrMain.isServerLocked();
	}
	
	public void addSplitThread(Dispatcher thr)
	{
		mvtSplitThread.add(thr);
	}
	
	public void removeSplitThread(Dispatcher thr)
	{
		// Also drops the worker's success entry, so a worker that leaves after a successful open
		// no longer counts as a connection.
		mvtSplitThread.remove(thr);
		removeSuccessConnection(thr);
	}
	
	/**
	 * The worker's attributes are cleared and refilled from mprtAttribute, so each worker gets the
	 * IRI and $server_type entries set in beforeSession. The same SignalHolder and ExceptionFilter
	 * objects are passed to every worker.
	 */
	protected void fillDispatcherParameter(Dispatcher thr) throws Exception
	{
		thr.setChannelSpeed(miChannelSpeed);
		thr.clearAttributes();
		thr.getAttributes().putAll(mprtAttribute);
		thr.setSignalHolder(signalHolder);
		thr.setExceptionFilter(exceptionFilter);
		thr.setIdleInterval(miIdleInterval);
		thr.setKeepAliveInterval(mlKeepAliveInterval);
		thr.setKeepAliveCommand(mstrKeepAliveCommand);
		thr.createTranslator(mvtTranslator);
	}
	
	/**
	 * Forwards the sync code to every worker, then refreshes the Server property using the
	 * caller's connection. Any error is logged and then rethrown.
	 */
	public void syncData(Connection cn, int iSyncCode) throws Exception
	{
		try
		{
			if(mvtSplitThread != null)
			{
				for(Dispatcher split : mvtSplitThread)
					split.syncData(cn, iSyncCode);
			}
			GWDataLayer dbl = new GWDataLayer(getGatewayManager(),
				getGatewayManager().getCachedGroup());
			dbl.setConnection(cn);
			updateServerName(dbl);
		}
		catch(Exception ex)
		{
			logMonitor("SyncData error : " + GWUtil.decodeException(ex));
			throw ex;
		}
	}
	
	protected abstract Dispatcher prepareDispatcher() throws Exception;
	
	/**
	 * A missing or empty class ID reads as "-1".
	 */
	public String getDspTypeId()
	{
		if(mstrDspTypeId == null || mstrDspTypeId.equals(""))
			return "-1";
		return mstrDspTypeId;
	}
	
	protected boolean isSupportImmediate()
	{
		return false;
	}
	
	public boolean isLogCommandProcess()
	{
		return mbLogCommandProcess;
	}
	
	public int getCurrentConnection()
	{
		return successConnectionList.size ();
	}
	
	public int getRetryConnection()
	{
		return mRetryCount; 
	}
	
	public long getSuccessLastTime ()
	{
		return mlSuccessLastTime;
	}
	
	public long getFailLastTime ()
	{
		return mlFailLastTime;
	}
}
