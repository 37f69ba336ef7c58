/** Constants of the game loop, shared by the classes that implement it. */
public interface GameListener
{
	/** Length of one main-loop frame, in milliseconds (GameState's frameDelayMillis). */
	int FRAME_TIME = 100;
}
