import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Issue 20, jobs 2 and 3: a campaign game saved from the pause menu goes into the store "wt"; the
 * main menu's campaign entry finds it and asks, and "yes" brings the game back as it was saved
 * (the loader first reads mission 1's map, the save then replaces it), then the store is removed.
 */
public class SaveGameTest {

	@Test
	public void savedCampaignGameContinuesAsItWas() throws Exception {
		GameDriver.toMainMenu();
		((byte[]) GameDriver.get("settings"))[1] = 5; // mission 2 unlocked, so its map is not the one the loader reads first
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(6, 5000); // no save yet: straight to the mission list
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(7, 10000);
		assertEquals(5, GameDriver.getInt("difficulty"));

		// research under way, as the code keeps it
		GameDriver.set("researchTarget", Integer.valueOf(3));
		GameDriver.set("researchRemaining", Integer.valueOf(77));
		GameDriver.set("researchState", Integer.valueOf(1));
		((byte[][]) GameDriver.get("techStates"))[0][5] = 2;

		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.expect(13, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 3000);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(13, 3000);
		// The store exists only after "yes" on screen 11. LEFT selects it before FIRE.
		assertNotNull(GameDriver.record("wt"));
		String saved = game();

		// main menu (pause entry 4, "yes"), then the campaign entry asks to continue
		GameDriver.press(GameDriver.DOWN, 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 3000);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(4, 10000);
		// as after a restart or another game: nothing of the saved game is left in memory
		String[] kept = {"difficultyTier", "turnPhase", "gold", "activeNation", "researchTarget", "researchRemaining", "researchState", "bonusBase", "initPhase"};
		// Setting every scalar to -7 means a match at the end can only come from the load, not
		// from values left in memory.
		for (int i = 0; i < kept.length; i++) {
			GameDriver.set(kept[i], Integer.valueOf(-7));
		}
		((byte[][]) GameDriver.get("techStates"))[0][5] = 0;
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 3000);
		assertEquals(7, GameDriver.getInt("listTop"));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.passLoading();
		GameDriver.expect(7, 10000);

		// The whole string must match, including the map, so the saved map must replace mission
		// 1's map read by the loader.
		assertEquals(saved, game());
		assertTrue(saved.startsWith("difficulty=5 "));
		assertNull(GameDriver.record("wt")); // a save continues once
	}

	/** What the save must bring back: the scalars, nations, research, units and cities, and the map. */
	private static String game() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String f : new String[] {"difficulty", "difficultyTier", "turnPhase", "gold", "activeNation", "researchTarget", "researchRemaining",
				"researchState", "bonusBase", "initPhase", "flagBytes", "techStates", "cityPopulation", "unitPaths", "tileData"}) {
			b.append(f).append('=').append(text(GameDriver.get(f))).append(' ');
		}
		Object units = GameDriver.get("pendingUnits");
		Object[] items = (Object[]) GameDriver.field(units, "items");
		// Only the first size entries of items are read. Slots past size are not part of the
		// state.
		for (int i = 0; i < ((Integer) GameDriver.field(units, "size")).intValue(); i++) {
			b.append("\nunit ").append(entity(items[i]));
			Object cargo = GameDriver.field(items[i], "cargo");
			b.append(" cargo ").append(cargo == null ? "-" : entity(cargo));
			Object escort = GameDriver.field(items[i], "escort");
			b.append(" escort ").append(escort == null ? "-" : entity(escort));
		}
		Object[][] tiles = (Object[][]) GameDriver.get("tiles");
		for (int i = 0; i < tiles.length; i++) {
			b.append("\n");
			for (int j = 0; j < tiles[i].length; j++) {
				Object city = GameDriver.field(tiles[i][j], "city");
				b.append(fields(tiles[i][j], new String[] {"id", "workLeft", "explored", "visited"})).append(city == null ? "-" : "" + GameDriver.field(city, "col") + GameDriver.field(city, "row")).append('|');
			}
		}
		return b.toString();
	}

	private static String entity(Object e) throws Exception {
		return fields(e, new String[] {"typeId", "col", "row", "kind", "state", "moves", "savedHp", "attributes", "typeFlags", "itemStates"});
	}

	private static String fields(Object o, String[] names) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			b.append(text(GameDriver.field(o, names[i]))).append(',');
		}
		return b.toString();
	}

	private static String text(Object value) {
		// Null and non-array values print through String.valueOf, so null prints "null". Arrays
		// recurse, so {{1,2}} prints "[[1 2 ] ]".
		if (value == null || !value.getClass().isArray()) {
			return String.valueOf(value);
		}
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(value); i++) {
			b.append(text(Array.get(value, i))).append(' ');
		}
		return b.append(']').toString();
	}
}
