// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain Canvas in
// full-screen mode, so that the game canvas runs in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no soft-key constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
