/*
 * Chooses the server id a message is routed to and stores it in the context as both ISI and IRI.
 * syncData loads each route type in POS_ORDER with its active pattern-to-server rows, plus the
 * group table when group support is on. invoke takes the request values mapped by the channel;
 * getServerId intersects the servers that each present route key points to and checks user rights
 * when the gateway requires them. An optional group type then swaps the chosen id for a group's
 * destination. init should run before syncData, because the date filter is fixed into the query
 * when data loads.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.database.Database;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;
import com.meldevel.util.WildcardFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.UserRight;
import meldevel.gateway.core.log.MessageContext;

public class MultiKeyRouter implements MutableHandler,DBSynchronizable
{
	private final static Logger log=LoggerFactory.getLogger(MultiKeyRouter.class);
	/**
	 * One route type: its name, how getListServerId scans it, and its rows, each a Vector of
	 * pattern then server id, sorted longest pattern first.
	 */
	class KeyData
	{
		/**
		 * SCAN_FIRST stops at the first server added; SCAN_FULL and SCAN_ONLY both collect every
		 * matching server in getListServerId.
		 */
		public final static int SCAN_FULL=0;
		public final static int SCAN_FIRST=1;
		public final static int SCAN_ONLY=2;

		public String strKeyTypeName;
		public int iScanType;
		public Vector mvtKeyServerMap=new Vector();
	}
	/**
	 * One GROUP_SERVER row: the servers it covers and the destination they map to.
	 */
	class GroupServer
	{
		String type;
		String strDest;
		Vector vtCurrent=new Vector();
	}
	/**
	 * Route types and their names in POS_ORDER, index-aligned; both are replaced together at the
	 * end of loadKeyData.
	 */
	private KeyData[] mvtKeyData=new KeyData[0];
	private String[] mstrRouteKey=new String[0];
	/**
	 * Group type to the Vector of GroupServer rows of that type.
	 */
	private Map mapGroupServer=new HashMap();
	private boolean mbSupportGroupServer=false;

	private GatewayManager gatewayManager;
	private boolean mbDateSupport=true;

	@Override
	public void init(DictionaryNode config) throws Exception {
		// GroupServer=1 turns on group mapping (default off); DateSupport defaults to 1, which
		// adds the date window to the route query.
		int iSupportGroupServer = GWUtil.parseInt(config.getString("GroupServer"),0);
		setSupportServerGroup(iSupportGroupServer==1);

		int iDateSupport=GWUtil.parseInt(config.getString("DateSupport"),1);
		mbDateSupport=iDateSupport==1;
	}

	/**
	 * Collects the distinct non-empty server ids of every row whose pattern matches the value,
	 * across all route types with this name, ignoring case. Because rows are ordered longest
	 * pattern first, SCAN_FIRST returns the server of the longest matching pattern. An empty
	 * result throws instead of returning an empty list.
	 */
	public ArrayList getListServerId(String keyType, String strKeyValue) throws Exception
	{
		ArrayList vtReturn=new ArrayList();
		for (int i=0;i<mvtKeyData.length;i++)
		{
			if (mvtKeyData[i].strKeyTypeName.equalsIgnoreCase(keyType))
			{
				int iSize=mvtKeyData[i].mvtKeyServerMap.size();
				for (int iIndex=0;iIndex<iSize;iIndex++)
				{
					Vector vtInfo=(Vector)mvtKeyData[i].mvtKeyServerMap.get(iIndex);
					String str=StringUtil.nvl(vtInfo.get(0),"");
					if (WildcardFilter.match(str,strKeyValue))
					{
						String strSrvId=StringUtil.nvl(vtInfo.get(1),"");
						if (!strSrvId.equals("") && (!vtReturn.contains(strSrvId)))
						{
							vtReturn.add(strSrvId);

							if (mvtKeyData[i].iScanType==KeyData.SCAN_FIRST)
							{
								return vtReturn;
							}
							else if (mvtKeyData[i].iScanType==KeyData.SCAN_FULL
									|| mvtKeyData[i].iScanType==KeyData.SCAN_ONLY)
							{
							}
							else
								throw new Exception("Invalid scan_type value:"+mvtKeyData[i].iScanType);
						}
					}
				}
			}
		}
		if (vtReturn.size()==0)
			throw new Exception("Could not determine Server id of "+keyType+" "+strKeyValue);
		else
			return vtReturn;
	}



	private void loadKeyData(Connection cn) throws Exception
	{
		String strSQLKeyType="SELECT ROUTE_TYPE_ID,NAME,SCAN_TYPE FROM GW_ROUTE_TYPE ORDER BY POS_ORDER ASC";
		Vector vtKey=Database.executeQuery(cn,strSQLKeyType);
		KeyData[] keyData=new KeyData[vtKey.size()];
		String[] keyName=new String[vtKey.size()];

		// Only routes with STATUS 1 count, a null status being read as 0. With date support, a
		// detail row is active when today lies between its start and end dates, a null bound being
		// open on that side.
		String strSQL="SELECT GKD.ROUTE_VALUE KEYVALUE,GKS.SRV_ID FROM GW_ROUTE_SERVER GKS,GW_ROUTE GK,GW_ROUTE_DETAIL GKD WHERE NVL(GK.STATUS,0)=1 AND GKD.ROUTE_ID=GK.ROUTE_ID AND GKS.ROUTE_ID=GK.ROUTE_ID AND GK.ROUTE_TYPE_ID=? "
				+ ((mbDateSupport)?" and ( "
				+ "        (GKD.sta_date is not null and GKD.end_date is not null "
				+ "        and GKD.sta_date <= trunc(sysdate)"
				+ "and GKD.end_date >= trunc(sysdate))"
				+ "      or (GKD.sta_date is not null and GKD.end_date is null and GKD.sta_date <= trunc(sysdate))"
				+ "      or (GKD.sta_date is null and GKD.end_date is not null and GKD.end_date >= trunc(sysdate))"
				+ "      or (GKD.sta_date is null and GKD.end_date is null)"
				+ "  ) ":" ")
				+ " ORDER BY LENGTH(KEYVALUE) DESC";

		PreparedStatement stmt=cn.prepareStatement(strSQL);
		try
		{
			
			for (int i=0;i<vtKey.size();i++)
			{
				Vector vtRow=(Vector)vtKey.get(i);
				keyData[i]=new KeyData();
				keyData[i].strKeyTypeName=(String)vtRow.get(1);

				// A null or empty scan type means SCAN_FULL; a non-numeric one fails in parseInt,
				// and any other number is rejected.
				String strScanType=StringUtil.nvl(vtRow.get(2),"0");
				if ("".equals(strScanType)) strScanType="0";
				keyData[i].iScanType=Integer.parseInt(strScanType);
				if (keyData[i].iScanType!=KeyData.SCAN_FIRST
						&& (keyData[i].iScanType!=KeyData.SCAN_ONLY)
						&& (keyData[i].iScanType!=KeyData.SCAN_FULL))
				{
					throw new Exception("Invalid scan_type value:"+vtRow.get(2));
				}

				keyName[i]=keyData[i].strKeyTypeName;
				// The same statement is rebound to each ROUTE_TYPE_ID and closed once in the
				// finally block.
				stmt.setString(1,(String)vtRow.get(0));
				Vector vtKeyData=Database.convertToVector(stmt.executeQuery());
				keyData[i].mvtKeyServerMap=new Vector();
				for (int iIndex=0;iIndex<vtKeyData.size();iIndex++)
				{
					Vector vtRow2=(Vector)vtKeyData.get(iIndex);
					keyData[i].mvtKeyServerMap.add(vtRow2);
				}
			}
		}
		finally
		{
			Database.closeObject(stmt);		
		}

		// Reached only when every type has loaded, so a failure keeps the previous routes.
		mvtKeyData=keyData;
		mstrRouteKey=keyName;
	}

	@Override
	public void syncData(Connection cn,int iSyncCode) throws Exception
	{
		loadKeyData(cn);
		if (isSupportServerGroup())
		{
			loadGroupServer(cn);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the loaded names.
	 */
	public String[] getRouteKey()
	{
		String[] result=new String[mstrRouteKey.length];
		System.arraycopy(mstrRouteKey, 0, result, 0, mstrRouteKey.length);
		return result;
	}
	/**
	 * Uses each route key present in mpValue, in POS_ORDER, to narrow the candidate servers. The
	 * first key gives the starting list, and each later key keeps only the servers also in its own
	 * list, e.g. [S1, S2] then [S2, S3] leaves [S2]. The loop stops once the list is empty, and
	 * exactly one server must remain or an AppException is thrown.
	 */
	public String getServerId(Map mpValue,boolean privilegeRequired,UserRight userRight,String strUsername) throws Exception
	{
		String[] strLKeyName=getRouteKey();
		List vtKeyInCommand=new ArrayList();
		for (int i=0;i< strLKeyName.length;i++)
		{
			if (mpValue.containsKey(strLKeyName[i]))
				vtKeyInCommand.add(strLKeyName[i]);
		}
		if (vtKeyInCommand.size()==0)
			throw new AppException("No server id is included in command");

		// With privileges, a key value only counts through the first granted pattern of that key
		// type that matches it. A key type with no granted list or no matching pattern throws, and
		// the final server must also be among the user's granted servers.
		if (privilegeRequired)
		{
			List vtServer = userRight.mvtGrantedServer;
			List<String> vtResult=new Vector<String>();
			for (int i=0;i<vtKeyInCommand.size();i++)
			{
				String strKeyType=vtKeyInCommand.get(i).toString();
				Vector vtKeyValue=(Vector)userRight.mvtGrantedKey.get(strKeyType);
				String strKeyValue=StringUtil.nvl(mpValue.get(strKeyType),"");
				boolean hasRight=false;
				if (vtKeyValue!=null)
				{
					for (int iIndex=0;iIndex<vtKeyValue.size();iIndex++)
					{
						String str=StringUtil.nvl(vtKeyValue.get(iIndex),"");
						if (WildcardFilter.match(str,strKeyValue))
						{
							hasRight=true;
							ArrayList vtServerID=getListServerId(strKeyType, strKeyValue);
							if (i==0)
							{
								vtResult.addAll(vtServerID);
								break;
							}
							else
							{
								Vector vtTemp=new Vector();
								for (int iSrvIndex=0;iSrvIndex<vtServerID.size();iSrvIndex++)
								{
									if (vtResult.contains(vtServerID.get(iSrvIndex)))
									{
										vtTemp.add(vtServerID.get(iSrvIndex));
										vtResult.remove(vtServerID.get(iSrvIndex));
									}
								}
								vtResult=vtTemp;
								break;
							}
						}
					}
				}
				if (!hasRight)
					throw new AppException("User "+strUsername+" is not authorized on " + strKeyType+" "+strKeyValue);
				if (vtResult.size()==0)
					break;
			}

			if (vtResult.size()>1)
				throw new AppException("Has multi server id in command");
			if (vtResult.size()==0)
				throw new AppException("No server id is included in command");
			String strServerId = vtResult.remove(0);
			if (vtServer.indexOf(strServerId)<0)
				throw new AppException("User "+ strUsername+" does not have right on server "+strServerId);
			return strServerId;
		}
		else
		{
			Vector vtResult=new Vector();
			for (int i=0;i<vtKeyInCommand.size();i++)
			{
				String strKeyType=vtKeyInCommand.get(i).toString();
				String strKeyValue=StringUtil.nvl(mpValue.get(strKeyType),"");
				ArrayList vtServerID=getListServerId(strKeyType, strKeyValue);
				if (i==0)
				{
					vtResult.addAll(vtServerID);
				}
				else
				{
					Vector vtTemp=new Vector();
					for (int iSrvIndex=0;iSrvIndex<vtServerID.size();iSrvIndex++)
					{
						if (vtResult.contains(vtServerID.get(iSrvIndex)))
						{
							vtTemp.add(vtServerID.get(iSrvIndex));
							vtResult.removeElement(vtServerID.get(iSrvIndex));
						}
					}
					vtResult=vtTemp;
				}
				if (vtResult.size()==0)
					break;
			}
			if (vtResult.size()>1)
				throw new AppException("Has multi server id in command");
			if (vtResult.size()==0)
				throw new AppException("No server id is included in command");
			return (String)vtResult.get(0);
		}
	}
	/**
	 * Groups rows by TYPE; SRV_IDS is split on commas into the servers that map to DEST_SRV_ID.
	 * The new map replaces the old one only after every row is read.
	 */
	private void loadGroupServer(Connection cn) throws Exception
	{
		String strSQL="SELECT TYPE,SRV_IDS,DEST_SRV_ID FROM GROUP_SERVER ORDER BY TYPE";
		Vector vtGroup=Database.executeQuery(cn,strSQL);

		Map mGroup=new HashMap();
		for (int i=0;i<vtGroup.size();i++)
		{
			Vector vtItem=(Vector)vtGroup.get(i);
			String strType = (String)vtItem.get(0);
			String strServerIds = (String)vtItem.get(1);
			String strDest = (String)vtItem.get(2);

			GroupServer gs = new GroupServer();
			gs.type=strType;
			gs.strDest=strDest;
			gs.vtCurrent = StringUtil.toStringVector(strServerIds,",");

			Vector vtGroupList=(Vector)mGroup.get(strType);
			if (vtGroupList==null)
			{
				vtGroupList=new Vector();
				mGroup.put(strType,vtGroupList);
			}
			vtGroupList.add(gs);
		}
		mapGroupServer = mGroup;		
	}
	/**
	 * Returns the destination of the first group of this type, in list order, whose server list
	 * contains the id. An unknown type, an id in no group, or disabled support each throw.
	 */
	public String getServerGroup(String strType, String strServerId) throws Exception
	{
		if (isSupportServerGroup())
		{
			Vector vtGroupList=(Vector)mapGroupServer.get(strType);
			if (vtGroupList==null)
				throw new Exception("Group type "+strType+" not found");
			for (int i=0;i<vtGroupList.size();++i)
			{
				GroupServer gs= (GroupServer)vtGroupList.get(i);
				if (gs.vtCurrent.contains(strServerId))
					return gs.strDest;
			}
			throw new Exception("Cannot determine destition server id of server id "+strServerId+",type "+strType );
		}
		else
			throw new Exception("No support ServerGroup.");
	}
	public boolean isSupportServerGroup() {
		return mbSupportGroupServer;
	}
	public void setSupportServerGroup(boolean value) {
		mbSupportGroupServer = value;
	}


	@Override
	public void invoke(MessageContext msgContext) throws Exception
	{
		log.debug("Start invoke Router with Context {}",msgContext);
		String strServerId=StringUtil.nvl(msgContext.getAttribute("ISI"),"");
		String strGroupType="";
		// A non-blank ISI already in the context is kept as is and skips the lookup; strGroupType
		// then stays empty, so no group mapping applies either.
		boolean bServerIdFound=strServerId.trim().length()>0;
		if (!bServerIdFound)
		{
			MessageChannel channel=(MessageChannel)msgContext.getProperty("$MESSAGE_CHANNEL");

			boolean privilegeRequired=channel.getGateway().privilegeRequired();

			UserRight userRight=channel.getUserRight();
			String strUsername=channel.getUserName();
			// A copy of the mapped values, so the puts below leave the channel's map unchanged.
			// Channel attributes are added last and override request values with the same key.
			Map mpValues = new HashMap(channel.getMappedValues(msgContext.getRequest(), channel.getGateway().getRouteMapping()));

			mpValues.put("$CMD$", msgContext.getProperty("$COMMAND"));
			mpValues.putAll(channel.getAttributes());
			
			// An explicit ISI value picks the server directly and needs only the server right when
			// privileges are required.
			if (mpValues.containsKey("ISI"))
			{
				strServerId=StringUtil.nvl(mpValues.get("ISI"),"");
				if (privilegeRequired && userRight.mvtGrantedServer.indexOf(strServerId)<0)
					throw new AppException("User "+strUsername+" does not have right on server "+strServerId);
			}
			else
			{
				if (mpValues.containsKey("msisdn"))
				{
					String strIsdn=StringUtil.nvl(mpValues.get("msisdn"),"");
					strIsdn=GWUtil.correctISDN(strIsdn);
					// The corrected msisdn is written back so that route matching uses it.
					mpValues.put("msisdn", strIsdn);
				}
				strServerId=getServerId(mpValues,privilegeRequired,userRight,strUsername);
			}
			log.debug("Got server id {} from context", strServerId);
			if (isSupportServerGroup())
			{
				strGroupType = StringUtil.nvl(mpValues.get("g_type"), "");
				log.debug("System support GroupServer, group_type {}", strGroupType);
			}
		}
		if (isSupportServerGroup() && !strGroupType.equals(""))
		{
			strServerId=getServerGroup(strGroupType, strServerId);
			log.debug("Got desc server id {} from group", strServerId);
		}

		log.debug("Attach server id {} to context", strServerId);
		// Both attributes get the same final id.
		msgContext.setAttribute("ISI", strServerId);
		msgContext.setAttribute("IRI", strServerId);
		log.debug("End invoke Router");

	}

	@Override
	public GatewayManager getGatewayManager() {
		return gatewayManager;
	}
	@Override
	public void setGatewayManager(GatewayManager gatewayManager) {
		this.gatewayManager = gatewayManager;
	}

}
