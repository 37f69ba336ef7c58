package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's extended graphics: the game only asks for one and checks that it
 * got it, so the type carries no members.
 */
public interface DirectGraphics {
}
