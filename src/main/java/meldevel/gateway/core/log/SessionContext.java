/*
 * Holds the data of one client session (identity, login, creation and end times, application,
 * gateway, address, description and reason) together with an action code saying which session
 * event the record describes. toString renders the scalar fields as name=value pairs, and
 * cloneSessionContext builds a new instance carrying the same field values.
 */
package meldevel.gateway.core.log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SessionContext {

  public String mstrSessionID;
  public String mstrUserID;
  public String mstrUserName;
  public java.util.Date mdtLogin;
  public java.util.Date mdtCreated;
  public java.util.Date mdtEnd;
  public String mstrAppName;
  public String mstrGatewayId;
  public String mstrAddress;
  public String mstrDescription;
  public int iReason;
  /**
   * Each instance gets its own empty set; cloneSessionContext does not copy it and toString leaves
   * it out, so a clone starts with an empty set.
   */
  public final Set sAttached = new HashSet();

  /**
   * There is no setter in this class, so only this package or subclasses can assign it; the
   * ACTION_ constants name the values 1 to 3.
   */
  protected int iAction;

  public final static int ACTION_BEGIN = 1;
  public final static int ACTION_END = 2;
  public final static int ACTION_FAULT = 3;

  /**
   * Each pair, the last included, ends with a comma, giving output such as
   * mstrSessionID=abc,...,iAction=1, with a trailing comma.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("mstrSessionID").append("=").append(mstrSessionID).append(",");
    buf.append("mstrUserID").append("=").append(mstrUserID).append(",");
    buf.append("mstrUserName").append("=").append(mstrUserName).append(",");
    buf.append("mdtLogin").append("=").append(mdtLogin).append(",");
    buf.append("mdtCreated").append("=").append(mdtCreated).append(",");
    buf.append("mdtEnd").append("=").append(mdtEnd).append(",");
    buf.append("mstrAppName").append("=").append(mstrAppName).append(",");
    buf.append("mstrGatewayId").append("=").append(mstrGatewayId).append(",");
    buf.append("mstrAddress").append("=").append(mstrAddress).append(",");
    buf.append("mstrDescription").append("=").append(mstrDescription).append(",");
    buf.append("iReason").append("=").append(iReason).append(",");
    buf.append("iAction").append("=").append(iAction).append(",");
    return buf.toString();
  }

  public int getAction() {
    return iAction;
  }

  /**
   * A shallow copy: the Date fields are the same objects as in the original, so mutating one
   * through the clone changes the original too.
   */
  public SessionContext cloneSessionContext() {
    SessionContext sc = new SessionContext();
    sc.mstrSessionID = mstrSessionID;
    sc.mstrUserID = mstrUserID;
    sc.mstrUserName = mstrUserName;
    sc.mdtLogin = mdtLogin;
    sc.mdtCreated = mdtCreated;
    sc.mdtEnd = mdtEnd;
    sc.mstrAppName = mstrAppName;
    sc.mstrGatewayId = mstrGatewayId;
    sc.mstrAddress = mstrAddress;
    sc.mstrDescription = mstrDescription;
    sc.iReason = iReason;
    sc.iAction = iAction;
    return sc;
  }
}
