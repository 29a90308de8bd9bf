/*
 * Keeps a table of alternative connections, each a host, a port and a set of signal substrings,
 * and moves the owner thread to the next connection whose signals appear in an incoming message.
 * getParameterDefinition declares the layout of the table, fillParameter reads the raw table and
 * the switch limit from the owner, and validateParameter turns the raw rows into Connection
 * objects. switchConnection calls findNewIndex to pick the next connection. It then writes that
 * connection's host and port back to the owner's configuration, where the next search finds them.
 */
package meldevel.gateway.core.dsp;

import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ParameterUtil;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.Iterator;
import java.util.Vector;

public class ConnectParameter extends ParameterUtil
{
	public static class Connection
	{
		/**
		 * Holds the signals upper-cased by validateParameter, so matching ignores case.
		 */
		public Vector vtSignal = new Vector();
		String strHost;
		int iPort;
	}

	private Vector mvtRawParameter = new Vector();
	/**
	 * Replaced as a whole only after every raw row validates.
	 */
	private Vector<Connection> mvtConnectionParamter = new Vector<Connection>();
	private int miMaxSwitchCount;
	private int miCurrentSwitchCount;

	
	public void getParameterDefinition(ManageableThread owner, Vector vtReturn)
	{
		Vector vtDefinition = new Vector();
		Vector vtTableSignal=new Vector();
		vtTableSignal.add(createParameter("Signal", "", 2, "50", "", "0"));
		vtDefinition.add(createParameter("Signals", "", 6, vtTableSignal, "", "0"));

		vtDefinition.add(createParameter("Host", "", 2, "255",  "", "1"));
		vtDefinition.add(createParameter("Port", "", 1, "99999",  "", "2"));

		vtReturn.add(createParameter("MaxSwitchCount", "", 1, "999", ""));
		vtReturn.add(createParameter("ConnectionParameter", "", 6, vtDefinition, ""));
	}

	public void fillParameter(ManageableThread owner) throws AppException
	{
		Object obj = owner.getParameter("ConnectionParameter");
		if (obj != null && obj instanceof Vector)
		{
			mvtRawParameter = (Vector) obj;
		}
		else
		{
			mvtRawParameter=new Vector();
		}
		miMaxSwitchCount = owner.loadInteger("MaxSwitchCount");
	}

	public void validateParameter(ManageableThread owner) throws Exception
	{
		Vector vtTempParameter = new Vector();
		if (mvtRawParameter != null && mvtRawParameter.size()>0)
		for (Iterator<Vector> itor = mvtRawParameter.iterator(); itor.hasNext();)
		{
			// Each raw row holds the signal table at index 0, the host at 1 and the port at 2,
			// following the column order declared above.
			Vector vt = itor.next();
			Connection c = new Connection();
			Vector vtSignal=(Vector)vt.get(0);
			
			if(vtSignal!=null&&vtSignal.size()>0)
			{
					for(Iterator<String> subItor=vtSignal.iterator();subItor.hasNext();)
					{
						String s=subItor.next();
						c.vtSignal.add(s.toUpperCase());
					}
			}
			else
				throw new AppException("Field %p is null or empty",
						"validateParameter", "ConnectionParameter.Signal");
			
			c.strHost = loadString("ConnectionParameter.Host", StringUtil.nvl(
					vt.get(1), ""));
			c.iPort = loadInteger("ConnectionParameter.Port", StringUtil.nvl(
					vt.get(2), ""));

			vtTempParameter.add(c);
		}
		mvtConnectionParamter = vtTempParameter;
	}

	public void resetSwitchCount()
	{
		miCurrentSwitchCount = 0;
	}

	public void switchConnection(ManageableThread owner, String strSignal) throws Exception
	{
		if(strSignal==null || strSignal.equals(""))
			return;
		
		int iNewIndex=findNewIndex(owner,strSignal);
		
		if(iNewIndex==-1)
			return;
		
		// The counter rises before the check, so with MaxSwitchCount 3 the fourth successful call
		// does nothing until resetSwitchCount.
		miCurrentSwitchCount++;
		if (miCurrentSwitchCount > miMaxSwitchCount)
			return;
		if (mvtConnectionParamter.size() <= 0)
			return;
		Connection c = mvtConnectionParamter.get(iNewIndex);

		owner.setParameter("Host", c.strHost);
		owner.setParameter("Port", String.valueOf(c.iPort));
		owner.setParameter("ConnectionParameter.CurrentHost", c.strHost);
		owner.setParameter("ConnectionParameter.CurrentPort", String.valueOf(c.iPort));
		
		owner.storeConfig();
	}

	public int findNewIndex(ManageableThread owner, String strSignal)
	{
		String strCurrentHost=StringUtil.nvl(owner.getParameter("ConnectionParameter.CurrentHost"),"");
		String strCurrentPort=StringUtil.nvl(owner.getParameter("ConnectionParameter.CurrentPort"),"");
		
		int newIndex = 0;
		
		// The search starts just after the entry that matches the current host and port, wrapping
		// past the end; with three entries and the current one at index 2, it starts at 0.
		if(strCurrentHost != null && !strCurrentHost.equals(""))
			for (int i=0;i<mvtConnectionParamter.size();i++)
			{
				Connection c = mvtConnectionParamter.get(i);
				if(c.strHost.equals(strCurrentHost)&&c.iPort==Integer.parseInt(strCurrentPort))	
				{
					newIndex=i+1;
					if (newIndex >= mvtConnectionParamter.size())
					{
						newIndex = 0;
					}
				}
			}
		// Scans forward without wrapping and returns the first entry that has a signal contained
		// in the upper-cased message.
		for (int i=newIndex;i<mvtConnectionParamter.size();i++)
		{
			Connection c = mvtConnectionParamter.get(i);
			String strTSignal=strSignal.toUpperCase();
			for(Iterator<String> itor=c.vtSignal.iterator();itor.hasNext();)
			{
				String s=itor.next();
				if(strTSignal.contains(s))
				{
					newIndex=i;
					return newIndex;
				}
			}
		}
		return -1;
	}
}
