/*
 * Records completed, failed and stopped job events as audit log lines, with the result words ok,
 * failed and cancelled. Each handler passes its result word, and for failures the exception
 * message, to audit. audit maps the job type to an op name, reads bytes and duration from the job
 * status, and builds host and target labels that fall back when data is missing.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GJobStatus;

/**
 * Turns finished job events into {@link GAuditLog#job} lines, using the
 * job's {@link GJobStatus} metrics. Job types that are not file operations
 * are not recorded.
 */
public final class GAuditJobListener extends GAbstractJobManagerListener
{
    @Override public void jm_jobCompleted( GJobManagerEvent e )
    {
        audit( e, "ok", null );
    }


    @Override public void jm_jobFailed( GJobManagerEvent e )
    {
        final GConnectionException ex = exceptionOf( e );
        // Passes null as the error when the job has no status or the status holds no exception.
        audit( e, "failed", ( ex != null ) ? ex.getMessage() : null );
    }


    @Override public void jm_jobStopped( GJobManagerEvent e )
    {
        audit( e, "cancelled", null );
    }


    /**
     * Writes nothing when the event, its job description or its mapped op name is null.
     */
    private void audit( GJobManagerEvent e, String result, String error )
    {
        if ( e == null )
            return;
        final GJobDescription jd = e.getJobDescription();
        if ( jd == null )
            return;
        final String op = opForJobType( jd.getJobType() );
        // Job types without a mapping, such as 5 or 7, give null here, so their events are not
        // logged.
        if ( op == null )
            return;

        final GJobStatus st = jd.getJobStatus();
        // A missing status logs 0 bytes and 0 ms rather than skipping the event.
        final long bytes = ( st != null ) ? st.getBytesTransferred() : 0L;
        final long ms    = ( st != null ) ? st.getDurationMs()       : 0L;
        GAuditLog.job( op, connLabel( jd ), targetLabel( jd ), bytes, ms, result, error );
    }


    private static GConnectionException exceptionOf( GJobManagerEvent e )
    {
        if ( e == null || e.getJobDescription() == null )
            return null;
        final GJobStatus st = e.getJobDescription().getJobStatus();
        return ( st != null ) ? st.getException() : null;
    }


    private static String connLabel( GJobDescription jd )
    {
        final GConnection c = jd.getConnectionToUse();
        // A missing connection, bookmark or hostname yields an empty label instead of null.
        if ( c == null || c.getBookmark() == null || c.getBookmark().getHostname() == null )
            return "";
        return c.getBookmark().getHostname();
    }


    private static String targetLabel( GJobDescription jd )
    {
        final GFileItem f = jd.getTargetFile();
        // Prefers the complete path and uses the bare name only when the path is null.
        if ( f != null )
            return ( f.getCompletePath() != null ) ? f.getCompletePath() : f.getName();
        // No target file: fall back to the job's name.
        return jd.getName();
    }


    /**
     * Maps numeric job type codes to audit op names; 5, 7 and any code outside the listed cases
     * return null.
     */
    private static String opForJobType( int t )
    {
        switch ( t )
        {
            case 0: return "download";
            case 1: return "upload";
            case 2: return "delete";
            case 3: return "chmod";
            case 4: return "move";
            case 6: return "rename";
            case 8: return "mkdir";

            default:
                return null;
        }
    }
}
