/*
 * Picks the single backend server id for a request by matching its key values against routing
 * rules held in memory and reloaded from the database by syncData. loadKeyData builds one KeyData
 * per route type, each holding pattern items and the servers mapped to them. invoke gathers the
 * request's key values and hands them to getServerId, which asks getListServerId for each key's
 * candidates, intersects them and requires exactly one survivor. With privileges enabled, the
 * user's granted key patterns and servers are checked too. When group support is on, the chosen id
 * can then be swapped for a group destination.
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
import meldevel.gateway.core.handlers.route.NumberRangeItem;
import meldevel.gateway.core.handlers.route.RouteItem;
import meldevel.gateway.core.handlers.route.WildCardItem;
import meldevel.gateway.core.log.MessageContext;

public class MultiKeyRouterv2 implements MutableHandler,DBSynchronizable
{
   private static final Logger log = LoggerFactory.getLogger(MultiKeyRouter.class);

   /**
    * One entry per route type, in POS_ORDER order; replaced as a whole on each reload.
    */
   private KeyData[] mvtKeyData = new KeyData[0];
   /**
    * Route type names parallel to mvtKeyData; getServerId walks them in this order to find which
    * keys a command carries.
    */
   private String[] mstrRouteKey = new String[0];
   /**
    * Maps a group type to the list of GroupServer rows of that type; filled only while group
    * support is on.
    */
   private Map mapGroupServer = new HashMap();
   private boolean mbSupportGroupServer = false;
   private GatewayManager gatewayManager;
   private boolean mbDateSupport = true;
   
   public MultiKeyRouterv2()
   {
   }

   @Override
   public void init(DictionaryNode config) throws Exception {
      // Group support is on only for the value 1 (default 0); date filtering is on unless
      // DateSupport is set to something other than 1.
      int iSupportGroupServer = GWUtil.parseInt(config.getString("GroupServer"),0);
      setSupportServerGroup(iSupportGroupServer == 1);
      int iDateSupport = GWUtil.parseInt(config.getString("DateSupport"),1);
      mbDateSupport = iDateSupport==1;
   }
   
   /**
    * Returns the distinct servers of every rule of the given type that matches the value, in rule
    * order, and throws when none match.
    */
   public ArrayList getListServerId(String keyType, String strKeyValue)
      throws Exception
   {
      ArrayList vtReturn = new ArrayList();
                                   
      //Lấy thông tin key trong commandline
      for (int i = 0; i < mvtKeyData.length; i++) {
         if (mvtKeyData[i].strKeyTypeName.equalsIgnoreCase(keyType)) {
            int iSize = mvtKeyData[i].mvtKeyServerMap.size();
            for (int iIndex =0;iIndex<iSize;iIndex++) 
            {
               KeyServer ks = mvtKeyData[i].mvtKeyServerMap.get(iIndex);
               RouteItem ri = ks.routeItem;
               if (ri.match(strKeyValue)) 
               {
                  for (String srvId:ks.servers) {
                     if (!vtReturn.contains(srvId)) {
                        vtReturn.add(srvId);
                     }
                  }
                  // SCAN_FIRST stops at the first matching rule; SCAN_FULL and SCAN_ONLY both keep
                  // scanning and merge later matches.
                  if (mvtKeyData[i].iScanType == KeyData.SCAN_FIRST) {
                     return vtReturn;
                  }
                  else 
                  if (mvtKeyData[i].iScanType == KeyData.SCAN_FULL) {
                  }
                  else 
                  if (mvtKeyData[i].iScanType == KeyData.SCAN_ONLY) {
                  }
                  else 
                     throw new Exception("Invalid scan_type value:"+mvtKeyData[i].iScanType);
               }
            }
         }
      }
      
      if (vtReturn.size() == 0) 
         throw new Exception("Could not determine Server id of " + keyType + " " + strKeyValue);
      return vtReturn;
   }

   /**
    * One route pattern and the servers mapped to it; rows sharing a pattern are merged into one
    * KeyServer.
    */
   class KeyServer 
   {
      RouteItem routeItem;
      List<String> servers = new ArrayList<String>(); //List server map to value
   }
   
   /**
    * A route type with its scan mode and rules, ordered by pattern length, longest first.
    */
   class KeyData
   {
      public static final int SCAN_FULL = 0;
      public static final int SCAN_FIRST = 1;
      public static final int SCAN_ONLY = 2;
      
      public String strKeyTypeName; //Key Name
      public int iScanType; //0: find all, 1: find first, 2: find unique
      public List<KeyServer> mvtKeyServerMap = new ArrayList<KeyServer>(); //Servers map to this key
   }

   /**
    * Rebuilds all route types and their rules; an exception before the final assignments leaves
    * the previous tables in use.
    */
   private void loadKeyData(Connection cn) throws Exception {
      // POS_ORDER sets the order in which getServerId intersects key types.
      String strSQLKeyType = "SELECT ROUTE_TYPE_ID,NAME,SCAN_TYPE FROM GW_ROUTE_TYPE ORDER BY POS_ORDER ASC";
      Vector vtKey = Database.executeQuery(cn, strSQLKeyType);

      KeyData[] keyData = new KeyData[vtKey.size()];
      String[] keyName = new String[vtKey.size()];

      // Loop for all route type
      String strSQL = "SELECT GKD.ROUTE_VALUE KEYVALUE,GKS.SRV_ID"+
            " FROM GW_ROUTE_SERVER GKS,GW_ROUTE GK,GW_ROUTE_DETAIL GKD"+
            " WHERE NVL(GK.STATUS,0)=1 AND GKD.ROUTE_ID=GK.ROUTE_ID"+
            " AND GKS.ROUTE_ID=GK.ROUTE_ID AND GK.ROUTE_TYPE_ID=? "+
            (mbDateSupport?
                  " and ("+
                   "         (GKD.STA_DATE IS NOT NULL AND GKD.END_DATE IS NOT NULL"+
                   "         AND GKD.STA_DATE <= TRUNC(SYSDATE)"+
                   "AND GKD.END_DATE >= TRUNC(SYSDATE))"+
                   "      OR (GKD.STA_DATE IS NOT NULL AND GKD.END_DATE IS NULL"+
                   " AND GKD.STA_DATE <= TRUNC(SYSDATE))"+
                   "      OR (GKD.STA_DATE IS NULL AND GKD.END_DATE IS NOT NULL"+
                   " AND GKD.END_DATE >= TRUNC(SYSDATE))"+
                   "      OR (GKD.STA_DATE IS NULL AND GKD.END_DATE IS NULL)"+
                   "  ) ":
                  " "
            )+
            " ORDER BY LENGTH(KEYVALUE) DESC";
      // One prepared statement is rebound for every route type and closed in the finally block.
      PreparedStatement stmt = cn.prepareStatement(strSQL);

      try {
         for (int i = 0; i < vtKey.size(); i++) {
            Vector vtRow = (Vector) vtKey.get(i);

            keyData[i] = new KeyData();
            keyData[i].strKeyTypeName = (String) vtRow.get(1);
   
            String strScanType = StringUtil.nvl(vtRow.get(2),"0");
            // A blank scan type counts as SCAN_FULL, like a null one.
            if ("".equals(strScanType)) strScanType = "0";
            keyData[i].iScanType = Integer.parseInt(strScanType);
            
            // Any scan type other than 0, 1 or 2 aborts the whole reload.
            if (! (keyData[i].iScanType == KeyData.SCAN_FIRST 
            		|| keyData[i].iScanType == KeyData.SCAN_ONLY
            		|| keyData[i].iScanType == KeyData.SCAN_FULL) )
          	  throw new Exception("Invalid scan_type value:"+vtRow.get(2));
            keyName[i] = keyData[i].strKeyTypeName;

            // Now running for each key route
            // -- Nếu scantype!=0, danh sách sort theo chiều dài key giảm dần
            // -- Nếu scantype=0 thì phải scan hết

            stmt.setString(1, (String) vtRow.get(0));
            Vector vtKeyData = Database.convertToVector(stmt.executeQuery());
            // Create key value array

            keyData[i].mvtKeyServerMap = new ArrayList<KeyServer>();
            // Groups rows by their route value: e.g. two rows "098*" → S1 and "098*" → S2 give one
            // KeyServer with servers [S1, S2].
            Map<String,KeyServer> tmpMap = new HashMap<String,KeyServer>();
            for (int iIndex = 0; iIndex < vtKeyData.size(); iIndex++) {
               Vector vtRow2 = (Vector) vtKeyData.get(iIndex);
               String v = (String)vtRow2.get(0);

               KeyServer listServer = tmpMap.get(v);
               if (listServer==null) {
                  listServer = new KeyServer();
                  tmpMap.put(v, listServer);
                  
                  RouteItem routeItem;
                  // A value such as "100-199" is split on "-" into a number range; if
                  // NumberRangeItem rejects the parts, the raw value is matched as a wildcard
                  // instead.
                  if (v.contains("-")) {
                	  //It is number range
                	  String[] s = StringUtil.toStringArray(v, "-");
                	  try {
                		  routeItem = new NumberRangeItem(s[0], s[1]);
                	  }catch (Exception ex){
                		  log.warn("Cannot create Number Range for {}, will be fallback to Wildcard",v);
                		  routeItem = new WildCardItem(v);
                	  }
                  }
                  else {
                	  routeItem = new WildCardItem(v);
                  }
                  listServer.routeItem = routeItem;
                  keyData[i].mvtKeyServerMap.add(listServer);
               }
               
               // Rows with no server id still create the pattern, but add no server to it.
               String srvId = StringUtil.nvl(vtRow2.get(1), "");
               if (srvId.length()>0)
                  listServer.servers.add(srvId);
            }
         }
      }
      finally{
         Database.closeObject(stmt);
      }
      
      mvtKeyData = keyData;
      mstrRouteKey = keyName;
   }

   @Override
   public void syncData(Connection cn,int iSyncCode) throws Exception {
      loadKeyData(cn);
      // Group tables are loaded only after the route tables and only when group support is on.
      if (isSupportServerGroup()) {
         loadGroupServer(cn);
      }
   }

   /**
    * Returns a copy, so callers cannot reorder or change the route key names.
    */
   public String[] getRouteKey() {
      String[] result = new String[mstrRouteKey.length];
      System.arraycopy(mstrRouteKey, 0, result, 0, mstrRouteKey.length);
      return result;
   }

	/**
	 * Keeps the route keys present in the value map, in POS_ORDER order. Each key's candidate
	 * servers are intersected with the running result, and exactly one server must remain.
	 */
	public String getServerId(Map mpValue,boolean privilegeRequired,UserRight userRight,String strUsername) throws Exception {
		String[] strLKeyName = getRouteKey();
		List vtKeyInCommand = new ArrayList();
		for (int i = 0; i < strLKeyName.length; i++) {
			if (mpValue.containsKey(strLKeyName[i]))
				vtKeyInCommand.add(strLKeyName[i]);
		}
		if (vtKeyInCommand.size() == 0)
			throw new AppException("No server id is included in command");

		if (privilegeRequired) {
			List vtServer = userRight.mvtGrantedServer;
			List<String> vtResult = new Vector<String>();
			for (int i = 0; i < vtKeyInCommand.size(); i++) {
				String strKeyType = vtKeyInCommand.get(i).toString();
				Vector vtKeyValue = (Vector) userRight.mvtGrantedKey.get(strKeyType);
				String strKeyValue = StringUtil.nvl(mpValue.get(strKeyType), "");
				boolean hasRight = false;
				if (vtKeyValue != null) {
					for (int iIndex = 0; iIndex < vtKeyValue.size(); iIndex++) {
						String str = StringUtil.nvl(vtKeyValue.get(iIndex), "");
						// The first granted pattern that matches the value grants the right; only
						// that key's servers are then looked up, and the loop over patterns stops.
						if (WildcardFilter.match(str,strKeyValue)) {
							hasRight = true;
							ArrayList vtServerID = getListServerId(strKeyType,strKeyValue);
							// The first key seeds the result; later keys keep only the shared
							// servers, e.g. [S1, S2] then [S2, S3] leaves [S2].
							if (i == 0)
								vtResult.addAll(vtServerID);
							else { //Cat server
								Vector vtTemp = new Vector();
								for (int iSrvIndex=0;iSrvIndex <vtServerID.size();iSrvIndex++) {
									if (vtResult.contains(vtServerID.get(iSrvIndex))) {
										vtTemp.add(vtServerID.get(iSrvIndex));
										vtResult.remove(vtServerID.get(iSrvIndex));
									}
								}
								vtResult = vtTemp;
							}
							break;
						}
					}
				}
				// A key type with no granted patterns, or none matching, rejects the request.
				if (!hasRight) {
					throw new AppException("User " + strUsername + " is not authorized on " + strKeyType + " "+ strKeyValue);
				}
				// Once the intersection is empty, later keys cannot add servers back, so the loop
				// stops early.
				if (vtResult.size()==0)break;//ko co server phu hop
			}
			if (vtResult.size()>1) {
				throw new AppException("Has multi server id in command");
			}
			
			if (vtResult.size()==0) {
				throw new AppException("No server id is included in command");
			}
			
			String strServerId = vtResult.remove(0);
			// The single server left must also be in the user's granted servers.
			if (vtServer.indexOf(strServerId) < 0) {
				throw new AppException("User " + strUsername+ " does not have right on server " + strServerId);
			}
			return strServerId;
		} else {
			// Same intersection as above, but without any rights checks.
			Vector vtResult = new Vector();
			for (int i = 0; i < vtKeyInCommand.size(); i++) {
				String strKeyType = vtKeyInCommand.get(i).toString();
				String strKeyValue = StringUtil.nvl(mpValue.get(strKeyType), "");
				ArrayList vtServerID = getListServerId(strKeyType,strKeyValue);
				if (i == 0)
					vtResult.addAll(vtServerID);
				else { //Cat server
					Vector vtTemp = new Vector();
					for (int iSrvIndex=0;iSrvIndex <vtServerID.size();iSrvIndex++) {
						if (vtResult.contains(vtServerID.get(iSrvIndex))) {
							vtTemp.add(vtServerID.get(iSrvIndex));
							vtResult.removeElement(vtServerID.get(iSrvIndex));
						}
					}
					vtResult = vtTemp;
				}
				if (vtResult.size()==0)break;//ko co server phu hop
			}
			if (vtResult.size()>1) {
				throw new AppException("Has multi server id in command");
			}
			if (vtResult.size()==0) {
				throw new AppException("No server id is included in command");
			}
			return (String) vtResult.get(0);
		}
	}

   /**
    * One GROUP_SERVER row: the servers it covers and the destination that replaces them.
    */
   class GroupServer {
      String type;
      String strDest;
      Vector vtCurrent = new Vector();
   }

   /**
    * Builds a new group map and assigns it at the end, so a failed query keeps the old map.
    */
   private void loadGroupServer(Connection cn) throws Exception {
      String strSQL = "SELECT TYPE,SRV_IDS,DEST_SRV_ID FROM GROUP_SERVER ORDER BY TYPE";
      Vector vtGroup = Database.executeQuery(cn,strSQL);
      Map mGroup = new HashMap();
      for (int i=0;i<vtGroup.size();i++) {
         Vector vtItem = (Vector)vtGroup.get(i);
         String strType = (String)vtItem.get(0);
         String strServerIds = (String)vtItem.get(1);
         String strDest = (String)vtItem.get(2);
         GroupServer gs = new GroupServer();
         gs.type = strType;
         gs.strDest = strDest;
         // SRV_IDS holds the covered server ids as a comma-separated list.
         gs.vtCurrent = StringUtil.toStringVector(strServerIds,",");
         Vector vtGroupList = (Vector)mGroup.get(strType);
         if (vtGroupList==null) {
            vtGroupList = new Vector();
            mGroup.put(strType,vtGroupList);
         }
         vtGroupList.add(gs);
      }
      mapGroupServer = mGroup;
   }

   /**
    * Returns the destination of the first group of this type whose list contains the server;
    * throws if support is off, the type is unknown or no group covers the server.
    */
   public String getServerGroup(String strType,String strServerId)
      throws Exception {
      if (isSupportServerGroup()) {
         Vector vtGroupList = (Vector)mapGroupServer.get(strType);
         if (vtGroupList==null) {
            throw new Exception("Group type " + strType + " not found");
         }
         for (int i=0;i<vtGroupList.size();i++) {
            GroupServer gs = (GroupServer)vtGroupList.get(i);
            if (gs.vtCurrent.contains(strServerId)) 
               return gs.strDest;
         }
         throw new Exception("Cannot determine destition server id of server id "+strServerId+",type "+strType);
      }
      else {
         throw new Exception("No support ServerGroup.");
      }
   }

   public boolean isSupportServerGroup() {
      return mbSupportGroupServer;
   }

   public void setSupportServerGroup(boolean value) {
      mbSupportGroupServer = value;
   }

   @Override
   public void invoke(MessageContext msgContext)
      throws Exception {
      log.debug("Start invoke Router with Context {}", msgContext);
      // A non-blank ISI already on the context is used as is and skips the lookup and group
      // mapping.
      String strServerId = StringUtil.nvl(msgContext.getAttribute("ISI"), "");
      String strGroupType = "";
      boolean bServerIdFound = strServerId.trim().length() > 0;
      if (!bServerIdFound) {
		 MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
		 boolean privilegeRequired = channel.getGateway().privilegeRequired();
		 UserRight userRight = channel.getUserRight();
		 String strUsername = channel.getUserName();
		 Map mpValues = new HashMap();
		 // Channel attributes go in first, then the command, then the request's mapped values, so
		 // mapped values override attributes with the same key.
		 mpValues.putAll(channel.getAttributes());
		 mpValues.put("$CMD$",msgContext.getProperty("$COMMAND"));
		 mpValues.putAll(channel.getMappedValues(msgContext.getRequest(),channel.getGateway().getRouteMapping()));
		 
		 // An explicit ISI in the values bypasses key routing but still needs the server right
		 // when privileges are required.
		 if (mpValues.containsKey("ISI")) {
			strServerId = StringUtil.nvl(mpValues.get("ISI"), "");
			if (privilegeRequired&&(userRight.mvtGrantedServer.indexOf(strServerId) < 0))
			   throw new AppException("User " + strUsername+ " does not have right on server " + strServerId);
		 }
		  else {//Process mpValues
			  // The msisdn is normalised by GWUtil.correctISDN before it is matched against route
			  // patterns.
			  if (mpValues.containsKey("msisdn")) {
				  String strIsdn = StringUtil.nvl(mpValues.get("msisdn"), "");
				  strIsdn = GWUtil.correctISDN(strIsdn);
				  mpValues.put("msisdn",strIsdn);
			  }
			  strServerId = getServerId(mpValues,privilegeRequired,userRight, strUsername);
		  }
		 
         log.debug("Got server id {} from context",strServerId);
         if (isSupportServerGroup()) {
            // The group type comes from the merged values; if it is blank, no group mapping
            // happens.
            strGroupType = StringUtil.nvl(mpValues.get("g_type"), "");
            log.debug("System support GroupServer, group_type {}",strGroupType);
         }
      }

      if (isSupportServerGroup() && !strGroupType.equals("")) {
    	  strServerId = getServerGroup(strGroupType,strServerId);
    	  log.debug("Got desc server id {} from group",strServerId);
      }
      log.debug("Attach server id {} to context",strServerId);
      
      // ISI and IRI both get the final id, after any group mapping.
      msgContext.setAttribute("ISI",strServerId);
      msgContext.setAttribute("IRI",strServerId);
      
      log.debug("End invoke Router");
   }

   @Override
   public void setGatewayManager(GatewayManager gatewayManager) {
    
      this.gatewayManager = gatewayManager;
   }

   @Override
   public GatewayManager getGatewayManager() {
      return gatewayManager;
   }
}
