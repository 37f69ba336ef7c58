import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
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
public class EndTurnTest {

	/** Right soft key until the selection stops changing or the round ends; each step waits for the game. */
	@Test
	public void a_nextUnitVisitsEveryIdleUnitThenEndsTheTurn() throws Exception {
		GameDriver.startQuickGame();
		dismissMessages();
		int gold = GameDriver.getInt("gold");
		Set<Integer> visited = new HashSet<Integer>();
		for (int i = 0; i < 8 && GameDriver.getInt("turnPhase") == 1; i++) {
			Object selected = GameDriver.get("selectedUnit");
			if (selected != null) {
				visited.add(Integer.valueOf(attr(selected, 4)));
			}
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
		// next unit offered each own unit once (the warrior, a melee unit, too) before end turn
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3)), visited);
		waitOwnTurn(2);
		assertEquals(0, GameDriver.getInt("activeNation"));
		// the new round booked income and upkeep, and the AI settler has founded its city
		assertEquals(Math.max(0, gold + GameDriver.getInt("bonusBase") - GameDriver.getInt("initPhase")), GameDriver.getInt("gold"));
		assertNotNull(cityOf(aiNation()));
		// the round starts on the first own unit again, although it was visited last round
		assertTrue(GameDriver.get("selectedUnit") == unitOfType(0, 0));
	}

	@Test
	public void b_idleCityButtonOpensTheCityWithoutProduction() throws Exception {
		// a round starts with the first own unit, the settler, selected
		assertTrue(GameDriver.get("selectedUnit") == unitOfType(0, 0));
		GameDriver.press(GameDriver.STAR);
		GameDriver.press(GameDriver.FIRE); // first action: found a city
		Object city = cityOf(0);
		assertNotNull(city);
		assertEquals(null, GameDriver.field(city, "cargo"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(17, 3000);
		assertTrue(GameDriver.get("selectedUnit") == city);
		// choosing what to build leaves the list for the map, and the city is no longer idle
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertNotNull(GameDriver.field(city, "cargo"));
	}

	/** A new round: an own unit that sees a foreign nation's city meets that nation (dialog 20). */
	@Test
	public void c_newRoundReportsFirstContact() throws Exception {
		int ai = aiNation();
		Object aiCity = cityOf(ai);
		Object warrior = unitOfType(0, 2);
		assertFalse(hasMet(ai));
		// set-up: the warrior stands next to the AI city
		Class entity = GameDriver.type("GameEntity");
		invoke("removeUnit", new Class[] {entity, boolean.class}, warrior, Boolean.FALSE);
		invoke("placeUnit", new Class[] {entity, int.class, int.class, int.class}, warrior, Integer.valueOf(0),
				Integer.valueOf(intField(aiCity, "col") - 1), Integer.valueOf(intField(aiCity, "row")));
		assertEquals(1, ((Integer) invoke("hexDistance", new Class[] {entity, entity}, warrior, aiCity)).intValue());
		int turn = GameDriver.getInt("turnPhase");
		endTurn(turn);
		GameDriver.expect(11, 20000);
		assertEquals(20, GameDriver.getInt("listTop"));
		assertEquals(ai, GameDriver.getInt("hintX"));
		assertTrue(hasMet(ai));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		assertEquals(turn + 1, GameDriver.getInt("turnPhase"));
		dismissMessages();
	}

	private static void dismissMessages() throws Exception {
		while (GameDriver.getInt("unitCount") >= 0) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	/** Right soft key until the button ends the human turn. */
	private static void endTurn(int turn) throws Exception {
		for (int i = 0; i < 10 && GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
		}
	}

	private static void waitOwnTurn(int turn) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameDriver.getInt("turnPhase") != turn || GameDriver.getInt("activeNation") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("round " + turn + " did not come");
			}
			Thread.sleep(100);
		}
		dismissMessages();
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

	private static Object unitOfType(int owner, int type) throws Exception {
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			if (intField(all[i], "kind") == 1 && attr(all[i], 0) == owner && attr(all[i], 4) == type) {
				return all[i];
			}
		}
		return null;
	}

	private static Object cityOf(int owner) throws Exception {
		Object[] all = entities();
		for (int i = 0; i < all.length; i++) {
			if (intField(all[i], "kind") == 0 && attr(all[i], 0) == owner) {
				return all[i];
			}
		}
		return null;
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

	private static Object invoke(String name, Class[] types, Object... args) throws Exception {
		Method m = GameDriver.type("GameState").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}
}
