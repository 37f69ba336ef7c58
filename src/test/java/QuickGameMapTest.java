import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick game: its set-up, the map cursor and camera, selection, and the unit action menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameMapTest extends MapPlayTest {
	@BeforeClass
	public static void quickGame() throws Exception {
		// One game serves all tests, in name order. Each test leaves nothing selected.
		startGame();
	}

	@Test
	public void a_newGameSetsUpMapThreeWithBothSides() throws Exception {
		assertEquals(7, GameDriver.screen());
		assertEquals(3, GameDriver.getInt("difficulty"));
		assertEquals(1, GameDriver.getInt("turnPhase"));
		assertEquals(0, GameDriver.getInt("activeNation"));
		// The map's placeholder nation 22 becomes nation 5 or 11; the human's four units and the
		// opponent's three stand on their cells.
		int ai = -1, human = 0, opponent = 0, upkeep = 0;
		for (int i = 0; i < units(); i++) {
			Object u = unit(i);
			int owner = attr(u, 0);
			// Owner 0 is the human, and the AI side is 5 or 11.
			assertTrue(Arrays.asList(0, 4, 5, 11).contains(owner));
			if (owner == 0) {
				human++;
				upkeep += attr(u, 17);
			} else if (owner != 4) {
				// All opponent units belong to one AI nation.
				assertTrue(ai == -1 || ai == owner);
				ai = owner;
				opponent++;
			}
			Object stack = GameDriver.field(tile(col(u), row(u)), "units");
			// Each unit is also in its cell's stack.
			assertTrue(Arrays.asList((Object[]) GameDriver.field(stack, "items")).contains(u));
		}
		assertEquals(4, human);
		assertEquals(3, opponent);
		// Techs 0 and 20 (era 3) are known on both sides, others not.
		assertTrue(researched(0));
		assertTrue(researched(20));
		assertFalse(researched(1));
		// 100 gold, less the upkeep the economy takes twice while the game is set up.
		assertEquals(100 - 2 * upkeep, GameDriver.getInt("gold"));
		for (byte style : (byte[]) GameDriver.get("cityOwners")) {
			assertTrue(style >= 0 && style <= 3);
		}
	}

	@Test
	public void b_cursorMovesAndScrollsTheViewAtTheEdges() throws Exception {
		// The view starts on the settler, clamped to the map.
		assertEquals(0, GameDriver.getInt("mapColumns"));
		assertEquals(-11, GameDriver.getInt("mapRows"));
		int x = GameDriver.getInt("panelX");
		step(GameDriver.RIGHT);
		int moved = GameDriver.getInt("panelX") - x;
		// The cursor moves in whole 5 px frames.
		assertTrue(moved > 0 && moved % 5 == 0);
		// Held against the right edge the cursor stays on screen and the origin moves 15 px at a
		// time up to the map's last column: 10 cells of 16 px, less the screen and half a cell.
		holdUntil(GameDriver.RIGHT, () -> GameDriver.getInt("mapColumns") == 10 * 16 - 128 - 8);
		// The cursor stays at least 7 px inside the right edge of the 128 px screen.
		assertTrue(GameDriver.getInt("panelX") < 128 - 7);
		// 10 rows of 12 px less the 128 px screen: mapRows stops at -8.
		holdUntil(GameDriver.DOWN, () -> GameDriver.getInt("mapRows") == 10 * 12 - 128);
		holdUntil(GameDriver.LEFT, () -> GameDriver.getInt("mapColumns") == 0);
		assertTrue(GameDriver.getInt("panelX") > 0);
		// Stops at 24, so the next-unit jump back to 0 shows as a camera move.
		holdUntil(GameDriver.RIGHT, () -> GameDriver.getInt("mapColumns") == 24);
		// The next-unit button selects the settler and takes the camera back to it.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		Object settler = find(1, 0, 0);
		assertTrue(waitFor(() -> selected() == settler && GameDriver.getInt("mapColumns") == 0 && !(Boolean) GameDriver.get("cameraBusy"), 5000));
		deselect();
		assertNull(selected());
	}

	@Test
	public void c_selectsAUnitAndPicksFromAStack() throws Exception {
		Object archer = find(1, 0, 3), warrior = find(1, 0, 2), settler = find(1, 0, 0);
		tap(4, 4);
		assertSame(archer, selected());
		// A fresh archer offers exactly these four actions, in this order.
		assertEquals(Arrays.toString(new int[] {FORTIFY, SKIP, HOLD, DISBAND}), Arrays.toString(choices()));
		tap(4, 4);
		assertNull(selected());
		// The warrior joins the settler's cell; a tap there offers both, the cursor picks one.
		tap(4, 3);
		assertSame(warrior, selected());
		// A tap on 3,3 and a second 5 move the warrior onto the settler's cell.
		tap(3, 3);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(waitFor(() -> col(warrior) == 3 && row(warrior) == 3, 5000));
		deselect();
		tap(3, 3);
		assertNull(selected());
		assertEquals(Arrays.asList(GameDriver.call("getString", 1024), GameDriver.call("getString", 1026)),
				Arrays.asList((String[]) GameDriver.get("listLabels")).subList(0, 2));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertSame(settler, selected());
		assertTrue(Arrays.toString(choices()).contains("" + FOUND));
		deselect();
	}

	@Test
	public void d_actionMenuFortifiesSkipsHoldsAndDisbands() throws Exception {
		Object archer = find(1, 0, 3);
		tap(4, 4);
		assertTrue(action(FORTIFY));
		// Fortify sets state 5 and ends the selection. Hold sets state 3.
		assertTrue(waitFor(() -> num(archer, "state") == 5, 3000));
		assertNull(selected());
		tap(4, 4);
		assertTrue(action(SKIP));
		assertTrue(waitFor(() -> num(archer, "moves") == 0, 3000));
		// Without moves only hold and disband are left.
		tap(4, 4);
		assertEquals(Arrays.toString(new int[] {HOLD, DISBAND}), Arrays.toString(choices()));
		assertTrue(action(HOLD));
		assertTrue(waitFor(() -> num(archer, "state") == 3, 3000));
		// Disband asks first: no keeps the unit, yes removes it and refunds 3/10 of its cost.
		tap(4, 4);
		assertTrue(action(DISBAND));
		GameDriver.expect(11, 3000);
		// RIGHT moves to "no", which keeps the unit.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertSame(archer, find(1, 0, 3));
		deselect();
		tap(4, 4);
		assertTrue(action(DISBAND));
		GameDriver.expect(11, 3000);
		int gold = GameDriver.getInt("gold");
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertNull(find(1, 0, 3));
		Object template = invoke("findUnitByType", 1, 4, 3, false);
		Method cost = template.getClass().getDeclaredMethod("getCurrentHp");
		// The refund uses integer division: a cost of 30 gives 9 gold.
		assertEquals(gold + 3 * (Integer) cost.invoke(template) / 10, GameDriver.getInt("gold"));
	}

	private static boolean researched(int tech) throws Exception {
		byte[][] states = (byte[][]) GameDriver.get("techStates");
		return states[0][tech] == 2 && states[1][tech] == 2;
	}

	/** Holds the key until the condition holds. */
	private static void holdUntil(int key, Condition c) throws Exception {
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(key);
		boolean ok = waitFor(c, 10000);
		d.keyReleased(key);
		Thread.sleep(300);
		assertTrue(ok);
	}
}
