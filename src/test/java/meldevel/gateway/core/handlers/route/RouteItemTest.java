/*
 * Checks how route items accept a number: a numeric range by value, a length span or exact length,
 * and a wildcard pattern with ? and *. It also checks that ranges beyond 32 bits order by start
 * and then end, and that the demo main prints its sorted, merged and checked output.
 */
package meldevel.gateway.core.handlers.route;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RouteItemTest {
	@Test
	public void itemsMatchByTheirRules() throws Exception {
		// The bounds are given high first, yet 8410 to 8499 inclusive match; non-digit text and
		// null never do.
		NumberRangeItem range = new NumberRangeItem("8499", "8410");
		assertTrue(range.match("8410") && range.match("8499") && range.match("8450"));
		assertFalse(range.match("8409") || range.match("8500") || range.match("84a") || range.match(null));

		LengthItem span = new LengthItem("8-10"), exact = new LengthItem("3");
		assertTrue(span.match("12345678") && span.match("1234567890") && exact.match("abc"));
		assertFalse(span.match("1234567") || span.match("12345678901") || exact.match("ab"));

		WildCardItem card = new WildCardItem("849?1*");
		assertTrue(card.match("84901") && card.match("849912345"));
		assertFalse(card.match("8490") || card.match("94901"));
	}

	@Test
	public void tenDigitRangesCompareByStartThenEnd() throws Exception {
		// The high range starts at 2^32, so the ordering must hold past int values; with equal
		// starts, the longer end sorts after, as 0-4294967296 after 0-9.
		NumberRangeItem low = new NumberRangeItem(0L, 9L), high = new NumberRangeItem(4294967296L, 4294967299L);
		assertTrue(high.compare(low) > 0 && low.compare(high) < 0);
		assertTrue(new NumberRangeItem(0L, 4294967296L).compare(low) > 0);
		assertTrue(new NumberRangeItem(0L, 8490000000L).compare(low) > 0);
	}

	@Test
	public void demoPrintsSortedMergedAndLookups() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is captured and restored in finally; carriage returns are stripped so the
		// expected text holds on any platform.
		System.setOut(new PrintStream(out, true));
		try {
			NumberRangeItem.main();
		} finally {
			System.setOut(old);
		}
		String str = out.toString().replace("\r", "");
		assertTrue(str, str.contains("------------sort-----------\n900-9"));
		assertTrue(str, str.contains("------------merge-----------\n900-990\n999-1030\n------------check-----------\ntrue\n"
				+ "------------check2-----------\ntrue\n"));
	}
}
