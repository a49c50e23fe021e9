/*
 * Runs the base job processing, then logs the connection out.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;

public class GDisconnectJobPlugin extends GJobPlugin
{
	//--------------------------------------------------------------------------
	// GJobPlugin
	//--------------------------------------------------------------------------
	public GDisconnectJobPlugin(GJobStatus js)
	{
		super(js);
	}

	@Override public void processJobDescription(GJobDescription d, GConnection c) throws GConnectionException
	{
		super.processJobDescription(d, c);

		c.logout();
	}
}
