/*
 * Implements StorageCapacityDetector by asking FileSystemUtils about the given storage path; the
 * thread and connection arguments are unused, so both figures come from the file system alone.
 */
package meldevel.gateway.thread;

import com.meldevel.util.FileSystemUtils;

import java.io.IOException;
import java.sql.Connection;

public class FileSystemCapacityDetector implements StorageCapacityDetector {
	public FileSystemCapacityDetector() {
	}

	public long freeSpaceKb(GatewayPartitionGenerator2 thread, Connection cn,
			String storage) throws IOException {
		return FileSystemUtils.freeSpaceKb(storage);
	}

	public long getUsedPercent(GatewayPartitionGenerator2 thread,
			Connection cn, String storage) throws IOException {
		return FileSystemUtils.getUsedPercent(storage);
	}

}
