package meldevel.gateway.core.gw;

import com.meldevel.thread.ThreadParameter;

import java.util.Vector;

/**
 * <p>Title: Gateway</p>
 * <p>Description: SYNC-TYPE Gateway is used for performing synchronous
 *                 connection between clients and server.</p>
 *
 */
public class SyncGateway extends Gateway
{
    /** Constructor */
    public SyncGateway()
    {
    }

    /** Synchronous flag is always true, setting it is ignored */
    public void setSync(boolean bSync)
    {
    }

    /** Return true */
    public boolean isSync()
    {
	return true;
    }

    /** Return parameter definitions. */
    public Vector getParameterDefinition()
    {
	Vector vtReturn = super.getParameterDefinition();
	// The Synchronize parameter is dropped from the inherited list because the sync flag is fixed
	// at true. Walking backwards keeps a removal from shifting entries not yet visited.
	for(int iIndex = vtReturn.size()-1; iIndex >= 0; iIndex--)
	{
	    String strParameterName = ((ThreadParameter) vtReturn.elementAt(iIndex)).getName();
	    if(strParameterName.equals("Synchronize"))
	    {
		vtReturn.removeElementAt(iIndex);
		if(iIndex < vtReturn.size())
		{
		    ++iIndex;
		}
	    }
	}
	return vtReturn;
    }
}
