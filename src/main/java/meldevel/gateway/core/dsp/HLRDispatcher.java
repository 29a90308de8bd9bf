/*
 * Wraps the base open so that a successful open resets the manager's connection switch count, and
 * a failed one asks the manager to switch connection before rethrowing. The manager must be an
 * HLRDispatcherManager, or the cast fails.
 */
package meldevel.gateway.core.dsp;

public abstract class HLRDispatcher extends Dispatcher
{
    protected void doOpen() throws Exception
    {
    	try
    	{
    		super.doOpen();
    		((HLRDispatcherManager)getDispatcherManager()).getConnectionParamter().resetSwitchCount();
    	}
    	catch(Exception ex)
    	{
    		((HLRDispatcherManager)getDispatcherManager()).getConnectionParamter().switchConnection(getDispatcherManager(), ex.getMessage());
    		throw ex;
    	}
    }

    /**
     * Just an derived class of Dispacher.
     *
     * @param mgr instance of DispatcherManager
     */
    public HLRDispatcher(DispatcherManager mgr)
    {
		super(mgr);
    }
}
