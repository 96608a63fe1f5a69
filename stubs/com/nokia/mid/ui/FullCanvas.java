/*
 * Stand-in for Nokia's phone UI API (com.nokia.mid.ui), which no registry serves: a Canvas that
 * covers the whole screen. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
