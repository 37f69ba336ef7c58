import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 20, job 1: each entry of the pause menu (screen 13) does what it names. */
public class PauseMenuTest {

	@Test
	public void eachEntryDoesWhatItNames() throws Exception {
		GameDriver.startQuickGame();

		// 0 resume, and the right soft key resumes too
		pause();
		// 5 on entry 0 resumes.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 3000);
		pause();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(7, 3000);

		// 2 sound: the next sound mode, kept in the "civ" record (all on -> music off)
		pause();
		choose(2);
		// Sound opens no question: the menu stays open, and one DOWN from entry 2 reaches help.
		assertEquals(1, GameDriver.getInt("dialogId"));
		byte[] settings = GameDriver.record("civ");
		assertEquals(0, settings[3]);
		assertEquals(1, settings[4]);

		// 3 help, and back from it to the pause menu
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(26, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(13, 3000);

		// 1 save: "no" writes nothing, "yes" writes the quick game's slot; both come back here
		choose(1);
		answer(false);
		assertNull(GameDriver.record("qplay"));
		choose(1);
		answer(true);
		assertNotNull(GameDriver.record("qplay"));
		// Only the quick game's slot is written. "wt" stays absent.
		assertNull(GameDriver.record("wt"));

		// 4 main menu and 5 exit: "no" stays in the game
		choose(4);
		// listTop tells the questions apart: 8 main menu, 10 exit.
		assertEquals(8, GameDriver.getInt("listTop"));
		answer(false);
		choose(5);
		assertEquals(10, GameDriver.getInt("listTop"));
		answer(false);
		assertEquals(7, GameDriver.getInt("optionsCursor"));

		// 5 exit, "yes": the game loop ends and the MIDlet is destroyed
		choose(5);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		// lastCommand is -1 as soon as "yes" is taken, before the launcher returns.
		assertEquals(-1, GameDriver.getInt("lastCommand"));
		long end = System.currentTimeMillis() + 10000;
		while (org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftCIVI") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("org.microemu.app.launcher.Launcher", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	private static void pause() throws Exception {
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.expect(13, 3000);
	}

	/** From the top of the pause menu, selects entry item. */
	private static void choose(int item) throws Exception {
		GameDriver.press(GameDriver.DOWN, item);
		GameDriver.press(GameDriver.FIRE);
		// Only entries 1, 4 and 5 open a question (screen 11).
		if (item == 1 || item >= 4) {
			GameDriver.expect(11, 3000);
		}
	}

	/** Answers the open question (the second choice, "no", is highlighted first) and is back in the pause menu. */
	private static void answer(boolean yes) throws Exception {
		if (yes) {
			// LEFT moves from "no" to "yes".
			GameDriver.press(GameDriver.LEFT);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(13, 3000);
	}
}
