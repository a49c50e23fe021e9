package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

public class GRecursiveJobPlugin extends GJobPlugin {
  
  public GRecursiveJobPlugin(GJobStatus theJobStatus) {
    super(theJobStatus);
  }
  
  @Override
  public boolean requiresPreprocessing( GJobDescription theJobDescription ) {
    GFileItem targetFileItem = theJobDescription.getTargetFile();
    if ( targetFileItem == null )
      return false;
    
    if ( targetFileItem.getIsDir() )
      return true;
    
    return false;
  }
  
  @Override
  public void processJobDescription( GJobDescription theJobDescription, GConnection theConnection ) throws GConnectionException {
    super.processJobDescription( theJobDescription, theConnection );
    
    GFileItem targetFileItem = theJobDescription.getTargetFile();
    if ( targetFileItem == null )
      signalError( "GDeleteJobPlugin : Target File was null" );
    else
    {
      // The target itself is counted as one processed item before recursion starts.
      if ( targetFileItem.getIsDir() )
        getJobStatus().incrementProcessedFoldersBy( 1 );
      else
        getJobStatus().incrementProcessedFilesBy( 1 );
      recursiveProcessJobDescription( theJobDescription, theConnection, targetFileItem );
    }
  }
  
  /**
   * Does nothing here and always reports true.
   */
  public boolean recursiveProcessJobDescription( GJobDescription theJobDescription, GConnection theConnection, GFileItem theFileItem ) throws GConnectionException {
    return true;
  }

  /**
   * Only transfer jobs are filtered. A matching item marks the whole job SKIPPED, not just that
   * item.
   */
  public void filter( GJobDescription theJobDescription, GFileItem theFileItem ) throws GConnectionException {
    if ( !theJobDescription.isTransferJob() )
      return;
    
    if ( GTransferFilterManager.matchesFilter( theFileItem ) )
      theJobDescription.getJobStatus().setState( GJobStatus.STATE_SKIPPED );
  }
}
