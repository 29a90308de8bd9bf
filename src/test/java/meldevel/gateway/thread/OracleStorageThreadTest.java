/*
 * Checks rules of GatewayPartitionGenerator2 and TemperatureManagerThread that need no database:
 * each thread is built directly, given parameters, filled and validated, and connection arguments
 * are passed as null. The nested Detector, named in CapacityDetectorClass, returns fixed free
 * space and usage per directory so the round-robin choice can be traced. row pads PartitionSetting
 * rows to full width, and assertFails expects an AppException with a given message and parameter.
 * The name-format tests and main run without a connection as well.
 */
package meldevel.gateway.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import com.meldevel.util.AppException;
import com.meldevel.util.DateUtil;

import meldevel.gateway.TestGateway;
import meldevel.gateway.thread.GatewayPartitionGenerator2.SELECT_STORAGE_TYPE;

/**
 * The rules of the partition generator and the temperature manager that need no Oracle.
 */
public class OracleStorageThreadTest {

	/** Disk "b" is over 90 % used; every disk has 1000 MB free. */
	public static class Detector implements StorageCapacityDetector {
		/**
		 * 1000 * 1024 KB is 1000 MB, well above ExtendedSize 10, so free space never rules a
		 * directory out.
		 */
		public long freeSpaceKb(GatewayPartitionGenerator2 gen, Connection cn, String strDir) {
			return 1000 * 1024;
		}

		public long getUsedPercent(GatewayPartitionGenerator2 gen, Connection cn, String strDir) {
			// Only "b" is over the 90 % limit the tests pass, so round robin must skip it.
			return strDir.equals("b") ? 95 : 10;
		}
	}

	/** A PartitionSetting row of the generator (20 columns) or the temperature manager (9). */
	static Vector row(int iColumns, String... cells) {
		// Missing cells become empty strings up to iColumns; extra cells are kept as given.
		Vector vt = new Vector(Arrays.asList(cells));
		while (vt.size() < iColumns)
			vt.add("");
		return vt;
	}

	static GatewayPartitionGenerator2 generator(String strDetector, Vector... rows) throws Exception {
		GatewayPartitionGenerator2 gen = new GatewayPartitionGenerator2();
		// ROUND selection with the capacity detector class given by the caller; UsedPercent 90 is
		// the generator's own limit.
		String[] params = { "UsedPercent", "90", "ExtendedSize", "10", "ReservedSize", "500", "ReservedDate", "7",
				"SelectStorageType", "ROUND", "CapacityDetectorClass", strDetector };
		for (int i = 0; i < params.length; i += 2)
			gen.setParameter(params[i], params[i + 1]);
		// Rows go in as one Vector of row Vectors, the shape the table parameter is read in.
		gen.setParameter("PartitionSetting", new Vector(Arrays.asList(rows)));
		// Fill before validate, so validation sees these values.
		gen.fillParameter();
		gen.validateParameter();
		return gen;
	}

	static TemperatureManagerThread temperature(String strKeepingDay, Vector row) throws Exception {
		TemperatureManagerThread thr = new TemperatureManagerThread();
		thr.setParameter("UsedPercent", ""); // default 99
		thr.setParameter("ExtendedSize", "10");
		thr.setParameter("KeepingDay", strKeepingDay);
		thr.setParameter("PartitionSetting", new Vector(Arrays.asList(row)));
		thr.fillParameter();
		thr.validateParameter();
		return thr;
	}

	/**
	 * fail throws an AssertionError, not an AppException, so it passes through the catch and the
	 * test fails when run succeeds.
	 */
	static void assertFails(String strMessage, String strParameter, TestGateway.Condition run) throws Exception {
		try {
			run.met();
			fail();
		} catch (AppException e) {
			assertEquals(strMessage, e.getMessage());
			assertEquals(strParameter, e.getParameter());
		}
	}

	@Test
	public void roundRobinTakesTheNextDirectoryUnderTheLimit() throws Exception {
		GatewayPartitionGenerator2 gen = generator(Detector.class.getName());
		StringBuilder sb = new StringBuilder();
		// Each call goes on from the last storage and skips "b": a, then c, then wrapping back to
		// a and c.
		for (int i = 0; i < 4; i++)
			sb.append(gen.getStorageDir(null, "a,b,c", 10, 90, SELECT_STORAGE_TYPE.ROUND, false));
		// a single directory is taken again
		for (int i = 0; i < 2; i++)
			sb.append(gen.getStorageDir(null, "d", 10, 90, SELECT_STORAGE_TYPE.ROUND, false));
		assertEquals("a/c/a/c/d/d/", sb.toString());
		// LastStorage holds the last directory picked, which the next ROUND call continues from.
		assertEquals("d", gen.getParameter("LastStorage"));
	}

	@Test
	public void partitionSettingRowsAreLoadedAndChecked() throws Exception {
		String strDetector = FileSystemCapacityDetector.class.getName();
		// A valid 20-column row; the cases below each change one cell of a copy of it.
		Vector rowGood = row(20, "T1", "Daily", "P$Date", "yyyyMMdd", "T1_$Date", "yyyyMM", "3", "9", "T1_IDX_$Date", "yyyyMM", "7", "13",
				"+DATA1/G,+DATA2/G", "Monthly", "20", "", "", "3");
		// The same table twice is refused, naming TableName.
		assertFails("MELDEVEL-00010", "PartitionSetting.TableName", () -> generator(strDetector, rowGood, rowGood) != null);
		Vector rowBad = new Vector(rowGood);
		// Column 7 set to column 6's value of 3; the error names both tablespace date positions.
		rowBad.set(7, "3");
		assertFails("MELDEVEL-00003", "PartitionSetting.TablespaceLastDatePos,PartitionSetting.TablespaceFirstDatePos",
				() -> generator(strDetector, rowBad) != null);
		Vector rowBadIndex = new Vector(rowGood);
		// The same check for the index tablespace: column 11 set to column 10's 7.
		rowBadIndex.set(11, "7");
		assertFails("MELDEVEL-00003", "PartitionSetting.IndexTablespaceLastDatePos,PartitionSetting.IndexTablespaceFirstDatePos",
				() -> generator(strDetector, rowBadIndex) != null);
		Vector rowBadSize = new Vector(rowGood);
		// A non-integer in column 14 fails the integer check of ExtendedSize.
		rowBadSize.set(14, "big");
		assertFails("Field %p must be an integer", "PartitionSetting.ExtendedSize", () -> generator(strDetector, rowBadSize) != null);
	}

	@Test
	public void namesOfTheTablespacesAndPartitionsToCreate() throws Exception {
		Date dt = DateUtil.toDate("20150301", "yyyyMMdd");
		GatewayPartitionGenerator2 gen = generator(FileSystemCapacityDetector.class.getName());
		// $Custom comes from the expression: "GW_REQUEST".length() is 10, and March gives
		// getMonth() 2, so (2 + 1) % 3 is 0, making 10; $date in yyyyMM is 201503.
		String strTablespace = gen.formatTablespaceName("GW_$date_$Custom", dt, "yyyyMM", "GW_REQUEST", "table_name.length() + (date.getMonth()+1)%3");
		assertEquals("GW_201503_10", strTablespace);
		// The partition name joins the day in yyyyMMdd, the table and the tablespace name built
		// above.
		assertEquals("P20150301_GW_REQUEST_GW_201503_10", gen.formatPartitionName("P$Date_$TableName_$TablespaceName", dt, "yyyyMMdd", "GW_REQUEST", strTablespace));
		TemperatureManagerThread thr = temperature("30", row(9, "T1", "T1_", "ARC_$Date", "yyyyMM"));
		// $DATE in upper case is replaced too, here with 201503.
		assertEquals("ARC_201503_GW_REQUEST", thr.formatTablespaceName("ARC_$DATE_$TableName", dt, "yyyyMM", "GW_REQUEST"));

		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured into bos for the check below.
		System.setOut(new PrintStream(bos, true));
		try {
			GatewayPartitionGenerator2.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main doesn't leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		// Checks only that these three lines appear in the output, not its full content.
		assertTrue(bos.toString(), bos.toString().contains("1:HELLO_1") && bos.toString().contains("3:HELLO_0")
				&& bos.toString().contains("12:HELLO_0"));
	}

	@Test
	public void temperatureManagerNeedsAKeepingDay() throws Exception {
		// An empty KeepingDay is refused as empty; a non-integer in the row's ninth cell is
		// refused naming PartitionSetting.KeepingDay.
		assertFails("Field %p is null or empty", "KeepingDay", () -> temperature("", row(9, "T1", "T1_", "ARC_$Date", "yyyyMM")) != null);
		assertFails("Field %p must be an integer", "PartitionSetting.KeepingDay",
				() -> temperature("30", row(9, "T1", "T1_", "ARC_$Date", "yyyyMM", "", "", "", "x")) != null);
	}
}
