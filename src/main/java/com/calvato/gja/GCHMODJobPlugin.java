/*
 * Changes permissions on each item that a recursive job visits. The job is walked recursively only
 * when its RECURSIVE_JOB_PROP flag is true. Each visited item is first passed to the superclass
 * and then given the permissions stored in the plugin's PERMISSIONS_JOB_PROP property.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;

public class GCHMODJobPlugin extends GRecursiveJobPlugin
{
	//--------------------------------------------------------------------------
	// GJobPlugin
	//--------------------------------------------------------------------------
	public GCHMODJobPlugin(GJobStatus js)
	{
		super(js);
	}

	@Override public boolean requiresPreprocessing(GJobDescription d)
	{
		Boolean isRecursive = (Boolean)d.getProperty("RECURSIVE_JOB_PROP");

		// A missing recursive flag is reported as an error, and the job is then not preprocessed.
		if (isRecursive == null)
		{
			signalError("GCHMODJobPlugin : \"recursive\" property was null");
			return false;
		}

		return isRecursive;
	}

	@Override public boolean recursiveProcessJobDescription(GJobDescription d, GConnection c, GFileItem tFI) throws GConnectionException
	{
		// When the superclass rejects the item, no chmod is done and false is passed on.
		if (!super.recursiveProcessJobDescription(d, c, tFI)) return false;

		GPermissions newPerms = (GPermissions)getProperty("PERMISSIONS_JOB_PROP");

		if (newPerms == null)
		{
			signalError("GCHMODJobPlugin : \"permissions\" property was null");
			// A missing permissions value is reported and the item is left unchanged, yet true is
			// returned as on the normal path.
			return true;
		}

		c.chmod(tFI, newPerms);

		return true;
	}
}
