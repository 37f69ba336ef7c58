import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the game's jar in MicroEmulator without a window (record stores in memory), presses
 * keys as a player does and reads the game's static state through the MIDlet's class loader.
 */
public final class GameDriver {
	/** Key codes of the emulated keypad. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	/**
	 * Loaded through the MIDlet's class loader. A GameState from the test's own loader would be a
	 * separate class with separate static state.
	 */
	private static Class game;

	/** Exceptions the emulator reports from the game (the game prints what its frame loop catches). */
	private static final List<String> errors = new Vector<String>();

	private GameDriver() {
	}

	/** Starts the MIDlet once per test JVM and waits until its canvas runs. */
	public static synchronized void start() throws Exception {
		// Later calls return at once. All test classes in one JVM share a single running game.
		if (game == null) {
			Logger.addAppender(new LoggerAppender() {
				public void append(LoggingEvent event) {
					if (event.getThrowable() != null || event.getLevel() == LoggingEvent.ERROR)
						errors.add(event.getMessage() + " " + event.getThrowable());
				}
			});
			// A 128 x 128 screen. The jar must already be built at target/game.jar.
			Headless.main(new String[] {"--resizableDevice", "128", "128", "target/game.jar"});
			long end = System.currentTimeMillis() + 20000;
			// Keys are sent through the display, so both the MIDlet and its display must exist.
			while (MIDletBridge.getCurrentMIDlet() == null || display() == null) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("the MIDlet did not start");
				}
				Thread.sleep(50);
			}
			game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameState");
		}
	}

	/** The errors the emulator has reported since start(). */
	public static List<String> errors() {
		return errors;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Class type(String name) throws Exception {
		return game.getClassLoader().loadClass(name);
	}

	/** A static field of GameState. */
	public static Object get(String name) throws Exception {
		// getDeclaredField sees only fields declared on GameState itself. setAccessible opens
		// private ones.
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A field of any game object. */
	public static Object field(Object target, String name) throws Exception {
		// Looks only at the object's runtime class. A field declared on a superclass throws
		// NoSuchFieldException.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Calls a static GameState method whose parameters are all int. */
	public static Object call(String name, int... args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		// The parameters must be int exactly. An Integer overload would not match.
		Method m = game.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, values);
	}

	public static int screen() throws Exception {
		return getInt("currentScreen");
	}

	/** Presses and releases a key, holding it for a few frames as a thumb does. */
	public static void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		// Each press takes 500 ms in all, so press(DOWN, 3) takes 1.5 s.
		Thread.sleep(250);
		display().keyReleased(keyCode);
		Thread.sleep(250);
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/**
	 * The map's right soft key (next unit, end turn). While a city builds nothing it opens the city's
	 * production list, and while nothing is being researched the tech list; 5 takes the first entry
	 * and goes back to the map.
	 */
	public static void pressEndTurnButton() throws Exception {
		press(SOFT_RIGHT);
		// Only the production (17) and tech (19) lists need a choice. Any other screen is left to
		// the caller.
		if (screen() == 17 || screen() == 19) {
			press(FIRE);
			expect(7, 3000);
		}
	}

	/** Waits until the game shows the screen; false when it does not within the time. */
	public static boolean waitScreen(int screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (screen() != screen) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		// The extra pause lets the new screen run its first frames before the next key arrives.
		Thread.sleep(300);
		return true;
	}

	/** Starts the game and goes as a player does through the title and the first-run question to the main menu. */
	public static void toMainMenu() throws Exception {
		start();
		// Screen 11 is the start-up question, 2 is shown after the answer, and 4 is the main menu.
		expect(11, 30000);
		press(FIRE);
		expect(2, 5000);
		press(FIRE);
		expect(4, 5000);
	}

	/** From the start to the map of a quick game (main menu item 0). */
	public static void startQuickGame() throws Exception {
		toMainMenu();
		press(FIRE);
		passLoading();
		expect(7, 5000);
	}

	/** The loading screen waits for a key once its bar is full. */
	public static void passLoading() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Returns after 30 s without failing. The caller's expect() reports a screen that never
		// changed.
		while (screen() == 3 && System.currentTimeMillis() < end) {
			press(FIRE);
		}
	}

	public static void expect(int screen, long millis) throws Exception {
		if (!waitScreen(screen, millis)) {
			throw new IllegalStateException("expected screen " + screen + ", the game shows " + screen());
		}
	}

	/** Lets the game run n more frames. */
	public static void waitFrames(int n) throws Exception {
		int end = getInt("frameCount") + n;
		// The limit is 10 s whatever n is. A game whose frame count stalls fails here.
		long stop = System.currentTimeMillis() + 10000;
		while (getInt("frameCount") < end) {
			if (System.currentTimeMillis() > stop) {
				throw new AssertionError("timed out waiting for " + n + " frames: the game does not run");
			}
			Thread.sleep(50);
		}
	}

	/** Record 1 of the record store as the game stored it; null when the store or the record does not exist. */
	public static byte[] record(String store) throws Exception {
		RecordStore recordStore;
		try {
			// false: a missing store is not created but gives null.
			recordStore = RecordStore.openRecordStore(store, false);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
		try {
			// RMS record ids start at 1.
			return recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
		} finally {
			recordStore.closeRecordStore();
		}
	}
}
