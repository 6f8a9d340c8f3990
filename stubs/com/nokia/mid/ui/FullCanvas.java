/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no package
 * registry serves. It is not Nokia's code: a MIDP Canvas that takes the whole
 * screen, which is all the game asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
