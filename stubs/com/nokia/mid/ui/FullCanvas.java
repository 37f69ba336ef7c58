package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves: a MIDP 2.0
 * Canvas that takes the whole screen. Paint, keys, pointer and show/hide notifications are left to
 * the subclass.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike the Nokia class, this defines no soft-key constants; setFullScreenMode supplies the
	 * full screen.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
