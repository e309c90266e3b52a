// A stand-in for the Nokia UI API's FullCanvas, a device API that no registry serves. It holds
// only what the game uses: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
        protected FullCanvas() {
                // The game centres its play area on the whole screen, so the canvas has no title or
                // command bar.
                setFullScreenMode(true);
        }
}
