/*
 * Creates a folder named by NAME_JOB_PROP under the job's target item on the given connection.
 * After the base processing, a missing target or missing name signals an error and returns before
 * newfolder is called.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

public class GNewFolderJobPlugin extends GJobPlugin {

  public GNewFolderJobPlugin(GJobStatus theJobStatus) {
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
    
    // The property is cast to String, so a value of any other type throws ClassCastException
    // instead of taking the null branch.
    String targetName = (String)theJobDescription.getProperty( "NAME_JOB_PROP" );
    if ( targetName == null ) {
      signalError( "GRenameMoveJobPlugin : NAME_JOB_PROP property was null" );
      return;
    }
    
    theConnection.newfolder( targetFileItem, targetName );
  }
}

/**** End GNewFolderJobPlugin ****/
