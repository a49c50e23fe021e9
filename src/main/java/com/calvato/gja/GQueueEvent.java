/*
 * Describes one queue change for listeners as a status code plus weak references to the queue and
 * an optional job, so an event object does not by itself keep them reachable.
 */
package com.calvato.gja;

import java.lang.ref.WeakReference;

public class GQueueEvent {


  static final int STATUS_QUEUE_JOB_NOOP     = -1;
  
  static final int STATUS_QUEUE_CONTENTS_CHANGED  = 0;

  private int gqeStatusCode = -1;
  private WeakReference gqeObject = null;
  private WeakReference gqeQueue = null;

  public GQueueEvent( int theStatusCode, GQueue theQueue, GJobDescription theJobDescription ) {
    gqeStatusCode = theStatusCode;
    gqeQueue = new WeakReference( theQueue );
    if ( theJobDescription != null )
      gqeObject = new WeakReference( theJobDescription );
    else
      gqeObject = null;
  }


  /**
   * Returns null both when no job was given and when the referenced job has already been
   * garbage-collected.
   */
  public GJobDescription getJobDescription()
  {
    if( gqeObject == null )
      return null;
    
    return (GJobDescription)gqeObject.get();
  }


  public int getStatusCode()
  {
    return gqeStatusCode;
  }


}

/**** End GQueueEvent ****/
