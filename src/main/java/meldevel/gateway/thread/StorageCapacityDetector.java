/*
 * Contract for measuring a directory's free space in kilobytes and its used percentage, given the
 * partition generator and a JDBC connection.
 */
package meldevel.gateway.thread;

import java.sql.Connection;

public interface StorageCapacityDetector {
    static class StorageInfo {
        long freeSize, usedPercent;
        String directory;
    }
    long freeSpaceKb(GatewayPartitionGenerator2 gatewayPartitionGenerator2, Connection conn, String directory) throws Exception;

    long getUsedPercent(GatewayPartitionGenerator2 gatewayPartitionGenerator2, Connection conn, String directory) throws Exception;
}
