import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Help: the topic list and each topic's pages (issue 14, job 4; issue 12). */
public class HelpTest {
	/** Exceptions the emulator reports from the game (the game prints what its frame loop catches). */
	private static final List errors = new Vector();

	@BeforeClass
	public static void watchErrors() {
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent e) {
				if (e.getThrowable() != null || e.getLevel() == LoggingEvent.ERROR)
					errors.add(e.getMessage() + " " + e.getThrowable());
			}
		});
	}

	@Test
	public void helpShowsEachTopicAndPagesThroughIt() throws Exception {
		int[] firstTitles = {378, 396, 418, 430, 436, 448};
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.DOWN, 3);
		GameDriver.press(GameDriver.FIRE);
		for (int topic = 0; topic < firstTitles.length; topic++) {
			GameDriver.expect(26, 5000);
			GameDriver.press(GameDriver.DOWN, topic);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.expect(27, 5000);
			assertEquals(firstTitles[topic], ((int[]) GameDriver.get("currentMenu"))[0]);
			if (topic == 0) {
				// the first entry's 7 lines make 2 pages of 5: right and left page, within them
				assertEquals(2, GameDriver.getInt("labelLines"));
				GameDriver.press(GameDriver.RIGHT, 2);
				assertEquals(1, GameDriver.getInt("labelLine"));
				GameDriver.press(GameDriver.LEFT);
				assertEquals(0, GameDriver.getInt("labelLine"));
			} else if (topic == 3) {
				// down walks the entries and stops at the last, up comes back
				GameDriver.press(GameDriver.DOWN, 3);
				assertEquals(2, GameDriver.getInt("columnIndex"));
				GameDriver.press(GameDriver.UP);
				assertEquals(1, GameDriver.getInt("columnIndex"));
			}
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		GameDriver.expect(26, 5000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		assertEquals("[]", errors.toString());
	}
}
