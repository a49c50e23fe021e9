/*
 * Lists the job's target item again on the connection after the base processing. A null target
 * signals an error and skips the listing. Nothing from the listing is stored in the description
 * here.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

public class GRefreshJobPlugin extends GJobPlugin {
  public GRefreshJobPlugin(GJobStatus theJobStatus) {
    super( theJobStatus );
  }


  @Override
  public void processJobDescription( GJobDescription theJobDescription, GConnection theConnection ) throws GConnectionException {
    super.processJobDescription( theJobDescription, theConnection );
    
    GFileItem targetFileItem = theJobDescription.getTargetFile();
    if ( targetFileItem == null ) {
      signalError( "GChangeAndListJobPlugin : Target File was null" );
      return;
    }
    
    theConnection.list( targetFileItem );
  }
}

/**** End GRefreshJobPlugin ****/
