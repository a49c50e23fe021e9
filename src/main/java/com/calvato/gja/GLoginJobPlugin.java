/*
 * Runs the base plugin's processing for a login job, then doPostLoginPathWork with the same
 * description and connection, so the path work happens only if the base step returns without
 * throwing.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;

public class GLoginJobPlugin extends GJobPlugin {

  public GLoginJobPlugin(GJobStatus theJobStatus)
  {
    super( theJobStatus );
  }

  @Override
  public void processJobDescription( GJobDescription theJobDescription, GConnection theConnection ) throws GConnectionException
  {
    super.processJobDescription( theJobDescription, theConnection );

    doPostLoginPathWork( theJobDescription, theConnection );
  }
}

/**** End GLoginJobPlugin ****/
