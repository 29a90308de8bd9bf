/*
 * Reads free space and used percentage of an Oracle ASM disk group from v$asm_diskgroup, picking
 * the group whose name, between '+' and '/', starts the upper-cased storage path.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;

import java.sql.Connection;

public class ASMCapacityDetector implements StorageCapacityDetector {

	@Override
	public long freeSpaceKb(GatewayPartitionGenerator2 thread, Connection cn, String storage) throws Exception {
		// FREE_MB*1024 turns megabytes into kilobytes; storage '+data/x' becomes '+DATA/X' and
		// matches group DATA through '+DATA/%'.
		return Long.parseLong(Database.getValue(cn, "v$asm_diskgroup", "FREE_MB*1024",
				"upper('" + storage + "') like '+' || name || '/%'"));
    }

	@Override
	public long getUsedPercent(GatewayPartitionGenerator2 thread, Connection cn, String storage) throws Exception {
		return Long.parseLong(Database.getValue(cn, "v$asm_diskgroup",
				"ROUND((Total_MB-Free_MB)/Total_MB*100)",
				"upper('" + storage + "') like '+' || name || '/%'"));
    }

}
