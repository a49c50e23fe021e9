/*
 * Deletes the job's target. For a directory on a connection with the "warp-list" capability, one
 * fastDelete call on the path removes the whole tree, and the item is detached from its parent.
 * Any other directory is expanded by the recursive base class, and each item is deleted in
 * recursiveProcessJobDescription, children before parents. Plain files are not preprocessed.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GLogMessage;

public class GDeleteJobPlugin extends GRecursiveJobPlugin
{
	public GDeleteJobPlugin(GJobStatus js)
	{
		super(js);
	}

	/**
	 * Delete must process children BEFORE parents.
	 */
	@Override public boolean processDeeperItemsFirst()
	{
		return true;
	}

	/**
	 * When the connection has the "warp-list" capability, skip recursive
	 * preprocessing for folder deletes; a single fast delete handles the
	 * entire tree instead of walking and deleting file-by-file.
	 *
	 * Other connections still pre-fetch all files and delete them individually.
	 */
	@Override public boolean requiresPreprocessing(GJobDescription d)
	{
		GFileItem target = d.getTargetFile();

		if (target != null && target.getIsDir())
		{
			GConnection c = d.getConnectionToUse();

			// A description without a connection falls back to the file-by-file walk.
			if (c != null && c.hasCapability("warp-list"))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	@Override public void processJobDescription(GJobDescription d, GConnection c) throws GConnectionException
	{
		GFileItem target = d.getTargetFile();

		if (target == null)
		{
			signalError("Delete target was null");
			return;
		}

		// The capability is checked on the connection passed in here, whereas
		// requiresPreprocessing checks the description's connection.
		if (target.getIsDir() && c.hasCapability("warp-list"))
		{
			c.getLog().logMessage(new GLogMessage(3, "Using fast delete (SSH exec) for " + target.getCompletePath()));
			long startTime = System.currentTimeMillis();

			if (c.fastDelete(target.getCompletePath()))
			{
				long elapsed = System.currentTimeMillis() - startTime;
				c.getLog().logMessage(new GLogMessage(3, "Fast delete complete — " + elapsed + "ms"));
				// A fast delete counts as one processed folder, however many files the tree held.
				getJobStatus().incrementProcessedFoldersBy(1);

				if (target.getParentFileItem() != null)
				{
					// Detaches the deleted folder from its parent item so the local tree no longer
					// lists it.
					target.getParentFileItem().removeChild(target);
				}
			}
			else
			{
				signalError("Fast delete failed for " + target.getCompletePath());
			}

			// Returns without calling the superclass, so no per-file walk happens after a fast
			// delete, whether it succeeded or failed.
			return;
		}
		else if (target.getIsDir())
		{
			c.getLog().logMessage(new GLogMessage(3, "Using standard delete (per-file SFTP) for " + target.getCompletePath()));
		}

		super.processJobDescription(d, c);
	}

	@Override public boolean recursiveProcessJobDescription(GJobDescription d, GConnection c, GFileItem tFI) throws GConnectionException
	{
		if (!super.recursiveProcessJobDescription(d, c, tFI)) return false;

		// The item is deleted only after the superclass accepts it.
		c.delete(tFI);

		return true;
	}
}
