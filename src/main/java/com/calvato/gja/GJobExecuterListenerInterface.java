package com.calvato.gja;

/**
 * This handles JobExecuter events and delivers them accordingly...Used for things
 * like letting the Job Manager know that we have finished a job for popping off
 * the queue, etc....
 */
public interface GJobExecuterListenerInterface{


/**
 * Called when a job finishes normally; the manager then removes it and starts the next queued job.
 */
public void jobCompleted(GJobDescription job);

  
} //end class
