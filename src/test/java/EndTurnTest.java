import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end-turn / next-unit / idle-city button (right soft key, block 41) and the turn advance,
 * played in a quick game: the human has a settler, a worker, a warrior and an archer; the AI
 * side has a settler that founds its city in its first turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTurnTest extends MapPlayTest {

	/** Right soft key until the selection stops changing or the round ends; each step waits for the game. */
	@Test
	public void a_nextUnitVisitsEveryIdleUnitThenEndsTheTurn() throws Exception {
		GameDriver.startQuickGame();
		closeMessages();
		int gold = GameDriver.getInt("gold");
		Set<Integer> visited = new HashSet<Integer>();
		// At most 8 presses for four units. The loop stops once the round leaves turn 1.
		for (int i = 0; i < 8 && GameDriver.getInt("turnPhase") == 1; i++) {
			Object selected = selected();
			if (selected != null) {
				// Attr 4 tells the four own units apart, as 0 to 3.
				visited.add(Integer.valueOf(attr(selected, 4)));
			}
			GameDriver.pressEndTurnButton();
		}
		// next unit offered each own unit once (the warrior, a melee unit, too) before end turn
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3)), visited);
		waitOwnTurn(2);
		assertEquals(0, GameDriver.getInt("activeNation"));
		// the new round booked income and upkeep, and the AI settler has founded its city
		assertEquals(Math.max(0, gold + GameDriver.getInt("bonusBase") - GameDriver.getInt("initPhase")), GameDriver.getInt("gold"));
		assertNotNull(find(0, aiNation(), -1));
		// the round starts on the first own unit again, although it was visited last round
		assertTrue(selected() == find(1, 0, 0));
	}

	@Test
	public void b_idleCityButtonOpensTheCityWithoutProduction() throws Exception {
		// a round starts with the first own unit, the settler, selected
		assertTrue(selected() == find(1, 0, 0));
		GameDriver.press(GameDriver.STAR);
		GameDriver.press(GameDriver.FIRE); // first action: found a city
		Object city = find(0, 0, -1);
		assertNotNull(city);
		// Null cargo means nothing is in production, which makes the city idle.
		assertEquals(null, GameDriver.field(city, "cargo"));
		// With an idle city, the right soft key opens its production list (17) instead of going to
		// the next unit.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(17, 3000);
		assertTrue(selected() == city);
		// choosing what to build leaves the list for the map, and the city is no longer idle
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertNotNull(GameDriver.field(city, "cargo"));
	}

	/** A new round: an own unit that sees a foreign nation's city meets that nation (dialog 20). */
	@Test
	public void c_newRoundReportsFirstContact() throws Exception {
		int ai = aiNation();
		Object aiCity = find(0, ai, -1);
		Object warrior = find(1, 0, 2);
		assertFalse(hasMet(ai));
		// set-up: the warrior stands next to the AI city
		int[] cell = freeCellNextTo(aiCity);
		invoke("removeUnit", warrior, false);
		invoke("placeUnit", warrior, 0, cell[0], cell[1]);
		// Placed directly, the warrior skips the walk. Distance 1 confirms it stands adjacent.
		assertEquals(1, ((Integer) invoke("hexDistance", warrior, aiCity)).intValue());
		int turn = GameDriver.getInt("turnPhase");
		endOwnTurn();
		GameDriver.expect(11, 20000);
		assertEquals(20, GameDriver.getInt("listTop"));
		assertEquals(ai, GameDriver.getInt("hintX"));
		assertTrue(hasMet(ai));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		// Closing the dialog leaves the new round running on the map.
		assertEquals(turn + 1, GameDriver.getInt("turnPhase"));
		closeMessages();
	}

	private static void waitOwnTurn(int turn) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Both the round and nation 0 must match, so the own turn of an earlier round does not
		// count.
		while (GameDriver.getInt("turnPhase") != turn || GameDriver.getInt("activeNation") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("round " + turn + " did not come");
			}
			Thread.sleep(100);
		}
		closeMessages();
	}
}
