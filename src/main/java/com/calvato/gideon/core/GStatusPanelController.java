/*
 * Builds a one-row status strip (a label plus a mini progress bar inside a CardLayout panel),
 * registers with a job manager and turns its events into text, icons and progress. When a key job
 * changes on a queue other than the transfer queue, a repeating one-second Swing timer starts, and
 * each tick lands in actionPerformed, which polls the task queue's key job and redraws.
 * Completion, failure, cancelling and shutdown stop that timer. resetToDefaults returns the strip
 * to idle. Jobs that need input open modal dialogs owned by the panel's window.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.fileexistsdialog.GFileExistsDialog;
import com.calvato.gideon.fileexistsdialog.GUnreadableFilesDialog;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GJobManagerListenerInterface;
import com.calvato.gja.GJobStatus;
import com.calvato.gja.GJobUserMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Serves as both the job-manager listener and the ActionListener of its own update timer, so every
 * timer tick calls actionPerformed with the timer's event.
 */
public class GStatusPanelController extends GGideonPanelController implements GJobManagerListenerInterface,
      ActionListener {

   private JLabel statusField = null;
   private JProgressBar progressBar = null;
   /**
    * Null until the first key-job change. It is replaced on every later key-job change and stopped
    * by completion, failure, cancel and shutdown.
    */
   private Timer gscUpdateTimer = null;
   private GJobManager gscJobManager = null;
   /**
    * Read only by resetToDefaults to pick the idle icon, so a change becomes visible at the next
    * reset.
    */
   private boolean isSecureRemote = false;

   public GStatusPanelController(GJobManager jobManagerToWatch) {

      // The strip is fixed at 545 by 24 pixels, and the 2-pixel first-row value doubles as the top
      // and bottom border inset.
      final int pFIXED_WIDTH = 545;
      final int pFIRST_ROW = 2;
      final int pROW_HEIGHT = 24;
      final int pRIGHT_PADDING = 8;
      final int pLEFT_PADDING = 7;

      JPanel thePanel = null;

      // Fails at construction because listener registration and every callback dereference the
      // manager.
      if (jobManagerToWatch == null) {
         throw new NullPointerException("GStatusPanelController : null job manager provided in constructor");
      }

      gscJobManager = jobManagerToWatch;

      /* Create Panel Objects */
      JPanel pPanel = new JPanel(new CardLayout());

      /* BUILD STATUS PANEL */
      thePanel = new JPanel(new BorderLayout(8, 0));
      thePanel.setBorder(BorderFactory.createEmptyBorder(pFIRST_ROW, pLEFT_PADDING, pFIRST_ROW, pRIGHT_PADDING));
      thePanel.setPreferredSize(new Dimension(pFIXED_WIDTH, pROW_HEIGHT));
      thePanel.setMinimumSize(new Dimension(pFIXED_WIDTH, pROW_HEIGHT));

      /* Assemble Status Panel */
      statusField = new JLabel("Downloading folder ");
      statusField.setFont(new Font("Lucida Grande", Font.PLAIN, 12));

      progressBar = new JProgressBar();
      progressBar.putClientProperty("JComponent.sizeVariant", "mini");
      progressBar.setFocusable(false);
      progressBar.setPreferredSize(new Dimension(126, 6));
      progressBar.setMaximumSize(new Dimension(126, 6));

      // A GridBagLayout holding one component with default constraints keeps the 126x6 bar at its
      // preferred size and centred, instead of letting BorderLayout.EAST stretch it to the row
      // height.
      JPanel progressWrapper = new JPanel(new GridBagLayout());
      progressWrapper.setOpaque(false);
      progressWrapper.add(progressBar);

      thePanel.add(statusField, BorderLayout.CENTER);
      thePanel.add(progressWrapper, BorderLayout.EAST);

      // The card name must match the one switchToStatus shows.
      pPanel.add(thePanel, "status");

      gscJobManager.addStatusListener(this);
      progressBar.setMinimum(0);

      // Must come before switchToStatus, which reads the CardLayout back through getPanel.
      this.setPanel(pPanel);

      // Replaces the placeholder label text set above with the idle text and icon.
      resetToDefaults();
      switchToStatus();
   }



   private void switchToStatus() {

      CardLayout cLay = (CardLayout) this.getPanel().getLayout();
      cLay.show(getPanel(), "status");
   }



   @Override
   public void jm_jobStarted(GJobManagerEvent e) {

   }



   @Override
   public void jm_keyJobChanged(GJobManagerEvent e) {

      // Key-job changes on the transfer queue neither change the label nor start polling.
      if (e.getJobDescription().getParentQueue() == gscJobManager.getTransferQueue()) {
         return;
      }

      int keyType = e.getJobDescription().getJobType();

      // Job types 11 and 13 do not drive the status display
      if (keyType == 11 || keyType == 13) {
         return;
      }

      // Shows the parent queue's current key job rather than the event's own job.
      final GJobDescription jd = e.getJobDescription().getParentQueue().getKeyJob();

      statusField.setText(jd.getName());
      // Stays indeterminate until a timer tick supplies real counts.
      progressBar.setIndeterminate(true);
      statusField.setIcon(GLocalized.TASK_RUNNING_ICON);

      progressBar.setValue(0);

      /*
       * Create and activate update timer
       */
      if (gscUpdateTimer != null) {
         gscUpdateTimer.stop();
      }
      gscUpdateTimer = new Timer(1000, this);
      gscUpdateTimer.setRepeats(true);
      gscUpdateTimer.start();
   }



   @Override
   public void jm_jobCompleted(GJobManagerEvent e) {

      // When both queues are idle, polling ends and the strip resets. Otherwise the display
      // refreshes at once through actionPerformed, which ignores its argument.
      if (gscJobManager.getTaskQueue().getKeyJob() == null
            && gscJobManager.getTransferQueue().getKeyJob() == null) {
         if (gscUpdateTimer != null) {
            gscUpdateTimer.stop();
         }
         resetToDefaults();
      } else {
         actionPerformed(null);
      }
   }



   @Override
   public void jm_jobStopped(GJobManagerEvent e) {

      // Only the display is reset. A running timer keeps ticking and either redraws from the task
      // queue's key job or returns early when there is none.
      resetToDefaults();
   }



   @Override
   public void jm_jobFailed(GJobManagerEvent e) {

      String errorMsg;

      // Stopped first so a later tick cannot overwrite the error text set below.
      if (gscUpdateTimer != null) {
         gscUpdateTimer.stop();
      }

      GJobDescription jd = e.getJobDescription();
      GFileItem targetFile = jd.getTargetFile();

      int jType = jd.getJobType();

      // Job types 1 (upload) and 0 (download) are transfers
      boolean isTransfer = (jType == GJobDescription.UPLOAD_JOB_TYPE || jType == GJobDescription.DOWNLOAD_JOB_TYPE);

      if (!isTransfer) {
         statusField.setIcon(GLocalized.TASK_ERROR_ICON);
         progressBar.setIndeterminate(false);

         // Picks the failure text by job type: 2 names the target file when it has one, 3 and 7
         // get fixed messages, and any other type gets a generic one.
         switch (jType) {
            case 2:
               statusField.setText("Deletion of \"" + (targetFile != null ? targetFile.getName() : "")
                     + "\" has failed.");
               break;
            case 3:
               statusField.setText("Permission change has failed.");
               break;
            case 7:
               statusField.setText("Login has failed.");
               break;
            default:
               statusField.setText("Operation failed.");
               break;
         }
      }

      // The errored job is cleared for both transfers and other jobs, before any dialog opens.
      gscJobManager.clearErroredJob();
      // Transfer failures go straight back to idle. Other failures show a modal dialog with the
      // exception's message, or "An error occurred." when the status or its exception is null.
      if (isTransfer) {
         resetToDefaults();
      } else {
         errorMsg = "An error occurred.";

         if (jd.getJobStatus() != null
               && jd.getJobStatus().getException() != null) {
            errorMsg = jd.getJobStatus().getException().getMessage();
         }

         javax.swing.JOptionPane.showMessageDialog(
               (javax.swing.JFrame) this.getPanel().getTopLevelAncestor(),
               errorMsg, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
      }
   }



   @Override
   public void jm_jobCancelling(GJobManagerEvent e) {

      if (gscUpdateTimer != null) {
         gscUpdateTimer.stop();
      }

      // The bar goes indeterminate and its percentage string is cleared, so no stale value shows
      // while cancelling.
      statusField.setText(GLocalized.CANCELLING);
      progressBar.setIndeterminate(true);

      progressBar.setValue(0);
      progressBar.setString("");
      progressBar.setStringPainted(false);
   }



   @Override
   public void jm_shuttingDown(GJobManagerEvent e) {

      // A tick already queued is still caught by the isShuttingDown check in actionPerformed.
      if (gscUpdateTimer != null) {
         gscUpdateTimer.stop();
      }
   }



   @Override
   public void jm_jobNeedsInput(GJobManagerEvent e, GJobUserMessage m) {

      System.out.println("GStatusPanelController : Job Needs Input");
      // Unreadable-file messages get their own dialog, and every other message type opens the
      // file-exists dialog. Both are parented to the panel's top-level window.
      if (m.getType() == GJobUserMessage.TYPE_UNREADABLE) {
         GUnreadableFilesDialog.showDialog((JFrame) this.getPanel().getTopLevelAncestor(), m);
      } else {
         GFileExistsDialog fileExistsDialog = new GFileExistsDialog((JFrame) this.getPanel().getTopLevelAncestor());
         fileExistsDialog.show(m);
      }
      System.out.println("GStatusPanelController : Job Needs Input Returning");
   }



   @Override
   public void jm_jobHasMessage(GJobManagerEvent e) {

   }



   @Override
   public void actionPerformed(ActionEvent e) {

      String actionString = null;
      GJobDescription jd = null;

      // Redraws nothing once the manager reports it is shutting down.
      if (gscJobManager.isShuttingDown()) {
         return;
      }

      // Without a key job there is nothing to report.
      if ((jd = gscJobManager.getTaskQueue().getKeyJob()) == null) {
         return;
      }

      int jobType = jd.getJobType();
      GFileItem targetFile = jd.getTargetFile();
      GJobStatus so = jd.getJobStatus();
      int state = so.getState();

      if (so == null) {
         throw new NullPointerException("GStatusPanelController : Status Object is Null");
      }

      // State 6: job complete
      if (state == 6) {
         // Resetting and stopping the timer makes this the last tick for a finished job.
         resetToDefaults();
         if (gscUpdateTimer != null) {
            gscUpdateTimer.stop();
         }
         return;
      }

      // Set icons to preparing (1) or running (2) icons based on data state; 7 is cancelling.
      if (state == 2) {
         statusField.setIcon(GLocalized.TASK_RUNNING_ICON);
      } else if (state == 1) {
         statusField.setIcon(GLocalized.TASK_PREPARING_ICON);
      } else if (state == 7) {
         statusField.setIcon(GLocalized.TASK_PREPARING_ICON);
         statusField.setText("Cancelling...");
         return;
      }

      // Types the switch does not list leave the label and bar as the icon step left them.
      switch (jobType) {
         case 0:
         case 1: {

            String descString;

            if (jobType == 1) {
               actionString = GLocalized.UPLOADING;
               descString = "Upload";
            } else {
               actionString = GLocalized.DOWNLOADING;
               descString = "Download";
            }

            // With prerequisites, the preparing state shows folder and file counts. The running
            // state shows the active prerequisite's byte progress, or aggregate item counts when
            // none is active.
            if (jd.getHasPrerequisites()) {

               if (so.getState() == GJobStatus.STATE_PREPARING) {
                  statusField.setText(GLocalized.PREPARING + " " + descString + " \""
                        + targetFile.getName() + "\" ( " + so.getTotalFolderCount() + " folders ; "
                        + so.getTotalFileCount() + " files )");
               } else if (so.getState() == GJobStatus.STATE_RUNNING) {

                  GJobDescription kJob = so.getActivePrerequisite();

                  if (kJob != null) {
                     populateStatusForTransfer(kJob.getTargetFile(), so, actionString, jd);
                  } else {
                     statusField.setText(actionString + " \""
                           + targetFile.getName() + "\" ( " + so.getTotalFolderCount() + " folders ; "
                           + so.getTotalFileCount() + " files )");
                     progressBar.setIndeterminate(false);
                     // This is count-based progress, not byte-based. For example, a total of 40
                     // and 10 processed gives a bar at 25%.
                     progressBar.setMaximum((int) so.getTotalCount());
                     progressBar.setValue((int) so.getTotalProcessedCount());
                  }
               }
            } else {
               populateStatusForTransfer(targetFile, so, actionString, jd);
            }
            break;
         }
         case 2: {
            // Deletion and permission jobs update only when they have prerequisites. Otherwise the
            // label keeps its earlier text.
            if (jd.getHasPrerequisites()) {
               if (state == 1) {
                  statusField.setText("Preparing to "
                        + GLocalized.DELETE_JOB_TYPE + " \"" + targetFile.getName()
                        + "\" ( " + so.getTotalFolderCount() + " folders ; " + so.getTotalFileCount() + " files )");
               } else if (state == 2) {
                  statusField.setText("Deleting \""
                        + targetFile.getName() + "\" ( " + so.getTotalFolderCount() + " folders ; "
                        + so.getTotalFileCount() + " files )");
                  progressBar.setIndeterminate(false);
                  progressBar.setMaximum((int) so.getTotalCount());
                  progressBar.setValue((int) so.getTotalProcessedCount());
               }
            }
            break;
         }
         case 3: {
            if (jd.getHasPrerequisites()) {
               if (state == 1) {
                  statusField.setText("Preparing to "
                        + GLocalized.CHMOD_JOB_TYPE + " \"" + targetFile.getName() + "\" ( "
                        + so.getTotalFolderCount() + " folders ; " + so.getTotalFileCount() + " files )");
               } else if (state == 2) {
                  statusField.setText("Changing Permissions of \""
                        + targetFile.getName() + "\" ( "
                        + so.getTotalFolderCount() + " folders ; " + so.getTotalFileCount() + " files )");
                  progressBar.setIndeterminate(false);
                  progressBar.setMaximum((int) so.getTotalCount());
                  progressBar.setValue((int) so.getTotalProcessedCount());
               }
            }
            break;
         }
      }

   }



   /**
    * setIsSecureRemoteHost - Sets a flag if this panel is being used on a
    * secure connection, in which case the idle icon is variant.
    */
   public void setIsSecureRemoteHost(boolean secureRemote) {

      isSecureRemote = secureRemote;
   }



   /**
    * Shows idle text, picks the secure or queued icon from isSecureRemote, and empties the bar.
    * Called from construction, completion, stop, transfer failure and the job-complete tick.
    */
   private void resetToDefaults() {

      statusField.setText(GLocalized.IDLE);

      if (isSecureRemote) {
         statusField.setIcon(GLocalized.SECURE_ICON);
      } else {
         statusField.setIcon(GLocalized.TASK_QUEUED_ICON);
      }

      progressBar.setIndeterminate(false);
      progressBar.setString("");
      progressBar.setStringPainted(false);

      progressBar.setValue(0);
   }



   /**
    * Shows byte progress of tFile, transfer speed and the enclosing job's name, with pJD the key
    * job and so its status. Secured jobs show only an indeterminate bar and the name.
    */
   private void populateStatusForTransfer(GFileItem tFile, GJobStatus so, String opString, GJobDescription pJD) {

      long bytesSecond = 0;
      double pComplete;
      int rawFileSize = 0;
      int bytesTransferred = 0;
      boolean secureTransfer = false;

      secureTransfer = pJD.isSecuredJob();

      if (secureTransfer) {
         progressBar.setIndeterminate(true);
      } else {
         // Scales sizes so both fit in an int. A file up to Integer.MAX_VALUE bytes gets divisor
         // 1. A 5,000,000,000-byte file gets 5,000,000,000 / 2,147,483,647 = 2, plus 1, so 3,
         // giving a maximum of 1,666,666,666. With 3,000,000,000 bytes sent, the value is
         // 1,000,000,000, which is 60%.
         long divisor = tFile.getRawSize() / Integer.MAX_VALUE + 1;
         rawFileSize = (int) (tFile.getRawSize() / divisor);
         bytesTransferred = (int) (so.getBytesTransferred() / divisor);

         progressBar.setMaximum(rawFileSize);
         progressBar.setValue(bytesTransferred);
         progressBar.setStringPainted(true);
      }

      long secondsPassed = so.getSecondsSinceStart();

      // Avoids division by zero during the first second after start.
      if (secondsPassed == 0) {
         bytesSecond = 0;
      } else {
         bytesSecond = so.getBytesTransferred() / secondsPassed;
      }

      // Divides by 1000, not 1024. For example, 250,000 bytes in 5 seconds gives 50,000 bytes per
      // second, shown as 50.0 k/s.
      double kPerSecond = (double) bytesSecond
            / (double) 1000;

      StringBuilder theBuffer = new StringBuilder(opString + " \"" + tFile.getName() + "\"");

      // Only when the key job has more than one prerequisite does the text add the enclosing job's
      // target name.
      if (pJD.getPrerequisiteCount() > 1) {
         int index = 0;
         int count = pJD.getPrerequisiteCount();
         String pName = pJD.getTargetFile().getName();
         theBuffer.append(" (contained in \"" + pName + "\")");
      }

      if (!secureTransfer) {
         theBuffer.append(" at " + kPerSecond + " k/s.");
      }

      statusField.setText(theBuffer.toString());

      if (!secureTransfer) {
         // Reads the percentage back from the bar's own value and maximum, set above, and
         // truncates it. For example, 0.607 becomes "60%".
         pComplete = (double) ((double) progressBar.getPercentComplete() * 100.0);
         progressBar.setString(Integer.valueOf((int) pComplete).toString() + "%");
      }
   }

}
