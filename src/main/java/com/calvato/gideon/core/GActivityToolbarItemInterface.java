package com.calvato.gideon.core;

/**
 * A toolbar item that shows the active job count and an error state as a badge.
 */
public interface GActivityToolbarItemInterface
{
    /**
     * Updates the activity badge.
     *
     * @param activeJobs the number of active jobs to display on the badge.
     * @param hasError   {@code true} to show an error-state badge.
     */
    void updateBadge( int activeJobs, boolean hasError );
}
