import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 and 3 of issue 16: a city fires on an enemy next to it; a unit captures a civilian of a
 * nation at peace (war is asked first) and brings enemy cities to 0 HP, which the player keeps or
 * razes. The methods run in name order on one quick game, each going on from the state the one
 * before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityCombatTest extends BattlePlayTest {
	private static Object warrior;
	private static int nation;

	@BeforeClass
	public static void quickGame() throws Exception {
		GameDriver.startQuickGame();
		// At most 20 fires to read the turn-1 hints; unitCount below 0 means none are left.
		for (int i = 0; i < 20 && GameDriver.getInt("unitCount") >= 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		deselect();
		warrior = unitAt(0, 4, 3);
		// The owner of the entity find(-1, 0) returns; the settler captured in b belongs to this
		// nation.
		nation = attr(find(-1, 0), 0);
	}

	@Test
	public void a_cityFiresOnTheEnemyNextToIt() throws Exception {
		// The settler founds a city on (3,3): first entry of its action menu (key *).
		select(3, 3);
		GameDriver.press(GameDriver.STAR);
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> cityAt(3, 3) != null, "the city");
		Object city = cityAt(3, 3);
		// Each poll that does not yet see the map with no hint pending presses fire, to read
		// through the messages that founding shows.
		waitFor(() -> GameDriver.screen() == 7 && GameDriver.getInt("unitCount") < 0 || pressFire(), "the map");
		deselect();
		Object enemy = find(4, 2);
		// An enemy on a cell next to the city sets its attacked flag.
		moveUnit(enemy, 3, 2);
		assertTrue("an enemy in reach marks the city", (Boolean) GameDriver.field(city, "attacked"));

		// Pointer on the marked city, fire selects it; fire on the enemy offers the shot, fire again
		// shoots: 2 x 3 x 4 / 4 = 6 (the city's strength 6 halved and doubled, against defence 4).
		cursorTo(3, 3);
		waitFor(() -> GameDriver.get("hoverUnit") == city, "the pointer over the city");
		GameDriver.press(GameDriver.FIRE);
		assertEquals(city, GameDriver.get("selectedUnit"));
		cursorTo(3, 2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		// The enemy starts at 10 HP, so the shot of 6 leaves 4; the flag clears after the shot.
		waitFor(() -> attr(enemy, 8) < 10 && !(Boolean) GameDriver.field(city, "attacked"), "the shot");
		assertEquals(4, attr(enemy, 8));
		// The city's 20 HP are unchanged: the enemy does not fire back.
		assertEquals(20, attr(city, 8));
		// A shot uses up all of the city's moves.
		assertEquals(0, intField(city, "moves"));
		assertEquals(1, attr(enemy, 38));
	}

	@Test
	public void b_captureOfACivilianAsksForWarFirst() throws Exception {
		Object settler = find(nation, 0);
		moveUnit(settler, 5, 3);
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		// The settler's nation is at peace: dialog 15 asks to declare war. Right + fire = no: peace
		// holds and nothing is taken.
		GameDriver.expect(11, 5000);
		assertEquals(15, GameDriver.getInt("listTop"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		// Gives a wrongly started move time to happen before the warrior's column is checked.
		Thread.sleep(1000);
		// Bit 0 of the nation's cityPopulation entry is 0 while at peace and 1 after war is
		// declared.
		assertEquals(0, ((short[]) GameDriver.get("cityPopulation"))[nation] & 1);
		assertEquals(nation, attr(settler, 0));
		assertEquals(4, intField(warrior, "col"));

		// Asked again, left + fire = yes: war, and the warrior walks in and takes the settler.
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		waitFor(() -> intField(warrior, "col") == 5 && !contains(GameDriver.get("pendingUnits"), settler), "the capture");
		assertEquals(1, ((short[]) GameDriver.get("cityPopulation"))[nation] & 1);
		// The captured settler comes back as a worker (type 1) of the captor.
		Object worker = unitAt(0, 5, 3, 1);
		assertEquals(1, attr(worker, 4));
		assertEquals(3, intField(warrior, "row"));
	}

	@Test
	public void c_aCityAtZeroIsKeptOrRazedAsThePlayerAnswers() throws Exception {
		// Set-up: two cities of the nation (now at war), each founded by its own settler, and one
		// more warrior of the player; both cities are down to 1 HP.
		Object kept = foundCity(nation, 5, 4);
		Object razed = foundCity(nation, 6, 4);
		newUnit(2, 0, 6, 3);
		// Attribute 8 (HP) set to 1, so one blow brings each city to 0.
		ecall(kept, "setAttribute", new Class[] {int.class, int.class}, 8, 1);
		ecall(razed, "setAttribute", new Class[] {int.class, int.class}, 8, 1);

		// An archer cannot take a city: its shot leaves 1 HP and asks nothing.
		Object archer = unitAt(0, 4, 4, 0);
		select(4, 4);
		cursorTo(5, 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		// The shot ends when the archer has no moves left and nothing stays selected.
		waitFor(() -> intField(archer, "moves") == 0 && GameDriver.get("selectedUnit") == null, "the shot");
		assertEquals(1, attr(kept, 8));
		assertEquals(7, GameDriver.screen());

		// The warrior shares its cell with the worker: fire lists both, up and fire pick the warrior.
		// Its blow takes the city to 0: dialog 22; left + fire keeps it, at half its HP.
		selectFirstInStack(5, 3);
		assertEquals(warrior, GameDriver.get("selectedUnit"));
		cursorTo(5, 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		assertEquals(22, GameDriver.getInt("listTop"));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		waitFor(() -> attr(kept, 0) == 0, "the city's new owner");
		assertEquals(10, attr(kept, 8));
		// lastSeen keeps the previous owner after the capture.
		assertEquals(nation, intField(kept, "lastSeen"));
		assertTrue(contains(GameDriver.get("pendingUnits"), kept));

		// The other warrior's blow: right + fire razes the city; it leaves the map and its land.
		select(6, 3);
		cursorTo(6, 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		assertEquals(22, GameDriver.getInt("listTop"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		waitFor(() -> !contains(GameDriver.get("pendingUnits"), razed), "the razing");
		// A razed city leaves both the cell's unit list and the cell's city slot, but keeps its
		// owner attribute.
		assertFalse(contains(GameDriver.field(tile(6, 4), "units"), razed));
		assertNull(GameDriver.field(tile(6, 4), "city"));
		assertEquals(nation, attr(razed, 0));
	}

	/**
	 * Fire on a cell of two own units lists them with the cursor on the last one; up moves it to
	 * the first (the unit that came first, here the warrior).
	 */
	private static void selectFirstInStack(int col, int row) throws Exception {
		deselect();
		cursorTo(col, row);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, GameDriver.getInt("listCount"));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
	}

	/**
	 * Returns the first entity of kind 0 (a city) among the cell's units, or null if there is
	 * none.
	 */
	private static Object cityAt(int col, int row) throws Exception {
		Object units = GameDriver.field(tile(col, row), "units");
		Object[] items = (Object[]) GameDriver.field(units, "items");
		for (int i = 0; i < intField(units, "size"); i++) {
			if (intField(items[i], "kind") == 0) {
				return items[i];
			}
		}
		return null;
	}

	/** Set-up only: a settler of the nation, made and placed as the game does, founds a city. */
	private static Object foundCity(int owner, int col, int row) throws Exception {
		// spawnUnit on a settler founds the city and returns it.
		return ecall(newUnit(0, owner, col, row), "spawnUnit", new Class[0]);
	}

	/** Set-up only: a unit of the type made from its template and placed as the game does. */
	private static Object newUnit(int type, int owner, int col, int row) throws Exception {
		// Static methods of GameState, called through reflection with a null receiver;
		// setAccessible lets the test call them whatever their access.
		Class game = GameDriver.type("GameState");
		Method make = game.getDeclaredMethod("findUnitByType", int.class, int.class, int.class, boolean.class);
		Method place = game.getDeclaredMethod("placeUnit", GameDriver.type("GameEntity"), int.class, int.class, int.class);
		make.setAccessible(true);
		place.setAccessible(true);
		Object unit = make.invoke(null, 1, 4, type, true);
		place.invoke(null, unit, owner, col, row);
		return unit;
	}
}
