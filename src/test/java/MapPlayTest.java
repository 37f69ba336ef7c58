import java.lang.reflect.Method;

/**
 * Keys a player uses on the map of a quick game, shared by the map tests (abstract: it holds no
 * test). The map cursor moves 5 px a frame while an arrow is held, so it is walked in short
 * presses until it stands on the cell's centre.
 */
public abstract class MapPlayTest {
	/**
	 * Action codes as they appear in menuChoices. action() looks each one up there, so where an
	 * action sits in the menu does not matter.
	 */
	static final int FORTIFY = 4, SKIP = 6, HOLD = 2, DISBAND = 0, FOUND = 8, AUTOMATE = 14, WAKE = 18, PILLAGE = 26, GARRISON = 32;

	/** Starts a quick game and closes the mission hints it opens with. */
	static void startGame() throws Exception {
		GameDriver.startQuickGame();
		closeMessages();
		deselect();
	}

	/** Starts a quick game whose settler (next unit selects it first) founds a city; returns the city. */
	static Object startGameWithCity() throws Exception {
		startGame();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// The order matters. The settler (attribute 4 is 0) must be selected before FOUND is
		// looked up in its menu, and the city is waited for only once the action was sent.
		if (!waitFor(() -> selected() != null && attr(selected(), 4) == 0, 3000) || !action(FOUND)
				|| !waitFor(() -> find(0, 0, -1) != null, 5000)) {
			throw new IllegalStateException("the settler did not found a city");
		}
		return find(0, 0, -1);
	}

	/**
	 * The idle-city button (right soft key) opens a production list, and its right soft key the
	 * city screen (which keeps its cursor: up goes to the top); there list 0 (units) or 1
	 * (buildings) is opened and its entry at index chosen.
	 */
	static void chooseProduction(int list, int index) throws Exception {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// Each screen is awaited before the next key, or the key would land on the screen before.
		GameDriver.expect(17, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(16, 3000);
		// After this press, list presses of DOWN count from entry 0.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.DOWN, list);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(17, 3000);
		// Moves index entries across from the list's first one.
		GameDriver.press(GameDriver.RIGHT, index);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
	}

	static void closeMessages() throws Exception {
		// The loop treats unitCount >= 0 as a message still open. At most 10 presses, so a message
		// that stays open cannot hold the test.
		for (int i = 0; i < 10 && GameDriver.getInt("unitCount") >= 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	static Object selected() throws Exception {
		return GameDriver.get("selectedUnit");
	}

	/** A tap on the selected unit's own cell ends the selection. */
	static void deselect() throws Exception {
		Object u = selected();
		// With nothing selected there is nothing to do.
		if (u != null) {
			tap(col(u), row(u));
		}
	}

	/** Holds the arrow until the cursor or the view moves (one or two frames), then lets it go. */
	static void step(int key) throws Exception {
		String before = cursorAndView();
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(key);
		long end = System.currentTimeMillis() + 1000;
		// Stops as soon as the cursor or the view changes. The 1 s cap keeps an arrow that moves
		// nothing, at a map edge, from blocking.
		while (cursorAndView().equals(before) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		d.keyReleased(key);
		// The key's slot in outputBuffer: 1 up, 2 down, 3 left, any other key 4. Waiting for it to
		// return to 0 starts the next step from a released key.
		int index = key == GameDriver.UP ? 1 : key == GameDriver.DOWN ? 2 : key == GameDriver.LEFT ? 3 : 4;
		end = System.currentTimeMillis() + 1000;
		while (((byte[]) GameDriver.get("outputBuffer"))[index] != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	private static String cursorAndView() throws Exception {
		return GameDriver.getInt("panelX") + "," + GameDriver.getInt("panelY") + "," + GameDriver.getInt("mapColumns") + "," + GameDriver.getInt("mapRows");
	}

	/**
	 * Walks the map cursor to within 5 px of the cell's centre (tiles[col][row]), scrolling the view
	 * at the screen's edge when the cell lies outside it.
	 */
	static void cursorTo(int col, int row) throws Exception {
		// The cell's offset changes while the camera pans, so the walk starts only once it has
		// stopped.
		waitFor(() -> !(Boolean) GameDriver.get("cameraBusy"), 3000);
		for (int i = 0; i < 60; i++) {
			// The cell's centre on screen, as GameState.cellPixelX/Y place it (first index down,
			// second across, odd first indexes shifted half a cell). GameDriver.call is not used
			// here: after 15 calls of one method the JVM's generated accessor cannot be loaded
			// through the MIDlet's class loader.
			int w = GameDriver.getInt("loadCounter");
			// With w = 16, col 3 and row 4: 4*16 + 16*1/2 = 72 px, less the view origin
			// (mapColumns) and the cursor (panelX).
			int dx = row * w + w * (col % 2) / 2 - GameDriver.getInt("mapColumns") - GameDriver.getInt("panelX");
			int dy = col * GameDriver.getInt("loadLimit") - GameDriver.getInt("mapRows") - GameDriver.getInt("panelY");
			// The ±5 px dead zone matches the 5 px a frame moves, so the cursor settles instead of
			// stepping back and forth. x is settled before y.
			if (dx > 5) {
				step(GameDriver.RIGHT);
			} else if (dx < -5) {
				step(GameDriver.LEFT);
			} else if (dy > 5) {
				step(GameDriver.DOWN);
			} else if (dy < -5) {
				step(GameDriver.UP);
			} else {
				return;
			}
		}
		throw new IllegalStateException("the cursor did not reach cell " + col + "," + row);
	}

	/** Puts the cursor on the cell and presses 5. */
	static void tap(int col, int row) throws Exception {
		cursorTo(col, row);
		GameDriver.press(GameDriver.FIRE);
	}

	/** Opens the selected unit's action menu with * and runs the action; false when it is not offered. */
	static boolean action(int action) throws Exception {
		if (selected() == null) {
			return false;
		}
		int[] choices = choices();
		int index = -1;
		// If an action is listed twice, the last index wins.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] == action) {
				index = i;
			}
		}
		if (index < 0) {
			return false;
		}
		// The * press is sent only when pathLength is 1. Otherwise the menu is taken as already
		// open.
		if (GameDriver.getInt("pathLength") == 1) {
			GameDriver.press(GameDriver.STAR);
		}
		// listEnd is 19 on the first entry, so index 2 is reached at 21. After at most 8 presses,
		// 5 runs whatever entry is highlighted.
		for (int i = 0; i < 8 && GameDriver.getInt("listEnd") != 19 + index; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		return true;
	}

	/** The actions the menu of the selected unit offers. */
	static int[] choices() throws Exception {
		// Row 0 holds the selected unit's actions, ended by -1 or by the array's end.
		int[] all = ((int[][]) GameDriver.get("menuChoices"))[0];
		int n = 0;
		while (n < all.length && all[n] != -1) {
			n++;
		}
		int[] out = new int[n];
		System.arraycopy(all, 0, out, 0, n);
		return out;
	}

	/** Presses the right soft key (next unit, then end turn) until the human turn ends. */
	static void endOwnTurn() throws Exception {
		int turn = GameDriver.getInt("turnPhase");
		// Done once the phase changes or another nation is active. 15 presses leave room for the
		// next-unit presses that come before the end of the turn.
		for (int i = 0; i < 15 && GameDriver.getInt("turnPhase") == turn && GameDriver.getInt("activeNation") == 0; i++) {
			GameDriver.pressEndTurnButton();
		}
		if (GameDriver.getInt("turnPhase") == turn && GameDriver.getInt("activeNation") == 0) {
			throw new IllegalStateException("the turn did not end");
		}
	}

	/** Presses the end-turn button (right soft key) until the next round is the player's. */
	static void endTurn() throws Exception {
		// Taken before endOwnTurn, so the wait below compares against the round the player was in.
		int turn = GameDriver.getInt("turnPhase");
		endOwnTurn();
		long end = System.currentTimeMillis() + 30000;
		while ((GameDriver.getInt("activeNation") != 0 || GameDriver.getInt("turnPhase") == turn) && System.currentTimeMillis() < end) {
			// an AI's offer (a dialog) or message waits for an answer: 5 takes its first choice
			if (GameDriver.screen() == 11 || GameDriver.getInt("unitCount") >= 0) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				Thread.sleep(100);
			}
		}
		if (GameDriver.getInt("turnPhase") == turn) {
			throw new IllegalStateException("the turn did not end");
		}
		// A dialog or message the new round opens (a first contact, say) is answered with 5.
		for (int i = 0; i < 5 && GameDriver.screen() != 7; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitScreen(7, 1000);
		}
		closeMessages();
		deselect();
	}

	/** Unit n of the game's entity list. */
	static Object unit(int n) throws Exception {
		// Only indexes below units() are read by the loops here.
		return ((Object[]) GameDriver.field(GameDriver.get("pendingUnits"), "items"))[n];
	}

	static int units() throws Exception {
		return ((Number) GameDriver.field(GameDriver.get("pendingUnits"), "size")).intValue();
	}

	/** The first entity of kind (0 city, 1 unit), owner and type (attribute 4, -1 any), or null. */
	static Object find(int kind, int owner, int type) throws Exception {
		for (int i = 0; i < units(); i++) {
			Object u = unit(i);
			if (num(u, "kind") == kind && attr(u, 0) == owner && (type == -1 || attr(u, 4) == type)) {
				return u;
			}
		}
		return null;
	}

	/** The AI side of the quick game (placeholder 22 becomes 5 or 11 at random). */
	static int aiNation() throws Exception {
		for (int i = 0; i < units(); i++) {
			int owner = attr(unit(i), 0);
			// Owner 4 is skipped along with the human's 0.
			if (owner != 0 && owner != 4) {
				return owner;
			}
		}
		throw new IllegalStateException("no AI side");
	}

	/** Bit 0x400 of the nation's flags: the player has met it. */
	static boolean hasMet(int nation) throws Exception {
		return (((short[]) GameDriver.get("cityPopulation"))[nation] & 0x400) != 0;
	}

	static int num(Object o, String field) throws Exception {
		return ((Number) GameDriver.field(o, field)).intValue();
	}

	static int attr(Object u, int i) throws Exception {
		return ((short[]) GameDriver.field(u, "attributes"))[i];
	}

	static int col(Object u) throws Exception {
		return num(u, "col");
	}

	static int row(Object u) throws Exception {
		return num(u, "row");
	}

	static Object tile(int col, int row) throws Exception {
		return ((Object[][]) GameDriver.get("tiles"))[col][row];
	}

	/** Set-up: takes the units off the cell (a computer's or a barbarian unit that its turns left there). */
	static void clearCell(int col, int row) throws Exception {
		for (Object stack = GameDriver.field(tile(col, row), "units"); num(stack, "size") > 0;) {
			// Always takes item 0 and rereads size, since each removal shortens the stack.
			invoke("removeUnit", ((Object[]) GameDriver.field(stack, "items"))[0], false);
		}
	}

	/** Set-up: a cell next to the entity (left, right, above or below it) that no unit stands on. */
	static int[] freeCellNextTo(Object entity) throws Exception {
		int c = col(entity), r = row(entity);
		// Checked in the order above, below, left, right. The first empty cell wins.
		for (int[] cell : new int[][] {{c, r - 1}, {c, r + 1}, {c - 1, r}, {c + 1, r}}) {
			if (num(GameDriver.field(tile(cell[0], cell[1]), "units"), "size") == 0) {
				return cell;
			}
		}
		throw new IllegalStateException("no free cell next to " + c + "," + r);
	}

	/** Calls a static GameState method by name with the given arguments (for set-ups). */
	static Object invoke(String name, Object... args) throws Exception {
		for (Method m : GameDriver.type("GameState").getDeclaredMethods()) {
			// The first declared method with that name and argument count is used. Overloads with
			// the same count are not told apart.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				// Lets non-public GameState methods be called.
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until the condition holds, at most ms. */
	static boolean waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so one that already holds returns true
		// even with ms 0.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
