package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils: hands out the extended graphics of a MIDP Graphics.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		// Unlike the Nokia DirectGraphics, the object returned has no drawing methods.
		return new DirectGraphics() {
			public String toString() {
				return String.valueOf(graphics);
			}
		};
	}
}
