/*
 * Displays a log's text in a read-only, line-numbered text area. setLog points the log at a new
 * queue, posts any text the log already holds, then starts a virtual thread that blocks on that
 * queue and hands batched text to the Swing event thread for appending. stopMonitoring ends that
 * thread, and setLog calls it first, so a panel has at most one reader running.
 */
package com.calvato.gideon.logviewer;

import com.calvato.gcore.GLog;
import com.calvato.gideon.core.GGideonPanelController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class GLogPanelController extends GGideonPanelController
{
   private RSyntaxTextArea messagesText = null;
   private LinkedBlockingQueue<String> queue = null;
   private Thread readerThread = null;
   private volatile boolean running = false;

   public GLogPanelController(GLog buf)
   {
      JPanel panel = new JPanel(new BorderLayout());

      messagesText = new RSyntaxTextArea();
      messagesText.setSyntaxEditingStyle("text/plain");
      messagesText.setEditable(false);
      messagesText.setCodeFoldingEnabled(false);
      messagesText.setAntiAliasingEnabled(true);
      messagesText.setHighlightCurrentLine(true);
      messagesText.setCurrentLineHighlightColor(new Color(220, 235, 252));
      messagesText.setFont(new Font("Menlo", Font.PLAIN, 12));

      RTextScrollPane scrollPane = new RTextScrollPane(messagesText);
      scrollPane.setLineNumbersEnabled(true);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      panel.add(scrollPane, BorderLayout.CENTER);

      setPanel(panel);

      if (buf != null)
         setLog(buf);
   }

   /**
    * Swaps in a new log: stops the previous reader, routes the log's messages
    * into a fresh queue and starts a reader thread that appends them to the viewer.
    */
   public void setLog(GLog daLog)
   {
      stopMonitoring();

      // The thread captures this local rather than the field, so it keeps draining its own queue
      // even after stopMonitoring clears the field.
      final LinkedBlockingQueue<String> readerQueue = new LinkedBlockingQueue<>();
      queue = readerQueue;
      daLog.setMessageQueue(queue);

      // Show any text the log already holds
      String existing = daLog.getNewMessageText();
      // Posted before the reader starts, so on the event thread this text lands ahead of any
      // queued message text.
      if ((existing != null) && (!existing.isEmpty()))
         SwingUtilities.invokeLater(() -> messagesText.append(existing));

      running = true;
      readerThread = Thread.ofVirtual().name("log-reader").start(() -> {
         // Coalesce: drain all pending messages and append in one append() call
         // to minimize JTextArea relayout
         StringBuilder batch = new StringBuilder();
         while (running) {
            try {
               // take blocks until one message arrives, then poll drains whatever else is waiting
               // without blocking; three pending messages thus become one append.
               batch.append(readerQueue.take());
               String more;
               while ((more = readerQueue.poll()) != null)
                  batch.append(more);
               final String text = batch.toString();
               batch.setLength(0);
               SwingUtilities.invokeLater(() -> messagesText.append(text));
            }
            catch (InterruptedException ex) {
               // The interrupt from stopMonitoring ends a blocked take; clearing running alone
               // would only take effect after the next message.
               break;
            }
         }
      });
   }

   /** Does nothing; reading starts in setLog(). */
   public void startMonitoring()
   {
   }

   public void stopMonitoring()
   {
      // running is volatile so the reader thread sees the change on its next loop check.
      running = false;
      if (readerThread != null) {
         readerThread.interrupt();
         readerThread = null;
      }
      queue = null;
   }
}
