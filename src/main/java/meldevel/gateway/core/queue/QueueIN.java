package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import meldevel.gateway.core.log.MessageContext;

/**
 * The REJECT_ codes are keys for addRejectFlag. While any code is set, attach refuses every
 * message with the stored reason.
 */
public interface QueueIN extends Queue {
    //====code for reject message================================
    public final static int REJECT_LOG_QUEUE_SIZE = 0; //ap ung dung rule cho me so ban ghi trong log queue vuot qua 1 nguong quy dinh
    public final static int REJECT_MESSAGE_QUEUE_SIZE = 1; //ap ung dung rule cho me so ban ghi trong message queue vuot qua 1 nguong quy dinh
    public final static int REJECT_OTHER = 2; //ap ung dung rule khac => qui dinh rieng
    //lay danh sach cac server id
    public Vector getQueueKey();

    //lay danh sach cac dispatcher type
    public Vector<INConnectionInfo> getQueueKeyInfo();

    /**
     * Returns null when none of the key's ids has a matching message.
     */
    public MessageContext detach(QueueInKey qk);

    public void setMaxQueueSize(Map mpServerQueueSize);

    public void addQueueKey(QueueInKey qk);

    public void removeQueueKey(QueueInKey qk);

    public void removeMessage(Properties prt);

    public void removeMessage(Properties prt, Exception reason);

    public void addQueueListener(QueueEventListener lsn);

    public void removeQueueListener(QueueEventListener lsn);

    /**
     * Returns 1 when routable and valid, -1 otherwise.
     */
    public int isQueueKeyAvailable(Attributable msg);
    //REJECT MESSAGE
    public void addRejectFlag(int iCode, String reason);
    public void removeRejectFlag(int iCode);
    public String getRejectReason();
    public boolean isRejectBy(int iCode);
}
