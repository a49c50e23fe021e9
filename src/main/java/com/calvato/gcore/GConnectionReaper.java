/*
 * Disconnects the connections of connection sets in the background through a private job manager,
 * normally reached through the shared instance. reapConnectionSet records each non-null connection
 * in csArray and queues a disconnect job for it, with this reaper as originator. Because the
 * constructor registers the reaper as the manager's status listener, jm_jobCompleted and
 * jm_jobFailed later receive each job's outcome. For jobs this reaper originated with type 10,
 * both callbacks log the host and remove the connection from csArray.
 */
package com.calvato.gcore;

import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GQueue;

import java.util.ArrayList;

public class GConnectionReaper extends GAbstractJobManagerListener {
    /*
        The shared connection reaper
     */
    private static GConnectionReaper sharedConnectionReaper = new GConnectionReaper();
    /*
        The job manager
     */
    private GJobManager reaperJobManager = null;

    /**
     * Connections added by reapConnectionSet and removed by the type-10 callbacks; a connection
     * reaped twice appears twice, and each remove drops one occurrence.
     */
    ArrayList csArray = new ArrayList();

    /**
     * Get the shared connection reaper
     *
     * @return GConnectionReaper
     */
    public static GConnectionReaper getSharedReaper() {
        return sharedConnectionReaper;
    }

    /**
     * Constructor
     */
    public GConnectionReaper() {
        reaperJobManager = new GJobManager("Connection Reaper Job Manager");
        // This registration routes job outcomes back to jm_jobCompleted and jm_jobFailed; without
        // it, csArray would never shrink.
        reaperJobManager.addStatusListener(this);
    }

    /**
     * Get the job manager that's in use
     *
     * @return GJobManager
     */
    public GJobManager getJobManager() {
        return reaperJobManager;
    }

    /**
     * Reap a connection set
     *
     * @param cs
     */
    public void reapConnectionSet(GConnectionSet cs) {
        GConnection lConnection = null;
        GConnection rConnection = null;
        GJobDescription disconnectJob = null;

        // Local and remote sides are handled independently, so a set with one connection queues
        // one job, and a set with neither queues none.
        lConnection = cs.getLocalConnection();
        if (lConnection != null) {
            csArray.add(lConnection);
            // Run a disconnect job (job type 10)
            disconnectJob = new GJobDescription(GJobDescription.DISCONNECT_JOB_TYPE, lConnection, "Reaper");
            disconnectJob.setOriginator(this);
            queueAndStartJob(disconnectJob);
        }
        rConnection = cs.getRemoteConnection();
        if (rConnection != null) {
            csArray.add(rConnection);
            // Run a disconnect job (job type 10)
            disconnectJob = new GJobDescription(GJobDescription.DISCONNECT_JOB_TYPE, rConnection, "Reaper");
            disconnectJob.setOriginator(this);
            queueAndStartJob(disconnectJob);
        }
    }

    /**
     * A job was completed
     *
     * @param e
     */
    @Override
    public void jm_jobCompleted(GJobManagerEvent e) {
        GJobDescription jd = e.getJobDescription();
        GFileItem ci = null;
        GConnection c = null;
        int jType = 0;

        // Jobs from other originators on the same manager are ignored, so only jobs this reaper
        // created affect csArray.
        if (jd.getOriginator().equals(this)) {
            jType = jd.getJobType();
            c = jd.getConnectionToUse();
            switch (jType) {
                case 10:
                    System.out.println("Connection was disconnected : "+ c.getBookmark().getHostname());
                    csArray.remove(c);
                    break;
            }
        }
    }

    /**
     * A job has failed
     *
     * @param e
     */
    @Override
    public void jm_jobFailed(GJobManagerEvent e) {
        GJobDescription jd = e.getJobDescription();
        GConnection c = null;
        int jType = 0;

        if (jd.getOriginator().equals(this)) {
            jType = jd.getJobType();
            c = jd.getConnectionToUse();
            switch (jType) {
                case 10:
                    System.out.println("Connection disconnection failed : "+ c.getBookmark().getHostname());
                    csArray.remove(c);
                    break;
            }
        }
    }

    /**
     * Queue and Start Jobs
     *
     * @param theJob
     */
    private void queueAndStartJob(GJobDescription theJob) {
        GQueue queue = null;

        // With no job manager the job is dropped without notice, though the constructor always
        // creates one.
        if (reaperJobManager == null) {
            return;
        }
        queue = reaperJobManager.getTaskQueue();
        queue.addJobToQueue(theJob);
        // The job is queued first so that startNextJobForQueue can find it on the task queue.
        reaperJobManager.startNextJobForQueue(queue);
    }
}
