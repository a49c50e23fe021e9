/*
 * After the base plugin's processing, issues a ping on the job's connection; nothing else is read
 * from the description.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;

public class GPingJobPlugin extends GJobPlugin {
  public GPingJobPlugin(GJobStatus theJobStatus) {
    super( theJobStatus );
  }


  @Override
  public void processJobDescription( GJobDescription theJobDescription, GConnection theConnection ) throws GConnectionException {
    super.processJobDescription( theJobDescription, theConnection );
    theConnection.ping( );
  }
}

/**** End GPingJobPlugin ****/
