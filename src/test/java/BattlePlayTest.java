import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/** Helpers of the combat tests: units, cells and the map pointer held by the arrow keys. Holds no tests. */
public abstract class BattlePlayTest {
	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, String what) throws Exception {
		// Polls every 50 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static boolean pressFire() throws Exception {
		GameDriver.press(GameDriver.FIRE);
		// Always false: as the left side of || it presses fire and leaves the result to the right
		// side.
		return false;
	}

	static int attr(Object unit, int i) throws Exception {
		return ((short[]) GameDriver.field(unit, "attributes"))[i];
	}

	static int intField(Object o, String name) throws Exception {
		return ((Number) GameDriver.field(o, name)).intValue();
	}

	static boolean contains(Object queue, Object item) throws Exception {
		Object[] items = (Object[]) GameDriver.field(queue, "items");
		for (int i = 0; i < intField(queue, "size"); i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	static Object tile(int col, int row) throws Exception {
		return ((Object[][]) GameDriver.get("tiles"))[col][row];
	}

	/** The first unit (kind 1) of the owner (-1: the computer nation) with the type. */
	static Object find(int owner, int type) throws Exception {
		Object queue = GameDriver.get("pendingUnits");
		Object[] items = (Object[]) GameDriver.field(queue, "items");
		for (int i = 0; i < intField(queue, "size"); i++) {
			int o = attr(items[i], 0);
			// Owner -1 matches any owner but 0 and 4; attribute 4 is compared as the type.
			if (intField(items[i], "kind") == 1 && (owner < 0 ? o != 0 && o != 4 : o == owner) && attr(items[i], 4) == type) {
				return items[i];
			}
		}
		throw new AssertionError("no unit of owner " + owner + " and type " + type);
	}

	static Object unitAt(int owner, int col, int row) throws Exception {
		return unitAt(owner, col, row, 0);
	}

	/** Unit i of the cell's stack, of the owner. */
	static Object unitAt(int owner, int col, int row, int i) throws Exception {
		Object units = GameDriver.field(tile(col, row), "units");
		// items is read without checking size; an empty slot is null and fails the assert below.
		Object unit = ((Object[]) GameDriver.field(units, "items"))[i];
		assertNotNull(unit);
		assertEquals(owner, attr(unit, 0));
		return unit;
	}

	static Object ecall(Object target, String name, Class[] types, Object... args) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	/** Set-up only: puts a unit on another cell through the game's own remove and place. */
	static void moveUnit(Object unit, int col, int row) throws Exception {
		Class game = GameDriver.type("GameState");
		Class entity = GameDriver.type("GameEntity");
		Method remove = game.getDeclaredMethod("removeUnit", entity, boolean.class);
		Method place = game.getDeclaredMethod("placeUnit", entity, int.class, int.class, int.class);
		remove.setAccessible(true);
		place.setAccessible(true);
		remove.invoke(null, unit, false);
		// The unit is placed again for the owner in its attribute 0.
		place.invoke(null, unit, attr(unit, 0), col, row);
	}

	/**
	 * Holds an arrow key until the map pointer is within 5 pixels of the cell's centre on each
	 * axis (the pointer moves 10 pixels a frame, a unit's hit box is 12 wide). It waits for a
	 * camera glide to end first, and tries again if the map scrolled under the pointer.
	 */
	static void cursorTo(int col, int row) throws Exception {
		for (int tries = 0; tries < 6; tries++) {
			// cooldowns[1] is read as nonzero while the camera glides.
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
				// The key is held until the pointer is within 5 pixels, passes the centre (sign
				// change), or 3 s pass.
				while (Math.abs(now = offset(axis, col, row)) > 5 && (now > 0) == (d > 0) && System.currentTimeMillis() < end) {
					Thread.sleep(2);
				}
				MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
				// Lets the movement settle before the next axis is measured.
				Thread.sleep(200);
			}
			if (done) {
				return;
			}
		}
		throw new AssertionError("the pointer did not reach " + col + "," + row);
	}

	/** Pixels from the map pointer to the cell's centre on the screen, along x (0) or y (1). */
	static int offset(int axis, int col, int row) throws Exception {
		if (axis == 0) {
			int lc = GameDriver.getInt("loadCounter");
			// Along x the step is per row, and odd columns sit half a step further. With
			// loadCounter 24, col 3, row 2: 48 + 12 = 60 before the subtractions.
			return row * lc + lc * (col % 2) / 2 - GameDriver.getInt("mapColumns") - GameDriver.getInt("panelX");
		}
		return col * GameDriver.getInt("loadLimit") - GameDriver.getInt("mapRows") - GameDriver.getInt("panelY");
	}

	/** Fire on the selected unit's own cell lets it go. */
	static void deselect() throws Exception {
		Object selected = GameDriver.get("selectedUnit");
		if (selected != null) {
			// Fire on the selected unit's own cell lets it go.
			cursorTo(intField(selected, "col"), intField(selected, "row"));
			GameDriver.press(GameDriver.FIRE);
			assertNull(GameDriver.get("selectedUnit"));
		}
	}

	static void select(int col, int row) throws Exception {
		deselect();
		cursorTo(col, row);
		GameDriver.press(GameDriver.FIRE);
		Object selected = GameDriver.get("selectedUnit");
		assertNotNull("a unit selected at " + col + "," + row, selected);
		// Checks that the selected unit is the one on the target cell, not another one nearby.
		assertEquals(col, intField(selected, "col"));
		assertEquals(row, intField(selected, "row"));
	}
}
