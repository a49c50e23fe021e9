package com.calvato.gja;

/**
 * Runs a single job: picks the plugin for the job's description, starts it on its own
 * thread, and reports the job's final state back to the job manager.
 */
public class GJobExecuter implements Runnable{


/** reference to this JOB's manager */
private GJobManager gjeJobManager = null;

/**
 * Reference to this JOB's status, which is an object used by the manager to extract information about
 * whatever job is currently running.
 */
private GJobStatus gjeJobStatus = null;

/** Reference to the plugin being used to execute this job description */
private GJobPlugin gjeJobPlugin = null;



/**
 * Sets manager and job status info
 */
public GJobExecuter(GJobStatus js,GJobManager jm){

    // The status must be set before loadPluginForJob, which reads the job description from it.
    setJobStatus(js);
    setJobManager(jm);    
}


/* ########################################### BEGIN GETTERS AND SETTERS ########################################### */
/**
 * This method is used to set the job manager for this JOB EXECUTER.
 * <br/><br/>
 * The Job Executer requires a reference to the Job Manager to report job messages,
 * success, and especially failure.
 */
public void setJobManager(GJobManager jm){

    if(jm == null){
        throw new NullPointerException("GJobExecuter->setJobStatus : Attempted to add a null GJobManager");
    }else{
        this.gjeJobManager = jm;
    }
}


/**
 * This method is used to retrieve the job manager for this JOB EXECUTER.
 */
public GJobManager getJobManager(){

    return this.gjeJobManager;
}


/**
 * This method is used to set the JOB STATUS for this JOB EXECUTER.
 */
public void setJobStatus(GJobStatus js) {

    if(js == null){
        throw new NullPointerException("GJobExecuter->setJobStatus : Attempted to add a null GJobStatus");
    }else{
        this.gjeJobStatus = js;
    }
}

/**
 * This method is used to retrieve the JOB STATUS for this JOB EXECUTER.
 */
public GJobStatus getJobStatus(){

    return this.gjeJobStatus;
}


public void setJobPlugin(GJobPlugin jp){

    if(jp == null){
        throw new NullPointerException("GJobExecuter->setJobPlugin : Attempted to add a null GJobPlugin");
    }else{
        this.gjeJobPlugin = jp;
    }
}

//for handling terminations of plugins, etc...
public void setJobPluginNONULLCHECK(GJobPlugin jp){
    
    // Lets run() drop the plugin after a failure or a cancel; getThread and stop then see no
    // plugin.
    this.gjeJobPlugin = jp;
    
}


public GJobPlugin getJobPlugin(){

    return this.gjeJobPlugin;
}


/**
 * Null when no plugin is loaded, after the plugin was dropped, or before start has handed it a
 * thread.
 */
public Thread getThread(){

    GJobPlugin p = this.gjeJobPlugin;
    if ( p != null){
        return p.getThread();
    }else{
        return null;
    }
    
}

    
/**
 * Looks at the job type of the job description and picks the
 * matching plugin to use for that job.
 */
public boolean loadPluginForJob(){

    GJobPlugin plugin = null;
    GJobDescription jd = getJobStatus().getJobDescription();
    
    if(jd == null) throw new NullPointerException("GJobExecuter->loadPluginForJob : Job Description was null");
    else{
        
        int jType = jd.getJobType();
        
        // RENAME uses GRenameMoveJobPlugin. MOVE and UNKNOWN match no branch and return false,
        // which GJobManager turns into IllegalArgumentException.
        if(jType == GJobDescription.LOGIN_JOB_TYPE){
           plugin = new GLoginJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.CHANGE_AND_LIST_JOB_TYPE){
           plugin = new GChangeAndListJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.NEWFOLDER_JOB_TYPE){
           plugin = new GNewFolderJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.REFRESH_JOB_TYPE){
           plugin = new GRefreshJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.DISCONNECT_JOB_TYPE){
           plugin = new GDisconnectJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.RENAME_JOB_TYPE){
           plugin = new GRenameMoveJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.DELETE_JOB_TYPE){
           plugin = new GDeleteJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.CHMOD_JOB_TYPE){
           plugin = new GCHMODJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.DOWNLOAD_JOB_TYPE){
           plugin = new GDownloadJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.UPLOAD_JOB_TYPE){
           plugin = new GUploadJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.PING_JOB_TYPE){
           plugin = new GPingJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.MTIME_JOB_TYPE){
           plugin = new GMtimeJobPlugin( getJobStatus() );
        }else if(jType == GJobDescription.MIRROR_JOB_TYPE){
           plugin = new GMirrorJobPlugin( getJobStatus() );
        }else{
           return false;
        }
   
    }

    if(plugin != null){
        setJobPlugin(plugin);
        return true;
    }else{
        return false;
    }
}

    
    
/**
 * This method will stop the currently running plugin which is being executed by this job executer.  It interrupts
 * the plugin's thread and forces cancellation if the plugin needs it.
 */
public void stop(){
    
    GJobPlugin p = getJobPlugin();
    if(p == null){
        return;
    }
    
    Thread t = p.getThread();
    if ( t != null ){
       // interrupt only sets a flag that the plugin has to check. forceCancellation is for plugins
       // that report they need more than that.
       t.interrupt(); 
    }

    if( p.needsForceCancel() ) p.forceCancellation();
}
    
    
/**
 * This method will start the plugin associated with the job this JOB_EXECUTER is going to run
 * on a new virtual thread, and hand that thread to the plugin.
 */
public void start(){
    
    // Needs a loaded plugin, which is the Runnable. The thread is handed to the plugin only after
    // it has started, so getThread may return null for a short time.
    Thread t = Thread.ofVirtual().name("job-" + getJobStatus().getJobDescription().getName()).start(getJobPlugin());
    getJobPlugin().setThread(t);
    
}


/**
 * When a job execute finishes running, it will come into this function.
 */
public void run(){
    
    GJobStatus js = getJobStatus();
    int jobState = js.getState();
    
    // Any other state reports nothing to the manager.
    if( jobState == 6 ) { // completed
        
         getJobManager().jobCompleted( getJobStatus().getJobDescription() );
         
    }else if( jobState == 4 ){ // error
         
         getJobManager().jobFailed( getJobStatus().getJobDescription() );
         // The plugin is dropped after a failure or a cancel. It is kept for the waiting-for-input
         // state, because notifyModified reads the user message from it.
         setJobPluginNONULLCHECK(null);
         
    }else if( jobState == 7 ){ // cancelled
         
         getJobManager().jobCancelled( getJobStatus().getJobDescription() );
         setJobPluginNONULLCHECK(null);
         
    }else if( jobState == 5 ){ // waiting for input
        
         getJobManager().jobNeedsInput( getJobStatus().getJobDescription() );
         
    }
      
}
    
  
/**
 * Restarts the job being run by this job executer.
 */
public void restart() {
  
    // Starts a new thread with the same plugin instance. The earlier thread is neither stopped nor
    // joined here.
    start();
    
}

  
} //end job
