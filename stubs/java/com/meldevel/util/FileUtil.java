// Stand-in for the maker's library (com.meldevel.util.FileUtil): small file helpers on java.nio.
package com.meldevel.util;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {
	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {
	}

	public static String readSmallFile(String strPath) throws Exception {
		return readSmallFile(new File(strPath));
	}

	public static String readSmallFile(File fl) throws Exception {
		return new String(Files.readAllBytes(fl.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeSmallFile(File fl, String strContent) throws Exception {
		Files.write(fl.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
	}

	// moves a file (also across file systems), replacing the target and creating its folder
	public static boolean renameFile(String strFrom, String strTo) {
		try {
			Path pthTo = Paths.get(strTo);
			if (pthTo.getParent() != null)
				Files.createDirectories(pthTo.getParent());
			Files.move(Paths.get(strFrom), pthTo, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			log.warn("Cannot rename {} to {}: {}", strFrom, strTo, e.toString());
			return false;
		}
	}

	public static boolean deleteFile(String strPath) {
		try {
			return Files.deleteIfExists(Paths.get(strPath));
		} catch (Exception e) {
			log.warn("Cannot delete {}: {}", strPath, e.toString());
			return false;
		}
	}

	public static void forceFolderExist(String strDir) throws Exception {
		File fl = new File(strDir);
		if (!fl.isDirectory() && !fl.mkdirs())
			throw new Exception("Cannot create folder '" + strDir + "'");
	}

	public static void safeClose(Closeable obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			// ignored
		}
	}
}
