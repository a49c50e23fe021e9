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
   * Only transfer jobs are filtered. A matching item marks its own job description SKIPPED; the
   * caller then leaves that item out.
   */
  public void filter( GJobDescription theJobDescription, GFileItem theFileItem ) throws GConnectionException {
    if ( !theJobDescription.isTransferJob() )
      return;
    
    if ( GTransferFilterManager.matchesFilter( theFileItem ) )
      theJobDescription.getJobStatus().setState( GJobStatus.STATE_SKIPPED );
  }

  //--------------------------------------------------------------------------
  // Asks the user what action to take, unless collisions are ignored or an
  // earlier answer applies to all. Returns false when the item is not to be
  // processed.
  //--------------------------------------------------------------------------
  protected boolean handleCollision( GFileItem fileThatExists, GJobDescription d ) {
    GFileItem tFI = d.getTargetFile();

    Boolean tMode = (Boolean)this.getProperty( "IGNORE_COLLISIONS_PROP" );

    // When collisions are ignored, the item is always processed without asking.
    if ( (tMode != null) && tMode ) return true;

    // An earlier answer marked apply-to-all is reused without asking again.
    GJobUserMessage jum = this.getJobUserMessage();
    if ( (jum == null) || !jum.getApplysToAll() ) jum = signalCollision( tFI, fileThatExists );

    // The users response was to either cancel the job, skip, or otherwise go ahead
    if ( jum.isCancellation() ) {
      this.changeJobStatusState( GJobStatus.STATE_CANCELLING );
      return false;
    }
    else if ( jum.isSkip() ) {
      d.getJobStatus().setState( GJobStatus.STATE_SKIPPED );
      return false;
    }

    return true;
  }
}
