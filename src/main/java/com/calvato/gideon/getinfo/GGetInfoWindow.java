/*
 * Shows a fixed-size info window for one file item: a title banner above a tabbed pane with a
 * general info tab and a permission editor tab. show fills all three panels from the item,
 * remembers it and registers the window as a listener on the browser. Permission edits come back
 * through bp_setPermissions and are forwarded to that browser for the remembered item. When the
 * browser reports it is disconnecting, permission editing is switched off, and removeNotify
 * unregisters the listener.
 */
package com.calvato.gideon.getinfo;

import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserPanelListenerInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.permissions.GPermissionSetterDelegateInterface;
import com.calvato.gideon.permissions.GPermissionSetterPanelController;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.lang.reflect.Array;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class GGetInfoWindow extends GFrame implements GPermissionSetterDelegateInterface, GBrowserPanelListenerInterface
{
   private GGetInfoPanelController ggiInfoPanelController = null;
   private GPermissionSetterPanelController ggiPermissionSetterPanelController = null;
   private GGetInfoPanelTitlePanelController ggiNameBanner = null;
   private JTabbedPane ggiTabPane = null;
   private GFileItem ggiFile = null;
   private GBrowserPanelCommandInterface ggiBrowser = null;

   public GGetInfoWindow(GFrameManager fm, GBrowserPanelCommandInterface browser)
   {
      super(fm);

      // The browser is required because every permission change and listener registration goes
      // through it, so a null is rejected here rather than failing on first use.
      if (browser == null)
         throw new NullPointerException("GGetInfoWindow->GGetInfoWindow - browser is null");

      ggiBrowser = browser;

      Container content = getContentPane();

      ggiInfoPanelController = new GGetInfoPanelController();
      ggiPermissionSetterPanelController = new GPermissionSetterPanelController(this);
      ggiNameBanner = new GGetInfoPanelTitlePanelController();
      JPanel rootPanel = new JPanel(new BorderLayout());
      rootPanel.add(ggiNameBanner.getPanel(), BorderLayout.PAGE_START);
      ggiTabPane = new JTabbedPane();
      ggiTabPane.add(GLocalized.GENERALTABTITLE, ggiInfoPanelController.getPanel());
      ggiTabPane.add(GLocalized.PERMISSIONTABTITLE, ggiPermissionSetterPanelController.getPanel());
      rootPanel.add(ggiTabPane, BorderLayout.CENTER);
      rootPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      content.add(rootPanel);

      setTitle(GLocalized.GETINFONAME);
      setResizable(false);

      // Center this window on the screen.
      pack();
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers using the packed size: on a 1920x1080 screen a 400x300 window lands at (760, 390),
      // and a window larger than the screen gets a negative offset.
      int x = (int) (dim.getWidth() - getWidth()) / 2;
      int y = (int) (dim.getHeight() - getHeight()) / 2;
      setLocation(x, y);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      pack();
   }

   @Override
   public void bp_setPermissions(GPermissions nPerms, boolean applyToEnclosed) {
      // Wraps the file remembered by show in a one-element array, since the browser call takes a
      // batch; before show runs, that element is null.
      GFileItem[] item = (GFileItem[])Array.newInstance(GFileItem.class, 1);
      Array.set(item, 0, ggiFile);

      ggiBrowser.setPermissions(item, nPerms, applyToEnclosed, this);
   }

   @Override
   public void bpl_disconnecting(GBrowserPanelController sender) {
      // Locks the permission panel once the browser goes away so no further changes are sent to
      // it.
      ggiPermissionSetterPanelController.setAllowsPermissionChanges(false);
   }

   @Override
   public boolean hasToolbar() {
      return false;
   }

   public void show(GFileItem fi) {
      setTitle(GLocalized.GETINFOTITLE);
      ggiInfoPanelController.populateForFile(fi);
      ggiNameBanner.populateForFile(fi);
      ggiPermissionSetterPanelController.populateForFile(fi);

      // Kept for bp_setPermissions, which applies later edits to this item.
      ggiFile = fi;

      ((GBrowserPanelController)ggiBrowser).addBrowserPanelListener(this);

      show();
   }

   @Override
   public void removeNotify() {
      // Runs when the window's native resources are released, such as on dispose from the close
      // button, so the browser stops notifying a closed window.
      if (ggiBrowser != null)
         ggiBrowser.removeBrowserPanelListener(this);

      super.removeNotify();
   }
}
