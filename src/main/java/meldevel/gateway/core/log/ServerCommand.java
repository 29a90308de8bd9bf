/*
 * Records one exchange with a backend server: the request and response messages, each stamped with
 * the current time when its setter is called, plus server identifiers and a free-form attribute
 * map that callers fill and read by key.
 */
package meldevel.gateway.core.log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import meldevel.gateway.core.message.GatewayMessage;

public class ServerCommand implements Serializable {
  public String strDspId;
  public String strSrvId;
  public String strServerType;
  public java.util.Date dtServerRequestTime;
  public java.util.Date dtServerResponseTime;

  public GatewayMessage msgServerRequest;
  public GatewayMessage msgServerResponse;

  private Map<String, Object> mapAttributes = new HashMap<String, Object>();

  public void setServerRequest(GatewayMessage msg) {
    this.msgServerRequest = msg;
    this.dtServerRequestTime = new Date();
  }

  public void setServerResponse(GatewayMessage msg) {
    this.msgServerResponse = msg;
    this.dtServerResponseTime = new Date();
  }

  public Object getAttribute(String strKey) {
    return mapAttributes.get(strKey);
  }

  public void setAttribute(String strKey, Object objValue) {
    mapAttributes.put(strKey, objValue);
  }

  /**
   * Returns the live map rather than a copy, so changes made through it change this command's
   * attributes.
   */
  public Map getAttributes() {
    return mapAttributes;
  }

  /**
   * Clears the old entries first and then copies the given ones in; a null map makes putAll throw
   * after the clear, leaving the attributes empty.
   */
  public void setAttributes(Map map) {
    mapAttributes.clear();
    mapAttributes.putAll(map);
  }
}
