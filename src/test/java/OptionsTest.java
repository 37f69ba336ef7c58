/*
 * Drives the game's options screen (screen 14) with key presses through GameDriver and checks the
 * settings byte array both in the running game and in the stored "civ" record. The tests share one
 * emulator session and run in name order. Each test begins on the options screen the previous one
 * left open, and d ends and relaunches the MIDlet, so it must stay last. assertSound compares
 * bytes 3 and 4 in memory and in storage, so a setting that was never written fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Options: sound setting and its record, About, reset progress; exit and a new start (issue 14, jobs 3, 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	@BeforeClass
	public static void startToOptions() throws Exception {
		// From the main menu, two steps down and 5 open the options screen that every test works
		// from.
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(14, 5000);
	}

	private static byte[] settings() throws Exception {
		return (byte[]) GameDriver.get("settings");
	}

	/** Sound bytes 3 (effects muted) and 4 (music muted), as the game holds them and as stored. */
	private static void assertSound(int effectsOff, int musicOff) throws Exception {
		byte[] expected = {(byte) effectsOff, (byte) musicOff};
		assertArrayEquals(expected, new byte[] {settings()[3], settings()[4]});
		// The stored record is checked as well, so a change held only in memory would fail here.
		assertArrayEquals(expected, new byte[] {GameDriver.record("civ")[3], GameDriver.record("civ")[4]});
	}

	@Test
	public void a_soundCyclesAllEffectsOffAndIsStored() throws Exception {
		// The cursor starts on the sound entry. Each 5 moves dialogId from 2 to 1, then 0, then
		// back to 2: all on, then music off (bytes 0,1), then all off (1,1), then all on again
		// (0,0).
		assertEquals("all on, from the start-up question", 2, GameDriver.getInt("dialogId"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, GameDriver.getInt("dialogId"));
		assertSound(0, 1);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.getInt("dialogId"));
		assertSound(1, 1);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, GameDriver.getInt("dialogId"));
		assertSound(0, 0);
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void b_aboutPagesShowTheVersion() throws Exception {
		GameDriver.expect(14, 1000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(10, 5000);
		assertTrue((String) GameDriver.get("statusText"), ((String) GameDriver.get("statusText")).indexOf("\n358 1.0.0\n") > 0);
		assertEquals(2, GameDriver.getInt("totalPages"));
		// right and left page round
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.getInt("currentPage"));
		// From the last of the two pages, right wraps to page 0, and left from page 0 wraps back
		// to page 1.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameDriver.getInt("currentPage"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(1, GameDriver.getInt("currentPage"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(14, 5000);
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void c_resetProgressOnlyOnceAMissionIsWon() throws Exception {
		GameDriver.expect(14, 1000);
		GameDriver.press(GameDriver.FIRE);
		// This press steps the sound from all on to music off, which leaves bytes 3 and 4 at 0 and
		// 1 for the rest of the class.
		assertSound(0, 1);
		// hidden while no mission is won: the cursor skips it
		GameDriver.press(GameDriver.DOWN, 2);
		assertEquals(1, GameDriver.getInt("menuCursor"));
		// as after winning missions
		settings()[1] = 6;
		settings()[7] = 3;
		settings()[23] = 1;
		// Once the progress bytes are set, one more down reaches entry 2, the reset entry, which
		// was skipped before.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameDriver.getInt("menuCursor"));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		assertEquals(2, GameDriver.getInt("listTop"));
		// "no" is offered first and keeps the progress
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(14, 5000);
		assertEquals(6, settings()[1]);
		GameDriver.press(GameDriver.DOWN, 2);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		// Left moves the question's highlight from no to yes before 5 confirms it.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(14, 5000);
		// all cleared but the sound bytes and byte 23; byte 1 back to the first mission
		byte[] reset = new byte[24];
		reset[1] = 4;
		reset[4] = 1;
		reset[23] = 1;
		assertArrayEquals(reset, settings());
		assertArrayEquals(reset, GameDriver.record("civ"));
		// With the progress cleared, the reset entry is hidden again and two downs stop on entry 1
		// as before.
		GameDriver.press(GameDriver.DOWN, 2);
		assertEquals(1, GameDriver.getInt("menuCursor"));
		assertEquals("[]", GameDriver.errors().toString());
	}

	@Test
	public void d_exitEndsTheMidletAndTheNextStartReadsTheSound() throws Exception {
		GameDriver.expect(14, 1000);
		assertSound(0, 1);
		// The right soft key leaves options for screen 4, where the fifth entry, four steps down,
		// asks to exit.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.expect(4, 5000);
		GameDriver.press(GameDriver.DOWN, 4);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(11, 5000);
		// The old MIDlet is kept so that the loop below can wait until a different one is current.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("the emulator's launcher is back", "Launcher", MIDletBridge.getCurrentMIDlet().getClass().getSimpleName());
		assertEquals(-1, GameDriver.getInt("lastCommand"));
		// start the game again from the launcher: a new class loader, the same record stores
		DisplayAccess launcher = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Pressing and releasing 5 on the launcher starts the game, and the loop below polls for
		// it by class name.
		launcher.keyPressed(GameDriver.FIRE);
		launcher.keyReleased(GameDriver.FIRE);
		end = System.currentTimeMillis() + 10000;
		while (!"GloftCIVI".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// GameDriver reads the new game's state from here on
		Field game = GameDriver.class.getDeclaredField("game");
		game.setAccessible(true);
		game.set(null, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState"));
		// The relaunch opens on the start-up sound question, screen 11, and the sound read back
		// from the record is still music off.
		GameDriver.expect(11, 30000);
		assertSound(0, 1);
		// "no" to the start-up question turns all sound off
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.expect(2, 5000);
		assertEquals(0, GameDriver.getInt("dialogId"));
		assertSound(1, 1);
		assertEquals("[]", GameDriver.errors().toString());
	}
}
