import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames, their collision boxes and animations; with glyph frames it is the
 * bitmap font. The art is a blank placeholder: drawFrame outlines the frame's rectangle.
 *
 * Data (load): an entry of the /2, /4 or /6 archive, every value a 16-bit little-endian signed
 * integer:
 *   frameCount
 *   frameCount times: width, height, offsetX, offsetY, flags, boxCount,
 *                     boxCount times: x, y, width, height
 *   animationCount
 *   animationCount times: stepCount, stepCount times: frame
 * A frame drawn at (x, y) covers (x + offsetX, y + offsetY, width, height); a box is placed the
 * same way. flags is a MIDP Sprite transform (1 upside down, 2 mirrored, 4 axes swapped), which an
 * animation step draws its frame with. Each step shows for GameListener.FRAME_TIME ms. A step is
 * named by its position in the animation table (the part after animationCount).
 * Font: the glyph of character c is frame c; setWidths gives the advance widths.
 */
public final class Terrain
{
	/** Scratch buffer that GameState lends out (record offsets while scenes load). */
	static short[] offsetBuffer;

	private static final int[] COLORS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
	private static final int[] rect = new int[4];

	/** Per frame: width, height, offsetX, offsetY, flags, boxCount, boxes. */
	private short[][] frames;
	/** The animation table: per animation its step count, then its frames. */
	short[] steps;
	/** Position in steps of the first step of each animation. */
	int[] animStart;
	private short[] widths;
	private int fontHeight;
	private int spacing = -1;
	private int palette;
	private int transform;

	public void load(byte[] data, int offset)
	{
		// An odd trailing byte is dropped by the shift.
		short[] v = new short[(data.length - offset) >> 1];
		for (int i = 0; i < v.length; i++)
			v[i] = (short) ((data[offset + 2 * i] & 0xFF) | (data[offset + 2 * i + 1] << 8));
		int p = 0;
		frames = new short[v[p++]][];
		for (int f = 0; f < frames.length; f++)
		{
			// A record is 6 values plus 4 per box (boxCount is v[p + 5]), so a frame with 2 boxes
			// takes 14 values.
			frames[f] = new short[6 + 4 * v[p + 5]];
			System.arraycopy(v, p, frames[f], 0, frames[f].length);
			p += frames[f].length;
			// The tallest frame sets the default line height of the font.
			fontHeight = Math.max(fontHeight, frames[f][1]);
		}
		animStart = new int[v[p++]];
		int base = p;
		for (int a = 0; a < animStart.length; a++)
		{
			// Positions are relative to base and point past the step count. The first animation's
			// count is steps[0] and its first step is steps[1].
			animStart[a] = p + 1 - base;
			p += 1 + v[p];
		}
		steps = new short[p - base];
		System.arraycopy(v, base, steps, 0, steps.length);
	}

	public void dispose()
	{
		frames = null;
		steps = null;
		animStart = null;
		widths = null;
	}

	/** Value i of frame f's record; a missing frame measures 0 (and so draws nothing). */
	private int value(int f, int i)
	{
		return f >= 0 && f < frames.length ? frames[f][i] : 0;
	}

	public int getFrameWidth(int f)
	{
		return value(f, 0);
	}

	public int getFrameHeight(int f)
	{
		return value(f, 1);
	}

	public int getOffsetX(int f)
	{
		return value(f, 2);
	}

	public int getOffsetY(int f)
	{
		return value(f, 3);
	}

	public int getCollisionBoxCount(int f)
	{
		return value(f, 5);
	}

	/** Box i of frame f, drawn with flags, as x, y, width, height relative to the draw point. */
	public void getCollisionBox(int f, int i, int[] out, int flags)
	{
		short[] r = frames[f];
		place(out, r[6 + 4 * i], r[7 + 4 * i], r[8 + 4 * i], r[9 + 4 * i], flags);
	}

	/** Corners x0, y0, x1, y1 of frame f drawn at (x, y) with flags. */
	public void getFrameRect(int[] out, int f, int x, int y, int flags)
	{
		place(out, getOffsetX(f), getOffsetY(f), getFrameWidth(f), getFrameHeight(f), flags);
		out[0] += x;
		out[1] += y;
		// place() gives an offset and a size; adding the draw point and then the size turns them
		// into corners.
		out[2] += out[0];
		out[3] += out[1];
	}

	/** Writes the rectangle (x, y, w, h) around the draw point as the transform flags move it. */
	private static void place(int[] out, int x, int y, int w, int h, int flags)
	{
		// A mirror reflects the box about the draw point. Offset -3 with width 10 covers -3..7 and
		// becomes -7..3.
		if ((flags & 2) != 0)
			x = -x - w;
		if ((flags & 1) != 0)
			y = -y - h;
		// The axes swap after the flips, the same order transformPixels uses.
		boolean swap = (flags & 4) != 0;
		out[0] = swap ? y : x;
		out[1] = swap ? x : y;
		out[2] = swap ? h : w;
		out[3] = swap ? w : h;
	}

	/**
	 * Frame shown at position step + ahead of the animation table (a step as Animator.getFrame()
	 * names it), -1 past the table's ends.
	 */
	public int getAnimationFrame(int step, int ahead)
	{
		int i = step + ahead;
		return i >= 0 && i < steps.length ? steps[i] : -1;
	}

	/** Flags of the frame shown at step + ahead. */
	public int getFrameFlags(int step, int ahead)
	{
		return value(getAnimationFrame(step, ahead), 4);
	}

	/** Outlines frame f drawn at (x, y) with flags, in the colour of the palette. */
	public void drawFrame(Graphics g, int f, int x, int y, int flags)
	{
		// XOR toggles bits: transform 2 on a frame whose flags already mirror it draws it
		// unmirrored.
		getFrameRect(rect, f, x, y, flags ^ transform);
		// A frame of zero size, and a missing frame, draws nothing.
		if (rect[2] > rect[0] && rect[3] > rect[1])
		{
			int color = g.getColor();
			// & 3 keeps any palette from "\d" in the table: palette 5 draws in colour 1.
			g.setColor(COLORS[palette & 3]);
			// drawRect covers width + 1 pixels, hence the -1.
			g.drawRect(rect[0], rect[1], rect[2] - rect[0] - 1, rect[3] - rect[1] - 1);
			g.setColor(color);
		}
	}

	public void setPalette(int palette)
	{
		this.palette = palette;
	}

	/** Transform added to the flags of every frame drawn; -1 = none. */
	public void setTransform(int transform)
	{
		// -1, or any negative, becomes 0: no bits toggled.
		this.transform = Math.max(transform, 0);
	}

	/**
	 * The pixels of an image under a MIDP Sprite transform (bit 0 flips the rows, bit 1 the
	 * columns, bit 2 then swaps the axes). w x h is the size of the result, so the source rgb is
	 * h x w when bit 2 is set.
	 */
	static int[] transformPixels(int[] rgb, int w, int h, int transform)
	{
		boolean swap = (transform & 4) != 0;
		int sw = swap ? h : w;
		int sh = swap ? w : h;
		int[] out = new int[w * h];
		for (int sy = 0; sy < sh; sy++)
		{
			for (int sx = 0; sx < sw; sx++)
			{
				int x = (transform & 2) != 0 ? sw - 1 - sx : sx;
				int y = (transform & 1) != 0 ? sh - 1 - sy : sy;
				// With a swap, the source column becomes the output row; out is w values wide.
				out[swap ? x * w + y : y * w + x] = rgb[sy * sw + sx];
			}
		}
		return out;
	}

	// Font

	/** Advance widths by character; a character past the table advances by its frame's width. */
	public void setWidths(short[] widths)
	{
		this.widths = widths;
	}

	/** Lines are drawn n pixels apart instead of the font height. */
	public void setLineSpacing(int n)
	{
		spacing = n;
	}

	public void resetLineSpacing()
	{
		spacing = -1;
	}

	private int advance(char c)
	{
		// The character code is used directly as the frame index.
		return widths != null && c < widths.length ? widths[c] : getFrameWidth(c);
	}

	private int lineHeight()
	{
		return spacing >= 0 ? spacing : fontHeight;
	}

	/**
	 * Draws characters from .. to-1 of s from (x, y) onwards, or only measures them when g is
	 * null; returns the x where they end. "\d" switches to palette d and takes no room.
	 */
	private int chars(Graphics g, String s, int from, int to, int x, int y)
	{
		for (int i = from; i < to; i++)
		{
			char c = s.charAt(i);
			// A backslash that is the last character of the range has no digit after it and is
			// drawn as a glyph.
			if (c == '\\' && i + 1 < to)
			{
				if (g != null)
					palette = s.charAt(i + 1) - '0';
				i++;
			}
			else if (c != '\n')
			{
				if (g != null)
					drawFrame(g, c, x, y, 0);
				x += advance(c);
			}
		}
		return x;
	}

	/** Left edge of a run w pixels wide anchored at x (Graphics anchor bits). */
	private static int left(int x, int w, int anchor)
	{
		// HCENTER wins over RIGHT when both bits are set.
		return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int top(int y, int h, int anchor)
	{
		return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		int n = s.length();
		// The string is measured first (g null) to find its left edge for the anchor, then drawn.
		chars(g, s, 0, n, left(x, chars(null, s, 0, n, 0, 0), anchor), top(y, lineHeight(), anchor));
	}

	/**
	 * Breaks s into lines at most width pixels wide, at spaces and after '\n'. Returns {lineCount,
	 * end0, width0, end1, width1, ...}: line i is s.substring(end(i-1), end(i)), the first starting
	 * at 0, and is width(i) pixels wide. The flag is false in every caller and unused.
	 */
	public short[] wrapText(String s, int width, boolean unused)
	{
		int n = s.length();
		// There is at most one line per character plus the last: 1 count + 2 * (n + 1) = 2n + 3
		// values.
		short[] t = new short[2 * n + 3];
		int w = 0;
		int space = -1;
		int spaceW = 0;
		int afterW = 0;
		for (int i = 0; i < n; i++)
		{
			char c = s.charAt(i);
			// "\d" takes no width; i++ also skips the digit.
			if (c == '\\')
			{
				i++;
				continue;
			}
			if (c == '\n')
			{
				// The line ends after the '\n'; its width leaves the '\n' out.
				addLine(t, i + 1, w);
				w = 0;
				space = -1;
				continue;
			}
			int cw = advance(c);
			// A line breaks only at an earlier space on it; a word with no space before it
			// overflows rather than breaking. A space itself never breaks.
			if (c != ' ' && w + cw > width && space > 0)
			{
				// Example: width 20, letters 6 wide, space 4, "ab cd". At 'd', w + cw = 22 > 20,
				// so line (3, 12) ends after the space; w goes 16 - 16 = 0, and "cd" ends as (5,
				// 12).
				addLine(t, space, spaceW);
				w -= afterW;
				space = -1;
			}
			if (c == ' ')
			{
				space = i + 1;
				spaceW = w;
				afterW = w + cw;
			}
			w += cw;
		}
		// The last line is always added, so "" gives one line of width 0.
		addLine(t, n, w);
		short[] lines = new short[2 * t[0] + 1];
		System.arraycopy(t, 0, lines, 0, lines.length);
		return lines;
	}

	private static void addLine(short[] t, int end, int width)
	{
		// t[0] counts the lines, and line i is stored at 2i + 1 and 2i + 2.
		int k = 2 * t[0]++ + 1;
		t[k] = (short) end;
		t[k + 1] = (short) width;
	}

	/** drawWrappedText with no limit on the characters shown. */
	public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor)
	{
		drawWrappedText(g, s, lines, x, y, first, count, anchor, -1);
	}

	/**
	 * Draws count lines (-1 = all) of s from line first, as wrapText broke them, anchored at
	 * (x, y) as a block; each line is aligned by its own width. Only the first maxChars characters
	 * from the start of line first are shown (-1 = all).
	 */
	public void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int maxChars)
	{
		// A count that runs past the table is cut to the lines left.
		if (count < 0 || first + count > lines[0])
			count = lines[0] - first;
		int h = lineHeight();
		y = top(y, count * h, anchor);
		// Line first starts where line first - 1 ends.
		int end = first == 0 ? 0 : lines[2 * first - 1];
		// maxChars counts from the start of line first, not of s.
		int limit = maxChars < 0 ? s.length() : end + maxChars;
		for (int l = first; l < first + count; l++)
		{
			int start = end;
			end = lines[2 * l + 1];
			chars(g, s, start, Math.min(end, limit), left(x, lines[2 * l + 2], anchor), y);
			y += h;
		}
	}
}
