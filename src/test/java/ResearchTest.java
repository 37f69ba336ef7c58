import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Research in a quick game: the end-turn button opens the tech list (screen 19) while nothing is
 * researched, the chosen tech counts down by the nation's science each round and completes,
 * opening the techs that need it; the AI nations research on their own. The tests share one game
 * and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResearchTest extends MapPlayTest {

	/** The settler founds a city (science comes from cities), which builds a cannon (the slowest unit). */
	@BeforeClass
	public static void foundCity() throws Exception {
		// The city comes first, since science comes from cities.
		startGameWithCity();
		chooseProduction(0, 5);
	}

	@Test
	public void a_theEndTurnButtonOpensTheTechListAndFiveStartsResearch() throws Exception {
		// Each press may first select the next unit, so up to 10 presses reach the list.
		for (int i = 0; i < 10 && GameDriver.screen() != 19; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		GameDriver.expect(19, 3000);
		byte[][] states = (byte[][]) GameDriver.get("techStates");
		// Tech states: 0 not open, 1 open, 2 known.
		assertEquals("tech 1 needs only tech 0, known at the start", 1, states[0][1]);
		assertEquals("tech 4 needs tech 2 as well", 0, states[0][4]);
		// the right soft key goes back without a choice: the button still opens the list
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 3000);
		// lastMove is -1 while nothing is researched, and 1 once tech 1 is chosen.
		assertEquals(-1, GameDriver.getInt("lastMove"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(19, 3000);
		// 5 researches the first tech listed, at its base cost scaled by the game speed
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertEquals(1, GameDriver.getInt("lastMove"));
		// With integer division, a base cost of 40 at weight 150 gives 60.
		int cost = ((short[]) GameDriver.get("researchBaseCosts"))[1] * ((Integer) invoke("getCurrentWeight")).intValue() / 100;
		assertEquals(cost, GameDriver.getInt("pendingTimer"));
		// now the button ends the turn, and the new round takes the nation's science off
		endTurn();
		// Read as the nation's science per round.
		int science = GameDriver.getInt("selectedCityIndex");
		assertTrue("the city yields science", science > 0);
		assertEquals(cost - science, GameDriver.getInt("pendingTimer"));
		assertEquals(1, GameDriver.getInt("lastMove"));
	}

	@Test
	public void b_aCompletedTechOpensTheTechsThatNeedIt() throws Exception {
		byte[][] states = (byte[][]) GameDriver.get("techStates");
		// one round of science is left to do
		GameDriver.set("pendingTimer", GameDriver.getInt("selectedCityIndex"));
		endTurn();
		assertEquals("tech 1 is known", 2, states[0][1]);
		assertEquals(-1, GameDriver.getInt("lastMove"));
		assertEquals("tech 3 needs only tech 1", 1, states[0][3]);
		assertEquals("tech 4 still waits for tech 2", 0, states[0][4]);
		// with nothing researched the end-turn button opens the list again
		for (int i = 0; i < 10 && GameDriver.screen() != 19; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		GameDriver.expect(19, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 3000);
	}

	@Test
	public void c_theAiResearchesTheLowestTechOpenToIt() throws Exception {
		byte[][] states = (byte[][]) GameDriver.get("techStates");
		int target = GameDriver.getInt("researchTarget");
		assertEquals("tech 1 is the lowest open to the AI", 1, target);
		int cost = ((short[]) GameDriver.get("researchBaseCosts"))[1] * ((Integer) invoke("getCurrentWeight")).intValue() / 100;
		assertTrue("the AI's cities yield science", GameDriver.getInt("researchRemaining") < cost);
		// 1 left makes the next round complete the AI's tech.
		GameDriver.set("researchRemaining", 1);
		endTurn();
		assertEquals("the AI knows tech 1", 2, states[1][1]);
		assertTrue("and has moved on", GameDriver.getInt("researchTarget") != 1);
	}
}
