/*
 * Runs the base job processing, then has the connection change its working directory to the target
 * and list it. A null target is reported as an error and nothing is sent.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

public class GChangeAndListJobPlugin extends GJobPlugin
{
	//--------------------------------------------------------------------------
	// GJobPlugin
	//--------------------------------------------------------------------------
	public GChangeAndListJobPlugin(GJobStatus js)
	{
		super(js);
	}

	@Override public void processJobDescription(GJobDescription d, GConnection c) throws GConnectionException
	{
		super.processJobDescription(d, c);

		GFileItem targetFileItem = d.getTargetFile();

		if (targetFileItem == null)
		{
			signalError("GChangeAndListJobPlugin : Target File was null");
			return;
		}

		c.changeWorkingDirectoryAndList(targetFileItem);
	}
}
