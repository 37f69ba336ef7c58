import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation of a Terrain sprite sheet playing at a position; draw() paints it on
 * GameState.screenGraphics. Each step shows for GameListener.FRAME_TIME ms of update().
 *
 * The statics keep the background layer: an image of the map seen from a camera (world
 * coordinates of the screen's top left corner). The map cells of a dirty area are drawn into it
 * with drawToLayer, and drawScene puts it on the screen.
 */
public final class Animator
{
	private Terrain sprite;
	/**
	 * -1 means no animation: count() is then 0, so update() does nothing and draw() paints
	 * nothing.
	 */
	private int anim = -1;
	private int step;
	private int loops;
	private int time;
	private boolean done;
	private int x;
	private int y;

	public Animator()
	{
	}

	public Animator(Terrain sprite, int x, int y)
	{
		this.sprite = sprite;
		setPosition(x, y);
	}

	/** Plays the animation on sheet sprite (null: none), from its first step. */
	public void setSprite(Terrain sprite)
	{
		this.sprite = sprite;
		setFrame(0);
	}

	public Terrain getSprite()
	{
		return sprite;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Plays animation anim (-1 = none) loops times (0 or less: for ever), going on if it plays. */
	public void play(int anim, int loops)
	{
		play(anim, loops, false);
	}

	/** As play(anim, loops), from the first step again when restart is set. */
	public void play(int anim, int loops, boolean restart)
	{
		// A call for the animation already playing keeps its step and only resets the loop count.
		// A finished one, or a restart, starts again from step 0.
		if (restart || anim != this.anim || done)
		{
			this.anim = anim;
			setFrame(0);
			done = false;
		}
		this.loops = loops;
	}

	/** Goes to step i of the animation. */
	public void setFrame(int i)
	{
		step = i;
		time = 0;
	}

	/** Position in the sheet's animation table of the step shown, -1 with no animation. */
	public int getFrame()
	{
		// count() > 0 already ensures sprite is set and anim is within animStart, so the indexing
		// below cannot fail.
		return count() > 0 ? sprite.animStart[anim] + step : -1;
	}

	/** Number of steps of the animation, 0 when there is none. */
	private int count()
	{
		// animStart points at an animation's first step, and its step count sits just before it.
		// With steps = [2, 5, 6, 1, 7] and animStart = [1, 4], animation 1 has steps[3] = 1 step.
		return sprite != null && anim >= 0 && anim < sprite.animStart.length ? sprite.steps[sprite.animStart[anim] - 1] : 0;
	}

	/** Lets ms milliseconds of the animation pass. */
	public void update(int ms)
	{
		int count = count();
		if (done || count == 0)
			return;
		// One call can pass several steps, and the remainder carries over. With time 0, ms 250 and
		// FRAME_TIME 100, it moves two steps and keeps 50. The loop stops at done, so later time
		// is not added on.
		for (time += ms; time >= GameListener.FRAME_TIME && !done; time -= GameListener.FRAME_TIME)
		{
			if (++step >= count)
			{
				// With loops 0 or less, the && skips the decrement, so the count never reaches
				// zero and the animation wraps for ever.
				if (loops > 0 && --loops == 0)
				{
					// A finished animation holds its last step; getFrame() keeps naming it.
					step = count - 1;
					done = true;
				}
				else
					step = 0;
			}
		}
	}

	/** True once the loops are played, or when there is no animation to play. */
	public boolean isFinished()
	{
		return done || count() == 0;
	}

	public void draw()
	{
		int at = getFrame();
		if (at >= 0)
			sprite.drawFrame(GameState.screenGraphics, sprite.getAnimationFrame(at, 0), x, y, sprite.getFrameFlags(at, 0));
	}

	// The background layer

	/** One layer: its image, the colour it is cleared with, its camera and its dirty area. */
	static final class Layer
	{
		Image image;
		Graphics g;
		int marginX;
		int marginY;
		int color;
		int cameraX;
		int cameraY;
		int shownX;
		int shownY;
		/**
		 * x0 == Integer.MAX_VALUE means "nothing dirty"; y0, x1 and y1 are meaningless while it
		 * holds.
		 */
		int x0 = Integer.MAX_VALUE;
		int y0;
		int x1;
		int y1;
	}

	/** The game uses layer 0 only. */
	private static final Layer[] layers = new Layer[1];
	private static int viewWidth;
	private static int viewHeight;

	/** Size of the screen area the layers show. */
	public static void setViewport(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Makes layer i a width x height image cleared with color. When the camera moves, the area
	 * redrawn reaches marginX, marginY further left and up, where cells drawn from there overlap.
	 */
	public static void initLayer(int i, int marginX, int marginY, int width, int height, int color)
	{
		Layer l = layers[i] = new Layer();
		l.image = Image.createImage(width, height);
		l.g = l.image.getGraphics();
		l.marginX = marginX;
		l.marginY = marginY;
		l.color = color;
		l.g.setColor(color);
		l.g.fillRect(0, 0, width, height);
	}

	public static Image getLayerImage(int i)
	{
		return layers[i].image;
	}

	/** Moves the camera of layer i to the world position (x, y); flush applies it. */
	public static void setCamera(int i, int x, int y)
	{
		layers[i].cameraX = x;
		layers[i].cameraY = y;
	}

	/** Applies the camera: when it moved, the whole view becomes dirty. */
	public static void flush(int i)
	{
		Layer l = layers[i];
		if (l.cameraX != l.shownX || l.cameraY != l.shownY)
		{
			l.shownX = l.cameraX;
			l.shownY = l.cameraY;
			// The area starts margin pixels left of and above the camera, so it is margin pixels
			// wider and taller to still end at the view's right and bottom edges.
			setRegion(i, l.shownX - l.marginX, l.shownY - l.marginY, viewWidth + l.marginX, viewHeight + l.marginY);
		}
	}

	/** Forgets the dirty area of layer i. */
	public static void reset(int i)
	{
		layers[i].x0 = Integer.MAX_VALUE;
	}

	/** Adds the world rectangle (x, y, width, height) to the dirty area of layer i. */
	public static void setRegion(int i, int x, int y, int width, int height)
	{
		Layer l = layers[i];
		// The first rectangle sets the bounds; later ones grow them to the bounding box of both.
		if (l.x0 == Integer.MAX_VALUE)
		{
			l.x0 = x;
			l.y0 = y;
			l.x1 = x + width;
			l.y1 = y + height;
		}
		else
		{
			l.x0 = Math.min(l.x0, x);
			l.y0 = Math.min(l.y0, y);
			l.x1 = Math.max(l.x1, x + width);
			l.y1 = Math.max(l.y1, y + height);
		}
	}

	/**
	 * Hands out the dirty area of layer i as world corners x0, y0, x1, y1 in rect, clears it in the
	 * image for the caller to redraw, and forgets it. With nothing dirty, rect is left as it is.
	 */
	public static void dirtyBounds(int i, int[] rect)
	{
		Layer l = layers[i];
		if (l.x0 == Integer.MAX_VALUE)
			return;
		rect[0] = l.x0;
		rect[1] = l.y0;
		rect[2] = l.x1;
		rect[3] = l.y1;
		l.g.setColor(l.color);
		// The dirty area is kept in world coordinates; subtracting the camera gives image
		// coordinates.
		l.g.fillRect(l.x0 - l.shownX, l.y0 - l.shownY, l.x1 - l.x0, l.y1 - l.y0);
		reset(i);
	}

	/**
	 * Draws frame f of sprite at the world position (x, y) into layer i, at once. whole is set
	 * while the caller redraws the whole view; the draw is the same.
	 */
	public static void drawToLayer(int i, Terrain sprite, int f, int x, int y, int flags, boolean whole)
	{
		// whole is not read.
		sprite.drawFrame(layers[i].g, f, x - layers[i].shownX, y - layers[i].shownY, flags);
	}

	/** Puts layer i on the screen. */
	public static void drawScene(Graphics g, int i)
	{
		g.drawImage(layers[i].image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Called when the game is paused. Animations advance only by the time update() is given, and
	 * the game loop gives none while paused, so nothing needs holding.
	 */
	public static void pauseAll()
	{
	}
}
