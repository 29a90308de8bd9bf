package meldevel.gateway.subsystem;

/**
 * Use to sync from database
 */
public interface SubSystemSynchronizable {
    public void sync();
}
