/*
 * Holds one user's access rights and limits as public fields: granted keys, servers, commands,
 * groups and display types, command pacing, TPS limits, overload action, expiry, extension policy
 * and a thread counter.
 */
package meldevel.gateway.core.gw;

import java.util.List;
import java.util.Map;

import meldevel.gateway.util.BlockingCounter;

public class UserRight
{
  public String userId;
  public String userName;
  public Map mvtGrantedKey;
  public List mvtGrantedServer;
  public List mvtGrantedCommand;
  public List mvtGrantedGroup;
  public long miMillisecPerCommand;
  public long miTps;
  public long miWarningTps;
  
  public Gateway.OVERLOAD_ACTION miOverloadAction;
  public long mlExpireTime;
  public String mstrDefDspType = null;
  public List mvtGrantedDspType;
  public BlockingCounter threadNumber = null;
  public Map<String,String> mpExtPolicy;

  /** User-defined value assossiated with this object */
  public Object userData;
  
  /**
   * Clone this class
   * @return cloned object
   */
  @Override
  public UserRight clone()
  {
    // Shallow copy: maps and lists are shared with the original, so changing one changes both;
    // threadNumber and userData are not copied and stay null in the copy.
    UserRight ur = new UserRight();
    ur.userId = this.userId;
    ur.userName = this.userName;
    ur.mvtGrantedKey = this.mvtGrantedKey;
    ur.mvtGrantedServer = this.mvtGrantedServer;
    ur.mvtGrantedCommand = this.mvtGrantedCommand;
    ur.mvtGrantedGroup = this.mvtGrantedGroup;
    ur.miMillisecPerCommand = this.miMillisecPerCommand;
    ur.miTps = this.miTps;
    ur.miWarningTps = this.miWarningTps;
    ur.mlExpireTime = this.mlExpireTime;
    ur.mstrDefDspType = this.mstrDefDspType;
    ur.mvtGrantedDspType = this.mvtGrantedDspType;
    ur.mpExtPolicy = this.mpExtPolicy;
    ur.miOverloadAction = this.miOverloadAction;
    return ur;
  }
}
