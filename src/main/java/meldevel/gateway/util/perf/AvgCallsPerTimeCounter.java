package meldevel.gateway.util.perf;

import java.util.ArrayDeque;

/**
 * Sliding-window rate of calls per time unit over the last sampleSize calls and, when
 * sampleDuration (ms) is not 0, only the calls of the last sampleDuration ms. Thread-safe.
 */
public class AvgCallsPerTimeCounter {
	private final ArrayDeque<Long> mdqCall = new ArrayDeque<Long>();
	private PerfUtils.TimePrecision mPrecision = PerfUtils.TimePrecision.Sec;
	private int miSampleSize = 500;
	private long mlSampleDuration = 0;
	private boolean mbCounted = false;

	public synchronized void setTimePrecision(PerfUtils.TimePrecision precision) {
		mPrecision = precision;
	}

	public synchronized void setSampleSize(int iSampleSize) {
		miSampleSize = iSampleSize;
		trim(now());
	}

	public synchronized void setSampleDuration(long lSampleDuration) {
		mlSampleDuration = lSampleDuration;
		trim(now());
	}

	public synchronized void incrementCall() {
		long lNow = now();
		mbCounted = true;
		mdqCall.addLast(lNow);
		trim(lNow);
	}

	/**
	 * Calls per time unit, measured from the oldest kept call to now over at least one unit; NaN
	 * while no call has been counted yet.
	 */
	public synchronized double getValue() {
		if (!mbCounted)
			return Double.NaN;
		long lNow = now();
		trim(lNow);
		if (mdqCall.isEmpty())
			return 0;
		long lSpan = Math.max(lNow - mdqCall.peekFirst(), mPrecision.mlUnitMillis);
		return mdqCall.size() * (double) mPrecision.mlUnitMillis / lSpan;
	}

	public String getDisplayValue() {
		double dValue = getValue();
		return Double.isNaN(dValue) ? "N/A" : String.format("%.2f/%s", dValue, mPrecision.mstrSymbol);
	}

	// Drops calls beyond the sample size and older than the sample duration
	private void trim(long lNow) {
		int iMax = miSampleSize > 0 ? miSampleSize : (mlSampleDuration > 0 ? Integer.MAX_VALUE : 1);
		while (mdqCall.size() > iMax)
			mdqCall.pollFirst();
		if (mlSampleDuration > 0)
			while (!mdqCall.isEmpty() && lNow - mdqCall.peekFirst() > mlSampleDuration)
				mdqCall.pollFirst();
	}

	private static long now() {
		return System.nanoTime() / 1000000L;
	}
}
