import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Diplomacy with the AI side of a quick game: the greeting of its city, the prompt to declare war
 * before a move into its land, its tribute demand and its peace offer, and the answers to them
 * (dialog screen 11: left picks the first choice, right the second).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiplomacyTest {

	@Test
	public void a_greetingMeetsTheNationAndRefusedWarPromptKeepsPeace() throws Exception {
		GameDriver.startQuickGame();
		waitOwnTurn();
		endTurn();
		waitOwnTurn();
		assertEquals(2, GameDriver.getInt("turnPhase"));
		int ai = aiNation();
		Object city = cityOf(ai);
		// nothing selected, the cursor on the AI city, 5 and 5 again on the offered choice
		Object selected = GameDriver.get("selectedUnit");
		cursorTo(intField(selected, "col"), intField(selected, "row"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(null, GameDriver.get("selectedUnit"));
		cursorTo(intField(city, "col"), intField(city, "row"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		expectDialog(17, ai);
		answer(false);
		assertTrue(hasMet(ai));
		assertFalse(atWar(ai));

		// a move into the AI's land asks first; no keeps the peace and the unit stays
		Object unit = selectMilitaryUnit();
		int col = intField(unit, "col"), row = intField(unit, "row");
		orderMoveIntoLandOf(ai);
		expectDialog(15, -1);
		assertEquals(ai, GameDriver.getInt("lastMenuIndex"));
		answer(false);
		assertFalse(atWar(ai));
		Thread.sleep(1000);
		assertEquals(col, intField(unit, "col"));
		assertEquals(row, intField(unit, "row"));
	}

	@Test
	public void b_refusedTributeMeansWarAndAcceptedPeaceOfferEndsIt() throws Exception {
		int ai = aiNation();
		int gold = GameDriver.getInt("gold");
		endTurn();
		// the AI demands 100 gold of the player it has met
		expectDialog(21, ai);
		assertEquals(100, GameDriver.getInt("hintTimer"));
		answer(false);
		assertTrue(atWar(ai));
		assertEquals(gold, GameDriver.getInt("gold"));
		waitOwnTurn();
		// at war, it offers peace
		endTurn();
		expectDialog(18, ai);
		answer(true);
		assertFalse(atWar(ai));
		waitOwnTurn();
	}

	@Test
	public void c_acceptedWarPromptDeclaresWarAndTheMoveGoesOn() throws Exception {
		int ai = aiNation();
		Object unit = selectMilitaryUnit();
		int col = intField(unit, "col"), row = intField(unit, "row");
		orderMoveIntoLandOf(ai);
		expectDialog(15, -1);
		answer(true);
		assertTrue(atWar(ai));
		long end = System.currentTimeMillis() + 5000;
		while (intField(unit, "col") == col && intField(unit, "row") == row) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the unit did not move");
			}
			Thread.sleep(100);
		}
	}

	/** Right soft key until the human turn ends (the button shows end turn once no unit is left). */
	private static void endTurn() throws Exception {
		int turn = GameDriver.getInt("turnPhase");
		for (int i = 0; i < 10 && GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		if (GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn) {
			throw new IllegalStateException("the turn did not end");
		}
	}

	private static void waitOwnTurn() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameDriver.getInt("activeNation") != 0 || GameDriver.screen() != 7) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the own turn did not come");
			}
			Thread.sleep(100);
		}
		while (GameDriver.getInt("unitCount") >= 0) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	/** The dialog of the type shows; nation -1 for a dialog that names no nation in hintX. */
	private static void expectDialog(int type, int nation) throws Exception {
		GameDriver.expect(11, 20000);
		assertEquals(type, GameDriver.getInt("listTop"));
		if (nation != -1) {
			assertEquals(nation, GameDriver.getInt("hintX"));
		}
	}

	private static void answer(boolean yes) throws Exception {
		GameDriver.press(yes ? GameDriver.LEFT : GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
	}

	/** Right soft key (next unit) until a military unit is selected. */
	private static Object selectMilitaryUnit() throws Exception {
		for (int i = 0; i < 6; i++) {
			Object selected = GameDriver.get("selectedUnit");
			if (selected != null && attr(selected, 11) == 1 && attr(selected, 0) == 0) {
				return selected;
			}
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		throw new IllegalStateException("no military unit to select");
	}

	/** 5 on an empty cell of the nation's land that the view shows, then 5 on the move choice. */
	private static void orderMoveIntoLandOf(int nation) throws Exception {
		Object[][] tiles = (Object[][]) GameDriver.get("tiles");
		for (int col = 1; col < tiles.length - 1; col++) {
			for (int row = 1; row < 9; row++) {
				Object tile = tiles[col][row];
				Object owner = GameDriver.field(tile, "city");
				Object units = GameDriver.field(tile, "units");
				if (owner != null && attr(owner, 0) == nation && ((Integer) GameDriver.field(units, "size")).intValue() == 0) {
					cursorTo(col, row);
					GameDriver.press(GameDriver.FIRE);
					GameDriver.press(GameDriver.FIRE);
					return;
				}
			}
		}
		throw new IllegalStateException("no free cell in the land of " + nation);
	}

	/** Moves the map cursor onto the centre of the cell with short presses of the arrows. */
	private static void cursorTo(int col, int row) throws Exception {
		for (int tries = 0; tries < 80; tries++) {
			int width = GameDriver.getInt("loadCounter");
			int x = row * width + width * (col % 2) / 2 - GameDriver.getInt("mapColumns");
			int y = col * GameDriver.getInt("loadLimit") - GameDriver.getInt("mapRows");
			int dx = x - GameDriver.getInt("panelX"), dy = y - GameDriver.getInt("panelY");
			if (Math.abs(dx) <= 5 && Math.abs(dy) <= 5) {
				return;
			}
			boolean horizontal = Math.abs(dx) > 5;
			int d = horizontal ? dx : dy;
			int key = horizontal ? (d > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (d > 0 ? GameDriver.DOWN : GameDriver.UP);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			Thread.sleep(Math.abs(d) > 15 ? 150 : 20);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(200);
		}
		throw new IllegalStateException("the cursor did not reach " + col + "," + row);
	}

	private static Object[] entities() throws Exception {
		Object queue = GameDriver.get("pendingUnits");
		int size = ((Integer) GameDriver.field(queue, "size")).intValue();
		Object[] all = new Object[size];
		System.arraycopy((Object[]) GameDriver.field(queue, "items"), 0, all, 0, size);
		return all;
	}

	private static int attr(Object entity, int key) throws Exception {
		return ((short[]) GameDriver.field(entity, "attributes"))[key];
	}

	private static int intField(Object entity, String name) throws Exception {
		return ((Integer) GameDriver.field(entity, name)).intValue();
	}

	private static Object cityOf(int owner) throws Exception {
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			if (intField(all[i], "kind") == 0 && attr(all[i], 0) == owner) {
				return all[i];
			}
		}
		throw new IllegalStateException("no city of " + owner);
	}

	/** The AI side of the quick game (placeholder 22 becomes 5 or 11 at random). */
	private static int aiNation() throws Exception {
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			int owner = attr(all[i], 0);
			if (owner != 0 && owner != 4) {
				return owner;
			}
		}
		throw new IllegalStateException("no AI side");
	}

	private static boolean hasMet(int nation) throws Exception {
		return (((short[]) GameDriver.get("cityPopulation"))[nation] & 0x400) != 0;
	}

	/** Bit 1 of the nation's flags: at war with the player. */
	private static boolean atWar(int nation) throws Exception {
		return (((short[]) GameDriver.get("cityPopulation"))[nation] & 1) != 0;
	}
}
