// Stand-in for the maker's library (com.meldevel.util.FileSystemUtils): disk space of a path's file system.
package com.meldevel.util;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileSystemUtils {
	private FileSystemUtils() {
	}

	// free space in KB
	public static long freeSpaceKb(String strPath) throws IOException {
		return Files.getFileStore(Paths.get(strPath)).getUsableSpace() / 1024;
	}

	// used space, 0..100
	public static int getUsedPercent(String strPath) throws IOException {
		FileStore store = Files.getFileStore(Paths.get(strPath));
		long lTotal = store.getTotalSpace();
		if (lTotal <= 0)
			return 0;
		return (int) ((lTotal - store.getUsableSpace()) * 100 / lTotal);
	}
}
