/*
 * Holds an ordered list of job descriptions together with a set of the jobs currently active,
 * capped by maxActiveJobs. addJobToQueue sets the job's parent queue and QUEUED state, then
 * notifies listeners. removeJobFromQueue clears the parent, drops the job from the active set and
 * notifies listeners. getNextQueuedJob scans the list in insertion order for the first job still
 * QUEUED. The key job is the first job made active, and another active job replaces it when it is
 * removed.
 */
package com.calvato.gja;

import com.calvato.gcore.GListenableItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GQueue
extends
  GListenableItem
{
  private Vector                gqJobList         = new Vector();
  private String                gqName            = null;

  private GJobDescription       gjmKeyJob         = null;
  private Set<GJobDescription>  activeJobs        = new HashSet<GJobDescription>();
  /**
   * Never below 1 through setMaxActiveJobs: setMaxActiveJobs(0) stores 1.
   */
  private int                   maxActiveJobs     = 1;
  
  
  public GQueue()
  {
    super();
  }
  
  public GQueue( String theName )
  {
    super();
    if ( theName == null )
      throw new NullPointerException( "GQueue->GQueue : null name passed in" );
    gqName = theName;
  }

  public String getName()
  {
    return gqName;
  }

  public void setMaxActiveJobs(int max) { 
    maxActiveJobs = Math.max(1, max);
  }
  
  public int getMaxActiveJobs() { return maxActiveJobs; }

  public GJobDescription getKeyJob()
  {
    return gjmKeyJob;
  }
  
  /**
   * With a maximum of 2 and two active jobs this returns false.
   */
  public boolean canStartMore() {
      return activeJobs.size() < maxActiveJobs;
  }

  public int getActiveJobCount() { return activeJobs.size(); }

  /**
   * The set ignores a duplicate add, and the first job to become active while no key job exists
   * becomes the key job.
   */
  public void addActiveJob( GJobDescription jobDesc ) {
    activeJobs.add( jobDesc );
    if (gjmKeyJob == null) gjmKeyJob = jobDesc;
  }

  /**
   * The replacement key job is whichever job the HashSet iterator yields first, not necessarily
   * the oldest active one.
   */
  public void removeActiveJob( GJobDescription jobDesc ) {
    activeJobs.remove( jobDesc );
    if (gjmKeyJob == jobDesc) {
      // promote next active job as key job, or null
      gjmKeyJob = activeJobs.isEmpty() ? null : activeJobs.iterator().next();
    }
  }

  /**
   * True if any OTHER job (active or queued, excluding the excluded
   * description) in this queue shares the given originator.
   */
  public boolean hasOtherJobsForOriginator( Object originator, GJobDescription excluding ) {
    // A null originator never matches, so the result is false before any list is scanned.
    if ( originator == null ) return false;
    try {
      for ( int i = 0; i < gqJobList.size(); i++ ) {
        GJobDescription jd = (GJobDescription)gqJobList.get( i );
        // Both the queued list and the active set are checked, so a job in both is simply seen
        // twice; only the excluded description is skipped.
        if ( jd == null || jd == excluding ) continue;
        if ( originator.equals( jd.getOriginator() ) ) return true;
      }
      // iterate a snapshot of the active jobs
      for ( GJobDescription jd : new ArrayList<GJobDescription>( activeJobs ) ) {
        if ( jd == null || jd == excluding ) continue;
        if ( originator.equals( jd.getOriginator() ) ) return true;
      }
      return false;
    } catch ( Exception e ) {
      // if the answer can't be computed, report that other jobs exist
      return true;
    }
  }

  public boolean addJobToQueue( GJobDescription theJobDescription )
  {
    if ( theJobDescription == null )
      throw new NullPointerException( "GQueue : null GJobDescription passed in to addJobToQueue" );

    // Vector.add returns true, so in practice this method either returns true or throws, and the
    // same description can be added more than once.
    if ( gqJobList.add( theJobDescription ) ) {
      theJobDescription.setParentQueue( this );
      // Setting QUEUED here is what makes the job eligible for getNextQueuedJob.
      theJobDescription.getJobStatus().setState( GJobStatus.STATE_QUEUED );
      notifyModified( new GQueueEvent( GQueueEvent.STATUS_QUEUE_CONTENTS_CHANGED, this, theJobDescription ) );
      return true;
    }
    return false;
  }


  public boolean removeJobFromQueue( GJobDescription theJobDescription )
  {
    if ( theJobDescription == null )
      throw new NullPointerException( "GQueue : null GJobDescription passed in to removeJobFromQueue" );

    GJobStatus jobStatus = theJobDescription.getJobStatus();
    boolean isRunning = jobStatus.isRunning();
    
    // Removes only the first occurrence; if the job is not in the list, the active set and key job
    // are left unchanged and false is returned.
    if ( gqJobList.removeElement( theJobDescription ) ) {
      theJobDescription.setParentQueue( null );
      removeActiveJob( theJobDescription );
      // The removal event carries no job, so a listener's getJobDescription returns null for it.
      notifyModified( new GQueueEvent( GQueueEvent.STATUS_QUEUE_CONTENTS_CHANGED, this, null ) );
      return true;
    }
    return false;
  }


  public int getJobCount()
  {
    return gqJobList.size();
  }


  /**
   * Jobs in any state other than QUEUED are passed over, so null means no job is waiting, even
   * when the list is not empty.
   */
  public GJobDescription getNextQueuedJob()
  {
    if ( gqJobList.isEmpty() )
      return null;

    for ( int jj=0; jj<gqJobList.size(); jj++ )
    {
      GJobDescription nextJob = (GJobDescription)gqJobList.get( jj );
      if ( nextJob.getJobStatus().isQueued() )
        return nextJob;
    }

    return null;
  }

  /**
   * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0..getJobCount()-1.
   */
  public GJobDescription getJob( int theIndex )
  {
    return (GJobDescription)gqJobList.get( theIndex );
  }

  public synchronized List<GJobDescription> getActiveJobs() {
    // snapshot so callers can iterate independently of activeJobs
    return new ArrayList<GJobDescription>( activeJobs );
  }



  /**
   * Clears the list, the active set and the key job without notifying listeners or changing the
   * jobs' parent queue or state.
   */
  public void flushQueue() {
    gqJobList.clear();
    activeJobs.clear();
    gjmKeyJob = null;
  }

  /**
   * Only STATUS_QUEUE_CONTENTS_CHANGED reaches listeners, as jobCountChanged; any other code
   * prints a message once for each listener.
   */
  private synchronized void notifyModified( GQueueEvent theEvent )
  {
    // snapshot of the listeners so they can be iterated while the
    // underlying collection changes
    Vector<GQueueEventListenerInterface> qListeners = null;
    Vector<GQueueEventListenerInterface> qEventListeners = null;
    qListeners = new Vector( listeners );
    qEventListeners = (Vector<GQueueEventListenerInterface>)qListeners;
    Iterator i=qEventListeners.iterator();
    while ( i.hasNext() ) {
      GQueueEventListenerInterface qListener = (GQueueEventListenerInterface)i.next();

      switch ( theEvent.getStatusCode() )
      {
        case GQueueEvent.STATUS_QUEUE_CONTENTS_CHANGED:
          qListener.jobCountChanged( theEvent );
          break;

        default:
          System.out.println( "Unknown Queue Event Fired" );
      }
    }
  }
}

/**** End GQueue ****/
