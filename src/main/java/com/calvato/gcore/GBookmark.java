/*
 * Holds one saved connection: protocol code, host, port, credentials, remote and local home paths,
 * S3 settings, per-bookmark favorite paths and a transfer limit. Constructors take the core
 * connection fields, and the six-argument form reuses the host as the display name. Registered
 * listeners hear of a change only when setName or setProtocol runs; every other setter changes
 * state without notifying anyone. S3 bookmarks keep their secret key in the password field, so the
 * password and secret-key accessors read and write one value.
 */
package com.calvato.gcore;

import com.calvato.gdo.GBookmarkFavoritePath;
import com.calvato.gdo.GDataArray;
import com.calvato.gdo.GDataItemInterface;

import java.util.Iterator;

public class GBookmark extends GListenableItem
{

    /**
     * Protocol codes kept in bProtocol; setProtocol accepts any int, and a code outside these
     * matches no branch in isLocal, isSecure or getProtocolString.
     */
    public static final int G_UNKNOWN_PROTOCOL = -1;
    public static final int G_FTP_PROTOCOL = 0;
    public static final int G_SFTP_PROTOCOL = 1;
    public static final int G_FILE_PROTOCOL = 2;
    public static final int G_FTPSSL_PROTOCOL = 3;
    public static final int G_S3_PROTOCOL = 4;

    private int bProtocol = G_FTP_PROTOCOL;
    private int bPort = 0;
    private boolean bUsePORTMode = false;

    private String bUsername = null;
    private String bPassword = null;

    /// Target host to connect to..
    private String bHostname = null;

    /// Bookmark name...
    private String bName = null;

    /// User's preferred home path..
    private String bHomePath = null;
    /**
     * Local-side starting path; no constructor sets it, so it stays null until setLocalHomePath is
     * called.
     */
    private String bLocalHomePath = null;

    /// User's favorite paths...
    private GDataArray bFavoritePaths = new GDataArray();

    /// S3-specific authentication fields
    private String bS3AccessKey = null;
    private String bS3Region = null;
    private String bS3EndpointUrl = null;
    private String bS3SessionToken = null;  // For temporary credentials
    private String bS3AuthMethod = null;

    /// Storage flag: when true the password is not meant to be kept in the secret store.
    /// Default false.
    private boolean bNeverSavePassword = false;

    /// Maximum number of concurrent transfers (active + queued).
    /// Default 3.
    private int bMaxConcurrentTransfers = 3;

    /**
     * Fields are assigned before the name check, but a null name still throws
     * NullPointerException, so no half-built object is returned. A null or empty homeFolder leaves
     * the home path null rather than storing an empty string.
     */
    public GBookmark(String name, String host, String homeFolder, String un, String pw, int port, int protocol)
    {
        this.bPort = port;
        this.bProtocol = protocol;

        this.bHostname = host;
        this.bUsername = un;
        this.bPassword = pw;

        if ((homeFolder != null) && (homeFolder.length() != 0))
        {
            bHomePath = homeFolder;
        }
        if (name == null)
        {
            throw new NullPointerException();
        }

        this.bName = name;
    }

    // Copy constructor
    public GBookmark(GBookmark bm)
    {
        // Goes through the main constructor, so a null source name throws here too; the S3 fields
        // are then copied one by one through their setters.
        this(bm.getName(), bm.getHostname(), bm.getHomePath(), bm.getUsername(),
                bm.getPassword(), bm.getPort(), bm.getProtocol());

        // Copy S3-specific fields
        this.setS3AccessKey(bm.getS3AccessKey());
        this.setS3Region(bm.getS3Region());
        this.setS3EndpointUrl(bm.getS3EndpointUrl());
        this.setS3SessionToken(bm.getS3SessionToken());
        this.setS3AuthMethod(bm.getS3AuthMethod());
    }

    /**
     * Uses the host as the bookmark name, so a null host throws NullPointerException from the main
     * constructor.
     */
    public GBookmark(String host, String homeFolder, String un, String pw, int port, int protocol)
    {
        this(host, host, homeFolder, un, pw, port, protocol);
    }

    public boolean isLocal()
    {
        if (this.bProtocol == G_FILE_PROTOCOL)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true for SFTP and S3 only; every other code, FTPSSL included, yields false.
     */
    public boolean isSecure()
    {
        if ((this.bProtocol == G_SFTP_PROTOCOL) || (this.bProtocol == G_S3_PROTOCOL))
        {
            return true;
        }
        return false;
    }

    /**
     * Nested checks map SFTP, FTP and S3 to their URL prefixes; FILE, FTPSSL and unknown codes all
     * give an empty string.
     */
    public String getProtocolString()
    {
        int prot = getProtocol();
        if (prot == G_SFTP_PROTOCOL)
        {
            return "sftp://";
        }
        else
        {
            if (prot == G_FTP_PROTOCOL)
            {
                return "ftp://";
            }
            else
            {
                if (prot == G_S3_PROTOCOL)
                {
                    return "s3://";
                }
            }
        }
        return "";
    }

    @Override
    public String toString()
    {
        return bName;
    }

    /**
     * Rejects null and empty names before storing, then tells each listener that this bookmark
     * changed.
     */
    public void setName(String name)
    {
        if (name == null)
        {
            throw new NullPointerException("GBookmark-setName() : name was null");
        }
        else
        {
            if (name.length() == 0)
            {
                throw new IllegalArgumentException("GBookmark-setName() : name length was 0");
            }
        }
        bName = name;
        notifyListeners();
    }

    public String getName()
    {
        return bName;
    }

    public void setLocalHomePath(String homePath)
    {
        bLocalHomePath = homePath;
    }

    public String getLocalHomePath()
    {
        return bLocalHomePath;
    }

    public void setHomePath(String homePath)
    {
        this.bHomePath = homePath;
    }

    public String getHomePath()
    {
        return this.bHomePath;
    }

    public void setHostname(String host)
    {
        this.bHostname = host;
    }

    public String getHostname()
    {
        return this.bHostname;
    }

    public void setPassword(String password)
    {
        this.bPassword = password;
    }

    public String getPassword()
    {
        return this.bPassword;
    }

    public void setUsername(String username)
    {
        this.bUsername = username;
    }

    public String getUsername()
    {
        return this.bUsername;
    }

    public void setPort(int port)
    {
        this.bPort = port;
    }

    public int getPort()
    {
        return this.bPort;
    }

    /**
     * A protocol change notifies listeners, unlike the host, port and credential setters.
     */
    public void setProtocol(int p)
    {
        this.bProtocol = p;
        notifyListeners();
    }

    public int getProtocol()
    {
        return this.bProtocol;
    }

    ///  S3-specific getters and setters
    public String getS3AccessKey()
    {
        return bS3AccessKey;
    }

    public void setS3AccessKey(String key)
    {
        bS3AccessKey = key;
    }

    /**
     * Returns the never-save-password flag.
     */
    public boolean getNeverSavePassword()
    {
        return bNeverSavePassword;
    }

    /**
     * Sets the never-save-password flag (see {@link #getNeverSavePassword()}).
     */
    public void setNeverSavePassword(boolean never)
    {
        bNeverSavePassword = never;
    }

    /**
     * Returns the maximum number of concurrent transfers for this bookmark.
     * Falls back to 3 if the stored value is not positive.
     */
    public int getMaxConcurrentTransfers()
    {
        // Example: a stored 0 or -2 yields 3, while a stored 5 is returned as is.
        return bMaxConcurrentTransfers > 0 ? bMaxConcurrentTransfers : 3;
    }

    /**
     * Sets the maximum number of concurrent transfers (active + queued).
     * Clamped to a minimum of 1 and a maximum of 10.
     */
    public void setMaxConcurrentTransfers(int max)
    {
        // Example: 0 becomes 1, 7 stays 7, 25 becomes 10.
        bMaxConcurrentTransfers = Math.max(1, Math.min(max, 10));
    }

    /**
     * Returns the S3 secret access key (stored in the password field).
     */
    public String getS3SecretKey()
    {
        return getPassword(); // Secret key stored in password field
    }

    /**
     * Sets the S3 secret access key (stored in the password field).
     */
    public void setS3SecretKey(String key)
    {
        // The secret shares the password field, so this replaces any password, and setPassword
        // likewise replaces the secret.
        setPassword(key); // Secret key stored in password field
    }

    public String getS3Region()
    {
        return bS3Region;
    }

    public void setS3Region(String region)
    {
        bS3Region = region;
    }

    public String getS3EndpointUrl()
    {
        return bS3EndpointUrl;
    }

    public void setS3EndpointUrl(String url)
    {
        bS3EndpointUrl = url;
    }

    public String getS3SessionToken()
    {
        return bS3SessionToken;
    }

    public void setS3SessionToken(String token)
    {
        bS3SessionToken = token;
    }

    public String getS3AuthMethod()
    {
        return bS3AuthMethod;
    }

    public void setS3AuthMethod(String method)
    {
        bS3AuthMethod = method;
    }

    // Favorites Management Methods
    public GDataArray getFavoritePaths()
    {
        // Returns the live array, so items added or removed through it change this bookmark's
        // favorites directly.
        return bFavoritePaths;
    }

    public void setFavoritePaths(GDataArray favs)
    {
        if (favs == null)
        {
            throw new NullPointerException("GBookmark - setFavoritePaths() : favorites were null");
        }
        // Stores the given array reference itself, so later changes made through favs show up in
        // this bookmark.
        bFavoritePaths = favs;
    }

    public void addFavoritePath(GBookmarkFavoritePath fav)
    {
        if (fav == null)
        {
            throw new NullPointerException("GBookmark - addFavoritePath() : favorite was null");
        }
        bFavoritePaths.addItem(fav);
    }

    public void removeFavoritePaths(GDataItemInterface[] favs)
    {
        if (favs == null)
        {
            throw new NullPointerException("GBookmark - removeFavoritePaths() : favs was null");
        }
        bFavoritePaths.removeItems(favs);
    }

    private void notifyListeners()
    {
        // Listeners come from the inherited listeners collection; each is cast to
        // GBookmarkChangeListenerInterface, so an object of any other type there makes the cast
        // throw ClassCastException.
        Iterator en = listeners.iterator();
        while (en.hasNext())
        {
            GBookmarkChangeListenerInterface listener = (GBookmarkChangeListenerInterface) en.next();
            // Only the per-bookmark callback fires here; the list-wide bm_bookmarksChanged is
            // never called from this class.
            listener.bm_bookmarkChanged(this);
        }
    }

}
