/*
 * Stand-in for Nokia's phone UI API (com.nokia.mid.ui), which no registry serves: a Canvas that
 * covers the whole screen. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works here; Nokia's FullCanvas throws instead.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /** As on the phone, the number keys 2, 4, 5, 6 and 8 also stand for the arrows and fire. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2: return UP;
        case KEY_NUM4: return LEFT;
        case KEY_NUM5: return FIRE;
        case KEY_NUM6: return RIGHT;
        case KEY_NUM8: return DOWN;
        default: return super.getGameAction(keyCode);
        }
    }
}
