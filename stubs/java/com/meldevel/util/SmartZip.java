// Stand-in for the maker's library (com.meldevel.util.SmartZip): gzip/zip one file with java.util.zip.
// The source file is kept; callers delete it.
package com.meldevel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SmartZip {
	private SmartZip() {
	}

	public static void GZip(String strSource, String strDest) throws Exception {
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(strDest))) {
			Files.copy(new File(strSource).toPath(), out);
		}
	}

	// the flag's meaning is unknown (callers always pass false); it is ignored
	public static void Zip(String strSource, String strDest, boolean bFlag) throws Exception {
		File flSource = new File(strSource);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(strDest))) {
			out.putNextEntry(new ZipEntry(flSource.getName()));
			Files.copy(flSource.toPath(), out);
			out.closeEntry();
		}
	}
}
