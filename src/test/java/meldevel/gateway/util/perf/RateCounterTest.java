/*
 * Tests an averaging calls-per-time counter at second precision. A helper builds each counter and
 * records its calls at once, and the test then reads the rate right away and again after a
 * two-second sleep.
 */
package meldevel.gateway.util.perf;

import static org.junit.Assert.*;

import org.junit.Test;

public class RateCounterTest {
	private static AvgCallsPerTimeCounter counter(int iSampleSize, long lDuration, int iCalls) {
		AvgCallsPerTimeCounter cnt = new AvgCallsPerTimeCounter();
		cnt.setTimePrecision(PerfUtils.TimePrecision.Sec);
		cnt.setSampleSize(iSampleSize);
		cnt.setSampleDuration(lDuration);
		for (int i = 0; i < iCalls; i++)
			cnt.incrementCall();
		return cnt;
	}

	@Test
	public void rateOverSampleSizeAndDuration() throws Exception {
		// A counter with no calls reports NaN and displays "N/A".
		assertTrue(Double.isNaN(counter(500, 0, 0).getValue()));
		assertEquals("N/A", counter(500, 0, 0).getDisplayValue());
		long lStart = System.nanoTime() / 1000000L;
		AvgCallsPerTimeCounter all = counter(500, 0, 20), last5 = counter(5, 0, 20), lastSecond = counter(500, 1000, 20);
		assertEquals(20, all.getValue(), 0.01);
		// A sample size of 5 keeps only the last 5 of the 20 calls.
		assertEquals(5, last5.getValue(), 0.01);
		assertEquals(20, lastSecond.getValue(), 0.01);
		long lCounted = System.nanoTime() / 1000000L;
		Thread.sleep(2000);
		// 20 calls over the time from the first call to now, however long the sleep took
		long lBefore = System.nanoTime() / 1000000L;
		double dValue = all.getValue();
		long lAfter = System.nanoTime() / 1000000L;
		// The lower bound divides the 20 calls (times 1000 for ms to s) by the longest possible
		// span, and the upper bound by the shortest. For example, a 2003 ms span gives about 9.99
		// calls/s.
		assertTrue(dValue + " calls/s", dValue >= 20000.0 / (lAfter - lStart) && dValue <= 20000.0 / (lBefore - lCounted));
		// After the sleep, no call falls within the 1000 duration, so the rate is 0.
		assertEquals(0, lastSecond.getValue(), 0.01);
	}
}
