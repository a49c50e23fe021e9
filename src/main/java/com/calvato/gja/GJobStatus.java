/*
 * Tracks one job's lifecycle state, timing and progress counters. Reference and time fields are
 * volatile and the counters are AtomicLong, so a value written on one thread is visible to readers
 * on another. The state is a single int that setState checks against MIN_STATE..MAX_STATE, and
 * isQueued, isRunning and isCancelled are all derived from it. recordStartTime has to run before
 * getSecondsSinceStart or getDurationMs give a real elapsed time; until then getDurationMs returns
 * 0.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnectionException;

import java.util.concurrent.atomic.AtomicLong;

public class GJobStatus {   
  public static final int STATE_CREATED           =  -1;
  public static final int STATE_QUEUED            =  0;
  public static final int STATE_PREPARING         =  1;
  public static final int STATE_RUNNING           =  2;
  public static final int STATE_STOPPED           =  3;
  public static final int STATE_ERROR             =  4;
  public static final int STATE_WAITING_FOR_USER  =  5;
  public static final int STATE_COMPLETE          =  6;
  public static final int STATE_CANCELLING        =  7;
  public static final int STATE_SKIPPED           =  8;
  
  /**
   * setState accepts only values from MIN_STATE to MAX_STATE, so these must equal the lowest and
   * highest STATE_ constants; a new state above 8 also requires raising MAX_STATE.
   */
  static final int MIN_STATE = -1;
  static final int MAX_STATE = 8;
  
  
  /**
   * Set only by the constructor, which rejects null, so getJobDescription never returns null.
   */
  private GJobDescription gjsJobDescription = null;
  /**
   * Holds whatever setActivePrerequisite last stored, and is null until then.
   */
  private volatile GJobDescription  gjsActiveJobDescription   = null;
  
  private volatile GJobExecuter     gjsJobExecuter      = null;
  private volatile GConnectionException gjsException    = null;
  
  private volatile int              gjsState          = STATE_CREATED;
  private volatile long             gjsStartTime      = 0;
  private volatile long             gjsEndTime        = 0;
  
  /**
   * addAndGet makes concurrent increments add up without lost updates; a negative argument lowers
   * the count.
   */
  private final AtomicLong           gjsTotalSize       = new AtomicLong(0);
  private final AtomicLong           gjsTotalFiles      = new AtomicLong(0);
  private final AtomicLong           gjsTotalFolders    = new AtomicLong(0);
  private final AtomicLong           gjsProcessedFiles  = new AtomicLong(0);
  private final AtomicLong           gjsProcessedFolders= new AtomicLong(0);

  /**
   * Unlike the counters, this value is replaced rather than accumulated, so the last
   * setBytesTransferred call wins.
   */
  private volatile long             gjsBytesTransferred          = 0;

  public GJobStatus(GJobDescription theJobDescription ) {
    if ( theJobDescription == null ) throw new NullPointerException("GJobStatus->GJobStatus : Attempt to set GJobDescription to null");
    gjsJobDescription = theJobDescription;
  }

  public GJobDescription getJobDescription() {
    return gjsJobDescription;
  }
  
  public boolean isQueued() {
    if (gjsState == STATE_QUEUED)
      return true;
    return false;
  }
  
  public void setException(GConnectionException theException) {
    gjsException = theException;
  }
  
  public GConnectionException getException() {
    return gjsException;
  }
  
  public void setJobExecuter(GJobExecuter theExecuter) {
    gjsJobExecuter = theExecuter;
  }
  
  public GJobExecuter getJobExecuter() {
    return gjsJobExecuter;
  }
  public void setActivePrerequisite(GJobDescription theJobDescription) {
    gjsActiveJobDescription = theJobDescription;
  }

  public GJobDescription getActivePrerequisite() {
    return gjsActiveJobDescription;
  }

  /**
   * Only the range is checked, not the order of transitions: setState(9) throws, but any state
   * from -1 to 8 may follow any other.
   */
  public void setState(int theNewState) {
    if ( ( theNewState < MIN_STATE ) || ( theNewState > MAX_STATE ) )
      throw new IllegalArgumentException("GJobStatus->setState : invalid state : "+theNewState);

    gjsState = theNewState;
  }

  public int getState() {
    return gjsState;
  }

  /**
   * Integer division truncates, so 1999 ms gives 1; before recordStartTime the start is 0 and the
   * result is seconds since the epoch.
   */
  public long getSecondsSinceStart() {
    return ( System.currentTimeMillis() - gjsStartTime ) / 1000;
  }

  public void recordStartTime() {
    gjsStartTime = System.currentTimeMillis();
  }

  public void recordCompletionTime() {
    gjsEndTime = System.currentTimeMillis();
  }

  /**
   * While no end time has been recorded, the current time stands in: start 1000, end 0 and now
   * 4500 give 3500.
   */
  public long getDurationMs() {
    long end = (gjsEndTime > 0) ? gjsEndTime : System.currentTimeMillis();
    return (gjsStartTime > 0) ? (end - gjsStartTime) : 0;
  }
  
  public void incrementTotalSizeBy( long theIncrementValue ) {
    gjsTotalSize.addAndGet(theIncrementValue);
  }
  
  public long getTotalSize() {
    return gjsTotalSize.get();
  }

  public void incrementTotalFilesBy( long theIncrementValue ) {
    gjsTotalFiles.addAndGet(theIncrementValue);
  }
  
  public long getTotalFileCount() {
    return gjsTotalFiles.get();
  }

  public void incrementTotalFoldersBy( long theIncrementValue ) {
    gjsTotalFolders.addAndGet(theIncrementValue);
  }
  
  public long getTotalFolderCount() {
    return gjsTotalFolders.get();
  }

  /**
   * The two counters are read separately, so the sum can mix values taken before and after a
   * concurrent increment.
   */
  public long getTotalCount() {
    return gjsTotalFolders.get() + gjsTotalFiles.get();
  }

  public void incrementProcessedFilesBy( long theIncrementValue ) {
    gjsProcessedFiles.addAndGet(theIncrementValue);
  }
  
  public long getProcessedFilesCount() {
    return gjsProcessedFiles.get();
  }

  public void incrementProcessedFoldersBy( long theIncrementValue ) {
    gjsProcessedFolders.addAndGet(theIncrementValue);
  }
  
  public long getProcessedFoldersCount() {
    return gjsProcessedFolders.get();
  }

  public long getTotalProcessedCount() {
    return gjsProcessedFolders.get() + gjsProcessedFiles.get();
  }
  
  public void setBytesTransferred( long theBytesTransferred ) {
    gjsBytesTransferred = theBytesTransferred;
  }
  
  public long getBytesTransferred() {
    return gjsBytesTransferred;
  }

  /**
   * True only while the state is exactly CANCELLING; any later state set on the job makes this
   * false again.
   */
  public boolean isCancelled() {
    if ( getState() == STATE_CANCELLING )
      return true;

    return false;
  }
  
  /**
   * PREPARING counts as running, so a job that is still being prepared reports true.
   */
  public boolean isRunning() {
    if ( (getState() == STATE_RUNNING) || (getState() == STATE_PREPARING) )
      return true;
    
    return false;
  }
}
