import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign as a player goes through it, from the first start (no "civ" record yet): the
 * mission list and its locks, defeat, victory and the unlocked mission, the mission-start hints,
 * the journal, and progress reset. The methods run in name order, each from where the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

	@Test
	public void a_listLocksAndDefeat() throws Exception {
		GameDriver.toMainMenu();
		// On a first start, the stored progress holds map 4, the first mission.
		assertEquals(4, GameDriver.record("civ")[1]);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(6, 5000);
		assertEquals("the cursor starts on the newest open mission", 0, GameDriver.getInt("menuCursor"));
		// Mission 2 (map 5) is locked: selecting it starts nothing.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFrames(5);
		assertEquals(6, GameDriver.screen());
		GameDriver.press(GameDriver.UP);
		openMission(4);
		assertEquals(1, GameDriver.getInt("defenseType"));

		// Mission 1 starts without a city: the player loses when his last unit dies, not before.
		Object[] units = humans();
		assertEquals(3, units.length);
		// Attribute 8 is hit points; at 0 the game removes the entity.
		attributes(units[0])[8] = 0;
		attributes(units[1])[8] = 0;
		// Removal happens in the game's own frames, so the count is polled instead of read at
		// once.
		waitUntil("two units removed", new Check() {
			public boolean ok() throws Exception {
				return humans().length == 1;
			}
		});
		GameDriver.waitFrames(5);
		// Still on the map with one unit left: the defeat waits for the last one.
		assertEquals(7, GameDriver.screen());
		attributes(units[2])[8] = 0;
		GameDriver.expect(18, 5000);
		assertEquals("defeat", 2, GameDriver.getInt("attackType"));
		assertEquals("a defeat unlocks nothing", 4, GameDriver.record("civ")[1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(6, 10000);
	}

	@Test
	public void b_winUnlocksNextMission() throws Exception {
		// Goes on from the list where a_listLocksAndDefeat left it, with only mission 1 open.
		assertEquals(0, GameDriver.getInt("menuCursor"));
		openMission(4);
		// Its objective: hold 200 gold.
		GameDriver.set("gold", Integer.valueOf(199));
		GameDriver.waitFrames(5);
		// At 199 gold the objective entry is still present and the mission goes on.
		assertNotNull("the objective is still open", ((short[][]) GameDriver.get("tileData"))[0]);
		assertEquals(7, GameDriver.screen());
		GameDriver.set("gold", Integer.valueOf(200));
		GameDriver.expect(18, 5000);
		assertEquals("victory", 1, GameDriver.getInt("attackType"));
		assertEquals("mission 2 (map 5) unlocked and stored", 5, GameDriver.record("civ")[1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(6, 10000);
		assertEquals("the cursor starts on the new mission", 1, GameDriver.getInt("menuCursor"));
	}

	@Test
	public void c_hintsAndJournal() throws Exception {
		openMission(5);
		// Mission 2 shows two hints on turn 1: string 452 and strings 436 and 438.
		assertEquals("two hint lines queued", 1, GameDriver.getInt("unitCount"));
		String head = (String) GameDriver.call("getString", 452) + " ";
		assertEquals(head + GameDriver.call("getString", 436), ((String[]) GameDriver.get("fileNames"))[0]);
		short[][] history = (short[][]) GameDriver.get("history");
		// Two journal entries, so the journal has pages 0 and 1 to move between.
		history[0][0] = 1300;
		history[0][1] = 1301;
		// The journal button waits while a message shows.
		GameDriver.press(35);
		assertEquals(7, GameDriver.screen());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.getInt("unitCount"));
		assertEquals(head + GameDriver.call("getString", 438), ((String[]) GameDriver.get("fileNames"))[0]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("all hints read", -1, GameDriver.getInt("unitCount"));

		GameDriver.press(35);
		GameDriver.expect(21, 5000);
		assertEquals("the journal opens on the newest entry", 1, GameDriver.getInt("pageIndex"));
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.getInt("pageIndex"));
		// Up on the first page stays there; the journal does not wrap.
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.getInt("pageIndex"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 5000);

		// Back to the list: this mission's city and units all die.
		killHumans();
		GameDriver.expect(18, 5000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(6, 10000);
	}

	@Test
	public void d_resetProgress() throws Exception {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.passLoading();
		GameDriver.expect(4, 10000);
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(14, 5000);
		// Reset progress is the third entry, shown once a mission was won.
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		// Left and fire answer yes; the stored progress goes back to map 4.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(14, 5000);
		assertEquals(4, GameDriver.record("civ")[1]);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(6, 5000);
		assertEquals(0, GameDriver.getInt("menuCursor"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFrames(5);
		assertEquals("mission 2 is locked again", 6, GameDriver.screen());
	}

	/** Selects the mission under the list's cursor and waits for its map. */
	static void openMission(int map) throws Exception {
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(7, 5000);
		// The map number is checked through difficulty, which holds it while a mission runs.
		assertEquals(map, GameDriver.getInt("difficulty"));
		assertEquals("one objective", 1, ((short[][]) GameDriver.get("tileData")).length);
	}

	/** The human player's cities and units. */
	static Object[] humans() throws Exception {
		Object queue = GameDriver.get("pendingUnits");
		Object[] items = (Object[]) GameDriver.field(queue, "items");
		int size = ((Number) GameDriver.field(queue, "size")).intValue();
		java.util.List<Object> own = new java.util.ArrayList<Object>();
		for (int i = 0; i < size; i++) {
			if (attributes(items[i])[0] == 0) {
				own.add(items[i]);
			}
		}
		return own.toArray();
	}

	static short[] attributes(Object entity) throws Exception {
		return (short[]) GameDriver.field(entity, "attributes");
	}

	/** Sets the hit points of all the human player's cities and units to 0. */
	static void killHumans() throws Exception {
		for (Object unit : humans()) {
			attributes(unit)[8] = 0;
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 50 ms and fails the test after 10 seconds.
	 */
	static void waitUntil(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
