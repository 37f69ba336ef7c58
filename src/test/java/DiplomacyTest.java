import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Diplomacy with the AI side of a quick game: the greeting of its city, the prompt to declare war
 * before a move into its land, its tribute demand and its peace offer, and the answers to them
 * (dialog screen 11: left picks the first choice, right the second).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiplomacyTest extends MapPlayTest {

	@Test
	public void a_greetingMeetsTheNationAndRefusedWarPromptKeepsPeace() throws Exception {
		// Only this first method starts a game. The later ones go on from where it left off.
		GameDriver.startQuickGame();
		waitOwnTurn();
		endOwnTurn();
		waitOwnTurn();
		assertEquals(2, GameDriver.getInt("turnPhase"));
		int ai = aiNation();
		Object city = find(0, ai, -1);
		// nothing selected, the cursor on the AI city, 5 and 5 again on the offered choice
		Object selected = selected();
		// A tap on the selected unit's own cell lets it go, so the next tap on the city is no move
		// order.
		tap(col(selected), row(selected));
		assertEquals(null, selected());
		tap(col(city), row(city));
		GameDriver.press(GameDriver.FIRE);
		// Dialog 17 is the city's greeting, naming the AI nation.
		expectDialog(17, ai);
		answer(false);
		assertTrue(hasMet(ai));
		assertFalse(atWar(ai));

		// a move into the AI's land asks first; no keeps the peace and the unit stays
		Object unit = selectMilitaryUnit();
		int col = col(unit), row = row(unit);
		orderMoveIntoLandOf(ai);
		expectDialog(15, -1);
		// This prompt names its nation in lastMenuIndex, not hintX, hence -1 above.
		assertEquals(ai, GameDriver.getInt("lastMenuIndex"));
		answer(false);
		assertFalse(atWar(ai));
		// The unit could only move after the dialog closes. The pause gives it time to show that
		// it stays.
		Thread.sleep(1000);
		assertEquals(col, col(unit));
		assertEquals(row, row(unit));
	}

	@Test
	public void b_refusedTributeMeansWarAndAcceptedPeaceOfferEndsIt() throws Exception {
		int ai = aiNation();
		int gold = GameDriver.getInt("gold");
		endOwnTurn();
		// the AI demands 100 gold of the player it has met
		expectDialog(21, ai);
		// hintTimer carries the amount demanded.
		assertEquals(100, GameDriver.getInt("hintTimer"));
		answer(false);
		assertTrue(atWar(ai));
		// Refusing costs no gold.
		assertEquals(gold, GameDriver.getInt("gold"));
		waitOwnTurn();
		// at war, it offers peace
		endOwnTurn();
		expectDialog(18, ai);
		answer(true);
		assertFalse(atWar(ai));
		waitOwnTurn();
	}

	@Test
	public void c_acceptedWarPromptDeclaresWarAndTheMoveGoesOn() throws Exception {
		int ai = aiNation();
		Object unit = selectMilitaryUnit();
		int col = col(unit), row = row(unit);
		orderMoveIntoLandOf(ai);
		expectDialog(15, -1);
		answer(true);
		assertTrue(atWar(ai));
		// Polls for up to 5 s for any change of cell.
		long end = System.currentTimeMillis() + 5000;
		while (col(unit) == col && row(unit) == row) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the unit did not move");
			}
			Thread.sleep(100);
		}
	}

	private static void waitOwnTurn() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The own turn means nation 0 is active and the map (7) is shown. 30 s leaves room for the
		// other sides' turns.
		while (GameDriver.getInt("activeNation") != 0 || GameDriver.screen() != 7) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the own turn did not come");
			}
			Thread.sleep(100);
		}
		closeMessages();
	}

	/** The dialog of the type shows; nation -1 for a dialog that names no nation in hintX. */
	private static void expectDialog(int type, int nation) throws Exception {
		// Screen 11 is the dialog. listTop holds its type.
		GameDriver.expect(11, 20000);
		assertEquals(type, GameDriver.getInt("listTop"));
		if (nation != -1) {
			assertEquals(nation, GameDriver.getInt("hintX"));
		}
	}

	private static void answer(boolean yes) throws Exception {
		// Left picks the first choice (yes), right the second (no). Fire confirms.
		GameDriver.press(yes ? GameDriver.LEFT : GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
	}

	/** Right soft key (next unit) until a military unit is selected. */
	private static Object selectMilitaryUnit() throws Exception {
		for (int i = 0; i < 6; i++) {
			Object selected = selected();
			// Attr 11 == 1 marks a military unit. Attr 0 == 0 marks it as the player's own.
			if (selected != null && attr(selected, 11) == 1 && attr(selected, 0) == 0) {
				return selected;
			}
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		throw new IllegalStateException("no military unit to select");
	}

	/**
	 * 5 on a cell of the nation's land that the cursor reaches (up to 8 down and 8 across), other
	 * than its city's own cell and emptied of units first, then 5 on the move choice.
	 */
	private static void orderMoveIntoLandOf(int nation) throws Exception {
		// Rows and columns 1 to 8 only: the cells the cursor reaches.
		for (int col = 1; col <= 8; col++) {
			for (int row = 1; row <= 8; row++) {
				Object owner = GameDriver.field(tile(col, row), "city");
				if (owner != null && attr(owner, 0) == nation && (col != col(owner) || row != row(owner))) {
					clearCell(col, row);
					tap(col, row);
					GameDriver.press(GameDriver.FIRE);
					return;
				}
			}
		}
		throw new IllegalStateException("no free cell in the land of " + nation);
	}

	/** Bit 1 of the nation's flags: at war with the player. */
	private static boolean atWar(int nation) throws Exception {
		return (((short[]) GameDriver.get("cityPopulation"))[nation] & 1) != 0;
	}
}
