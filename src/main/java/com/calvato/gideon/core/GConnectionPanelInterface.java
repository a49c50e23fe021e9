package com.calvato.gideon.core;

import com.calvato.gcore.GBookmark;

import javax.swing.JPanel;

/**
 * Implemented by each protocol's connection panel. getCardName names its card.
 * populateFromBookmark and applyToBookmark copy field values between the panel and a bookmark in
 * opposite directions.
 */
public interface GConnectionPanelInterface {
    /**
     * Get the panel to be displayed.
     *
     * @return The panel
     */
    public JPanel getPanel();

    /**
     * Get the protocol of the panel.
     *
     * @return The protocol constant
     */
    public int getProtocolConstant();

    /**
     * Method to populate fields from the relevant subfields in a given GBookmark
     * object
     *
     * @param bm The bookmark.
     */
    public void populateFromBookmark(GBookmark bm);


    /**
     * Method to apply panel data to the relevant sub-bookmark
     *
     * @param bm The bookmark.
     */
    public void applyToBookmark(GBookmark bm);

    /**
     * Get the name of this panel's card.
     *
     * @return the card name
     */
    public String getCardName();
}
