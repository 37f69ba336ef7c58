import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up, the main menu and what it opens, the quick game's loading, interruptions (issue 14, jobs 1, 2, 6; issue 12). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/** Goes back to the main menu with the right soft key (or through the start-up on the first call). */
	private static void menu() throws Exception {
		GameDriver.start();
		// A screen below 4 means start-up has not reached the menu yet.
		if (GameDriver.screen() < 4)
			GameDriver.toMainMenu();
		// Up to three backs, for screens nested below the menu.
		for (int i = 0; i < 3 && GameDriver.screen() != 4; i++) {
			GameDriver.press(GameDriver.SOFT_RIGHT);
			GameDriver.waitScreen(4, 10000);
		}
		GameDriver.expect(4, 1000);
	}

	private static void choose(int item) throws Exception {
		GameDriver.press(GameDriver.DOWN, item);
		GameDriver.press(GameDriver.FIRE);
	}

	/** An interruption as the phone makes it (a call): the canvas is hidden, then shown again. */
	private static void interrupt() throws Exception {
		Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// Called by reflection on the game's own canvas class, as the phone would call them.
		canvas.getClass().getMethod("hideNotify").invoke(canvas);
		int frame = GameDriver.getInt("frameCount");
		Thread.sleep(500);
		assertEquals("no frame runs while hidden", frame, GameDriver.getInt("frameCount"));
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		GameDriver.waitFrames(5);
	}

	/** Width of record rec of the loading scene 38 (3 = the bar, 4 = the full bar's frame). */
	private static int barWidth(int rec) throws Exception {
		byte[] scene = ((byte[][]) GameDriver.get("frameData"))[38];
		// Record 3's width sits 8 bytes in and record 4's sits 7 bytes in.
		int at = ((short[][]) GameDriver.get("frameOffsets"))[38][rec] + (rec == 3 ? 8 : 7);
		// Little-endian 16 bits: the bytes 0x64, 0x00 give 100.
		return (scene[at] & 0xFF) | (scene[at + 1] & 0xFF) << 8;
	}

	@Test
	public void a_startUpShowsSplashLoadsAndAsksFirst() throws Exception {
		GameDriver.start();
		assertEquals("the splash comes first", 1, GameDriver.screen());
		GameDriver.expect(11, 30000);
		// the resources are loaded at the end of the splash: strings, the settings record
		assertEquals("358", GameDriver.call("getString", 358));
		assertEquals(24, ((byte[]) GameDriver.get("settings")).length);
		// the start-up question (sound) is asked over the title
		assertEquals(6, GameDriver.getInt("listTop"));
		assertEquals(2, GameDriver.getInt("hintY"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(2, 5000);
		// Answering yes leaves dialogId at 2.
		assertEquals("yes turns all sound on", 2, GameDriver.getInt("dialogId"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(4, 5000);
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void b_eachEntryOpensWhatItNames() throws Exception {
		menu();
		choose(1);
		GameDriver.expect(6, 5000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// Leaving screen 6 may take longer, hence 15 s.
		GameDriver.expect(4, 15000);
		choose(2);
		GameDriver.expect(14, 5000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		choose(3);
		GameDriver.expect(26, 5000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		choose(4);
		GameDriver.expect(11, 5000);
		assertEquals("exit asks first", 1, GameDriver.getInt("listTop"));
		// "no" is the choice offered first
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(4, 5000);
		// lastCommand 0 is the "no" answer.
		assertEquals(0, GameDriver.getInt("lastCommand"));
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void c_interruptionInTheMenuPausesOnly() throws Exception {
		GameDriver.expect(4, 1000);
		interrupt();
		assertEquals(4, GameDriver.screen());
		// In the menu an interruption only stops frames and sets no pause.
		assertFalse((Boolean) GameDriver.get("paused"));
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void d_quickGameLoadsToTheEndAndWaitsForFive() throws Exception {
		GameDriver.expect(4, 1000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(3, 5000);
		assertEquals(7, GameDriver.getInt("countdown"));
		assertEquals(2, GameDriver.getInt("currentStage"));
		assertEquals(3, GameDriver.getInt("difficulty"));
		long end = System.currentTimeMillis() + 30000;
		// Ends after 30 s without failing. The assertions below report a bar that never filled.
		while (!((Boolean) GameDriver.get("loadDone") && barWidth(3) == barWidth(4)) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// the bar is full and the screen waits for key 5
		assertEquals(100, barWidth(4));
		assertEquals(100, barWidth(3));
		// Five more frames show the full bar stays on screen 3 until a key is pressed.
		GameDriver.waitFrames(5);
		assertEquals(3, GameDriver.screen());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void e_interruptionInAGameOpensThePauseMenu() throws Exception {
		GameDriver.expect(7, 1000);
		interrupt();
		GameDriver.expect(13, 5000);
		// its first item goes back to the game
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(7, 5000);
		assertEquals("[]", GameDriver.errors().toString());
	}
}
