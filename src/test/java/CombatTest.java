import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 1 of issue 16: a melee attack chosen by keys, the fortify bonus, experience and levels, and a
 * dead unit leaving the map. The quick game's human warrior (4,3, on hills) and archer (4,4) fight
 * the barbarian warrior, which the set-up puts on the grassland cell (5,3) next to both. The
 * methods run in name order on one game: each goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	private static Object warrior, archer, enemy;

	@BeforeClass
	public static void quickGame() throws Exception {
		GameDriver.startQuickGame();
		// The start messages take the fire key; the last press may also select the unit under
		// the cursor, which a press on its own cell lets go again.
		for (int i = 0; i < 20 && GameDriver.getInt("unitCount") >= 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		deselect();
		warrior = unitAt(0, 4, 3);
		archer = unitAt(0, 4, 4);
		enemy = find(4, 2);
		moveUnit(enemy, 5, 3);
	}

	@Test
	public void a_attackByKeysTradesBlows() throws Exception {
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		// The first press only offers the attack at the cell; nothing is fought yet.
		assertEquals(18, GameDriver.getInt("cursorX"));
		assertEquals(10, attr(enemy, 8));
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> attr(enemy, 8) < 10 && GameDriver.get("selectedUnit") == null, "the fight");
		// Attack 4 at full health against defence 4 deals 4 x 4 / 4 = 4; the barbarian strikes
		// back with 2 + 2 x 6 / 10 = 3 against the warrior, which loses its hills bonus while it
		// attacks.
		assertEquals(6, attr(enemy, 8));
		assertEquals(7, attr(warrior, 8));
		assertEquals(2, attr(warrior, 38));
		assertEquals(2, attr(enemy, 38));
		assertEquals(0, intField(warrior, "moves"));
		assertEquals(4, intField(warrior, "col"));
		assertEquals(5, intField(enemy, "col"));
	}

	@Test
	public void b_fortifiedDefenderTakesSeventyPercent() throws Exception {
		// The warrior, out of moves, is offered no second attack.
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		Thread.sleep(500);
		assertEquals(6, attr(enemy, 8));
		assertEquals(7, attr(warrior, 8));

		// The barbarian fortifies as its AI orders do (state 5). The archer's shot, 6 at full
		// strength, would kill it at 6 HP; fortified it takes 6 x 7 / 10 = 4.
		ecall(enemy, "addState", new Class[] {int.class}, 5);
		select(4, 4);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> attr(enemy, 8) < 6 && GameDriver.get("selectedUnit") == null, "the shot");
		assertEquals(2, attr(enemy, 8));
		// A shot is one-sided: the archer takes nothing, gains 2 and the target 1.
		assertEquals(10, attr(archer, 8));
		assertEquals(2, attr(archer, 38));
		assertEquals(3, attr(enemy, 38));
	}

	@Test
	public void c_nextTurnTheWarriorLevelsUpAndTheDeadLeaveTheMap() throws Exception {
		// Fortified, the barbarian skips its turn and stays on (5,3).
		ecall(enemy, "addState", new Class[] {int.class}, 5);
		int turn = GameDriver.getInt("turnPhase");
		// Right soft key: next idle unit until none is left, then end of turn.
		for (int i = 0; i < 10 && GameDriver.getInt("activeNation") == 0; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		waitFor(() -> GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn + 1, "the next turn");
		waitFor(() -> GameDriver.getInt("unitCount") < 0 || pressFire(), "the messages");
		assertEquals("the barbarian stayed", 5, intField(enemy, "col"));

		// Second fight: 2 + 2, or 3 for a kill, reaches the level-1 threshold 4, and the new level
		// heals the warrior to full after the blows. (The barbarian's own melee step drops its
		// fortified flag before the blow lands, so the hit is not reduced here.)
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> attr(warrior, 38) >= 4 && GameDriver.get("selectedUnit") == null, "the second fight");
		assertEquals(1, ((Number) ecall(warrior, "getLevel", new Class[0])).intValue());
		assertEquals(10, attr(warrior, 8));

		// A barbarian still alive is finished by the archer. The dead unit leaves the list and its
		// cell once its death animation has run.
		if (attr(enemy, 8) > 0) {
			select(4, 4);
			cursorTo(5, 3);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.press(GameDriver.FIRE);
		}
		waitFor(() -> !contains(GameDriver.get("pendingUnits"), enemy), "the dead unit's removal");
		assertFalse(contains(GameDriver.field(tile(5, 3), "units"), enemy));
	}

	// ---- helpers -------------------------------------------------------------------------

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void waitFor(Check check, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private static boolean pressFire() throws Exception {
		GameDriver.press(GameDriver.FIRE);
		return false;
	}

	private static int attr(Object unit, int i) throws Exception {
		return ((short[]) GameDriver.field(unit, "attributes"))[i];
	}

	private static int intField(Object o, String name) throws Exception {
		return ((Number) GameDriver.field(o, name)).intValue();
	}

	private static boolean contains(Object queue, Object item) throws Exception {
		Object[] items = (Object[]) GameDriver.field(queue, "items");
		for (int i = 0; i < intField(queue, "size"); i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	private static Object tile(int col, int row) throws Exception {
		return ((Object[][]) GameDriver.get("tiles"))[col][row];
	}

	/** The first unit (kind 1) of the owner with the type. */
	private static Object find(int owner, int type) throws Exception {
		Object queue = GameDriver.get("pendingUnits");
		Object[] items = (Object[]) GameDriver.field(queue, "items");
		for (int i = 0; i < intField(queue, "size"); i++) {
			if (intField(items[i], "kind") == 1 && attr(items[i], 0) == owner && attr(items[i], 4) == type) {
				return items[i];
			}
		}
		throw new AssertionError("no unit of owner " + owner + " and type " + type);
	}

	private static Object unitAt(int owner, int col, int row) throws Exception {
		Object units = GameDriver.field(tile(col, row), "units");
		Object unit = ((Object[]) GameDriver.field(units, "items"))[0];
		assertNotNull(unit);
		assertEquals(owner, attr(unit, 0));
		return unit;
	}

	private static Object ecall(Object target, String name, Class[] types, Object... args) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	/** Set-up only: puts a unit on another cell through the game's own remove and place. */
	private static void moveUnit(Object unit, int col, int row) throws Exception {
		Class game = GameDriver.type("GameState");
		Class entity = GameDriver.type("GameEntity");
		Method remove = game.getDeclaredMethod("removeUnit", entity, boolean.class);
		Method place = game.getDeclaredMethod("placeUnit", entity, int.class, int.class, int.class);
		remove.setAccessible(true);
		place.setAccessible(true);
		remove.invoke(null, unit, false);
		place.invoke(null, unit, attr(unit, 0), col, row);
	}

	/**
	 * Holds an arrow key until the map pointer is within 5 pixels of the cell's centre on each
	 * axis (the pointer moves 10 pixels a frame, a unit's hit box is 12 wide). It waits for a
	 * camera glide to end first, and tries again if the map scrolled under the pointer.
	 */
	private static void cursorTo(int col, int row) throws Exception {
		for (int tries = 0; tries < 6; tries++) {
			waitFor(() -> ((long[]) GameDriver.get("cooldowns"))[1] == 0, "the camera");
			boolean done = true;
			for (int axis = 0; axis < 2; axis++) {
				int d = offset(axis, col, row);
				if (Math.abs(d) <= 5) {
					continue;
				}
				done = false;
				int key = axis == 0 ? (d > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (d > 0 ? GameDriver.DOWN : GameDriver.UP);
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
				long end = System.currentTimeMillis() + 3000;
				int now;
				while (Math.abs(now = offset(axis, col, row)) > 5 && (now > 0) == (d > 0) && System.currentTimeMillis() < end) {
					Thread.sleep(2);
				}
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
				Thread.sleep(200);
			}
			if (done) {
				return;
			}
		}
		throw new AssertionError("the pointer did not reach " + col + "," + row);
	}

	/** Pixels from the map pointer to the cell's centre on the screen, along x (0) or y (1). */
	private static int offset(int axis, int col, int row) throws Exception {
		if (axis == 0) {
			int lc = GameDriver.getInt("loadCounter");
			return row * lc + lc * (col % 2) / 2 - GameDriver.getInt("mapColumns") - GameDriver.getInt("panelX");
		}
		return col * GameDriver.getInt("loadLimit") - GameDriver.getInt("mapRows") - GameDriver.getInt("panelY");
	}

	/** Fire on the selected unit's own cell lets it go. */
	private static void deselect() throws Exception {
		Object selected = GameDriver.get("selectedUnit");
		if (selected != null) {
			cursorTo(intField(selected, "col"), intField(selected, "row"));
			GameDriver.press(GameDriver.FIRE);
			assertNull(GameDriver.get("selectedUnit"));
		}
	}

	private static void select(int col, int row) throws Exception {
		deselect();
		cursorTo(col, row);
		GameDriver.press(GameDriver.FIRE);
		Object selected = GameDriver.get("selectedUnit");
		assertNotNull("a unit selected at " + col + "," + row, selected);
		assertEquals(col, intField(selected, "col"));
		assertEquals(row, intField(selected, "row"));
	}
}
