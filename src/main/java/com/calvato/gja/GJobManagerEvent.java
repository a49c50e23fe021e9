package com.calvato.gja;

import java.lang.ref.WeakReference;

/**
 * An event that comes to a Job Manager's listener.  Holds a status code and a weak
 * reference to the job description it is about.
 */
public class GJobManagerEvent{

/** Event : JM_NONE - no event */
static final int JM_NONE = -1;

/** Event : JM_KEY JOB CHANGED */
static final int JM_KEY_JOB_CHANGED = 0;
    
/** Event : JM_JOB_STARTED */
static final int JM_JOB_STARTED = 1;
    
/** Event : JM_JOB_STOPPED */
static final int JM_JOB_STOPPED = 2;
    
/** Event : JM_JOB_NEEDS_INPUT */
static final int JM_JOB_NEEDS_INPUT = 3;

/** Event : JM_JOB_HAS_MESSAGE */
static final int JM_JOB_HAS_MESSAGE = 4;

/** Event : JM_JOB_COMPLETED */
static final int JM_JOB_COMPLETED = 5;

/** Event : JM_JOB_BEING_CANCELLED */
static final int JM_JOB_BEING_CANCELLED = 6;
    
/** Event : JM_JOB_FAILED */
static final int JM_JOB_FAILED = 7;

/** Event : JM_SHUTTING_DOWN - the manager is being torn down */
static final int JM_SHUTTING_DOWN = 8;


private int gjmStatusCode = JM_NONE;

/**
 * A weak reference, so an event does not keep its job description alive.
 */
private WeakReference gjmObject = null;


/**
 * jd may be null, as for JM_SHUTTING_DOWN.
 */
public GJobManagerEvent(int status,GJobDescription jd){
    
    this.gjmStatusCode = status;
    
    if(jd != null){
       this.gjmObject = new WeakReference(jd);
    }else{
       this.gjmObject = null;
    }
}


/**
 * Null if the event was built without a job, or once the description has been garbage collected.
 */
public GJobDescription getJobDescription(){

    if(this.gjmObject == null){
       return null;
    }else{ //dereference the weak reference and return the internal object
       return (GJobDescription)this.gjmObject.get();
    }
}


public int getStatusCode(){

    return this.gjmStatusCode;
}

 
} //end class
