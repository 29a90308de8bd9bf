/*
 * Decides the server type of a request and stores it as the context attribute $server_type. The
 * first source that has one wins: a $server_type value mapped from the command, then an existing
 * context attribute, then the user's default type. When the gateway requires privileges, the type
 * must be among the user's granted types. Nothing is attached when no type is found.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.util.StringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.UserRight;
import meldevel.gateway.core.log.MessageContext;

public class ServerTypeRouteHandler implements Handler
{
   private static final Logger log = LoggerFactory.getLogger(ServerTypeRouteHandler.class);

   public ServerTypeRouteHandler() {
   }

   @Override
   public void invoke(MessageContext msgContext)
      throws Exception {
	  log.debug("Start invoke DispatcherTypeRouter with Context {}",msgContext);
      
      MessageChannel channel = (MessageChannel)msgContext.getProperty("$MESSAGE_CHANNEL");
      UserRight userRight = channel.getUserRight();
      String strUsername = channel.getUserName();
      // Mapped values come from the request through the gateway's route mapping.
      Map mpValues = channel.getMappedValues(msgContext.getRequest(),
                                                     channel.getGateway().getRouteMapping());
      String strDspTypeId = "";
		if (mpValues.containsKey("$server_type")) {//Neu nhu trong command line server_type !=null
			strDspTypeId = StringUtil.nvl(mpValues.get("$server_type"), "");
			log.debug("Has server type {} in command",strDspTypeId);
			// A $server_type key present in the command with a blank value is rejected, not passed
			// on to the later sources.
			if (strDspTypeId.trim().length() <= 0) {
				//Ko cau hinh trong command line
				throw new Exception("Server type is empty");
			}
		} else {//lay tu context
			log.debug("Has no server type in command");
			
			// A type already on the context is taken even if blank; only the user default is
			// checked for blankness.
			if (msgContext.getAttributes().containsKey("$server_type")) {
				strDspTypeId = StringUtil.nvl(msgContext.getAttributes().get("$server_type"), "");
				log.debug("Has server type {} in context",strDspTypeId);
			}
			else if (userRight != null) {
				//lay server_type mac dinh cua user
				strDspTypeId = userRight.mstrDefDspType;
				log.debug("Has server type {} in default right",strDspTypeId);
				if (strDspTypeId == null || strDspTypeId.trim().length() <= 0) {
					throw new Exception("Server type is empty");
				}
			}
		}
       
       boolean privilegeRequired = channel.getGateway().privilegeRequired();
       // This check runs before the empty check below, so a missing type also fails when
       // privileges are required.
       if (privilegeRequired && !userRight.mvtGrantedDspType.contains(strDspTypeId)) {
                throw new Exception("User "+strUsername+" is not authorized on server type "+strDspTypeId);
       }
       
      // With no type found, the context attribute is left untouched.
      if (strDspTypeId == null || strDspTypeId.equals("")) {
          log.debug("No server type is included in context");
      }
      else {
          log.debug("Got and attach server type {} from context",strDspTypeId);
    	  msgContext.setAttribute("$server_type",strDspTypeId);
      }
      
      log.debug("End invoke DispatcherTypeRouter");
   }
   
}
