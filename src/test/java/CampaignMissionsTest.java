import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Missions 3 to 7 of the campaign list each open their own map (CampaignTest opens 1 and 2);
 * winning the last one leads to the credits.
 */
public class CampaignMissionsTest {
	/** The map of each list entry: 4 + menuItemIds. */
	private static final int[] MAPS = {4, 5, 6, 10, 11, 12, 13};

	@Test
	public void eachMissionOpensItsMap() throws Exception {
		GameDriver.toMainMenu();
		// Missions up to map 6 are open, so the list cursor should land on entry 2, the third
		// mission.
		progress(MAPS[2]);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(6, 5000);
		for (int m = 2; m < MAPS.length; m++) {
			// The cursor starts on the newest open mission, the one this pass opens.
			assertEquals(m, GameDriver.getInt("menuCursor"));
			CampaignTest.openMission(MAPS[m]);
			if (m == 2) {
				// Mission 3 opens with hints; the game's end waits until they are read.
				assertTrue(GameDriver.getInt("unitCount") >= 0);
				CampaignTest.killHumans();
				GameDriver.waitFrames(10);
				assertEquals(7, GameDriver.screen());
			}
			// Each fire reads one hint; unitCount drops to -1 once none are left, and the game
			// cannot end before that.
			while (GameDriver.getInt("unitCount") >= 0) {
				GameDriver.press(GameDriver.FIRE);
			}
			// The last mission is not ended by losing; the victory after the loop ends it.
			if (m == MAPS.length - 1) {
				break;
			}
			CampaignTest.killHumans();
			GameDriver.expect(18, 5000);
			assertEquals(2, GameDriver.getInt("attackType"));
			// Opening the next map before leaving the list puts the cursor on it, which the check
			// at the top of the loop expects.
			progress(MAPS[m + 1]);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.passLoading();
			GameDriver.expect(6, 10000);
		}
		// The last mission's objective is met: the game is won and the credits follow.
		((short[][]) GameDriver.get("tileData"))[0][0] = -1;
		GameDriver.expect(18, 5000);
		assertEquals(1, GameDriver.getInt("attackType"));
		assertEquals("progress stays on the last mission", 13, GameDriver.record("civ")[1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(10, 5000);
		// From the credits, the right soft key leads back to the main menu.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.passLoading();
		GameDriver.expect(4, 10000);
	}

	/** The player has opened the missions up to the given map. */
	private static void progress(int map) throws Exception {
		((byte[]) GameDriver.get("settings"))[1] = (byte) map;
	}
}
