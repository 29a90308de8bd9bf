/*
 * Pairs a server id with a dispatcher type, using value equality on both fields.
 */
package meldevel.gateway.core.queue;

import java.io.Serializable;
import java.util.Hashtable;

public class INConnectionInfo implements Serializable {
    public String server_id;
    public String dsp_type;

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof INConnectionInfo))
            return false;
        INConnectionInfo other = (INConnectionInfo) obj;
        // The other object's fields are dereferenced, so they must not be null.
        return other.server_id.equals(server_id) && other.dsp_type.equals(dsp_type);
    }

    @Override
    public int hashCode() {
        // Hashtable refuses null values, so both fields must be set; the hash comes from the same
        // two fields equals compares.
        Hashtable hash = new Hashtable();
        hash.put("sid", server_id);
        hash.put("did", dsp_type);
        return hash.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("sid:").append(server_id);
        buf.append(",did:").append(dsp_type);
        return buf.toString();
    }
}
