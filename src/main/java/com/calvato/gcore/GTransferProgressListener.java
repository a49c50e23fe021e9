package com.calvato.gcore;

/**
 * Receives transfer progress updates.
 */
@FunctionalInterface
public interface GTransferProgressListener
{
    /**
     * Single abstract method, so a lambda can serve as the listener.
     */
    public void updateTransferStats(long bytesTransferred);
}
