/*
 * Implements the job manager listener callbacks with empty bodies. A subclass overrides only the
 * events it handles and ignores the rest.
 */
package com.calvato.gja;

public class GAbstractJobManagerListener implements GJobManagerListenerInterface
{
	public void jm_keyJobChanged(GJobManagerEvent event)
	{
	}

	public void jm_shuttingDown(GJobManagerEvent event)
	{
	}

	public void jm_jobCancelling(GJobManagerEvent event)
	{
	}

	public void jm_jobStarted(GJobManagerEvent event)
	{
	}

	public void jm_jobStopped(GJobManagerEvent event)
	{
	}

	public void jm_jobFailed(GJobManagerEvent event)
	{
	}

	public void jm_jobCompleted(GJobManagerEvent event)
	{
	}

	public void jm_jobNeedsInput(GJobManagerEvent event, GJobUserMessage m)
	{
	}

	public void jm_jobHasMessage(GJobManagerEvent event)
	{
	}
}
