/*
 * Holds a panel, its parent frame, a focus flag and a paired buddy controller, and offers a folder
 * chooser over the panel's window. The setters only store values, so callers keep focus and
 * pairing consistent themselves.
 */
package com.calvato.gideon.core;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GGideonPanelController {

    private JPanel gpcPanel = null;
    private GGideonPanelController gbpBuddy = null;
    private boolean hasFocus = false;
    private GFrame parentFrame = null;

    public void setParentFrame(GFrame pFrame) {

        parentFrame = pFrame;
    }

    public GFrame getParentFrame() {

        return parentFrame;
    }

    public void setPanel(JPanel thePanel) {

        if (thePanel == null) {
            throw new NullPointerException();
        }
        gpcPanel = thePanel;
    }

    public JPanel getPanel() {

        return gpcPanel;
    }

    /**
     * Shows a directories-only dialog and returns the chosen absolute path, or null on cancel or
     * error. setPanel must have been called first, and the panel's top-level ancestor must be a
     * JFrame or null for the cast.
     */
    public String getFolderPath() {

        String dirPath = null;
        JFileChooser chooser = new JFileChooser();

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog((JFrame) getPanel().getTopLevelAncestor());

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File nFile = chooser.getSelectedFile();
            if (nFile != null) {
                dirPath = nFile.getAbsolutePath();
            }
        }
        return dirPath;
    }

    public boolean hasFocus() {

        return hasFocus;
    }

    public void setHasFocus(boolean focused) {

        hasFocus = focused;
    }

    public void setBuddy(GGideonPanelController buddy) {

        gbpBuddy = buddy;
    }

    public GGideonPanelController getBuddy() {

        return gbpBuddy;
    }
}
