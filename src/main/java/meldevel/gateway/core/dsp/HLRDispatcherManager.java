package meldevel.gateway.core.dsp;

import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.Vector;

public abstract class HLRDispatcherManager extends DispatcherManager
{
	protected String mstrHost;
	protected int miPort;
	private ConnectParameter mcp = new ConnectParameter();

	public Vector getParameterDefinition()
	{
		Vector<ThreadParameter> vtReturn = super.getParameterDefinition();	      
		mcp.getParameterDefinition(this, vtReturn);	      
	    return vtReturn;
	}

	protected void fillDispatcherParameter(Dispatcher thr) throws Exception
	{
		// Host and Port are read again for every new split, so each one uses the current values.
		mstrHost = StringUtil.nvl(getParameter("Host"), ""); 
		// A missing Port parses "" and throws NumberFormatException, so the split is not prepared.
		miPort = Integer.parseInt(StringUtil.nvl(getParameter("Port"), ""));
		super.fillDispatcherParameter(thr);
	}
	/**
	 * Get vector object contain parameters values defined for these parameters.<br>
	 * Then fill these values into appropriate variables of Gateway Manager.
	 */
	public void fillParameter() throws AppException
	{
		super.fillParameter();      
		// Connection parameters load only after the base parameters succeed.
		mcp.fillParameter(this);
	}
 
	/**
	 * Validate the fetched parameters
	 */
	public void validateParameter() throws Exception
	{
		super.validateParameter();
		mcp.validateParameter(this);
	}

	public ConnectParameter getConnectionParamter()
	{
		return mcp;
	}
}
