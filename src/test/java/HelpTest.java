import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help: the topic list and each topic's pages (issue 14, job 4; issue 12). */
public class HelpTest {
	@Test
	public void helpShowsEachTopicAndPagesThroughIt() throws Exception {
		// The string id of each of the six topics' first title, as read from currentMenu[0].
		int[] firstTitles = {378, 396, 418, 430, 436, 448};
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.DOWN, 3);
		GameDriver.press(GameDriver.FIRE);
		for (int topic = 0; topic < firstTitles.length; topic++) {
			GameDriver.expect(26, 5000);
			// Assumes the topic list reopens on its first entry, so topic presses reach entry
			// topic.
			GameDriver.press(GameDriver.DOWN, topic);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.expect(27, 5000);
			assertEquals(firstTitles[topic], ((int[]) GameDriver.get("currentMenu"))[0]);
			if (topic == 0) {
				// the first entry's 7 lines make 2 pages of 5: right and left page, within them
				assertEquals(2, GameDriver.getInt("labelLines"));
				// Two presses to the right stop on the last page, index 1.
				GameDriver.press(GameDriver.RIGHT, 2);
				assertEquals(1, GameDriver.getInt("labelLine"));
				GameDriver.press(GameDriver.LEFT);
				assertEquals(0, GameDriver.getInt("labelLine"));
			} else if (topic == 3) {
				// down walks the entries and stops at the last, up comes back
				GameDriver.press(GameDriver.DOWN, 3);
				// Three presses down stop at entry 2, the last of this topic's three.
				assertEquals(2, GameDriver.getInt("columnIndex"));
				GameDriver.press(GameDriver.UP);
				assertEquals(1, GameDriver.getInt("columnIndex"));
			}
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		GameDriver.expect(26, 5000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		assertEquals("[]", GameDriver.errors().toString());
	}
}
