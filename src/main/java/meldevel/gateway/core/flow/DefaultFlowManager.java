/*
 * Abstract thread that keeps a configured number of FlowProcessor workers running, each on its own
 * Java thread, with workers supplied by the subclass through prepareDispatcher. fillParameter
 * reads the settings, and validateParameter checks the attribute table and copies it into
 * mprtAttribute. beforeSession calls syncData once, then processSession keeps topping the worker
 * list back up to InstanceNumber until the manager closes, and finally waits for the workers to
 * remove themselves.
 */
package meldevel.gateway.core.flow;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.thread.AbstractGatewayThread;

public abstract class DefaultFlowManager extends AbstractGatewayThread implements DBSynchronizable {
    
    private int miIdleInterval;
    protected Properties mprtAttribute = new Properties();
    
    private Vector mvtAttribute;
    /**
     * Live workers: each is added before its thread starts and removed by the worker on exit or by
     * destroy; Vector synchronizes each call, which matters because workers remove themselves from
     * other threads.
     */
    private final Vector<FlowProcessor> mvtSplitThread = new Vector<>();
    private int miSplitNumber;
    
    public DefaultFlowManager() {
	setProperty("Type", "Workflow Management");
    }
    
    @Override
    public Vector getParameterDefinition() {
	Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
	vtReturn.add(createParameter("InstanceNumber", "", 1, "99990", "", "", "Connection"));
	vtReturn.add(createParameter("IdleInterval", "", 1, "99990", "", "", "Connection"));
	
	Vector<ThreadParameter> vtDefinition = new Vector<ThreadParameter>();
	vtDefinition.add(createParameter("Name", "", 2, "256", "", "0"));
	vtDefinition.add(createParameter("Value", "", 2, "256", "", "1"));
	vtReturn.add(createParameter("Attribute", "",
		    6, vtDefinition,
		    "Contain dispatcher attribute information"));
	vtReturn.addAll(super.getParameterDefinition());
	return vtReturn;
    }

    public boolean isDestroyable() {
	return false;
    }

    @Override
    public void fillParameter() throws AppException {
	miSplitNumber = loadUnsignedInteger("InstanceNumber");
	try{
	    // Any exception while reading IdleInterval leaves a default of 10.
	    miIdleInterval = loadUnsignedInteger("IdleInterval");
	} catch(Exception ex){
	    miIdleInterval = 10;
	}
	Object obj = getParameter("Attribute");
	// An absent or non-Vector Attribute parameter becomes an empty table, so validateParameter
	// sees no rows.
	if (obj != null && obj instanceof Vector) {
	    mvtAttribute = (Vector) obj;
	} else {
	    mvtAttribute = new Vector();
	}
	super.fillParameter();
    }

   
    @Override
    public void validateParameter() throws Exception {
	super.validateParameter();
	// Cleared first so rows dropped since an earlier validation do not linger.
	mprtAttribute.clear();
	
	if (mvtAttribute != null) {
	    Vector<String> vtUnique = new Vector();
	    for (int iIndex = 0; iIndex < mvtAttribute.size(); iIndex++) {
		// Name is at index 0 and value at index 1; a repeated name throws MELDEVEL-00010 and keeps
		// the attributes already put.
		Vector<String> vtRow = (Vector) mvtAttribute.get(iIndex);
		/* Reject duplicate attribute names */
		if (vtUnique.indexOf(vtRow.get(0)) >= 0) {
		throw new AppException("MELDEVEL-00010", "", "Attribute.Name");
		}
		/* Mark used */
		vtUnique.add(vtRow.get(0));
		String strName = loadString("Attribute.Name", vtRow.get(0));
		String strValue = loadString("Attribute.Value", vtRow.get(1));
		mprtAttribute.put(strName, strValue);
	    }
		
	}
    }

    public void destroy() {
	try {
	    invoke("destroy");
	} catch (Exception ex) {
	    ExceptionHelper.printStackTrace(this, ex);
	}
	
	// Removal is in finally, so the list shrinks on every pass even if interrupt throws.
	while (mvtSplitThread.size() > 0) {
	    FlowProcessor thr = mvtSplitThread.get(0);
	    try {
		thr.interrupt();
	    } catch (Exception e) {
	    } finally {
		mvtSplitThread.removeElement(thr);
	    }
	}

    }

    @Override
    protected void beforeSession() throws Exception {
	super.beforeSession();
        
        GWDataLayer dataLayer = new GWDataLayer(getGatewayManager(), getGatewayManager().getCachedGroup());
	try{
	    dataLayer.init();
            // Code 0 is passed once at startup; the data layer is freed even if init or sync
            // fails.
            syncData(dataLayer.getConnection(), 0);
        }finally{
	    dataLayer.free();
	}
    }

    protected void processSession() throws Exception {
	while (miThreadCommand != 2 && !mmgrMain.isServerLocked()) {
	    fillLogFile();
	    // Starts only the shortfall: with InstanceNumber 3 and one live worker, iIndex takes 1 and
	    // 2 and two threads start; a worker that exits is replaced on a later pass.
	    for (int iIndex = mvtSplitThread.size(); iIndex < miSplitNumber
		    && miThreadCommand != 2
		    && !mmgrMain.isServerLocked(); iIndex++) {
		
		setError(true);
		
		FlowProcessor thr = prepareDispatcher();
		// Registered before start so the next count is right and the worker's own removeInstance
		// finds it.
		addInstance(thr);
		
		String strThreadName = "Dispatcher " + getThreadName() + "/" + thr.hashCode();
		new Thread(thr, strThreadName).start();
	    }
	    threadDelay(miDelayTime);
	}
	// After closing, polls once a second until every worker has deregistered.
	while (mvtSplitThread.size() > 0) {
	    Thread.sleep(1000);
	}
    }

    protected abstract FlowProcessor prepareDispatcher() throws Exception;

    protected Properties getAttributes() {
	return mprtAttribute;
    }

    protected boolean isOpen() {
	// Same condition that ends processSession; workers poll it to know when to stop.
	return miThreadCommand != 2 && !getGatewayManager().isServerLocked();
    }

    public void addInstance(FlowProcessor thr) {
	 mvtSplitThread.add(thr);
    }

    public void removeInstance(FlowProcessor thr) {
	 mvtSplitThread.remove(thr);
    }

    protected void fillDispatcherParameter(FlowProcessor thr) throws Exception {
    }

    @Override
    public void syncData(Connection cn, int iSyncCode) throws Exception {
    }

    public int getCurrentConnection() {
	return  mvtSplitThread.size();
    }

    protected boolean isSupportImmediate() {
	return false;
    }

}
