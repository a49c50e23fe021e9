/*
 * Shows one window with a tab per named log, each tab pairing a stats column for its connection
 * with a live log view. The single instance is built on first use by the static helpers; it loads
 * the logs GLogManager already holds and then listens for new ones, building or updating tabs on
 * the Swing event thread. A connection attached later by key fills that tab's stats, and a
 * two-second timer refreshes all tabs while the window is visible. Closing only hides the window,
 * so tabs and readers remain for the next toggle or showForLog.
 */
package com.calvato.gideon.logviewer;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionStats;
import com.calvato.gcore.GLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class GLogWindow extends JFrame implements GLogManager.Listener
{
   /**
    * Created lazily on the first shared() call, under the class lock.
    */
   private static GLogWindow instance;

   private final JTabbedPane tabbedPane;
   /**
    * Keyed by log name in tab creation order; logAdded and registerConnection change it only
    * inside event-thread tasks.
    */
   private final Map<String, ConnectionTab> tabs = new LinkedHashMap<>();
   private Timer refreshTimer;

   private GLogWindow()
   {
      super("Connections");
      setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      setSize(750, 400);

      tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      getContentPane().add(tabbedPane, BorderLayout.CENTER);

      // Pick up any logs already registered
      for (Map.Entry<String, GLog> entry : GLogManager.shared().getLogs().entrySet())
         logAdded(entry.getKey(), entry.getValue());

      // The existing logs above went through logAdded, which only posts the tab creation, so those
      // tabs appear after the constructor returns; registering here makes later logs arrive the
      // same way.
      GLogManager.shared().addListener(this);

      // Periodic refresh of every tab's stats, regardless of selected tab
      refreshTimer = new Timer(2000, e -> refreshStats());
      // A Swing timer fires on the event thread, where the labels may be touched; it is started
      // and stopped in setVisible rather than here.
      refreshTimer.setRepeats(true);
   }

   @Override
   public void setVisible(boolean visible) {
      // Stats update only while the window is shown; the isRunning check avoids restarting an
      // active timer when setVisible(true) repeats.
      if (visible) {
         if (!refreshTimer.isRunning())
            refreshTimer.start();
      }
      else {
         refreshTimer.stop();
      }
      super.setVisible(visible);
   }

   /**
    * Synchronized so concurrent first calls from different threads still create a single window.
    */
   public static synchronized GLogWindow shared()
   {
      if (instance == null)
         instance = new GLogWindow();
      return instance;
   }

   public static void toggle()
   {
      GLogWindow w = shared();
      w.setVisible(!w.isVisible());
      if (w.isVisible())
         w.toFront();
   }

   public static void showForLog(String key)
   {
      GLogWindow w = shared();
      w.setVisible(true);
      w.toFront();
      // A tab exists only after its logAdded task has run on the event thread, so for a log
      // registered just before this call the lookup can miss and the current selection stays.
      ConnectionTab tab = w.tabs.get(key);
      if (tab != null) {
         int index = w.tabbedPane.indexOfComponent(tab.splitPane);
         if (index >= 0)
            w.tabbedPane.setSelectedIndex(index);
      }
   }

   /** Attaches a connection to the tab for the given key so its stats can be shown. */
   public static void registerConnection(String key, GConnection conn)
   {
      GLogWindow w = shared();
      // Deferred to the event thread, where it queues behind any earlier logAdded task for the
      // same key; an unknown key is ignored and the connection is not kept.
      SwingUtilities.invokeLater(() -> {
         ConnectionTab tab = w.tabs.get(key);
         if (tab != null) {
            tab.connection = conn;
            tab.refreshStats();
         }
      });
   }

   // ---- GLogManager.Listener ----------------------------------------------------------

   @Override
   public void logAdded(String key, GLog log)
   {
      SwingUtilities.invokeLater(() -> {
         // A key seen before keeps its tab and only switches the log panel to the new log, which
         // restarts its reader.
         if (tabs.containsKey(key)) {
            tabs.get(key).logPanel.setLog(log);
            tabs.get(key).logPanel.startMonitoring();
            return;
         }

         ConnectionTab tab = new ConnectionTab(log);
         tabs.put(key, tab);
         tabbedPane.addTab(key, tab.splitPane);
         // A new tab becomes selected: adding a third log selects index 2.
         tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
      });
   }

   // ---- Refresh -------------------------------------------------------------------

   private void refreshStats()
   {
      // Covers every tab, not only the selected one, so switching tabs shows current values.
      for (ConnectionTab tab : tabs.values())
         tab.refreshStats();
   }

   // =====================================================================
   // ConnectionTab — nested class holding per-connection panel + stats labels
   // =====================================================================

   private static class ConnectionTab {

      /**
       * Stays null until registerConnection fills it, and refreshStats does nothing until then.
       */
      GConnection      connection;
      GLogPanelController logPanel;
      JSplitPane       splitPane;

      JLabel protocolLabel;
      JLabel hostnameLabel;
      JLabel portLabel;
      JLabel connectedLabel;
      JLabel warpListLabel;
      JLabel mtimeLabel;
      JLabel lastMtimeLabel;

      ConnectionTab(GLog log)
      {
         logPanel = new GLogPanelController(log);
         logPanel.startMonitoring();

         JPanel statsPanel = buildStatsPanel();

         JPanel logWrapper = logPanel.getPanel();
         splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, statsPanel, logWrapper);
         // The stats column starts 200 pixels wide; its minimum width of 180 from buildStatsPanel
         // limits dragging the divider further left.
         splitPane.setDividerLocation(200);
         splitPane.setContinuousLayout(true);
         splitPane.setBorder(BorderFactory.createEmptyBorder());
      }

      /**
       * Lays out a two-column grid: names right-aligned in column 0, values in column 1 taking the
       * spare width, rows 0 to 3 for connection details, a full-width separator at row 4, rows 5
       * to 7 for protocol checks and glue at row 8.
       */
      private JPanel buildStatsPanel()
      {
         JPanel panel = new JPanel(new GridBagLayout());
         panel.setBorder(new EmptyBorder(12, 12, 12, 8));
         panel.setMinimumSize(new Dimension(180, 0));

         GridBagConstraints lbl = new GridBagConstraints();
         lbl.gridx   = 0;
         lbl.anchor  = GridBagConstraints.EAST;
         lbl.insets  = new Insets(2, 0, 2, 6);

         GridBagConstraints val = new GridBagConstraints();
         val.gridx   = 1;
         val.anchor  = GridBagConstraints.WEST;
         val.fill    = GridBagConstraints.HORIZONTAL;
         val.weightx = 1;
         val.insets  = new Insets(2, 0, 2, 0);

         int row = 0;
         lbl.gridy = row; val.gridy = row; panel.add(label("Protocol"),  lbl);
         protocolLabel  = value("—"); panel.add(protocolLabel,  val); row++;
         lbl.gridy = row; val.gridy = row; panel.add(label("Host"),      lbl);
         hostnameLabel  = value("—"); panel.add(hostnameLabel,  val); row++;
         lbl.gridy = row; val.gridy = row; panel.add(label("Port"),      lbl);
         portLabel      = value("—"); panel.add(portLabel,      val); row++;
         lbl.gridy = row; val.gridy = row; panel.add(label("Uptime"),    lbl);
         connectedLabel = value("—"); panel.add(connectedLabel, val); row++;

         // Separator
         JSeparator sep = new JSeparator();
         GridBagConstraints sepC = new GridBagConstraints();
         sepC.gridx      = 0; sepC.gridy = row++;
         sepC.gridwidth  = 2;
         sepC.fill       = GridBagConstraints.HORIZONTAL;
         sepC.insets     = new Insets(6, 0, 6, 0);
         panel.add(sep, sepC);

         lbl.gridy = row; val.gridy = row; panel.add(label("Warp List"),  lbl);
         warpListLabel  = value("—"); panel.add(warpListLabel, val); row++;
         lbl.gridy = row; val.gridy = row; panel.add(label("Mtime"),      lbl);
         mtimeLabel     = value("—"); panel.add(mtimeLabel,    val); row++;
         lbl.gridy = row; val.gridy = row; panel.add(label("Last Mtime"), lbl);
         lastMtimeLabel = value("—"); panel.add(lastMtimeLabel, val); row++;

         // Push everything to the top
         GridBagConstraints filler = new GridBagConstraints();
         filler.gridx = 0; filler.gridy = row; filler.weighty = 1;
         panel.add(Box.createGlue(), filler);

         return panel;
      }

      void refreshStats()
      {
         // Until a connection is attached every value label keeps its dash.
         if (connection == null) return;
         GConnectionStats stats = connection.getStats();

         protocolLabel.setText(stats.getProtocol());
         hostnameLabel.setText(stats.getHostname().isEmpty() ? "—" : stats.getHostname());
         // A port of zero or less is shown as Default.
         portLabel.setText(stats.getPort() > 0 ? String.valueOf(stats.getPort()) : "Default");

         if (stats.getConnectedSince() > 0) {
            // Elapsed whole seconds since connect: a connection made 3,725,000 ms ago gives 3725.
            long sec = (System.currentTimeMillis() - stats.getConnectedSince()) / 1000L;
            connectedLabel.setText(formatDuration(sec));
         }
         else {
            connectedLabel.setText("—");
         }

         if (stats.isWarpListChecked()) {
            warpListLabel.setText(stats.isWarpListSupported() ? "Yes" : "No");
            // Supported checks are shown in green; unsupported ones return to the look-and-feel
            // label color.
            warpListLabel.setForeground(stats.isWarpListSupported() ? new Color(0, 140, 0) : UIManager.getColor("Label.foreground"));
         }
         else {
            warpListLabel.setText("—");
         }

         if (stats.isMtimeChecked()) {
            mtimeLabel.setText(stats.isMtimeSupported() ? "Yes" : "No");
            mtimeLabel.setForeground(stats.isMtimeSupported() ? new Color(0, 140, 0) : UIManager.getColor("Label.foreground"));
         }
         else {
            mtimeLabel.setText("—");
         }

         String resp = stats.getLastMtimeResponse();
         lastMtimeLabel.setText((resp == null || resp.isEmpty()) ? "—" : resp);
      }

      private static JLabel label(String text)
      {
         JLabel l = new JLabel(text);
         l.setFont(l.getFont().deriveFont(Font.BOLD, 11f));
         // Falls back to gray when the look and feel defines no disabled label color.
         l.setForeground(UIManager.getColor("Label.disabledForeground") != null
                 ? UIManager.getColor("Label.disabledForeground") : Color.GRAY);
         return l;
      }

      private static JLabel value(String text)
      {
         JLabel l = new JLabel(text);
         l.setFont(l.getFont().deriveFont(11f));
         return l;
      }

      /**
       * Picks the two largest units: 45 gives 45s, 125 gives 2m 5s, and 3725 gives 62 minutes,
       * which becomes 1h 2m with the seconds dropped.
       */
      private static String formatDuration(long seconds)
      {
         if (seconds < 60)
            return seconds + "s";
         long min = seconds / 60;
         long sec = seconds % 60;
         if (min < 60)
            return min + "m " + sec + "s";
         long hr = min / 60;
         min = min % 60;
         return hr + "h " + min + "m";
      }
   }
}
