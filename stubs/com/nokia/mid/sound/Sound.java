package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound device: it keeps its state (0 while playing, 1 when stopped) and
 * plays nothing.
 */
public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	/**
	 * Plays nothing and stays 0 until stop; the Nokia class returns to stopped after playback.
	 */
	public void play(int loops) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public void release() {
		state = 1;
	}
}
