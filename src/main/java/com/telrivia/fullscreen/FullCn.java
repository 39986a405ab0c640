/*
 * Gives a full-screen canvas whose raw key codes are remapped before reaching the overridable
 * KEYPRESSED, KEYRELEASED and KEYREPEATED hooks, which do nothing unless a subclass overrides
 * them. getGameAction reads the remapped codes or digit keys, and the screen size is reported as
 * fixed numbers.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn
extends Canvas {
    protected FullCn() {
        this.setFullScreenMode(true);
    }

    // Maps Nokia soft/navigation key codes to the Motorola full-screen codes.
    private int translateNokiaKeyToMotoFull(int keyCode) {
        if (keyCode == -6) {
            keyCode = -21;
        } else if (keyCode == -7) {
            keyCode = -22;
        } else if (keyCode == -5) {
            keyCode = -20;
        } else if (keyCode == -2) {
            // Because the branches are else-if, each code is remapped once: -2 becomes -6 and
            // stops there, not -21.
            keyCode = -6;
        } else if (keyCode == -3) {
            keyCode = -2;
        } else if (keyCode == -4) {
            keyCode = -5;
        }
        // Unlisted codes, such as -1 or positive character codes, pass through unchanged.
        return keyCode;
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void keyPressed(int keyCode) {
        this.KEYPRESSED(this.translateNokiaKeyToMotoFull(keyCode));
    }

    public void KEYRELEASED(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        this.KEYRELEASED(this.translateNokiaKeyToMotoFull(keyCode));
    }

    public void KEYREPEATED(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        this.KEYREPEATED(this.translateNokiaKeyToMotoFull(keyCode));
    }

    /**
     * Expects remapped codes, for example raw -5 arrives as -20 and means FIRE. An unmatched code
     * returns 0, which equals no game action constant.
     */
    public int getGameAction(int keyCode) {
        int key = 0;
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            key = UP;
        } else if (keyCode == -6 || keyCode == KEY_NUM8) {
            key = DOWN;
        } else if (keyCode == -2 || keyCode == KEY_NUM4) {
            key = LEFT;
        } else if (keyCode == -5 || keyCode == KEY_NUM6) {
            key = RIGHT;
        } else if (keyCode == -20 || keyCode == KEY_NUM5) {
            key = FIRE;
        }
        return key;
    }

    /**
     * Fixed values replace the device's real canvas size, so layout always assumes 240 by 299.
     */
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 299;
    }
}
