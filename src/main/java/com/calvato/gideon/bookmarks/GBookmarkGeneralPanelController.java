package com.calvato.gideon.bookmarks;

import com.calvato.gcore.GBookmark;
import com.calvato.gideon.core.GConnectionPanelInterface;
import com.calvato.gideon.core.GFTPConnectionPanel;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GS3ConnectionPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 Bookmark Manager general panel controller.

 This panel controller is responsible for all of the UI operations made
 within the bookmark pane except those involving the favorite folders
 selection. Those operations are handled by the GFavoritesPreferencePanelController
 class.*/
public class GBookmarkGeneralPanelController extends GGideonPanelController implements
        ActionListener,
        GBookmarkPanelInterface
{
   /**
    * Entry order must match protocolComboToCardName and the index mapping in populateForBookmark:
    * FTP, SFTP, FTPS, S3.
    */
   private JComboBox protocolCombo;

   private JTextField localHomeField;
   private JButton setLocalHome;

   private GFrame bmWindow;
   private CardLayout connectionCardLayout;
   private JPanel connectionCardPanel;

   /**
    * Keys are the card names, so the name from protocolComboToCardName finds both the shown card
    * and its panel.
    */
   private Map<String, GConnectionPanelInterface> connectionPanels;

   private GBookmark bmgCurrentBookmark;

   public GBookmarkGeneralPanelController()
   {
      super();

      connectionPanels = new LinkedHashMap<String, GConnectionPanelInterface>();
      bmgCurrentBookmark = null;

      JPanel panel = new JPanel(new BorderLayout());

      panel.setPreferredSize(new Dimension(413, 355));
      panel.setMinimumSize(new Dimension(413, 355));

      JPanel protocolPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      protocolPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

      protocolCombo = new JComboBox();
      protocolCombo.putClientProperty("JComponent.roundRect", true);
      protocolCombo.addItem(GLocalized.FTP);
      protocolCombo.addItem(GLocalized.SFTP);
      protocolCombo.addItem(GLocalized.FTPS);
      protocolCombo.addItem(GLocalized.S3);

      protocolCombo.setSelectedIndex(0);

      protocolPanel.add(protocolCombo);
      panel.add(protocolPanel, BorderLayout.NORTH);

      connectionCardLayout = new CardLayout();
      connectionCardPanel = new JPanel(connectionCardLayout);

      connectionCardPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));

      // Each argument matches the bookmark protocol code that populateForBookmark maps to that
      // combo entry: 0, 1 and 3.
      GFTPConnectionPanel ftpPanel = new GFTPConnectionPanel(0);
      GFTPConnectionPanel sftpPanel = new GFTPConnectionPanel(1);
      GFTPConnectionPanel ftpsPanel = new GFTPConnectionPanel(3);
      GS3ConnectionPanel s3Panel = new GS3ConnectionPanel();

      connectionPanels.put("FTP", ftpPanel);
      connectionPanels.put("SFTP", sftpPanel);
      connectionPanels.put("FTPS", ftpsPanel);
      connectionPanels.put("S3", s3Panel);

      connectionCardPanel.add(ftpPanel.getPanel(), "FTP");
      connectionCardPanel.add(sftpPanel.getPanel(), "SFTP");
      connectionCardPanel.add(ftpsPanel.getPanel(), "FTPS");
      connectionCardPanel.add(s3Panel.getPanel(), "S3");

      panel.add(connectionCardPanel, BorderLayout.CENTER);

      // The combo also fires DESELECTED for the old entry, so only SELECTED switches the card.
      protocolCombo.addItemListener((e) ->
                                  {
                                     if (e.getStateChange() == ItemEvent.SELECTED)
                                        connectionCardLayout.show(connectionCardPanel, protocolComboToCardName());
                                  });

      JPanel localPanel = new JPanel(new GridBagLayout());
      localPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(6, 6, 6, 6);

      JLabel localFolderLabel = new JLabel(GLocalized.BM_LOCALFOLDER);
      localFolderLabel.setHorizontalAlignment(SwingConstants.RIGHT);

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;

      localPanel.add(localFolderLabel, gbc);

      localHomeField = new JTextField();
      // The path is display only and changes only through the setLocalHome button.
      localHomeField.setEditable(false);
      localHomeField.setEnabled(false);

      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;

      localPanel.add(localHomeField, gbc);

      setLocalHome = new JButton(GLocalized.BM_SETLOCALHOME);

      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;

      localPanel.add(setLocalHome, gbc);

      panel.add(localPanel, BorderLayout.SOUTH);

      setLocalHome.addActionListener(this);

      setPanel(panel);
   }

   /**
    Set the bookmark window that owns this panel.

    @param window The bookmark window.*/
   public void setBookmarkWindow(GFrame window)
   {
      bmWindow = window;
   }

   // This is where we respond to the UI actions from the bookmark window.
   // As an example, if the user clicks the 'Set Local Path' button, we
   // open up the open folder panel and have the user select the local
   // folder.
   public void actionPerformed(ActionEvent e)
   {
      String dirPath;

      dirPath = null;

      JButton button = (JButton) e.getSource();

      // The button label holds the mode: CLEARHOMEPATH means a click removes the path, and any
      // other label asks for a folder.
      if (button.getText().compareTo(GLocalized.CLEARHOMEPATH) == 0)
      {
         // Remove any local path.

         bmgCurrentBookmark.setLocalHomePath(null);

         // Then reset the button text to default.

         button.setText(GLocalized.SETHOMEPATH);

         // The edit field will also need to be cleared.

         localHomeField.setText("");
      } else
      {
         // Ask the user for the new folder.

         dirPath = getFolderPath();

         // We only set the path if, well, a path was indeed selected. Otherwise, leave it as is.

         if (dirPath != null)
         {
            // No null check is needed here because clearFields(false) disables this button
            // whenever no bookmark is loaded.
            bmgCurrentBookmark.setLocalHomePath(dirPath);

            // Change the button text to "Clear Folder Path".

            button.setText(GLocalized.CLEARHOMEPATH);

            // Change the text field.
            localHomeField.setText(dirPath);
         }
      }
   }

   /**
    Write the fields of the active connection panel back to the current bookmark.*/
   public void saveCurrentBookmark()
   {
      // Null when no bookmark is loaded, so there is nothing to write.
      if (bmgCurrentBookmark == null)
         return;

      // Only the panel for the currently selected protocol writes back, so fields typed in other
      // cards are dropped.
      GConnectionPanelInterface activePanel = connectionPanels.get(protocolComboToCardName());
      if (activePanel != null)
         activePanel.applyToBookmark(bmgCurrentBookmark);
   }

   /**
    Clear all of the window fields.

    @param enabled Whether the fields should be enabled of not.*/
   private void clearFields(boolean enabled)
   {
      // Selecting index 0 fires the item listener when the index changes, which shows the FTP
      // card.
      protocolCombo.setSelectedIndex(0);
      protocolCombo.setEnabled(enabled);

      localHomeField.setText("");
      localHomeField.setEnabled(enabled);
      setLocalHome.setEnabled(enabled);
   }

   /**
    * A null bookmark disables every field and drops the current bookmark, so a later
    * saveCurrentBookmark does nothing.
    */
   public void populateForBookmark(GBookmark bm)
   {
      if (bm == null)
      {
         clearFields(false);
         bmgCurrentBookmark = null;
         return;
      }

      clearFields(true);

      int proto = bm.getProtocol();
      // Protocol code to combo index: 0 to 0, 1 to 1, 3 to 2, 4 to 3. Any other code, 2 included,
      // falls back to FTP.
      switch (proto)
      {
         case 0:
            protocolCombo.setSelectedIndex(0);
            break;
         case 1:
            protocolCombo.setSelectedIndex(1);
            break;
         case 3:
            protocolCombo.setSelectedIndex(2);
            break;
         case 4:
            protocolCombo.setSelectedIndex(3);
            break;
         default:
            protocolCombo.setSelectedIndex(0);
      }

      // The card is shown explicitly because re-selecting the index already chosen by clearFields
      // fires no item event.
      String card = protocolComboToCardName();
      connectionCardLayout.show(connectionCardPanel, card);

      GConnectionPanelInterface activePanel = connectionPanels.get(card);
      if (activePanel != null)
         activePanel.populateFromBookmark(bm);

      String localHostHome = bm.getLocalHomePath();
      if (localHostHome != null)
      {
         localHomeField.setText(localHostHome);
         setLocalHome.setText(GLocalized.CLEARHOMEPATH);
      } else
      {
         setLocalHome.setText(GLocalized.SETHOMEPATH);
      }

      // Assigned last so that the bookmark only counts as current once its fields are fully
      // loaded.
      bmgCurrentBookmark = bm;
   }

   /**
    * Inverse of the combo order built in the constructor. An unexpected index maps to FTP.
    */
   private String protocolComboToCardName()
   {
      int idx = protocolCombo.getSelectedIndex();
      switch (idx)
      {
         case 0:
            return "FTP";
         case 1:
            return "SFTP";
         case 2:
            return "FTPS";
         case 3:
            return "S3";
         default:
            return "FTP";
      }
   }
}
