/*
 * Serializable snapshot of one session's state, keyed by mstrSessionID in the replicated map, that
 * group members use to create, update or close their copies of the channel.
 */
package meldevel.gateway.core.gw.replication;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

public class MessageChannelInformation implements Serializable {

    public long mlExpire;
    public long mlUpdateLastTime;
    public String mstrSessionID;
    public String mstrUserID;
    public String mstrUserName;
    public Date mdtLogin;
    public Date mdtCreated;
    public boolean mbPasswordExpired;
    public String mstrGatewayID;
    public Properties mprtAttribute = new Properties();
    public int miCloseReason;
    public String mstrCloseDescription;
    public Object extendData;
}
