/*
 * Renames or moves the job's target item on the connection to the value of NAME_JOB_PROP. After
 * the base processing, the target is checked first and then the name. The first one found missing
 * signals an error and returns, so rename runs only when both are present.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

public class GRenameMoveJobPlugin extends GJobPlugin {
  
  public GRenameMoveJobPlugin(GJobStatus theJobStatus) {
    super( theJobStatus );
  }
  
  @Override
  public void processJobDescription( GJobDescription theJobDescription, GConnection theConnection ) throws GConnectionException {
    super.processJobDescription( theJobDescription, theConnection );
    
    GFileItem targetFileItem = theJobDescription.getTargetFile();
    if ( targetFileItem == null )
    {
      signalError( "GRenameMoveJobPlugin : Target File was null" );
      return;
    }
    
    // The cast means a non-String value throws ClassCastException rather than reaching the null
    // check.
    String targetName = (String)theJobDescription.getProperty( "NAME_JOB_PROP" );
    if ( targetName == null )
    {
      signalError( "GRenameMoveJobPlugin : NAME_JOB_PROP property was null" );
      return;
    }
    
    theConnection.rename( targetFileItem, targetName );
  }
}

/**** End GRenameMoveJobPlugin ****/
