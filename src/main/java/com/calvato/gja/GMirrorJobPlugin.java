package com.calvato.gja;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gideon.mirroring.GMirrorEngine;
import com.calvato.gideon.mirroring.GMirrorPlan;
import com.calvato.gideon.mirroring.GMirrorResult;
import com.calvato.gideon.mirroring.GMirrorRunState;
import com.calvato.gideon.mirroring.GMirrorSpec;

/*
 * Mirror job -- runs a prepared {@link GMirrorPlan}.
 */
public final class GMirrorJobPlugin extends GJobPlugin
{
  public static final String MIRROR_SPEC_PROP      = "MIRROR_SPEC_PROP";
  public static final String MIRROR_PLAN_PROP      = "MIRROR_PLAN_PROP";
  public static final String MIRROR_RESULT_PROP    = "MIRROR_RESULT_PROP";
  public static final String MIRROR_RUN_STATE_PROP = "MIRROR_RUN_STATE_PROP";
  
  private final GMirrorEngine engine = new GMirrorEngine();

  public GMirrorJobPlugin(GJobStatus theJobStatus)
  {
    super(theJobStatus);
  }

  /**
   * The passed-in connection is ignored. The job opens its own connection and always logs it out.
   */
  @Override
  public void processJobDescription(GJobDescription theJobDescription, GConnection unusedMaster) throws GConnectionException
  {
    GMirrorSpec spec = (GMirrorSpec)theJobDescription.getProperty(MIRROR_SPEC_PROP);
    GMirrorPlan plan = (GMirrorPlan)theJobDescription.getProperty(MIRROR_PLAN_PROP);
    
    // Both properties must be set before the job runs. If either is missing the error is signalled
    // and no connection is opened.
    if (spec == null || plan == null)
    {
      signalError("Mirror job is missing its spec or plan");
      return;
    }

    // Open a dedicated remote connection for this job. The spec's
    // browser-side field -- upload destination (replicaConn) for an upload,
    // download source (masterConn) for a download -- supplies the bookmark
    // for a fresh connection owned by this job and closed once it finishes.
    boolean upload = spec.direction == GMirrorSpec.Direction.UPLOAD;
    GConnection browserRemote = upload ? spec.replicaConn : spec.masterConn;
    // Built from the browser connection's bookmark, so the browser's own connection is not logged
    // in or out here.
    GConnection remote = new GConnection(new GBookmark(browserRemote.getBookmark()));
    try
    {
      remote.login();
      
      // The engine then works over this job's connection. The spec keeps pointing at it after
      // logout.
      if (upload)
        spec.replicaConn = remote;
      else
        spec.masterConn = remote;

      // Reuse a persisted resumable-run record when present; otherwise start a
      // fresh one and store it on the job description.
      GMirrorRunState runState = (GMirrorRunState)theJobDescription.getProperty(MIRROR_RUN_STATE_PROP);
      if (runState == null)
      {
        runState = new GMirrorRunState(plan, 1);
        theJobDescription.addProperty(MIRROR_RUN_STATE_PROP, runState);
      }

      GMirrorResult result = engine.execute(plan, spec, this, runState);
      // Stored only when execute returns normally. If it throws, no result property is written.
      theJobDescription.addProperty(MIRROR_RESULT_PROP, result);
    }
    finally
    {
      // clear the interrupt flag while logging out, then restore it
      boolean wasInterrupted = Thread.interrupted();
      // Logout failures are swallowed so they cannot replace an exception thrown from the try
      // block.
      try { remote.logout(); } catch (Exception ignored) { }
      if (wasInterrupted)
        Thread.currentThread().interrupt();
    }
  }
}
