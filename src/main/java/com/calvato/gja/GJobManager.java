package com.calvato.gja;

import com.calvato.gcore.GListenableItem;
import com.calvato.gideon.core.GLocalized;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
* Job Manager
*<p>
* Keeps the task and transfer queues, starts jobs through job executers and notifies
* listeners about what happens to the jobs.
*/
public class GJobManager extends GListenableItem implements GJobExecuterListenerInterface{


/** the NAME of this JOB MANAGER!!!! */
private String gjmName = null;

/** These are the job executors currently being used by the job manager to run jobs. */
private HashMap gjmExecuters = new HashMap();

/** login jobs that were stopped */
private ArrayList gjmZombies = new ArrayList();

/** holds all the tasks that the user wants to run at some time or the other */
private GQueue gjmTaskQueue = new GQueue(GLocalized.TASKS);

/** holds only Transfer type jobs */
private GQueue gjmTransferQueue = new GQueue(GLocalized.TRANSFERS);

/** a job that had an error :( */
private GJobDescription gjmErroredJob = null;

/**
 * Signals that tear-down has started. Once set, cancellation events and the
 * starting of follow-up jobs after a cancel are suppressed.
 */
private boolean shuttingDown = false;


/**
 * The name is stored as given, without a null check.
 */
public GJobManager(String name) {
    
    this.gjmName = name;
    
}


public boolean isShuttingDown() {
	return shuttingDown;
}



/**
 * Signals that we want to shutdown, so stop the running jobs and flush the queues.
 * This has the effect of STOPPING ALL currently running jobs.
 */
public void shutdown() {
	// With joinMs 0 the deadline is already reached, so running workers are stopped but never
	// waited for.
	shutdown(0);
}


public void shutdown(long joinMs) {

	// The flag is set first so that cancellations caused by the stops below neither fire events
	// nor start follow-up jobs.
	this.shuttingDown = true;

	// set the flag, then tell the listeners that we are going down.
	notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_SHUTTING_DOWN, null));

	// Snapshot the worker threads BEFORE we tear anything down so we can join them after.
	List<Thread> workers = new ArrayList<>();

	// Only active jobs are stopped here; jobs still waiting in a queue are dropped by flushQueue
	// below.
	GQueue[] queues = { gjmTaskQueue, gjmTransferQueue };
	for (GQueue q : queues) {
		if (q == null) continue;
		for (GJobDescription j : q.getActiveJobs()) {
			GJobExecuter ex = (gjmExecuters != null) ? (GJobExecuter)gjmExecuters.get(j) : null;
			if (ex == null) continue;

			Thread t = ex.getThread();
			if (t != null) workers.add(t);

			try { ex.stop(); } catch (RuntimeException ignore) {
				// stop() can throw if the plugin is already coming apart; we still want to finish the rest of the loop
			}
		}
	}

	// kill pending TRANSFERS...
	if (gjmTransferQueue != null) gjmTransferQueue.flushQueue();

	//kill pending TASKS...
	if (gjmTaskQueue != null) gjmTaskQueue.flushQueue();

	// wait for the workers we stopped above before the queues are dropped.
	stopAndJoinAll(workers, joinMs);

	// From here on getTaskQueue and getTransferQueue return null, so methods that use the queues
	// cannot be used after shutdown.
	gjmTaskQueue = null;
	gjmTransferQueue = null;
	gjmErroredJob = null;

}
    

/**
 * Joins a batch of worker threads with a shared deadline. Null and
 * already-dead threads are skipped; if the deadline passes before all threads
 * check out, we stop waiting. Re-asserts interrupt status on
 * InterruptedException so the caller's own interrupt stays intact.
 */
static void stopAndJoinAll(Collection<Thread> workers, long joinMs) {
	// All threads share one deadline. Example: joinMs 500 with three live workers; if the first
	// takes 300 ms, the second gets at most 200. A negative joinMs acts like 0.
	long deadline = System.currentTimeMillis() + joinMs;
	for (Thread t : workers) {
		if (t == null || !t.isAlive()) continue;
		long remaining = deadline - System.currentTimeMillis();
		if (remaining <= 0) return;
		try {
			t.join(remaining);
		} catch (InterruptedException ie) {
			// Join was interrupted: re-assert the flag so our own caller knows, then bail.
			Thread.currentThread().interrupt();
			return;
		}
	}
}
    
    
public GQueue getTaskQueue(){

    return this.gjmTaskQueue;
    
}


public GQueue getTransferQueue(){

    return this.gjmTransferQueue;
    
}


public boolean hasRunningJobs(){

    boolean doReturn = false;
    
    if(this.gjmExecuters.size() > 0) doReturn = true;
    
    return doReturn;
}


/**
 * Starts the next jobs in the given queue.  The next job is extracted from the HEAD of the
 * QUEUE list in the given queue and a JOB EXECUTER instance is created to run it.
 */
public void startNextJobForQueue(GQueue q){

    //start jobs while we have room to do so
    while(q.canStartMore()){

        // canStartMore decides how many jobs of this queue may run at once.
        GJobDescription j = q.getNextQueuedJob();
        if(j == null) break; //no more queued jobs to start...
        
        //Create a status object for the one we're going to start
        GJobStatus newStatusObject = new GJobStatus(j);
        
        GJobExecuter newExecuter = new GJobExecuter(newStatusObject,this);
        
        // Unsupported types throw here, before the job gets its status, an executer entry or an
        // active slot.
        if( !(newExecuter.loadPluginForJob()) )throw new IllegalArgumentException("GJobManager->startJob() : No plugin for job description type");
        
        newStatusObject.setJobExecuter(newExecuter);    
        // Replaces the description's own status, so the description and the executer report
        // through one object.
        j.setJobStatus(newStatusObject);
        
        //put the new job in the MAP with its EXECUTER....
        //for easier lookup...
        gjmExecuters.put(j,newExecuter);
        
        //Add new activated job to queue's active queue list
        q.addActiveJob(j);
    
        // KEY_JOB_CHANGED is always sent before JOB_STARTED for the same job.
        notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_KEY_JOB_CHANGED,j)); //in order to change panels to the key job
        notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_JOB_STARTED,j));
        
        //Start the job...
        newExecuter.start();
  
    
    }//end chew loop

}

    
    
/**
 * Stops a running job.  Login jobs are also cancelled right away.
 */
public void stopJob(GJobDescription j){

    //We call stop on the EXECUTER
    GJobExecuter jdExecuter = (GJobExecuter)this.gjmExecuters.get(j);
    // An unknown job is only logged. This includes one that has already finished and whose
    // executer was removed.
    if(jdExecuter == null){
        System.out.println("GJobManager->stopJob : Could not find executer for job.");
        return;
    }
    jdExecuter.stop();
    // Login jobs are reported cancelled right away, without waiting for their thread, and the
    // queue moves on. The stopped job is kept in gjmZombies.
    if( j.isLoginJob() ){ 
        jobCancelled(j);
        gjmZombies.add(j);
    }

}


/**
 * Stops the key job of the task queue, or of the transfer queue if the task queue has none.
 <br/><br/>
 Various plugins should muster an implementation for what "stop" means for them, this is necessary...
 */
public void stopKeyJob() {
    
    // The task queue wins; the transfer queue is tried only when the task queue has no key job.
    if( !(stopKeyJobInQueue( getTaskQueue())) ){
        
        stopKeyJobInQueue( getTransferQueue());
        
    }
    
}
   
    
public boolean stopKeyJobInQueue(GQueue q){
    
    GJobDescription job = null;

    if( (job = q.getKeyJob()) != null) {
        // The cancelling event goes out before stop, so listeners hear of it while the job is
        // still registered.
        if(!shuttingDown) notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_JOB_BEING_CANCELLED,job));
        stopJob( job ); //cancel the current JOB!!!!
        return true;
    }else{
        return false;
    }

}

    
/// All the LISTENER EVENT METHODS ///////////////////////////////////////////////////////
    
public void jobCancelled(GJobDescription j){

    if(j == null) {
        System.out.println("job desc into job cancelled was null");
    }
    
    gjmExecuters.remove(j);

    // During shutdown no event is sent and no next job is started, because the queues are being
    // flushed and dropped.
    if(!shuttingDown) notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_JOB_STOPPED,j));
    if(!shuttingDown) cleanupAndStartNextJob(j);
    
}


//implements GJobExecuterListener
// if the job was completed normally, then we can start another job
public void jobCompleted(GJobDescription j) {

    if(j == null){
        return;
    }
    
    gjmExecuters.remove(j);

    // The event is sent before cleanup, while the job is still in its queue.
    notifyModified( new GJobManagerEvent(GJobManagerEvent.JM_JOB_COMPLETED,j) );
    cleanupAndStartNextJob(j);

}
    
 
public void jobNeedsInput(GJobDescription j) {

    if (j == null) throw new NullPointerException("GJobManagaer-jobNeedsInput - Job Description was null");
    notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_JOB_NEEDS_INPUT,j));
}
    
    
/**
 * Cleans up the resources of a completed job and starts the next job in its
 * queue.
 */
private void cleanupAndStartNextJob(GJobDescription j){

    // The parent queue must be set; otherwise this throws after the executer entry is already
    // gone.
    GQueue q = j.getParentQueue();
    
    if( q == null ) throw new NullPointerException("GJobManager cleanupAndStartNextJob : null parent queue");
    
    //Remove the job from the active job and queue lists
    q.removeActiveJob(j);
    q.removeJobFromQueue(j);
    
    startNextJobForQueue(q);
    
}
    
    
public void jobFailed(GJobDescription j) {
    
    // Only the latest failed job is held; another failure replaces it.
    this.gjmErroredJob = j;
    
    gjmExecuters.remove(j);
    
    notifyModified(new GJobManagerEvent(GJobManagerEvent.JM_JOB_FAILED,j));
    cleanupAndStartNextJob(j);
}
    
    
/**
 * Forgets the last failed job. If its queue is known, the job is removed from it and the next
 * queued job is started.
 */
public void clearErroredJob(){

    if(this.gjmErroredJob == null) return;
    else{
        gjmExecuters.remove(this.gjmErroredJob);
        
        GQueue pQ = this.gjmErroredJob.getParentQueue();
        
        if(pQ != null){
            pQ.removeActiveJob(this.gjmErroredJob);
            pQ.removeJobFromQueue(this.gjmErroredJob);
            startNextJobForQueue(pQ);
        }
        
        this.gjmErroredJob = null;
        
        
    }
    
}
    
    

/**
 * Uses the event structure to notify interested listeners that a job has changed state.
 */
private synchronized void notifyModified(GJobManagerEvent e){

    // Listeners are called from a copy, so they may add or remove listeners while the event is
    // being dispatched.
    List snapshot = new ArrayList(this.listeners); //copy of the listeners
    
    // For JM_JOB_NEEDS_INPUT the executer must still be registered and still hold its plugin,
    // because the user message is read from it.
    GJobExecuter je = (GJobExecuter)this.gjmExecuters.get(e.getJobDescription());
    for(int i=0; i<snapshot.size(); i++){
        GJobManagerListenerInterface listener = (GJobManagerListenerInterface) snapshot.get(i);
        
        // Codes come from GJobManagerEvent; JM_NONE and unlisted codes fall to default and are
        // only logged.
        switch (e.getStatusCode()) {
        case GJobManagerEvent.JM_KEY_JOB_CHANGED:
            listener.jm_keyJobChanged(e);break;
        case GJobManagerEvent.JM_JOB_STARTED: listener.jm_jobStarted(e);break;
        case GJobManagerEvent.JM_JOB_STOPPED: listener.jm_jobStopped(e);break;
        case GJobManagerEvent.JM_JOB_NEEDS_INPUT:
            listener.jm_jobNeedsInput(e, je.getJobPlugin().getJobUserMessage());
            break;
        case GJobManagerEvent.JM_JOB_HAS_MESSAGE: listener.jm_jobHasMessage(e);break;
        case GJobManagerEvent.JM_JOB_COMPLETED    : listener.jm_jobCompleted(e);break;
        case GJobManagerEvent.JM_JOB_BEING_CANCELLED : listener.jm_jobCancelling(e);break;
        case GJobManagerEvent.JM_JOB_FAILED     : listener.jm_jobFailed(e);break;
        case GJobManagerEvent.JM_SHUTTING_DOWN  : listener.jm_shuttingDown(e);break;
        default : System.out.println("Unknown Job Manager Event Fired");
        }
    }
        
}



} //end class
