import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A unit moved by the path finder: the route shown, confirmed and walked over turns; a move its
 * first step cannot take. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitMoveTest extends MapPlayTest {
	/**
	 * Both tests share this one game. The second test sees the units as the first test left them.
	 */
	@BeforeClass
	public static void quickGame() throws Exception {
		startGame();
	}

	@Test
	public void movesAlongTheRouteOverTurnsAndRefusesAnUnreachableCell() throws Exception {
		Object warrior = find(1, 0, 2);
		tap(4, 3);
		assertSame(warrior, selected());
		// The map's outer ring is blocked: no route, no move offered, the unit stays.
		tap(0, 3);
		// A refused target queues no route. lastKey -1 means no move label is shown.
		assertEquals(0, size(GameDriver.get("orderQueue")));
		assertEquals(-1, GameDriver.getInt("lastKey"));
		assertSame(warrior, selected());
		// Three open cells away: the route steps from cell to neighbouring cell to the target and
		// the move label (item 17) is shown there.
		tap(1, 3);
		Object route = GameDriver.get("orderQueue");
		assertEquals(3, size(route));
		int[] last = {4, 3};
		for (int i = 0; i < 3; i++) {
			Object cell = item(route, i);
			// One step between each cell and the one before it means every route cell neighbours
			// the previous one.
			assertEquals(1, ((Number) GameDriver.call("countMoveSteps", last[0], last[1], col(cell), row(cell))).intValue());
			assertEquals(10, num(cell, "moveCost"));
			last = new int[] {col(cell), row(cell)};
		}
		assertEquals("1,3", last[0] + "," + last[1]);
		assertEquals(17, GameDriver.getInt("lastKey"));
		// 5 on the label confirms: two steps on the first turn (20 moves), the last one next turn.
		GameDriver.press(GameDriver.FIRE);
		// Two steps of cost 10 use the turn's 20 moves and leave one cell in the route.
		assertTrue(waitFor(() -> num(warrior, "moves") == 0 && size(GameDriver.field(warrior, "route")) == 1, 5000));
		assertEquals(2, col(warrior));
		endTurn();
		assertTrue(waitFor(() -> col(warrior) == 1 && row(warrior) == 3, 5000));
		assertEquals(2, GameDriver.getInt("turnPhase"));
		assertEquals(0, size(GameDriver.field(warrior, "route")));
	}

	@Test
	public void staysDrawnOnItsCellWhenTheFirstStepIsBlocked() throws Exception {
		// The archer joins the settler on (3,3); the worker, which has not moved yet, is then sent
		// there, but an idle unit does not step onto a cell where other units stand.
		Object settler = find(1, 0, 0), worker = find(1, 0, 1), archer = find(1, 0, 3);
		tap(col(archer), row(archer));
		tap(3, 3);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(waitFor(() -> col(archer) == 3 && row(archer) == 3, 5000));
		deselect();
		tap(col(worker), row(worker));
		assertSame(worker, selected());
		int c = col(worker), r = row(worker);
		tap(3, 3);
		assertEquals(17, GameDriver.getInt("lastKey"));
		GameDriver.press(GameDriver.FIRE);
		// The route is dropped without a step because units already stand on the target.
		assertTrue(waitFor(() -> size(GameDriver.field(worker, "route")) == 0, 5000));
		assertEquals(c + "," + r, col(worker) + "," + row(worker));
		// The screen position is recomputed from the unit's own cell, so it is not drawn partway
		// along the refused step.
		assertEquals(GameDriver.call("cellColumnX", c, r), GameDriver.field(worker, "screenX"));
		assertEquals(GameDriver.call("rowPixelY", c), GameDriver.field(worker, "screenY"));
		assertEquals(3, col(settler));
	}

	private static int size(Object queue) throws Exception {
		return num(queue, "size");
	}

	private static Object item(Object queue, int i) throws Exception {
		return ((Object[]) GameDriver.field(queue, "items"))[i];
	}
}
