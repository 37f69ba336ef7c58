import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 1 of issue 16: a melee attack chosen by keys, the fortify bonus, experience and levels, and a
 * dead unit leaving the map. The quick game's human warrior (4,3, on hills) and archer (4,4) fight
 * the barbarian warrior, which the set-up puts on the grassland cell (5,3) next to both. The
 * methods run in name order on one game: each goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends BattlePlayTest {
	/**
	 * Static because all methods fight on the one game the set-up starts.
	 */
	private static Object warrior, archer, enemy;

	@BeforeClass
	public static void quickGame() throws Exception {
		GameDriver.startQuickGame();
		// The start messages take the fire key; the last press may also select the unit under
		// the cursor, which a press on its own cell lets go again.
		for (int i = 0; i < 20 && GameDriver.getInt("unitCount") >= 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		deselect();
		warrior = unitAt(0, 4, 3);
		archer = unitAt(0, 4, 4);
		// The barbarian warrior, moved next to both human units so neither has to walk.
		enemy = find(4, 2);
		moveUnit(enemy, 5, 3);
	}

	@Test
	public void a_attackByKeysTradesBlows() throws Exception {
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		// The first press only offers the attack at the cell; nothing is fought yet.
		assertEquals(18, GameDriver.getInt("cursorX"));
		assertEquals(10, attr(enemy, 8));
		GameDriver.press(GameDriver.FIRE);
		// Both the hit and the cleared selection are awaited, so the counter-blow has landed
		// before the reads.
		waitFor(() -> attr(enemy, 8) < 10 && GameDriver.get("selectedUnit") == null, "the fight");
		// Attack 4 at full health against defence 4 deals 4 x 4 / 4 = 4; the barbarian strikes
		// back with 2 + 2 x 6 / 10 = 3 against the warrior, which loses its hills bonus while it
		// attacks.
		assertEquals(6, attr(enemy, 8));
		assertEquals(7, attr(warrior, 8));
		// Attr 38 is experience: 2 for each side of the exchange.
		assertEquals(2, attr(warrior, 38));
		assertEquals(2, attr(enemy, 38));
		// The attack spends all moves, and neither unit changes cell.
		assertEquals(0, intField(warrior, "moves"));
		assertEquals(4, intField(warrior, "col"));
		assertEquals(5, intField(enemy, "col"));
	}

	@Test
	public void b_fortifiedDefenderTakesSeventyPercent() throws Exception {
		// The warrior, out of moves, is offered no second attack.
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		// There is no event to wait for, so a fixed pause gives a would-be attack time to show.
		Thread.sleep(500);
		assertEquals(6, attr(enemy, 8));
		assertEquals(7, attr(warrior, 8));

		// The barbarian fortifies as its AI orders do (state 5). The archer's shot, 6 at full
		// strength, would kill it at 6 HP; fortified it takes 6 x 7 / 10 = 4.
		ecall(enemy, "addState", new Class[] {int.class}, 5);
		select(4, 4);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> attr(enemy, 8) < 6 && GameDriver.get("selectedUnit") == null, "the shot");
		assertEquals(2, attr(enemy, 8));
		// A shot is one-sided: the archer takes nothing, gains 2 and the target 1.
		assertEquals(10, attr(archer, 8));
		assertEquals(2, attr(archer, 38));
		assertEquals(3, attr(enemy, 38));
	}

	@Test
	public void c_nextTurnTheWarriorLevelsUpAndTheDeadLeaveTheMap() throws Exception {
		// Fortified, the barbarian skips its turn and stays on (5,3).
		ecall(enemy, "addState", new Class[] {int.class}, 5);
		int turn = GameDriver.getInt("turnPhase");
		// Right soft key: next idle unit until none is left, then end of turn.
		for (int i = 0; i < 10 && GameDriver.getInt("activeNation") == 0; i++) {
			GameDriver.pressEndTurnButton();
		}
		waitFor(() -> GameDriver.getInt("activeNation") == 0 && GameDriver.getInt("turnPhase") == turn + 1, "the next turn");
		// Fire is pressed on each check until unitCount turns negative, as in the set-up.
		waitFor(() -> GameDriver.getInt("unitCount") < 0 || pressFire(), "the messages");
		assertEquals("the barbarian stayed", 5, intField(enemy, "col"));

		// Second fight: 2 + 2, or 3 for a kill, reaches the level-1 threshold 4, and the new level
		// heals the warrior to full after the blows. (The barbarian's own melee step drops its
		// fortified flag before the blow lands, so the hit is not reduced here.)
		select(4, 3);
		cursorTo(5, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		waitFor(() -> attr(warrior, 38) >= 4 && GameDriver.get("selectedUnit") == null, "the second fight");
		assertEquals(1, ((Number) ecall(warrior, "getLevel", new Class[0])).intValue());
		assertEquals(10, attr(warrior, 8));

		// A barbarian still alive is finished by the archer. The dead unit leaves the list and its
		// cell once its death animation has run.
		if (attr(enemy, 8) > 0) {
			select(4, 4);
			cursorTo(5, 3);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.press(GameDriver.FIRE);
		}
		// The list is polled because removal waits for the death animation. The cell is checked
		// after the list.
		waitFor(() -> !contains(GameDriver.get("pendingUnits"), enemy), "the dead unit's removal");
		assertFalse(contains(GameDriver.field(tile(5, 3), "units"), enemy));
	}
}
