/*
 * Menu bar that also carries a raw map of toolbar actions, which GFrameManager passes to the key
 * frame's validateToolbarItems. The setter rejects null, and the getter returns null until the map
 * is set.
 */
package com.calvato.gideon.core;

import java.util.HashMap;

import javax.swing.JMenuBar;

public class GMenuBar extends JMenuBar {

    private HashMap gmbToolbarActions = null;

    public void setToolbarActionHashmap(HashMap tbActions) {

        if (tbActions == null) {
            throw new NullPointerException();
        }

        gmbToolbarActions = tbActions;
    }

    public HashMap getToolbarActions() {

        return gmbToolbarActions;
    }
}
