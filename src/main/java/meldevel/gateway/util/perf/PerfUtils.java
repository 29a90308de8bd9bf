package meldevel.gateway.util.perf;

public class PerfUtils {
	// Time unit a rate is expressed in
	public enum TimePrecision {
		Sec(1000L, "s");

		final long mlUnitMillis;
		final String mstrSymbol;

		TimePrecision(long lUnitMillis, String strSymbol) {
			mlUnitMillis = lUnitMillis;
			mstrSymbol = strSymbol;
		}
	}
}
