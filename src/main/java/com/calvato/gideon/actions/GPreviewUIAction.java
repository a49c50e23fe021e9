/*
 * Opens each selected file in the key browser for viewing and skips directories. Local image files
 * go to a preview window. Remote image files are first downloaded into a temporary file, and any
 * other file opens in an editor window. For a remote image, a download job is queued on the
 * browser's job manager together with a listener. When that exact job completes, the listener
 * opens the preview; when it fails, it deletes the temporary file. In both cases it removes
 * itself.
 */
package com.calvato.gideon.actions;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GTemporaryFileItem;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GValidationInterface;
import com.calvato.gideon.widgets.GPreviewWindow;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Controller for Preview.
 * 
 */

public class GPreviewUIAction extends GUIAction implements GValidationInterface {

	public GPreviewUIAction(String theActionName, Icon icon) {
		super(theActionName, icon, 36);
	}

	public void actionPerformed(ActionEvent e) {
		GFrameManager theManager = getSharedGFrameManager();
		GFrame keyWindow = theManager.getKeyWindow();
		GBrowserPanelController brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
		GFileItem[] selectedFiles = null;
		GEditorWindow nEditorWindow = null;
		GFileItem cFI = null;
		int length = 0;

		selectedFiles = brw.getSelection();
		if (Array.getLength(selectedFiles) == 0) {
			JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
			return;
		}

		length = Array.getLength(selectedFiles);
		// Each file gets its own window: selecting three images opens three previews, and remote
		// ones appear only as their downloads finish.
		for (int i = 0; i < length; i++) {
			cFI = (GFileItem) Array.get(selectedFiles, i);

			if (!cFI.getIsDir()) {
				if (cFI.isGraphicsFile()) {
					if (cFI.getIsFileLocal()) {
						GPreviewWindow nPreviewWindow = new GPreviewWindow(getSharedGFrameManager(), brw);
						nPreviewWindow.show(cFI);
					} else {

						downloadAndPreview(cFI, brw);
					}
				} else {
					nEditorWindow = new GEditorWindow(getSharedGFrameManager());
					nEditorWindow.show(cFI);
				}
			}
		}
	}

	private void downloadAndPreview(GFileItem fItem, GBrowserPanelController brw) {
		// The temporary file keeps the remote file's extension.
		GTemporaryFileItem tempFile = new GTemporaryFileItem(fItem.getFileNameExtension());
		String name = GLocalized.DOWNLOAD_JOB_TYPE + " \"" + fItem.getName() + "\"";
		GJobDescription downloadJob = new GJobDescription(GJobDescription.DOWNLOAD_JOB_TYPE, fItem.getConnection(), name);
		downloadJob.setTargetFile(fItem);
		downloadJob.setSourceFile(tempFile);
		downloadJob.addProperty("TRANSFERMODE_JOB_PROP", 2);
		GJobManager jm = brw.getJobManager();

		GAbstractJobManagerListener listener = new GAbstractJobManagerListener() {
			public void jm_jobCompleted(GJobManagerEvent e) {
				// Events for any other job are ignored by comparing the job description by
				// identity.
				if (e.getJobDescription() != downloadJob) {
					return;
				}
				// Unregistering first makes the listener one-shot, so a later event cannot open a
				// second preview.
				jm.removeStatusListener(this);
				GPreviewWindow nPreviewWindow = new GPreviewWindow(GUIAction.getSharedGFrameManager(), brw);
				nPreviewWindow.showDownloaded(fItem, tempFile);
			}

			public void jm_jobFailed(GJobManagerEvent e) {
				if (e.getJobDescription() != downloadJob) {
					return;
				}
				jm.removeStatusListener(this);
				// On failure no preview opens, and the temporary file is deleted.
				tempFile.delete();
			}
		};

		downloadJob.setOriginator(listener);

		// The listener is registered before the job is queued and started, so a completion event
		// fired right away still reaches it.
		jm.addStatusListener(listener);
		brw.queueAndStartJob(downloadJob);
	}
}
