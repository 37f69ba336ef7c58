import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick game's settler founds a city; a unit garrisons it; the worker improves, automates, pillages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityWorkerTest extends MapPlayTest {
	/**
	 * Tile ids as read from a cell's "id" and "nextId". A road laid on plains keeps PLAINS as its
	 * nextId.
	 */
	static final int ROAD = 16, PLAINS = 1;

	/**
	 * Runs once for the class. The methods then play one game in name order, each going on from
	 * the state the one before left.
	 */
	@BeforeClass
	public static void quickGame() throws Exception {
		startGame();
	}

	@Test
	public void a_settlerFoundsTheCapitalAndClaimsItsRing() throws Exception {
		// The cell is unexplored before the city exists. The last assertion checks that founding
		// reveals it.
		assertFalse(seen(tile(0, 3)));
		tap(3, 3);
		assertTrue(action(FOUND));
		// The city object appears only after the game's next frames, so its presence is polled
		// rather than read at once.
		assertTrue(waitFor(() -> find(0, 0, -1) != null, 3000));
		Object city = find(0, 0, -1);
		// The settler is used up in founding, so no unit answers find(1, 0, 0) any more.
		assertNull(find(1, 0, 0));
		assertEquals("3,3", col(city) + "," + row(city));
		// The owner's first free name (110 + 10 x nation) and the capital mark.
		assertEquals(110, attr(city, 7));
		assertEquals(GameDriver.call("getString", 110), GameDriver.field(city, "name"));
		assertEquals(1, attr(city, 30));
		// It claims its cell and the six around it, and shows the map three cells around.
		java.util.List<String> claimed = new java.util.ArrayList<String>();
		// The loops run column by column and row by row within each column. This gives the order
		// of the expected list below.
		for (int c = 0; c < 12; c++) {
			for (int r = 0; r < 12; r++) {
				if (GameDriver.field(tile(c, r), "city") == city) {
					claimed.add(c + "," + r);
				}
			}
		}
		// The centre (3,3) and its six neighbours, sorted by column, then row.
		assertEquals(Arrays.asList("2,3", "2,4", "3,2", "3,3", "3,4", "4,3", "4,4"), claimed);
		assertTrue(seen(tile(0, 3)));
	}

	@Test
	public void b_cityOpensItsScreenAndTakesABuilding() throws Exception {
		tap(3, 3);
		// Screen 16 opens on the tap. The right soft key leaves it for the map (7), and the city
		// stays selected.
		GameDriver.expect(16, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 3000);
		assertSame(find(0, 0, -1), selected());
		deselect();
		// Again, to build a building (the second entry) there: it keeps units out of the way.
		tap(3, 3);
		GameDriver.expect(16, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		// Screen 17 is the build list, the same one the end-turn button opens for an idle city.
		GameDriver.expect(17, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		// "cargo" holds what the city builds. The second entry's kind is 3.
		assertEquals(3, num(GameDriver.field(find(0, 0, -1), "cargo"), "kind"));
		deselect();
	}

	@Test
	public void c_unitGarrisonsTheCity() throws Exception {
		Object warrior = find(1, 0, 2), city = find(0, 0, -1);
		tap(4, 3);
		tap(3, 3);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(waitFor(() -> col(warrior) == 3 && row(warrior) == 3, 5000));
		deselect();
		pick(warrior);
		assertTrue(action(GARRISON));
		// State 9 is the garrison. The escort links the unit and the city both ways.
		assertTrue(waitFor(() -> num(warrior, "state") == 9, 3000));
		assertSame(city, GameDriver.field(warrior, "escort"));
		assertSame(warrior, GameDriver.field(city, "escort"));
	}

	@Test
	public void d_workerBuildsARoadOverTwoTurns() throws Exception {
		Object worker = find(1, 0, 1);
		// Forest has no improvement: the menu offers only the fixed actions.
		tap(3, 4);
		assertSame(worker, selected());
		// Arrays.toString makes a mismatch readable in the failure message.
		assertEquals(Arrays.toString(new int[] {AUTOMATE, HOLD, SKIP, DISBAND}), Arrays.toString(choices()));
		tap(3, 3);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(waitFor(() -> col(worker) == 3 && row(worker) == 3, 5000));
		deselect();
		pick(worker);
		assertTrue(action(ROAD));
		assertTrue(waitFor(() -> num(worker, "state") == 10, 3000));
		// With workLeft 2, one end of turn leaves the cell plains and the second lays the road.
		assertEquals(2, num(GameDriver.field(worker, "targetTile"), "workLeft"));
		endTurn();
		assertEquals(PLAINS, num(tile(3, 3), "id"));
		endTurn();
		// The road lands during the turn's processing, so it is polled.
		assertTrue(waitFor(() -> num(tile(3, 3), "id") == ROAD, 3000));
		assertEquals(PLAINS, num(tile(3, 3), "nextId"));
		assertSame(find(0, 0, -1), GameDriver.field(tile(3, 3), "city"));
	}

	@Test
	public void e_automatedWorkerFindsWorkAndWakes() throws Exception {
		Object worker = find(1, 0, 1);
		pick(worker);
		assertTrue(action(AUTOMATE));
		// It goes to work on its own: an improvement of the cell it stands on, or it walks to an
		// own cell whose terrain has one.
		assertTrue(waitFor(() -> (Boolean) GameDriver.field(worker, "busy")
				&& (GameDriver.field(worker, "targetTile") != null || col(worker) != 3 || row(worker) != 3), 5000));
		// An empty route means the walk has ended, so the cell read next is where it works.
		assertTrue(waitFor(() -> num(GameDriver.field(worker, "route"), "size") == 0, 5000));
		Object here = tile(col(worker), row(worker));
		assertSame(find(0, 0, -1), GameDriver.field(here, "city"));
		boolean improvable = false;
		// The cell counts as improvable when some template in tileRow has the cell's id as its
		// nextId.
		for (Object template : (Object[]) GameDriver.get("tileRow")) {
			improvable |= num(template, "nextId") == num(here, "id");
		}
		assertTrue(improvable);
		pick(worker);
		assertTrue(action(WAKE));
		assertTrue(waitFor(() -> !(Boolean) GameDriver.field(worker, "busy"), 3000));
		assertNull(GameDriver.field(worker, "targetTile"));
	}

	@Test
	public void f_unitPillagesAnImprovementOnlyOnEnemyLand() throws Exception {
		// Set-up through the game's own methods: a road on a plains cell of the opponent's city
		// (its city on (8,8) always holds (7,8)), cleared of the units the computer's and the
		// barbarians' turns may have left there, and the archer standing on it.
		// (The archer, or the warrior should a barbarian have killed it meanwhile.)
		Object archer = find(1, 0, 3) != null ? find(1, 0, 3) : find(1, 0, 2), city = null;
		// Kind 0 is a city. A nonzero nation in attr 0 picks the opponent's city.
		for (int i = 0; i < units() && city == null; i++) {
			if (num(unit(i), "kind") == 0 && attr(unit(i), 0) != 0) {
				city = unit(i);
			}
		}
		assertNotNull(city);
		int[] cell = null;
		for (int c = 0; c < 12 && cell == null; c++) {
			for (int r = 0; r < 12 && cell == null; r++) {
				Object t = tile(c, r);
				// (The cursor reaches cells up to 8 down and 8 across at the map's far corner.)
				if (GameDriver.field(t, "city") == city && num(t, "id") == PLAINS && c <= 8 && r <= 8) {
					cell = new int[] {c, r};
				}
			}
		}
		assertNotNull(cell);
		int c = cell[0], r = cell[1];
		clearCell(c, r);
		invoke("setCell", c, r, invoke("findTemplate", ROAD, tile(c, r)));
		invoke("removeUnit", archer, false);
		invoke("placeUnit", archer, 0, c, r);
		tap(c, r);
		assertSame(archer, selected());
		// At peace, pillage is not among the unit's choices.
		assertFalse(Arrays.toString(choices()).contains("" + PILLAGE));
		deselect();
		// At war the road can be pillaged: the cell goes back to plains.
		GameDriver.call("captureCity", attr(city, 0));
		tap(c, r);
		assertTrue(action(PILLAGE));
		assertTrue(waitFor(() -> num(tile(c, r), "id") == PLAINS, 3000));
		// Pillaging spends all the archer's moves.
		assertEquals(0, num(archer, "moves"));
	}

	private static boolean seen(Object tile) throws Exception {
		// A cell counts as seen when it is explored, visited, or within reach of at least one
		// unit.
		return (Boolean) GameDriver.field(tile, "explored") || (Boolean) GameDriver.field(tile, "visited") || num(tile, "reachCount") > 0;
	}

	/** Taps the unit's cell and, when several stand there, picks it from the list shown. */
	private static void pick(Object unit) throws Exception {
		tap(col(unit), row(unit));
		if (selected() == unit) {
			return;
		}
		// The list shows each unit under string 1024 + its attr 4.
		String name = (String) GameDriver.call("getString", 1024 + attr(unit, 4));
		int index = Arrays.asList((String[]) GameDriver.get("listLabels")).indexOf(name);
		assertTrue(index >= 0);
		// The list's entries start at cursor 8, so entry index sits at 8 + index. Four presses at
		// most bound the walk.
		for (int i = 0; i < 4 && GameDriver.getInt("columnCursor") != 8 + index; i++) {
			GameDriver.press(GameDriver.UP);
		}
		GameDriver.press(GameDriver.FIRE);
		assertSame(unit, selected());
	}
}
