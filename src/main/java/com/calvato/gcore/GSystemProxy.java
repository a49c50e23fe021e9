package com.calvato.gcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * Resolves the system proxy ({@code java.net.ProxySelector.getDefault()}) for connections.
 *
 * Provides:
 *   <ul>
 *     <li>Proxy resolution -- query the default selector for an effective {@link Proxy} (SOCKS or HTTP) for a
 *         destination.</li>
 *     <li>Proxy credentials -- set via {@link #setCredentials}, else taken from {@code http.proxyUser} /
 *         {@code http.proxyPassword}; used for the Basic {@code Proxy-Authorization} header of the CONNECT
 *         tunnel, the Apache/Netty AWS SDK proxy configuration, and the default {@link Authenticator}.</li>
 *     <li>{@link SocketFactory} instances that route raw TCP connections through a proxy, including a SOCKS5
 *         implementation with username/password sub-negotiation.</li>
 *   </ul>
 */
public final class GSystemProxy
{
    private GSystemProxy()
    {
    }

    /**
     * Proxy credentials set via {@link #setCredentials}. Null if absent.
     */
    private static volatile String credUser = null;
    /**
     * Volatile so that authenticator callbacks on other threads see the latest values.
     */
    private static volatile String credPass = null;


    /**
     * Set (or clear, when {@code user} is null) the proxy credentials and (re)install a JDK default
     * {@link Authenticator} that answers proxy/SOCKS auth challenges with them.
     */
    public static void setCredentials(final String user, final String pass)
    {
        GSystemProxy.credUser = user;
        GSystemProxy.credPass = pass;

        // A null user removes the default authenticator entirely rather than installing one that
        // answers nothing.
        Authenticator.setDefault(user == null ? null : new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                // Only proxy and SOCKS challenges are answered. Origin-server challenges get null,
                // so these credentials are never offered to the target host.
                final boolean proxyAuth = getRequestorType() == RequestorType.PROXY
                                          || (getRequestingScheme() != null && getRequestingScheme().toUpperCase().startsWith("SOCKS"));

                // A null password is sent as an empty one.
                return (proxyAuth && GSystemProxy.credUser != null)
                            ? new PasswordAuthentication(GSystemProxy.credUser, (GSystemProxy.credPass != null ? GSystemProxy.credPass : "").toCharArray())
                            : null;
            }
        });
    }


    /**
     * Effective HTTP proxy user -- explicitly-set credentials first, else {@code http.proxyUser}. Null if absent.
     */
    private static String credUser()
    {
        // An explicitly set user wins even when empty. The system property is re-read on every
        // call.
        return (credUser != null ? credUser : System.getProperty("http.proxyUser"));
    }


    /**
     * Effective HTTP proxy password -- explicitly-set credentials first, else {@code http.proxyPassword}. Null if absent.
     */
    private static String credPass()
    {
        return (credPass != null ? credPass : System.getProperty("http.proxyPassword"));
    }


    /**
     * Resolve the proxy the system setup would use to reach {@code scheme://host:port}.
     *
     * @param scheme URI scheme used for selection
     * @param host   destination host
     * @param port   destination port
     * @return the first non-DIRECT proxy, or {@link Proxy#NO_PROXY} if none is configured or selection fails.
     */
    public static Proxy resolve(final String scheme, final String host, final int port)
    {
        try
        {
            final URI u = new URI(scheme, null, host, port, null, null, null);
            // The selector may list DIRECT before a real proxy, so the first non-DIRECT entry
            // wins.
            for (Proxy p : ProxySelector.getDefault().select(u))
            {
                if (p.type() != Proxy.Type.DIRECT)
                    return p;
            }
        }
        catch (Exception ignored)
        {
        }
        // Any failure (bad host syntax, no default selector) also lands here as NO_PROXY.
        return Proxy.NO_PROXY;
    }


    /**
     * Resolve the proxy used for a raw-socket connection to {@code host:port}. Tries {@code scheme} first, then
     * falls back to the generic "socket" scheme. Returns {@link Proxy#NO_PROXY} when neither yields a proxy.
     */
    public static Proxy forSocket(final String scheme, final String host, final int port)
    {
        Proxy p = resolve(scheme, host, port);
        if (p.type() != Proxy.Type.DIRECT)
            return p;

        // Nothing for the given scheme; try the generic "socket" scheme.
        return resolve("socket", host, port);
    }


    /** A human-readable transport label for a resolved {@link Proxy} -- for log output. */
    public static String describe(final Proxy p)
    {
        // NO_PROXY and any other type are both reported as "DIRECT".
        return (p.type() == Proxy.Type.SOCKS) ? "SOCKS" : (p.type() == Proxy.Type.HTTP ? "HTTP-CONNECT" : "DIRECT");
    }


    /** The proxy endpoint as {@code host:port} for log output, or {@code ""} for DIRECT. */
    public static String via(final Proxy p)
    {
        // NO_PROXY has no address, which gives "".
        return (p.address() instanceof InetSocketAddress) ? ((InetSocketAddress) p.address()).getHostString() + ":"
                                                            + ((InetSocketAddress) p.address()).getPort() : "";
    }


    /**
     * The HTTP proxy for the given HTTPS service URL, as a {@code http://host:port} URI, or {@code null} when the
     * resolved proxy is not an HTTP proxy.
     */
    private static URI httpProxyFor(final String httpsServiceUrl)
    {
        try
        {
            // The port is fixed at 443 and any port in the URL is ignored. A SOCKS proxy yields
            // null here, so the SDK clients only ever get HTTP proxies.
            final Proxy p = resolve("https", new URI(httpsServiceUrl).getHost(), 443);
            if (p.type() != Proxy.Type.HTTP || !(p.address() instanceof InetSocketAddress))
                return null;
            final InetSocketAddress sa = (InetSocketAddress) p.address();
            return URI.create("http://" + sa.getHostString() + ":" + sa.getPort());
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /** "host:port" of the HTTP proxy to use for the given HTTPS service URL, or null for DIRECT (for log output). */
    public static String httpViaFor(final String httpsServiceUrl)
    {
        final URI u = httpProxyFor(httpsServiceUrl);
        return (u != null) ? u.getHost() + ":" + u.getPort() : null;
    }

    /**
     * An Apache-HTTP-client builder pre-configured with the HTTP proxy for the given HTTPS service URL (with
     * any configured credentials), or {@code null} if there is no HTTP proxy.
     */
    public static software.amazon.awssdk.http.apache.ApacheHttpClient.Builder apacheClientFor(final String serviceUrl)
    {
        final URI proxy = httpProxyFor(serviceUrl);
        if (proxy == null)
            return null;

        final software.amazon.awssdk.http.apache.ProxyConfiguration.Builder cfg = software.amazon.awssdk.http.apache.ProxyConfiguration.builder()
                .endpoint(proxy);
        // Credentials are set only when a user exists. The password may still be null.
        if (credUser() != null)
            cfg.username(credUser()).password(credPass());

        // Returned unbuilt so callers can add further client settings.
        return software.amazon.awssdk.http.apache.ApacheHttpClient.builder().proxyConfiguration(cfg.build());
    }

    /**
     * A Netty async-HTTP-client builder pre-configured with the HTTP proxy for the given HTTPS service URL (with
     * any configured credentials), or {@code null} if there is no HTTP proxy -- the Netty twin of
     * {@link #apacheClientFor}.
     */
    public static software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient.Builder nettyClientFor(final String serviceUrl)
    {
        final URI proxy = httpProxyFor(serviceUrl);
        if (proxy == null)
            return null;

        // The Netty config takes scheme, host and port separately instead of a URI.
        final software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder cfg = software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder()
                .scheme(proxy.getScheme())
                .host(proxy.getHost())
                .port(proxy.getPort());
        if (credUser() != null)
            cfg.username(credUser()).password(credPass());

        return software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient.builder().proxyConfiguration(cfg.build());
    }


    /**
     * A {@link SocketFactory} whose sockets connect through {@code proxy}: SOCKS natively, HTTP via a
     * {@code CONNECT} tunnel, otherwise directly. Local address/port arguments are ignored.
     */
    public static SocketFactory socketFactory(final Proxy proxy)
    {
        return new SocketFactory()
        {
            @Override
            public Socket createSocket()
            {
                // Sockets are returned unconnected. The HTTP branch assumes the proxy address is
                // an InetSocketAddress.
                if (proxy.type() == Proxy.Type.SOCKS)
                    return new Socket(proxy);
                if (proxy.type() == Proxy.Type.HTTP)
                    return new HttpConnectSocket((InetSocketAddress) proxy.address());
                return new Socket();
            }

            @Override
            public Socket createSocket(String h, int p) throws IOException
            {
                final Socket s = createSocket();
                // connect() without a timeout blocks until the OS gives up.
                return connectOrClose(s, new InetSocketAddress(h, p));
            }

            @Override
            public Socket createSocket(InetAddress h, int p) throws IOException
            {
                final Socket s = createSocket();
                return connectOrClose(s, new InetSocketAddress(h, p));
            }

            @Override
            public Socket createSocket(String h, int p, InetAddress lh, int lp) throws IOException
            {
                // The local address and port are dropped.
                return createSocket(h, p);
            }

            @Override
            public Socket createSocket(InetAddress h, int p, InetAddress lh, int lp) throws IOException
            {
                return createSocket(h, p);
            }
        };
    }

    /** Connects the socket, closing it when the connection fails, so a failed connect leaks no socket. */
    private static Socket connectOrClose(Socket s, InetSocketAddress address) throws IOException
    {
        try
        {
            s.connect(address);
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
        return s;
    }


    /**
     * A SOCKS5 {@link SocketFactory} (RFC 1928) that routes through the SOCKS proxy at
     * {@code proxyHost:proxyPort}, authenticating with {@code user} / {@code pass} when the proxy requires it.
     * Local address/port arguments are ignored.
     */
    public static SocketFactory socks5Factory(final String proxyHost, final int proxyPort, final String user, final String pass)
    {
        // The InetSocketAddress constructor resolves the proxy name once, when the factory is
        // made, not per socket.
        final InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
        return new SocketFactory()
        {
            @Override
            public Socket createSocket()
            {
                // Each call gets a fresh socket, and the handshake happens only on connect().
                return new Socks5Socket(addr, user, pass);
            }

            @Override
            public Socket createSocket(String h, int p) throws IOException
            {
                Socket s = createSocket();
                return connectOrClose(s, new InetSocketAddress(h, p));
            }

            @Override
            public Socket createSocket(InetAddress h, int p) throws IOException
            {
                Socket s = createSocket();
                return connectOrClose(s, new InetSocketAddress(h, p));
            }

            @Override
            public Socket createSocket(String h, int p, InetAddress lh, int lp) throws IOException
            {
                return createSocket(h, p);
            }

            @Override
            public Socket createSocket(InetAddress h, int p, InetAddress lh, int lp) throws IOException
            {
                return createSocket(h, p);
            }
        };
    }

    /**
     * A {@link Socket} that speaks the SOCKS5 handshake (RFC 1928) with a
     * username/password sub-negotiation (RFC 1929). It connects to the SOCKS proxy, negotiates auth with the
     * configured credentials (or none), issues CONNECT to the real target, then leaves the tunnel ready for use.
     */
    private static final class Socks5Socket extends Socket
    {
        private final InetSocketAddress proxyAddr;
        private final String user;
        private final String pass;

        Socks5Socket(final InetSocketAddress proxyAddr, final String user, final String pass)
        {
            this.proxyAddr = proxyAddr;
            this.user = user;
            this.pass = pass;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException
        {
            // The endpoint must be an InetSocketAddress. Its host string is sent as is, so an
            // unresolved name is never looked up locally.
            final InetSocketAddress target = (InetSocketAddress) endpoint;
            super.connect(proxyAddr, timeout);                 // TCP to the SOCKS proxy

            final OutputStream out = getOutputStream();
            final InputStream in = getInputStream();

            // Greeting -- offer user/pass (2) and no-auth (0) when credentials are configured, else no-auth only.
            final boolean auth = (user != null && !user.isEmpty());
            // Bytes are version 5, method count, then methods: 05 02 00 02 offers no-auth and
            // user/pass.
            out.write(auth ? new byte[]{0x05, 0x02, 0x00, 0x02} : new byte[]{0x05, 0x01, 0x00});
            out.flush();
            if (read(in) != 0x05)
                throw new IOException("SOCKS5: bad version from proxy");

            // A reply of 0xFF (no acceptable method) falls to the final else and throws.
            final int method = read(in);
            if (method == 0x02)
            {
                if (!auth)
                    throw new IOException("SOCKS5: proxy requires authentication but none configured");
                final byte[] u = user.getBytes(StandardCharsets.UTF_8);
                final byte[] p = (pass != null ? pass : "").getBytes(StandardCharsets.UTF_8);
                final ByteArrayOutputStream authBuf = new ByteArrayOutputStream();
                authBuf.write(0x01);
                // Lengths are single bytes, so the protocol allows at most 255 UTF-8 bytes for
                // each field.
                authBuf.write(u.length);
                authBuf.write(u, 0, u.length);
                authBuf.write(p.length);
                authBuf.write(p, 0, p.length);
                out.write(authBuf.toByteArray());
                out.flush();
                // Only the status byte is checked. The version byte is read and discarded.
                read(in);                                       // sub-negotiation version
                if (read(in) != 0x00)
                    throw new IOException("SOCKS5: authentication failed");
            }
            else if (method != 0x00)
                throw new IOException("SOCKS5: no acceptable authentication method (" + method + ")");

            // CONNECT to the target by domain name (ATYP=3) so the name is resolved by the proxy.
            final byte[] h = target.getHostString().getBytes(StandardCharsets.US_ASCII);
            final ByteArrayOutputStream req = new ByteArrayOutputStream();
            req.write(0x05);
            req.write(0x01);                                    // CONNECT
            req.write(0x00);                                    // RSV
            req.write(0x03);                                    // ATYP domain
            // One length byte precedes the name: "example.com" is sent as 11 then 11 ASCII bytes.
            req.write(h.length);
            req.write(h, 0, h.length);
            // The port goes big-endian: 443 is written as 0x01, 0xBB.
            req.write((target.getPort() >> 8) & 0xFF);
            req.write(target.getPort() & 0xFF);
            out.write(req.toByteArray());
            out.flush();

            // Reply: VER REP RSV ATYP BND.ADDR BND.PORT
            if (read(in) != 0x05)
                throw new IOException("SOCKS5: bad reply version");
            final int rep = read(in);
            if (rep != 0x00)
                throw new IOException("SOCKS5: connect refused (code " + rep + ")");
            read(in);                                           // RSV
            final int atyp = read(in);
            // The bound address is read and discarded. An unknown ATYP counts as length 0, so only
            // the two port bytes are consumed.
            final int addrLen = switch (atyp)
            {
                case 0x01 -> 4;                                // IPv4
                case 0x04 -> 16;                               // IPv6
                case 0x03 -> read(in);                         // domain: 1-byte length prefix
                default -> 0;
            };
            // IPv4 reads 4 + 2 = 6 bytes. A 9-byte domain reads 11 after its length byte.
            for (int i = 0; i < addrLen + 2; i++)              // BND.ADDR + BND.PORT
                read(in);
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException
        {
            // A timeout of 0 means no connect timeout.
            connect(endpoint, 0);
        }

        /**
         * EOF throws instead of returning -1, so -1 is never taken for a protocol byte.
         */
        private static int read(final InputStream in) throws IOException
        {
            final int b = in.read();
            if (b < 0)
                throw new java.io.EOFException("SOCKS5: unexpected end of stream");
            return b;
        }
    }

    /**
     * A {@link Socket} that tunnels through an HTTP proxy using the {@code CONNECT} method: connect to the proxy
     * host:port and issue {@code CONNECT host:port HTTP/1.1}; on a {@code 200} the socket is ready for use.
     * Supports Basic {@code Proxy-Authorization} when credentials are configured.
     */
    private static final class HttpConnectSocket extends Socket
    {
        private final InetSocketAddress proxyAddr;

        HttpConnectSocket(final InetSocketAddress proxyAddr)
        {
            this.proxyAddr = proxyAddr;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException
        {
            final InetSocketAddress target = (InetSocketAddress) endpoint;
            // Only the proxy is contacted directly. The target name goes to the proxy in the
            // CONNECT line.
            super.connect(proxyAddr.isUnresolved() ? new InetSocketAddress(proxyAddr.getHostString(), proxyAddr.getPort()) : proxyAddr, timeout);

            final String hostPort = target.getHostString() + ":" + target.getPort();
            // The auth header carries its own CRLF or is empty, so the final CRLF always ends the
            // head, e.g. "CONNECT example.com:443 HTTP/1.1".
            final String connect = "CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort
                                     + "\r\n" + proxyAuthHeader() + "\r\n";

            final OutputStream out = getOutputStream();
            out.write(connect.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            // Read the status line then drain header lines up to the blank line ending the response head.
            final String statusLine = readLine(getInputStream());
            // A typical success line is "HTTP/1.1 200 Connection established".
            final boolean ok = statusLine != null && statusLine.contains(" 200");

            // One audit line per tunneled connection: the service target (host), the transport + proxy used,
            // and the outcome (including the proxy's status line on failure).
            com.calvato.gcore.GAuditLog.proxy(target.getHostString(), "HTTP-CONNECT",
                    proxyAddr.getHostString() + ":" + proxyAddr.getPort(), hostPort, ok ? "ok" : "failed: " + statusLine);

            // The audit line is written before this throw, so failures are logged as well.
            if (!ok)
                throw new IOException("Proxy CONNECT to " + hostPort + " failed: " + statusLine);

            // The remaining headers must be drained so that the first byte the caller reads
            // belongs to the tunnel.
            String l;
            do
            {
                l = readLine(getInputStream());
            } while (l != null && !l.isEmpty());
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException
        {
            connect(endpoint, 0);
        }

        /**
         * The Basic Proxy-Authorization header line (with trailing CRLF) when HTTP proxy credentials are
         * configured, or "" when there are none. java.net.Authenticator does not apply to a hand-rolled CONNECT
         * tunnel, so the credential header is emitted explicitly here.
         */
        private static String proxyAuthHeader()
        {
            final String u = credUser();
            if (u == null)
                return "";
            final String token = java.util.Base64.getEncoder().encodeToString((u + ":" + (credPass() != null ? credPass() : "")).getBytes(StandardCharsets.UTF_8));
            return "Proxy-Authorization: Basic " + token + "\r\n";
        }

        /**
         * Reads one byte at a time straight from the stream, so it never consumes tunnel bytes
         * that follow the response head.
         */
        private static String readLine(final InputStream in) throws IOException
        {
            final StringBuilder sb = new StringBuilder();
            int c;
            int prev = -1;
            while ((c = in.read()) != -1)
            {
                if (c == '\n')
                {
                    // Strips the CR of a CRLF. A bare LF also ends a line.
                    if (prev == '\r')
                        sb.setLength(sb.length() - 1);
                    return sb.toString();
                }
                sb.append((char) c);
                prev = c;
            }
            // EOF with nothing read gives null. A partial last line is returned as is.
            return sb.length() == 0 ? null : sb.toString();
        }
    }

}
