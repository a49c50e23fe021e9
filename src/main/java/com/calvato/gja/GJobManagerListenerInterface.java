package com.calvato.gja;


/**
 * GJobManager calls these methods one listener at a time, from a copy of its listener list, while
 * holding the manager's lock.
 */
public interface GJobManagerListenerInterface{
//client objects who want to know about events from jobmanager need to implement this interface!

/* ############## BEGIN EVENTS ################### */

/** the KEY JOB changed. */
public void jm_keyJobChanged(GJobManagerEvent e);

/** JM in tear-down. */
public void jm_shuttingDown(GJobManagerEvent e);

/** Job Manager is cancelling a JOB */
public void jm_jobCancelling(GJobManagerEvent e);

/** JOB has been started by the job manager. */
public void jm_jobStarted(GJobManagerEvent e);

/** JOB has been stopped. */
public void jm_jobStopped(GJobManagerEvent e);

/** JOB has failed! */
public void jm_jobFailed(GJobManagerEvent e);

/** JOB has been completed. */
public void jm_jobCompleted(GJobManagerEvent e);
    
/** JOB requires input. */
public void jm_jobNeedsInput(GJobManagerEvent e, GJobUserMessage userMessage);

/**
 * JOB has an information message that is going to be displayed
 (from the plugins) to the UI.
 */
public void jm_jobHasMessage(GJobManagerEvent e);


} //end interface
