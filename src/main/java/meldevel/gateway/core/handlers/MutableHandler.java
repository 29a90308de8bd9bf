/*
 * Handler that can be set up from a dictionary node and keeps a reference to the gateway manager.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.dictionary.DictionaryNode;

import meldevel.gateway.core.GatewayManager;

public interface MutableHandler extends Handler {
   void init(DictionaryNode config) throws Exception;
   void setGatewayManager(GatewayManager gatewayManager);
   GatewayManager getGatewayManager();
}
