import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The AI side's turn in a quick game: the driver runs the nation, city and unit scripts of
 * archive /8 through the interpreter, one entity a frame, then hands the turn on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AiTurnTest extends MapPlayTest {

	/**
	 * The tests share one running game and run in name order; b to d rely on the city that a
	 * founds.
	 */
	@Test
	public void a_aiSettlesAndProduces() throws Exception {
		GameDriver.startQuickGame();
		int ai = aiNation();
		Object settler = find(1, ai, 0);
		int col = col(settler), row = row(settler);
		endTurnAnsweringDialogs();
		// the settler founded a city where it stood, and the city script chose what to build
		Object city = find(0, ai, -1);
		assertNotNull(city);
		assertEquals(col, col(city));
		assertEquals(row, row(city));
		// The settler is used up by founding the city.
		assertTrue(entityIndex(settler) < 0);
		// the every-10th-turn nation script ran in the first turn (its command 51 sets bit 4)
		assertTrue((((short[]) GameDriver.get("cityPopulation"))[ai] & 4) != 0);
	}

	/**
	 * A city next to an enemy shoots at it, and the AI turn still comes to its end. In the second
	 * round the city is the first AI entity the driver handles (it walks the list from the end).
	 */
	@Test
	public void b_aiCityShootsAtAnAdjacentEnemy() throws Exception {
		int ai = aiNation();
		Object city = find(0, ai, -1);
		Object warrior = find(1, 0, 2);
		// set-up: at war with the AI side (bit 1), the human warrior stands next to its city
		((short[]) GameDriver.get("cityPopulation"))[ai] |= 1;
		int[] cell = freeCellNextTo(city);
		invoke("removeUnit", warrior, false);
		invoke("placeUnit", warrior, 0, cell[0], cell[1]);
		int hp = attr(warrior, 8);
		endTurnAnsweringDialogs();
		assertTrue(((Boolean) GameDriver.field(city, "hasAttacked")).booleanValue());
		// The warrior may not survive the shot, so being gone also counts.
		assertTrue(entityIndex(warrior) < 0 || attr(warrior, 8) < hp);
		((short[]) GameDriver.get("cityPopulation"))[ai] &= ~1;
	}

	@Test
	public void c_nationScriptGarrisonsTheCity() throws Exception {
		int ai = aiNation();
		Object city = find(0, ai, -1);
		// the city script chose what to build
		assertNotNull(GameDriver.field(city, "cargo"));
		// the nation script sends a military unit into the city without garrison
		for (int i = 0; i < 8 && GameDriver.field(city, "escort") == null; i++) {
			endTurnAnsweringDialogs();
		}
		Object garrison = GameDriver.field(city, "escort");
		assertNotNull(garrison);
		assertEquals(ai, attr(garrison, 0));
		assertEquals(1, attr(garrison, 11));
	}

	/** Records [len][id][command][argc][args][next if true][next if false]; -1 ends the chain. */
	@Test
	public void d_interpreterFollowsTheCommandResults() throws Exception {
		short[] flags = (short[]) GameDriver.get("cityPopulation");
		int nation = GameDriver.getInt("activeNation");
		// Both bits are cleared first, so any that are set afterwards come from the script.
		flags[nation] &= ~(4 | 256);
		// 0: met the player? (nation 0 never meets itself) 1: set bit 4, 2: set bit 256
		byte[] script = {7, 0, 0, 6, 0, 1, 2, 7, 1, 0, 51, 0, -1, -1, 7, 2, 0, 58, 0, -1, -1};
		invoke("runScript", script, 0);
		// Record 0's check fails for nation 0, so the chain takes its false branch to record 2,
		// and record 1 never runs.
		assertEquals(256, flags[nation] & (4 | 256));
		// starting at record 1 runs that record only
		invoke("runScript", script, 1);
		assertEquals(4 | 256, flags[nation] & (4 | 256));
	}

	/** Right soft key until the human turn ends, then waits for the next round (answering any dialog with its first choice). */
	private static void endTurnAnsweringDialogs() throws Exception {
		int turn = GameDriver.getInt("turnPhase");
		// Gives up after 30 s.
		long end = System.currentTimeMillis() + 30000;
		// Waits until the phase has moved on and nation 0 is back on screen 7.
		while (GameDriver.getInt("turnPhase") == turn || GameDriver.getInt("activeNation") != 0 || GameDriver.screen() != 7) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("round " + (turn + 1) + " did not come; nation " + GameDriver.getInt("activeNation"));
			}
			if (GameDriver.screen() == 11) {
				GameDriver.press(GameDriver.FIRE);
			} else if (GameDriver.getInt("unitCount") >= 0) {
				GameDriver.press(GameDriver.FIRE);
			} else if (GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn) {
				GameDriver.pressEndTurnButton();
			} else {
				Thread.sleep(100);
			}
		}
		closeMessages();
	}

	/** The entity's index in the game's entity list, -1 once it is gone. */
	private static int entityIndex(Object entity) throws Exception {
		for (int i = 0; i < units(); i++) {
			if (unit(i) == entity) {
				return i;
			}
		}
		return -1;
	}
}
