package com.calvato.gideon.core;

import com.calvato.gcore.GConnectionSet;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.toolbar.GToolbar;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GJobManagerListenerInterface;
import com.calvato.gja.GJobUserMessage;
import com.calvato.tabkit.GTabBarItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base window whose subclasses fill in the content by overriding hooks: getContentView,
 * getToolbar, getCustomTab, needsJobManager, getFrameSettings, windowWillClose and the tab and job
 * callbacks. The frame registers itself for its own window, resize, tab selection and job manager
 * events.
 */
public class GFrame extends JFrame implements WindowListener, ComponentListener, ChangeListener, GJobManagerListenerInterface
{
    private static final String TAB_PANEL_KEY = "TAB_PANEL_KEY";
    public static final String MINIMUM_WIDTH  = "MINIMUM_WIDTH";
    public static final String MINIMUM_HEIGHT = "MINIMUM_HEIGHT";
    ///////////////////////////////////////////////////////////////////////////////
    // ......INSTANCE VARIABLES
    ///////////////////////////////////////////////////////////////////////////////

	// job manager for the whole window
    private GJobManager                     gfJobManager;

    // menu manager for the whole window
    private GFrameManager                   gfManager                 = null;

    // should the window handle the dot behavior from osx when the window has an
    // running job?
    private boolean                         gfNeedDotManagement       = true;

    // set once the interface has been built by the first show()
    private boolean                         gfInterfaceBuilt          = false;

    protected boolean gfBoundsRestored=false;
    // tabs
    private JTabbedPane                     gfTabbedPane              = null;
    private boolean                         gUseTabs                  = false; // use tabs

    // current tab data
    private GTabBarItem          currentTabItem            = null;
    /**
     * Maps each tab's content view to its GTabBarItem. Entries are added in addTab and removed in
     * closeKeyTab. A view with no entry is ignored by stateChanged and getTabs.
     */
    private HashMap viewToTab = new HashMap();

    // menu
    private boolean showsMenu; // allow other frames to get their own menus

    public boolean showsMenu()
    {
        // On macOS the menu is always shown, whatever setShowsMenu was given.
        if(GLocalized.onMacOSX)
        return true;

        return showsMenu;
    }

    public void setShowsMenu(boolean showMenu)
    {
        this.showsMenu = showMenu;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......CONSTRUCTOR
    ///////////////////////////////////////////////////////////////////////////////
    public GFrame(GFrameManager _mgr)
    {
        super(); // initialize the JFrame

        // set the window manager
        if (_mgr == null)
        { // urp...
            // Thrown before any listener is registered or job manager created.
            throw new NullPointerException("GFrame : GFrameManager is null");
        }
        addWindowListener(this);
        addComponentListener(this);

        // This runs inside the constructor, so a subclass override of needsJobManager executes
        // before the subclass's own fields are initialised and must not depend on them.
        if (needsJobManager())
        {
            gfJobManager = new GJobManager("BrowserWindow " + hashCode());
            gfJobManager.addStatusListener(this);
            gfJobManager.addStatusListener(new GAuditJobListener());
        } // needs JM

        gfManager = _mgr;
        // set the close operation
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // set the application iconography

        if (!GLocalized.onMacOSX)
        {
            setIconImages(List.of(GLocalized.APP_ICON.getImage(),GLocalized.RELAY_SMALL_ICON.getImage()));
        } // set the Icons
        // Tabs and the menu are reset here, so a subclass that wants either must call the setter
        // after super() and before show().
        setUseTabs(false);
        
        setShowsMenu(false);
    }

    public GMenuBar setupMenuBar()
    {
        GMenuBar mBar = null;
        mBar = getFrameMenuBar();
        if (mBar == null)
            throw new NullPointerException("Menu Bar was null.");

        // The hook sees the bar before it is installed. When the menu is not shown, the bar is
        // built but never installed, and validateToolbar then finds no menu bar and validates
        // nothing.
        menuBarGenerated(mBar);

        // install the menu bar on the window
        if(showsMenu())
        setJMenuBar(mBar);

        return mBar;
    }

    public GMenuBar getFrameMenuBar()
    {
        // Menu bars are built from the shared frame manager, not from this frame's gfManager.
        GFrameManager fm = GUIAction.getSharedGFrameManager();
        if (fm == null)
            throw new NullPointerException("Could not get shared frame manager.");

        return GCommonPartsFactory.generateMenuBar(fm);
    }

    ///////////////////////////////////////////////////////////////////////////
    // setupWindow :
    ///////////////////////////////////////////////////////////////////////////
    public void setupWindow(GFrameManager _mgr)
    {
        // SETUP WINDOW
        Container contentPane = null;
        JMenuBar mBar = null;
        GConnectionSet cs = null;

        // The window is nothing more than a kind of container that holds
        // either a single content view (when "tabs" are disengaged) or
        // several tabs (when "tabs" are engaged).

        // STEP 1 - get the content pane
        contentPane = getContentPane();
        System.out.println("contentpane [ "+contentPane+" ]");

        // STEP 2 - set the LayoutManager
        contentPane.setLayout(new BorderLayout()); // a new border layout for
                                                   // the content pane

        // ======================================================================
        // CREATE AND LOAD THE INTERFACE
        // ======================================================================

        // STEP 3 - set up the browser window menu bar
        setupMenuBar();

        // handle the tabs...
        if (useTabs() != true)
        { // no tabs
            // In no-tabs mode the hook is called with null. If it returns null, setup stops here
            // with no toolbar and no title set.
            JComponent browserRootPanel = getContentView(null); // retrieve the
                                                                      // view we
                                                                      // want to
                                                                      // place
                                                                      // at the
                                                                      // center
                                                                      // of the
                                                                      // border
                                                                      // layout
            if (browserRootPanel != null)
            {
                contentPane.add(browserRootPanel, BorderLayout.CENTER); // this is
                                                                        // the
                                                                        // browser
                                                                        // content
                                                                        // view
            }
            else
            {
                return;
            } // else, nothing to show
        }

        // This panel reaches the window only in no-tabs mode. With tabs, the toolbar is placed on
        // the tab row instead.
        JPanel toolbarArea = new JPanel(new BorderLayout());
        if (hasToolbar() == true)
        { // add a toolbar to the window
            toolbarArea.setFocusable(false);

            // While hasToolbar() is true, getToolbar must return a component; adding a null
            // component to a container throws.
            JToolBar tb = getToolbar();
            toolbarArea.add(tb, BorderLayout.PAGE_START);

            if (!useTabs())
            { // if the toolbar is placed at the top of the window,
              // add a
              // horizontal rule...
                toolbarArea.add(new JSeparator(), BorderLayout.PAGE_END);
                contentPane.add(toolbarArea, BorderLayout.PAGE_START);
            } // no tabs
        } // toolbar

        if (useTabs() == true)
        { // create tabs
            JTabbedPane ctp = new JTabbedPane(JTabbedPane.TOP);
            // Look-and-feel client properties. A look and feel that does not read them just stores
            // them, and the tab row then shows no toolbar.
            ctp.putClientProperty("JTabbedPane.tabHeight", 40);

            setTabbedPane(ctp);
            // The listener goes on the selection model, not the pane, so stateChanged receives a
            // SingleSelectionModel as its source. The cast there depends on this being the only
            // ChangeListener registration.
            ctp.getModel().addChangeListener(this);

            if (hasToolbar() == true)
            { // place the toolbar at the trailing end of the tab row
                 JToolBar tb = getToolbar();
                tb.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
                ctp.putClientProperty("JTabbedPane.trailingComponent", tb);

            } // if toolbar
            
            contentPane.add(ctp, BorderLayout.CENTER);

            // A custom tab, if any, is added before the first untitled tab. newTab selects last,
            // so the untitled tab ends up selected.
            GTabBarItem tbi = getCustomTab();
            if (tbi != null)
            {
                addTab(tbi);
            }
            // create the first tab
            newTab();
        } // use tabs

        // set browser window title
        setTitle(GLocalized.DEFAULTBROWSERNAME);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
	
    public GTabBarItem getCustomTab()
    {
        return null;
    }
    
    private void addTab(GTabBarItem tbi)
    {
        JTabbedPane ctp = getTabbedPane();
        JComponent browserRootPanel = tbi.getTabview();
        if (browserRootPanel != null)
        { // add the tab
            
            // The view must be mapped before ctp.addTab. Adding the first tab to an empty pane
            // selects it and fires stateChanged, which looks the view up in viewToTab.
            viewToTab.put(browserRootPanel, tbi);
            
            // Called after the view is mapped but before it is in the pane.
            tabWillBeAdded(tbi);
            ctp.addTab(tbi.getTitle(), browserRootPanel);
            int index = ctp.indexOfComponent(browserRootPanel);
           
            // The custom tab component draws the title. setTitleAt still holds the plain title,
            // and updateTabTitle keeps both in step.
            ctp.setTabComponentAt(index, createTabComponent(tbi,ctp));
            ctp.setSelectedIndex(index);
        }
        else
        {
            throw new NullPointerException("addTab: content view was null");
        }
    }
    
    private JPanel createTabComponent(GTabBarItem tbi, JTabbedPane pane)
    {
        // container holding the tab's title and close button
        JPanel tabComp = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tabComp.setOpaque(false);

        // left-aligned title label
        JLabel titleLabel = new JLabel(tbi.getTitle() != null ? tbi.getTitle() : "");
        tabComp.add(titleLabel);
        // updateTabTitle reads the label back under this key, so the two keys must match.
        tbi.setAttribute("_tabLabel", titleLabel);

        // close button
        JButton closeBtn = new JButton("\u00D7");
        closeBtn.setFont(closeBtn.getFont().deriveFont(Font.PLAIN, 14f));
        closeBtn.setMargin(new Insets(0, 2, 0, 2));
        closeBtn.setFocusable(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The index is looked up at click time because closing other tabs shifts indices,
                // so an index captured when the button was built could point at the wrong tab.
                int idx = pane.indexOfTabComponent(tabComp);
                if (idx != -1)
                {
                    // select the tab that contains the pressed close
                    // button, then route through the existing close logic
                    pane.setSelectedIndex(idx);
                    closeKeyTab();
                } // if
            }
        });
        tabComp.add(closeBtn);
        
        return tabComp;
    }
    
    public void newTab()
    {
        GTabBarItem cTabItem = new GTabBarItem();
        // In tab mode getContentView must return a view for a non-null item; the default null
        // makes addTab throw.
        JComponent view = getContentView(cTabItem);

        cTabItem.setTabview(view);
        cTabItem.setTitle(GLocalized.UNTITLED);

        // add it to the tabbed pane
        newTabCreated(cTabItem);
        addTab(cTabItem);
    }

    public void stateChanged(ChangeEvent e)
    { // ChangeListener
        SingleSelectionModel ssm = (SingleSelectionModel) e.getSource();

        if (ssm == null)
        {
            return;
        }

        int tabIndex = ssm.getSelectedIndex();
        // -1 once every tab is gone; the current tab is left as it was.
        if (tabIndex == -1)
        {
            // No tab selected... (this may be caused because all tabs get removed
            // at some point)
            return;
        }
        JTabbedPane tp = getTabbedPane();
        
        if(tp == null)
        return;
        
        Component view = tp.getComponentAt(tabIndex);
        GTabBarItem tabItem = (GTabBarItem) viewToTab.get(view);
        if (tabItem == null)
        { // tried to select a tab that does not
            // have a content view
            return;
        } // no tab

        setCurrentTab(tabItem);
        tabSelected(tabItem);
    } // stateChanged

    public void tabWillClose(GTabBarItem tabInfo)
    {
    }

    public void tabWillBeAdded(GTabBarItem tabInfo)
    {
    }

    public void closeKeyTab()
    {
        JTabbedPane pane = getTabbedPane();
        GTabBarItem currentTab = getCurrentTab();

        if (currentTab == null) return;
        
        tabWillClose(currentTab);

        if (currentTab.getTabview() != null)
            viewToTab.remove(currentTab.getTabview());
        
        // This removes the selected component, which matches currentTab because stateChanged keeps
        // the current tab following the selection.
        Component selectedTab = pane.getSelectedComponent();
        if (selectedTab != null)
        {
            // Removing can change the selection and fire stateChanged. Either way, the lookup
            // below takes the current tab from whatever is selected afterwards.
            pane.remove(selectedTab);
        }
        
        Component view = pane.getSelectedComponent();
        if (view == null)
        {
            // Closing the last tab leaves the window open with no current tab.
            setCurrentTab(null);
            return;
            
        }

        GTabBarItem tab = (GTabBarItem) viewToTab.get(view);
        if (tab != null)
        {
            setCurrentTab(tab);
            tabSelected(tab);
        }
    }

    public void tabSelected(GTabBarItem tab)
    {
    }
    
    public GTabBarItem getCurrentTab()
    {
        return currentTabItem;
    }
    public List<GTabBarItem> getTabs()
    {
        // Tabs are returned in pane order, skipping any view that has no mapped item.
        List<GTabBarItem> tabs = new ArrayList();
        JTabbedPane pane = getTabbedPane();
        if(pane == null)
        return tabs;
        
        for(int i=0; i<pane.getTabCount(); i++)
        {
            GTabBarItem tab = (GTabBarItem) viewToTab.get(pane.getComponentAt(i));
            if(tab!=null)
            tabs.add(tab);
        }
        
        return tabs;
    }
    public void setCurrentTab(GTabBarItem tabItem)
    {
        currentTabItem = tabItem;
    }

    public boolean newTabCreated(GTabBarItem item)
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......getTabbedPane
    ///////////////////////////////////////////////////////////////////////////////
    public JTabbedPane getTabbedPane()
    {
        return gfTabbedPane;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......setTabbedPane
    ///////////////////////////////////////////////////////////////////////////////
    public void setTabbedPane(JTabbedPane tPane)
    {
        if (tPane == null)
        {
            throw new NullPointerException("GFrame : setTabbedPane - pane was null");
        } // if

        gfTabbedPane = tPane;
    }

    public void updateTabTitle(GTabBarItem tab)
    {
        // No-op for a tab without a view or before the tabbed pane exists.
        if (tab == null || tab.getTabview() == null) return;

        JTabbedPane tp = getTabbedPane();
        if (tp == null) return;
        
        int index = tp.indexOfComponent(tab.getTabview());
        
        if (index != -1)
        {
            tp.setTitleAt(index, tab.getTitle());
            // Set in createTabComponent; null for tabs built any other way.
            JLabel lbl = (JLabel)tab.getAttribute("_tabLabel");
            if(lbl!=null)
                lbl.setText(tab.getTitle());
        }
        
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......getJobManager
    ///////////////////////////////////////////////////////////////////////////////
    public GJobManager getJobManager()
    {
        return gfJobManager;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......needsJobManager
    // return true if you want a job manager
    ///////////////////////////////////////////////////////////////////////////////
    public boolean needsJobManager()
    {
        // With the default false, getJobManager returns null, and every caller here checks for
        // that.
        return false;
    }

    public GFrameManager getFrameManager()
    {
        return gfManager;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowWillShow
    // create the user interface in this method
    ///////////////////////////////////////////////////////////////////////////////
    public void windowWillShow()
    {
        System.out.println("Window will show");
        setupWindow(getFrameManager());
    } // windowWillShow

    ///////////////////////////////////////////////////////////////////////////////
    // ......show
    ///////////////////////////////////////////////////////////////////////////////
    public void show()
    {
        if (gfInterfaceBuilt)
        { // already built: just bring the window forward
            if (!isDisplayable()) gfManager.addToWindowMenu(this); // a closed window left the menu
            super.show();
            validateToolbar();
            return;
        } // built
        gfInterfaceBuilt = true;

        // The interface is built inside show(), before the window is sized and made visible.
        windowWillShow(); // create the interface

        gfManager.addToWindowMenu(this);

        // set the size of the window
        HashMap settings = getFrameSettings();
        if (settings != null)
        {
            // When settings are returned, both keys must hold Integers, or unboxing throws.
            // Example: {MINIMUM_WIDTH=800, MINIMUM_HEIGHT=600} opens the window at 800x600.
            Integer minWidth = (Integer) settings.get(MINIMUM_WIDTH);
            Integer minHeight = (Integer) settings.get(MINIMUM_HEIGHT);
            setSize(minWidth, minHeight); // set the size of the window to the
                                          // minimum
        } // settings

        // Subclasses set gfBoundsRestored after restoring a saved location, so it is not
        // overridden by centring.
        if (gfBoundsRestored!=true) setLocationRelativeTo(null); // center it to the screen

        super.show(); // show it 
        
        // Runs after the window is shown, once the menu bar and its toolbar actions exist.
        validateToolbar();
        
    } // show    
    
    public void menuBarGenerated(GMenuBar menuBar)
    {
        // do nothing...
    }

    /**
     * The close is decided here rather than in windowClosing because the DISPOSE_ON_CLOSE handling
     * happens in super.processWindowEvent. Returning before that call cancels the close, which is
     * how the job dialog and windowWillClose veto it.
     */
    protected void processWindowEvent(WindowEvent e)
    {
        int eventCode = e.getID();

        if (eventCode == WindowEvent.WINDOW_CLOSING)
        {
            // check to see if the window has a running job...
            if (getJobManager() != null && (getJobManager().hasRunningJobs() == true))
            {
                // show a dialog...
                int reply = JOptionPane.showConfirmDialog(null, GLocalized.SURE_YOU_WANT_TO_CLOSE_MSG, GLocalized.SURE_YOU_WANT_TO_CLOSE_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                if (reply != JOptionPane.YES_OPTION)
                {
                    return;
                } // allow quit/close
            }

            if (windowWillClose() == false)
            {
                return;
            } // veto

            // WINDOW SHOULD CLOSE!
            if (getJobManager() != null) getJobManager().shutdown(4000L); // 4 second
                                                                          // timeout

            if (GLocalized.onMacOSX == false && this instanceof GBrowserWindow && getFrameManager().isLastBrowserWindow(this))
            { // do
              // the
              // quit
                // command on the basis that this was the last browser window
                gfManager.removeFromWindowMenu(this);
                gfJobManager = null; // release the job manager
                GCommonEvents.doQuit();
            } // last browser window being closed manually and not on osx

            // close the window
            gfManager.removeFromWindowMenu(this);
            // Cleared so getJobManager returns null once the window is closing.
            gfJobManager = null; // release the job manager
        } // if window closing

        super.processWindowEvent(e); // have our superclass deal with the event
    } // processWindowEvent

    public void setDefaultButton(JButton defaultButton)
    {
        JButton db = getRootPane().getDefaultButton();
        // Skips resetting when the same button is already the default.
        if (db != null && db.equals(defaultButton)) { return; }

        getRootPane().setDefaultButton(defaultButton);
    }

    // ======================================================================
    // UI Management
    // ======================================================================
    public void validateToolbar()
    {
        if (hasToolbar() == true)
        {
            // The installed menu bar must be a GMenuBar. It is null when the menu is not shown,
            // and the toolbar is then left unvalidated.
            GMenuBar mBar = (GMenuBar) getJMenuBar();
            if (mBar == null) return;

            validateToolbarItems(mBar.getToolbarActions());
        } // has toolbar
    } // validateToolbar
    ///////////////////////////////////////////////////////////////////////////////
  	// ......useTabs
  	///////////////////////////////////////////////////////////////////////////////
  	public boolean useTabs()
  	{
  		return gUseTabs;
  	}  
  	
  	public void setUseTabs(boolean useTabs)
	{
		gUseTabs=useTabs;
	}   

	public boolean hasToolbar()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......getToolbar
    ///////////////////////////////////////////////////////////////////////////////
    public GToolbar getToolbar()
    {
        return null;
    }

    public JComponent getContentView(GTabBarItem cTabItem)
    {
        return null;
    }

    public void validateToolbarItems(HashMap tbActions)
    {
        Collection actions = null;
        Iterator iterator = null;
        actions = tbActions.values();
        if (actions == null)
        {
            throw new NullPointerException("GFrame validateToolbarItems :: error retrieving window toolbar actions");
        }
        iterator = actions.iterator();
        if (iterator == null)
        {
            throw new NullPointerException("GFrame validateToolbarItems :: error creating iterator for toolbar actions");
        }

        while (iterator.hasNext() == true)
        {
            GUIAction theAction = (GUIAction) iterator.next();

            // Only actions that ask for validation are touched; the rest keep their current
            // enabled state.
            if (theAction != null && theAction.shouldValidateItem() == true)
            {
                if (theAction.validateItem() == true)
                {
                    theAction.setEnabled(true);
                }
                else
                {
                    theAction.setEnabled(false);
                }
            } // if
        } // while
    } // validateToolbarItems

    public boolean windowWillClose()
    {
        return true; // override, and save data before the window closes - maybe
                     // ask the user if they want to save the project, etc...
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowActivated
    ///////////////////////////////////////////////////////////////////////////////
    public void windowActivated(WindowEvent e)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowClosed
    ///////////////////////////////////////////////////////////////////////////////
    public void windowClosed(WindowEvent e)
    {

    } // windowClosed

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowClosing
    ///////////////////////////////////////////////////////////////////////////////
    public void windowClosing(WindowEvent e)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowDeactivated
    ///////////////////////////////////////////////////////////////////////////////
    public void windowDeactivated(WindowEvent e)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowDeiconified
    ///////////////////////////////////////////////////////////////////////////////
    public void windowDeiconified(WindowEvent e)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowIconified
    ///////////////////////////////////////////////////////////////////////////////
    public void windowIconified(WindowEvent e)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......windowOpened
    ///////////////////////////////////////////////////////////////////////////////
    public void windowOpened(WindowEvent e)
    {

    }

    // ##################################################################################
    // BEGIN JOB MANAGER DELEGATION METHODS
    // ##################################################################################
    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobStarted
    // handle when a job starts
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobStarted(GJobManagerEvent e)
    {
        // have the dot in OSX be updated by a job
        if (gfNeedDotManagement == true)
        {
            // Root pane client property that marks the window as modified while a job runs. Any
            // stop, failure or completion clears it, so it does not count overlapping jobs.
            getRootPane().putClientProperty("windowModified", Boolean.TRUE);
        } // manage dot
        jobStarted(e);
    } // jm_jobStarted

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobStopped
    // handle when a job stops
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobStopped(GJobManagerEvent e)
    {
        if (gfNeedDotManagement == true)
        {
            getRootPane().putClientProperty("windowModified", Boolean.FALSE);
        } // manage dot
        jobStopped(e);
    } // jm_jobStopped

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobFailed
    // handle when a job fails
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobFailed(GJobManagerEvent e)
    {
        if (gfNeedDotManagement == true)
        {
            getRootPane().putClientProperty("windowModified", Boolean.FALSE);
        } // manage dot
        jobFailed(e);
    } // jm_jobFailed

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobCompleted
    // handle when the job completes
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobCompleted(GJobManagerEvent e)
    {
        if (gfNeedDotManagement == true)
        {
            getRootPane().putClientProperty("windowModified", Boolean.FALSE);
        } // manage dot
        jobCompleted(e);
    } // jm_jobCompleted

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_keyJobChanged
    // handle when the key job changed (or was deselected...)
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_keyJobChanged(GJobManagerEvent e)
    {
        keyJobChanged(e);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobCancelling
    // handle when a job is being cancelled
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobCancelling(GJobManagerEvent e)
    {
        jobCancelling(e);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobNeedsInput
    // handle when the job manager needs more input
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobNeedsInput(GJobManagerEvent e, GJobUserMessage message)
    {
        jobNeedsInput(e);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_jobHasMessage
    // handle when the job manager has a message
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_jobHasMessage(GJobManagerEvent e)
    {
        jobHasMessage(e);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ......jm_shuttingDown
    // handle when the job manager is shutting down
    ///////////////////////////////////////////////////////////////////////////////
    public void jm_shuttingDown(GJobManagerEvent e)
    {
        shuttingDown(e);
    } // jm_shuttingDown

    // ##################################################################################
    // END JOB MANAGER DELEGATION METHODS
    // ##################################################################################

    // ##################################################################################
    // BEGIN JOB MANAGER CALLBACKS
    // ##################################################################################
    public void jobStarted(GJobManagerEvent e)
    {
    }

    public void jobStopped(GJobManagerEvent e)
    {
    }

    public void jobFailed(GJobManagerEvent e)
    {
    }

    public void jobCompleted(GJobManagerEvent e)
    {
    }

    public void keyJobChanged(GJobManagerEvent e)
    {
    }

    public void jobCancelling(GJobManagerEvent e)
    {
    }

    public void jobNeedsInput(GJobManagerEvent e)
    {
    }

    public void jobHasMessage(GJobManagerEvent e)
    {
    }

    public void shuttingDown(GJobManagerEvent e)
    {
    }

    // ##################################################################################
    // END JOB MANAGER CALLBACKS
    // ##################################################################################

    // get a directory path
    public File getSavePath(String title, String defaultFileName)
    {
        File nFile = null;
        int returnVal = 0;

        // The macOS path returns a file path built from the chosen directory and name. The other
        // path returns a chosen directory and does not use title or defaultFileName. Both return
        // null on cancel.
        if (GLocalized.onMacOSX == true)
        {
            // use the native dialog
            FileDialog fd = new FileDialog(this, title);
            fd.setMode(FileDialog.SAVE);
            fd.setDirectory(System.getProperty("user.home"));
            fd.setFile(defaultFileName);
            fd.setVisible(true);

            String fName = fd.getFile();
            String fPath = fd.getDirectory();
            if (fName == null) return null;

            nFile = new File(fPath + System.getProperty("file.separator") + fName);
        }
        else
        {
            // use Java's builtin dialog
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            returnVal = chooser.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                nFile = chooser.getSelectedFile();
            } // if
        }

        return nFile;
    } // getSavePath

    public HashMap getFrameSettings()
    {
        return null;
    }

    /**
     * Enforces the minimum size by snapping back after a resize. The setSize below fires this
     * handler again, but the size then meets the minimum, so it stops. Example: with an 800x600
     * minimum, resizing to 640x700 snaps to 800x700.
     */
    public void componentResized(ComponentEvent e)
    {
        int width = getWidth();
        int height = getHeight();
        System.out.println("component resized...");
        HashMap settings = getFrameSettings();
        System.out.println("settings "+settings);
        if (settings == null) return;

        Integer minWidth = (Integer) settings.get(GFrame.MINIMUM_WIDTH);
        Integer minHeight = (Integer) settings.get(GFrame.MINIMUM_HEIGHT);
        
        System.out.println("min height : "+minHeight+" min width "+minWidth);
        boolean resize = false;
        // Same rule as show(): both keys must be present, or unboxing throws.
        if (width < minWidth)// check size...
        {
            resize = true;
            width = minWidth;
        } // ensure the minimum width

        if (height < minHeight)// check size...
        {
            resize = true;
            height = minHeight;
        } // ensure the minimum height

        if (resize == true)
        {
            setSize(width, height);
        } // adjust the window size

    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
    }

    public void componentHidden(ComponentEvent e)
    {
    }
} // class
