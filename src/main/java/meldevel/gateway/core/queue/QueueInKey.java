/*
 * Registration describing which ids a consumer serves, its matching attributes and a validation
 * check for messages.
 */
package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

import java.util.List;
import java.util.Map;

public interface QueueInKey {
    public Map getAttributes();

    public boolean validate(Attributable msg);

    public List getKeysId();
    
    public List<INConnectionInfo> getKeysInfo();

    public boolean shouldNotify();
}
