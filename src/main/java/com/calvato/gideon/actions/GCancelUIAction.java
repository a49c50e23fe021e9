/*
 * Cancels the job manager's key job, and keeps its own enabled state in step with job-manager
 * events. It starts disabled and registers itself as a status listener when setJobManager is
 * called. It turns on whenever a job starts. After a job stops, completes, fails or begins
 * cancelling, it stays enabled only while the manager still reports running jobs.
 */
package com.calvato.gideon.actions;

import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GJobManagerListenerInterface;
import com.calvato.gja.GJobUserMessage;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Controller for Cancel.
 * 
 */

public class GCancelUIAction extends GUIAction implements GJobManagerListenerInterface {

	private GJobManager cancelJobManager;
	
	public GCancelUIAction(String theActionName, Icon icon, int actionCode) {
		super(theActionName, icon, actionCode);
		
		setEnabled(false);
	}

	/**
	 * Must be called before actionPerformed or any event arrives, because cancelJobManager stays
	 * null until then; each call adds this action as a listener.
	 */
	public void setJobManager(GJobManager jm) {
		cancelJobManager = jm;
		cancelJobManager.addStatusListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		cancelJobManager.stopKeyJob();
	}

	@Override
	public void jm_jobStarted(GJobManagerEvent e) {
		setEnabled(true);
	}

	/**
	 * Stopped, completed, cancelling and failed events disable the action only when no other job
	 * of the manager is still running.
	 */
	@Override
	public void jm_jobStopped(GJobManagerEvent e) {
		setEnabled(cancelJobManager.hasRunningJobs());
	}

	@Override
	public void jm_jobCompleted(GJobManagerEvent e) {
		setEnabled(cancelJobManager.hasRunningJobs());
	}

	@Override
	public void jm_jobCancelling(GJobManagerEvent e) {
		setEnabled(cancelJobManager.hasRunningJobs());
	}

	@Override
	public void jm_jobFailed(GJobManagerEvent e) {
		setEnabled(cancelJobManager.hasRunningJobs());
	}

	@Override
	public void jm_jobNeedsInput(GJobManagerEvent e, GJobUserMessage m) {
	}

	@Override
	public void jm_jobHasMessage(GJobManagerEvent e) {
	}

	@Override
	public void jm_keyJobChanged(GJobManagerEvent e) {
	}

	@Override
	public void jm_shuttingDown(GJobManagerEvent e) {
	}
	
	/**
	 * Opts out of item validation, so only the job events above set the enabled state.
	 */
	@Override
	public boolean shouldValidateItem() {
		return false;
	}	

}
