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
		assertTrue(Double.isNaN(counter(500, 0, 0).getValue()));
		assertEquals("N/A", counter(500, 0, 0).getDisplayValue());
		AvgCallsPerTimeCounter all = counter(500, 0, 20), last5 = counter(5, 0, 20), lastSecond = counter(500, 1000, 20);
		assertEquals(20, all.getValue(), 0.01);
		assertEquals(5, last5.getValue(), 0.01);
		assertEquals(20, lastSecond.getValue(), 0.01);
		Thread.sleep(2000);
		assertEquals(10, all.getValue(), 1);
		assertEquals(0, lastSecond.getValue(), 0.01);
	}
}
