/*
 * Founds one city with the player's settler in a quick game, then drives its city screen (16) and
 * production list (17) by key presses and checks the city's fields by reflection after each step.
 * foundCity runs once before all tests and leaves the city in a static field that every test and
 * helper reads. The tests depend on one another's end state: d ends with the unit list open on the
 * cannon, and e starts by pressing keys in that list. Entities are read through GameDriver fields:
 * an attributes short array, a kind number and, for a city, the cargo it builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The city screen (16) and the production list (17) of a city that the player's settler founds in
 * a quick game: choose, change and buy production. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityProductionTest {
	/**
	 * Stays null until foundCity's wait sees a city owned by player 0; never reset between tests.
	 */
	private static Object city;

	@BeforeClass
	public static void foundCity() throws Exception {
		GameDriver.startQuickGame();
		// the mission hints of turn 1 wait for 5
		for (int i = 0; i < 10 && GameDriver.getInt("unitCount") >= 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		// next unit selects the settler; its action menu's first entry founds the city
		GameDriver.press(GameDriver.SOFT_RIGHT);
		waitFor("the settler selected", new Check() {
			public boolean ok() throws Exception {
				Object u = GameDriver.get("selectedUnit");
				// Waits for a kind 1 entity of type 0 (attribute 4), which the next key then acts
				// on as the settler.
				return u != null && attr(u, 4) == 0 && kind(u) == 1;
			}
		});
		GameDriver.press(GameDriver.STAR);
		GameDriver.press(GameDriver.FIRE);
		waitFor("a city founded", new Check() {
			public boolean ok() throws Exception {
				// The assignment inside the check stores the city as soon as it exists.
				return (city = playerCity()) != null;
			}
		});
	}

	@Test
	public void a_cityScreenShowsSizeGrowthAndOpensTheLists() throws Exception {
		openCity();
		assertEquals(city, GameDriver.get("selectedUnit"));
		assertEquals("size of a new city", 1, attr(city, 1));
		// Spare food is attribute 18 less two per point of size (attribute 1): with 5 and size 1,
		// food is 3.
		int food = attr(city, 18) - 2 * attr(city, 1);
		assertTrue("a new city has spare food", food > 0);
		// Rounded-up division of food still missing by the surplus: threshold 20, store 0, food 3
		// gives (20 + 2) / 3 = 7 turns.
		int turns = (attr(city, 25) - attr(city, 24) + food - 1) / food;
		assertEquals("turns to grow shown on the city screen", turns, ((Integer) invoke(city, "getCargoHealthPercent")).intValue());
		// right soft key: back to the map
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 5000);
	}

	@Test
	public void b_chooseAUnit() throws Exception {
		openUnitList();
		// List index 1 holds type 2; this index is what the RIGHT press below moves to from index
		// 0.
		assertEquals("units offered", "1 2 3 4 6 7", offeredUnits());
		// warrior: one to the right of the worker
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertProduction(1, 2, 10);
	}

	@Test
	public void c_changeProductionAsksFirst() throws Exception {
		openUnitList();
		// The cursor index 1 is type 2 in the list "1 2 3 4 6 7", the warrior chosen in b.
		assertEquals("the list opens on what the city builds", 1, GameDriver.getInt("cacheCount"));
		// archer: answering no keeps the warrior
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		expectDialog(4);
		// RIGHT moves the dialog to its second answer; the list stays open with the cursor still
		// on the archer, so the next FIRE asks again.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 5000);
		assertProduction(1, 2, 10);
		// yes changes it
		GameDriver.press(GameDriver.FIRE);
		expectDialog(4);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertProduction(1, 3, 20);
	}

	@Test
	public void d_buyingWithTooLittleGoldIsRefused() throws Exception {
		// cannon: 50 production, 150 gold; the player holds less
		openUnitList();
		// The list opens on the archer at index 2; three steps right reach index 5, type 7.
		GameDriver.press(GameDriver.RIGHT, 3);
		GameDriver.press(GameDriver.FIRE);
		expectDialog(4);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertProduction(1, 7, 50);
		int gold = GameDriver.getInt("gold");
		assertTrue(gold < 150);
		openUnitList();
		// FIRE on the entry the city already builds offers a purchase; with too little gold screen
		// 12 shows instead and gold is unchanged.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(12, 5000);
		assertEquals(gold, GameDriver.getInt("gold"));
		assertProduction(1, 7, 50);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 5000);
	}

	@Test
	public void e_buyPaysThreeGoldPerProductionLeftAndDeliversTheUnit() throws Exception {
		// back to the warrior (10 production: 30 gold), then buy it
		GameDriver.press(GameDriver.LEFT, 4);
		GameDriver.press(GameDriver.FIRE);
		expectDialog(4);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertProduction(1, 2, 10);
		int gold = GameDriver.getInt("gold");
		int units = countUnits(0, 2);
		openUnitList();
		GameDriver.press(GameDriver.FIRE);
		expectDialog(3);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 5000);
		// 3 gold for each of the 10 production points left; after buying, the list stays open
		// rather than returning to the map.
		assertEquals(gold - 30, GameDriver.getInt("gold"));
		assertNull("nothing left to build", GameDriver.field(city, "cargo"));
		assertEquals("a warrior in the city", units + 1, countUnits(0, 2));
	}

	@Test
	public void f_chooseABuilding() throws Exception {
		// from the list the right soft key goes back to the city screen; its second entry lists
		// the buildings, of which the quick game allows only building 3
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(16, 5000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 5000);
		// seeking is true for the building list and false for the unit list, as openUnitList
		// checks.
		assertTrue(((Boolean) GameDriver.get("seeking")).booleanValue());
		assertEquals(1, GameDriver.getInt("buildingSlotCount"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertProduction(3, 3, 40);
	}

	// ---------------------------------------------------------------- helpers

	private interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 50 ms until the check holds or 10 seconds pass; an exception from the check ends
	 * the wait at once.
	 */
	private static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private static int attr(Object entity, int i) throws Exception {
		return ((short[]) GameDriver.field(entity, "attributes"))[i];
	}

	private static int kind(Object entity) throws Exception {
		return ((Number) GameDriver.field(entity, "kind")).intValue();
	}

	private static Object invoke(Object target, String name) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	/**
	 * Only the first size slots of the backing array are copied, so spare capacity beyond them
	 * never appears.
	 */
	private static Object[] entities() throws Exception {
		Object list = GameDriver.get("pendingUnits");
		int size = ((Number) GameDriver.field(list, "size")).intValue();
		Object[] all = new Object[size];
		System.arraycopy((Object[]) GameDriver.field(list, "items"), 0, all, 0, size);
		return all;
	}

	private static Object playerCity() throws Exception {
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			// Returns the first city of owner 0 in list order, or null.
			if (all[i] != null && kind(all[i]) == 0 && attr(all[i], 0) == 0) {
				return all[i];
			}
		}
		return null;
	}

	private static int countUnits(int owner, int type) throws Exception {
		int n = 0;
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			// Counts units (kind 1) only, whatever their cell.
			if (kind(all[i]) == 1 && attr(all[i], 0) == owner && attr(all[i], 4) == type) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Raw press and release, so that a key can be held for as long as the cursor needs.
	 */
	private static void key(int code, boolean down) {
		if (down) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		} else {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		}
	}

	/** Holds the arrow keys until the map cursor is within 3 pixels of the point. */
	private static void moveCursor(int x, int y) throws Exception {
		// X first, then Y: the key is held until the cursor is within 3 pixels, passes the target,
		// or the deadline comes. After the release and a 200 ms pause, the outer loop goes the
		// other way if the cursor overshot. Example: panelX 100, target 40: LEFT is held until
		// panelX is 43 or less.
		for (int axis = 0; axis < 2; axis++) {
			String f = axis == 0 ? "panelX" : "panelY";
			int target = axis == 0 ? x : y;
			long end = System.currentTimeMillis() + 10000;
			while (Math.abs(GameDriver.getInt(f) - target) > 3) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the cursor does not reach " + x + "," + y);
				}
				boolean less = GameDriver.getInt(f) < target;
				int code = axis == 0 ? (less ? GameDriver.RIGHT : GameDriver.LEFT) : (less ? GameDriver.DOWN : GameDriver.UP);
				key(code, true);
				while (Math.abs(GameDriver.getInt(f) - target) > 3 && (GameDriver.getInt(f) < target) == less
						&& System.currentTimeMillis() < end) {
					Thread.sleep(5);
				}
				key(code, false);
				Thread.sleep(200);
			}
		}
	}

	/** Cursor on the city, 5: the city screen (a first 5 may only end a selection). */
	private static void openCity() throws Exception {
		// The target is the city's screen position offset by mapColumns and mapRows.
		moveCursor(((Number) GameDriver.field(city, "screenX")).intValue() - GameDriver.getInt("mapColumns"),
				((Number) GameDriver.field(city, "screenY")).intValue() - GameDriver.getInt("mapRows"));
		// Up to three presses, each given a second to show screen 16; the final expect fails if
		// none did.
		for (int i = 0; i < 3 && GameDriver.screen() != 16; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitScreen(16, 1000);
		}
		GameDriver.expect(16, 1000);
	}

	/** City screen, first entry: the unit list. */
	private static void openUnitList() throws Exception {
		openCity();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 5000);
		assertFalse(((Boolean) GameDriver.get("seeking")).booleanValue());
	}

	/** The unit types of the list, in its order. */
	private static String offeredUnits() throws Exception {
		// elapsedFrames serves as the row count; each row must start with 1, and its second byte
		// is the type listed.
		byte[][] rows = (byte[][]) GameDriver.get("dialogLines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < GameDriver.getInt("elapsedFrames"); i++) {
			assertEquals(1, rows[i][0]);
			b.append(i == 0 ? "" : " ").append(rows[i][1]);
		}
		return b.toString();
	}

	private static void expectDialog(int type) throws Exception {
		GameDriver.expect(11, 5000);
		assertEquals("dialog type", type, GameDriver.getInt("listTop"));
	}

	/**
	 * savedHp of the cargo holds the production still needed, for units and buildings alike.
	 */
	private static void assertProduction(int kind, int type, int cost) throws Exception {
		Object cargo = GameDriver.field(city, "cargo");
		assertNotNull("the city builds something", cargo);
		assertEquals(kind, kind(cargo));
		assertEquals("type built", type, attr(cargo, 4));
		assertEquals("production left", cost, ((Number) GameDriver.field(cargo, "savedHp")).intValue());
	}
}
