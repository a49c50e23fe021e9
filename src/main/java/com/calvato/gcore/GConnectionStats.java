package com.calvato.gcore;

/**
 * Per-connection statistics and capability tracking.
 * <p>
 * Tracks server capabilities discovered via protocol probes and connection
 * metadata. This data is runtime-only and not persisted.
 * </p>
 */
public class GConnectionStats {

    /** Capability identifier for modification time support */
    public static final String CAP_MTIME = "mtime";

    /** Capability identifier for warp-list extension support */
    public static final String CAP_WARP_LIST = "warp-list";

    // Capability tracking (volatile for cross-thread visibility)
    private volatile boolean mtimeSupported = false;
    /**
     * A separate checked flag tells "probe not run yet" apart from "probe ran and found no
     * support". Both cases read false from the supported flag alone.
     */
    private volatile boolean mtimeChecked = false;
    /**
     * Starts as "" rather than null, so callers can read it before any probe has run.
     */
    private volatile String lastMtimeResponse = "";

    private volatile boolean warpListSupported = false;
    private volatile boolean warpListChecked = false;

    // Connection metadata
    private String hostname = "";
    private String protocol = "";
    private int port = 0;
    private long connectedSince = 0;

    /**
     * Check if mtime capability was reported as supported.
     * @return the recorded mtime support flag
     */
    public boolean isMtimeSupported() { return mtimeSupported; }

    /**
     * Set mtime capability and mark it as checked.
     * @param supported true if server returned valid mtime response
     */
    public void setMtimeSupported(boolean supported) {
        // Supported is written before checked. With volatile fields, a reader that sees checked as
        // true also sees the supported value written before it.
        this.mtimeSupported = supported;
        this.mtimeChecked = true;
    }

    /**
     * Check if mtime probe has completed (success or failure).
     * @return true if probe finished
     */
    public boolean isMtimeChecked() { return mtimeChecked; }

    /**
     * Get the raw mtime response from the server.
     * @return response string, or "" if not probed
     */
    public String getLastMtimeResponse() { return lastMtimeResponse; }

    /**
     * Store mtime response.
     * @param response raw server response
     */
    public void setLastMtimeResponse(String response) { this.lastMtimeResponse = response; }

    /**
     * Check if warp-list capability was reported as supported.
     * @return true if warp-list extension is supported
     */
    public boolean isWarpListSupported() { return warpListSupported; }

    /**
     * Set warp-list capability and mark it as checked.
     * @param supported true if warp-list is supported
     */
    public void setWarpListSupported(boolean supported) {
        this.warpListSupported = supported;
        this.warpListChecked = true;
    }

    /**
     * Check if warp-list probe has completed.
     * @return true if probe finished
     */
    public boolean isWarpListChecked() { return warpListChecked; }

    /**
     * Check if a named capability is supported.
     *
     * @param capabilityName one of the CAP_* constants
     * @return true only if capability was checked AND is supported
     */
    public boolean hasCapability(String capabilityName) {
        return switch (capabilityName) {
            // Checked is read first. Given the write order in the setters, a true here guarantees
            // the matching supported value is visible.
            case CAP_MTIME -> mtimeChecked && mtimeSupported;
            case CAP_WARP_LIST -> warpListChecked && warpListSupported;
            // Any name that is not one of the CAP_* constants reports false. A null name throws
            // NullPointerException from the switch.
            default -> false;
        };
    }

    // Connection metadata accessors

    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }

    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public long getConnectedSince() { return connectedSince; }
    public void setConnectedSince(long time) { this.connectedSince = time; }
}
