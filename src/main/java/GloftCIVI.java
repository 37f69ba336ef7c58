import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. The first startApp creates the game canvas and starts its loop;
 * later calls resume it. instance lets the game read the MIDlet's manifest attributes.
 */
public class GloftCIVI extends MIDlet {
	public static Object instance;
	private GameState game;

	protected void startApp() {
		// startApp runs again after pauseApp. game is set by then, so the game resumes rather than
		// building a second canvas and loop.
		if (game == null) {
			instance = this;
			game = new GameState(this, Display.getDisplay(this));
			game.startLoop();
		} else {
			game.resumeGame();
		}
	}

	protected void pauseApp() {
		GameState.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		GameState.stopLoop();
	}
}
