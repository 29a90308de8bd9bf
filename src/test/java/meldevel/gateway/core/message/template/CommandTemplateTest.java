/*
 * Checks how CommandTemplate turns a template string into command text, and how
 * CommandTemplateList hands templates out. The first test fills one template step by step and
 * compares the rendered text after each change. The second loads a list from an in-memory stream
 * and checks whether getTemplate returns fresh copies or the same instance. The third swaps
 * System.out around CommandTemplate.main and inspects what it printed.
 */
package meldevel.gateway.core.message.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import meldevel.gateway.core.excp.CommandFailureException;

/**
 * The template rules: parameters, defaults, optional and conditional sections, and how
 * CommandTemplateList hands out copies.
 */
public class CommandTemplateTest {
	@Test
	public void templateFillsParametersDefaultsAndConditionalSections() throws Exception {
		// %id% has no default, so getCommand fails until id is set. %from=gw% falls back to gw.
		// Each [...] section is optional, and one opening with $ is kept only when its condition
		// holds. With only id=5, the NAME section still renders with an empty name, and kind being
		// unset satisfies $kind!=a, giving ",NOT_A".
		CommandTemplate t = new CommandTemplate("CMD:%id%[,NAME=%name%][$vip;,VIP][$kind=a;,A][$kind!=a;,NOT_A],FROM=%from=gw%;");
		try {
			t.getCommand();
			fail();
		} catch (CommandFailureException ex) {
			assertEquals("Parameter id is missing", ex.getMessage());
		}
		t.setParamter("id", "5");
		assertEquals("CMD:5,NAME=,NOT_A,FROM=gw;", t.getCommand());
		t.setParamter("name", "x");
		t.setParamter("from", "hq");
		// The condition is added as "VIP" but the template tests "$vip", and the expected output
		// still contains ",VIP".
		t.addCond("VIP", "y");
		t.addCond("kind", "a");
		assertEquals("CMD:5,NAME=x,VIP,A,FROM=hq;", t.getCommand());
		// clear drops values and conditions, the defaults stay
		t.clear();
		t.setParamter("id", "6");
		assertEquals("CMD:6,NAME=,NOT_A,FROM=gw;", t.getCommand());
		// only a '$' opening a section starts its conditions; elsewhere it is text
		t = new CommandTemplate("CMD:%id%[,MEMO=%memo% US$][,TO=%to%];");
		t.setParamter("id", "5");
		t.setParamter("memo", "x");
		t.setParamter("to", "y");
		assertEquals("CMD:5,MEMO=x US$,TO=y;", t.getCommand());
	}

	@Test
	public void getTemplateGivesFreshCopiesWithoutCacheKey() throws Exception {
		CommandTemplateList list = new CommandTemplateList();
		// The "#Greet" line names the template that is looked up as "greet". The following lines
		// are joined without their line breaks but keep the leading space, so the result reads
		// "HELLO Ann FROM hq".
		list.loadFromStream(new ByteArrayInputStream("#Greet\nHELLO %name%\n FROM %from=gw%\n".getBytes()));
		CommandTemplate t1 = list.getTemplate("greet", null);
		t1.setParamter("name", "Ann");
		t1.setParamter("from", "hq");
		CommandTemplate t2 = list.getTemplate("greet", null);
		assertNotSame(t1, t2);
		t2.setParamter("name", "Bob");
		assertEquals("HELLO Ann FROM hq", t1.getCommand());
		assertEquals("HELLO Bob FROM gw", t2.getCommand());
		assertNull(list.getTemplate("nosuch", null));
		// With a cache key, the same instance comes back for that key, and a different key gets
		// its own instance.
		assertSame(list.getTemplate("greet", "split1"), list.getTemplate("greet", "split1"));
		assertNotSame(list.getTemplate("greet", "split1"), list.getTemplate("greet", "split2"));
	}

	@Test
	public void mainPrintsTheQueryWithTheMatchingCondition() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes sure everything main prints reaches buf. The finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			CommandTemplate.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String str = buf.toString();
		// Passing str as the message shows the whole output if the assertion fails.
		assertTrue(str, str.contains("GW_COMMAND") && str.contains("AND UPPER(NAME) = upper('#test#')1"));
		assertFalse(str, str.contains("LIKE"));
	}
}
