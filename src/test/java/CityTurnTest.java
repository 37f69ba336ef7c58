import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What each new round does to a city the player's settler founds in a quick game and to the
 * nation: food and growth, production finished into a unit or a building, healing, upkeep beyond the gold held,
 * and unrest. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTurnTest extends MapPlayTest {
	private static Object city;

	/** The settler founds a city, and the idle-city button leads to its list of units: a cannon. */
	@BeforeClass
	public static void foundCity() throws Exception {
		city = startGameWithCity();
		// Entry 5 of the unit list, the cannon.
		chooseProduction(0, 5);
	}

	@Test
	public void a_eachRoundTheCityStoresFoodGrowsAndFinishesWhatItBuilds() throws Exception {
		Object cannon = GameDriver.field(city, "cargo");
		int food = attr(city, 24), left = num(cannon, "savedHp");
		endTurn();
		// Each round the store grows by the surplus: income minus 2 per citizen.
		assertEquals("food store", food + attr(city, 18) - 2 * attr(city, 1), attr(city, 24));
		// Each round the production left drops by attribute 14.
		assertEquals("production left", left - attr(city, 14), num(cannon, "savedHp"));
		// the cannon lacks one round of production and the store one round of food
		set(cannon, "savedHp", 1);
		int threshold = attr(city, 25);
		// One food short of the threshold. At size 1 the surplus is attribute 18 minus 2, so
		// growing keeps (threshold - 1) + surplus - threshold, which is attribute 18 minus 3.
		attributes(city)[24] = (short) (threshold - 1);
		int cannons = at(city, 1, 0, 7);
		endTurn();
		assertEquals("the city grew", 2, attr(city, 1));
		assertEquals("the food beyond the threshold is kept", attr(city, 18) - 2 - 1, attr(city, 24));
		assertTrue("a larger city needs more food", attr(city, 25) > threshold);
		assertNull(GameDriver.field(city, "cargo"));
		assertEquals("a new cannon in the city", cannons + 1, at(city, 1, 0, 7));
		// then building 3, the only one the quick game allows: finished, the city owns it
		chooseProduction(1, 0);
		set(GameDriver.field(city, "cargo"), "savedHp", 1);
		endTurn();
		// An itemStates entry of 2 marks the building as owned.
		assertEquals(2, ((byte[]) GameDriver.field(city, "itemStates"))[3]);
		// Back to a cannon, so the city has production in the rounds that follow.
		chooseProduction(0, 5);
	}

	@Test
	public void b_restingUnitsHealMostInTheirCityAndLeastOutsideTheirLand() throws Exception {
		// no barbarian comes to fight (a fight or a level gained would change the hit points)
		for (Object barbarian = find(1, 4, -1); barbarian != null; barbarian = find(1, 4, -1)) {
			// Removes entities until find returns null, so none of them is left to fight.
			invoke("removeUnit", barbarian, false);
		}
		// the worker steps out of the nation's land (next unit ends the city's selection first)
		GameDriver.press(GameDriver.SOFT_RIGHT);
		deselect();
		Object worker = find(1, 0, 1);
		tap(3, 4);
		clearCell(3, 5);
		tap(3, 5);
		// lastKey 17 shows that a move was offered.
		assertEquals("a move is offered", 17, GameDriver.getInt("lastKey"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(waitFor(() -> row(worker) == 5, 5000));
		attributes(worker)[8] = 1;
		endTurn();
		assertEquals("a unit that used its moves does not heal", 1, attr(worker, 8));
		java.util.Map<Object, Integer> expected = new java.util.HashMap<Object, Integer>();
		boolean[] seen = new boolean[4];
		for (int i = 0; i < units(); i++) {
			Object u = unit(i);
			if (num(u, "kind") == 1 && attr(u, 0) == 0) {
				// Three below maximum (attribute 9), so even the largest heal of 3 stays under the
				// cap.
				attributes(u)[8] = (short) (attr(u, 9) - 3);
				Object cell = tile(col(u), row(u));
				// An owner of 0 marks the player's land; a non-null unitAt marks a city on the
				// cell.
				boolean own = (Integer) invoke(cell, "getOwner") == 0;
				boolean inCity = invoke(cell, "unitAt") != null;
				// 1 anywhere, plus 1 in the player's land, plus 1 in his city: 1, 2 or 3.
				int heal = 1 + (own ? 1 : 0) + (own && inCity ? 1 : 0);
				expected.put(u, heal);
				seen[heal] = true;
			}
		}
		assertTrue("a unit in the city, one in the land around and one beyond it", seen[1] && seen[2] && seen[3]);
		endTurn();
		for (Object u : expected.keySet()) {
			assertEquals("hit points of " + u, attr(u, 9) - 3 + expected.get(u), attr(u, 8));
		}
	}

	@Test
	public void c_upkeepBeyondIncomeAndGoldEmptiesTheTreasuryWithoutDebt() throws Exception {
		GameDriver.set("gold", 0);
		// Raises upkeep (attribute 17) above what the nation earns.
		attributes(find(1, 0, 2))[17] = 50;
		endTurn();
		assertTrue("upkeep exceeds income", GameDriver.getInt("initPhase") > GameDriver.getInt("bonusBase"));
		// With 0 gold and upkeep above income, gold stays at 0 and does not go negative.
		assertEquals(0, GameDriver.getInt("gold"));
	}

	@Test
	public void d_unrestStopsGrowth() throws Exception {
		// order far below -20: unrest level 4 from the next round on, and the city's food store
		// stays empty
		GameDriver.set("selectedIndex", -100);
		// The first round sets the unrest level; the second shows its effect on food.
		endTurn();
		assertEquals(4, GameDriver.getInt("cellCount"));
		endTurn();
		assertTrue(attr(city, 18) > 2 * attr(city, 1));
		// The surplus is positive, yet the store stays at 0.
		assertEquals(0, attr(city, 24));
	}

	/** Entities of kind, owner and type (-1 any) on the cell of the entity. */
	private static int at(Object place, int kind, int owner, int type) throws Exception {
		int n = 0;
		for (int i = 0; i < units(); i++) {
			Object u = unit(i);
			if (num(u, "kind") == kind && attr(u, 0) == owner && (type == -1 || attr(u, 4) == type) && col(u) == col(place) && row(u) == row(place)) {
				n++;
			}
		}
		return n;
	}

	private static short[] attributes(Object entity) throws Exception {
		return (short[]) GameDriver.field(entity, "attributes");
	}

	/**
	 * getDeclaredField finds only fields declared by the runtime class itself, not inherited ones.
	 */
	private static void set(Object target, String name, int value) throws Exception {
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(target, value);
	}

	/**
	 * Only a method with no parameters declared by the target's own class is found.
	 */
	private static Object invoke(Object target, String name) throws Exception {
		java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
