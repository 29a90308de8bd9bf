package meldevel.gateway.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Request and session ids in the file form (the DB form is in DatabaseTest).
 */
public class SequenceTest {
	@Test
	public void fileFormStartsWithoutFileAndContinuesAfterRestart() throws Exception {
		File fl = new File("target/sequence-test/Request");
		fl.delete();
		FileSequenceManager seq = new FileSequenceManager(fl.getPath(), 1, 1);
		for (long l = 1; l <= 25; l++)
			assertEquals(l, seq.nextValue());
		// restarted: continues past the block the file reserved, never repeating a value
		assertTrue(new FileSequenceManager(fl.getPath(), 1, 1).nextValue() > 25);
		// another process moved the file on: at its next reservation numbering follows the file,
		// and the file keeps a bound above every value handed out
		com.meldevel.util.FileUtil.writeSmallFile(fl, "100");
		long lValue;
		while ((lValue = seq.nextValue()) < 100)
			assertTrue(lValue < 42);
		assertEquals(101, lValue);
		assertTrue(Long.parseLong(new String(Files.readAllBytes(fl.toPath())).trim()) > 101);
		// a step larger than the reserved block: a restart still follows the last value
		fl.delete();
		seq = new FileSequenceManager(fl.getPath(), 1, 30);
		for (int i = 0; i < 3; i++)
			lValue = seq.nextValue();
		assertTrue(new FileSequenceManager(fl.getPath(), 1, 30).nextValue() > lValue);
	}
}
