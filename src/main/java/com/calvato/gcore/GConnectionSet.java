package com.calvato.gcore;

/**
 * Pairs a local and a remote connection under a display name. Once constructed, the name is never
 * null.
 */
public class GConnectionSet {
    /*
	 * Local and Remote connections
	 */
    private GConnection gcmLocalConnection = null;
    private GConnection gcmRemoteConnection = null;
    /*
         * The connection set name
         */
    private String gcmName = null;

    /**
     * Constructor with a name only
     */
    public GConnectionSet(String name) {
        // Set the name right now
        setName(name);
    }

    /**
     * Constructor
     *
     * @param lConnection
     * @param rConnection
     */
    public GConnectionSet(GConnection lConnection, GConnection rConnection,
                          String name) {
        // The local field is assigned before the remote check, but a throw aborts construction, so
        // no half-filled set is returned.
        if (lConnection == null) {
            throw new NullPointerException("GConnectionSet::GConnectionSet - local connection is null");
        }
        gcmLocalConnection = lConnection;
        if (rConnection == null) {
            throw new NullPointerException("GConnectionSet::GConnectionSet - remote connection is null");
        }
        gcmRemoteConnection = rConnection;
        // Set the name right now
        setName(name);
    }

    /**
     * Get the name of the set
     *
     * @return String
     */
    public String getName() {
        return gcmName;
    }

    /**
     * Get a string rep of the connection set
     *
     * @return String
     */
    @java.lang.Override
    public String toString() {
        // Never returns null because setName rejects null, so anything that renders a set through
        // toString always gets a label.
        return getName();
    }

    /**
     * Set the connection set name
     *
     * @param name
     */
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("GConnectionSet::setName - name is null");
        }
        gcmName = name;
    }

    /**
     * Check for a valid remote connection
     *
     * @return true if connected; false otherwise
     */
    public boolean isRemoteConnected() {
        boolean isConnected = false;

        // A set created from a name only has no remote connection until setRemoteConnection is
        // called.
        if (gcmRemoteConnection == null) {
            return false;
        }
        try {
            isConnected = gcmRemoteConnection.getIsConnected();
        } catch (GConnectionException ce) {
            // An error while querying status counts as disconnected instead of propagating to the
            // caller.
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * Get the remote connection
     *
     * @return GConnection
     */
    public GConnection getRemoteConnection() {
        return gcmRemoteConnection;
    }

    /**
     * Set the remote connection
     *
     * @param c
     */
    public void setRemoteConnection(GConnection c) {
        // Both setters reject null, so once a connection is assigned it cannot be cleared back to
        // null through this class.
        if (c == null) {
            throw new NullPointerException("GConnectionSet::setRemoteConnection - Connection is null");
        }
        gcmRemoteConnection = c;
    }

    /**
     * Get the local connection
     *
     * @return GConnection
     */
    public GConnection getLocalConnection() {
        return gcmLocalConnection;
    }

    /**
     * Set the local connection
     *
     * @param c
     */
    public void setLocalConnection(GConnection c) {
        if (c == null) {
            throw new NullPointerException("GConnectionSet::setLocalConnection - Connection is null");
        }
        gcmLocalConnection = c;
    }

}
