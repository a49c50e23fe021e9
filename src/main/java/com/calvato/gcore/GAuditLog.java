package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structured app-lifetime audit log. Writes one JSON object per line (JSONL) to a
 * rolling file handler in the app data {@code logs/} directory.
 *
 * <p>Call the thin static delegates ({@link #lifecycle}, {@link #action},
 * {@link #transfer}, {@link #job}, {@link #mirror}, {@link #error}, {@link #crash}, ...).
 * If the log file could not be opened, events are silently dropped.
 *
 * <p>Sink: {@link java.util.logging.FileHandler} with a formatter that writes the bare
 * message per line, a capped size with rotation, and {@code append=true} so history
 * survives restarts. String values are passed through {@link GRedact} before writing.
 */
public final class GAuditLog
{

    private final java.util.logging.Logger logger;

    /**
     * Never throws. Any failure opening the log leaves logger null, and every later event is then
     * dropped.
     */
    GAuditLog(final File logsDir, final int limit, final int count)
    {
        java.util.logging.Logger l = null;
        try
        {
            if (!logsDir.exists())
            {
                // The mkdirs() result is ignored; a directory that could not be made surfaces as a
                // FileHandler exception below.
                logsDir.mkdirs();
            }
            // %g is replaced by the rotation generation. With the defaults of 2 MiB and 5 files,
            // about 10 MiB of history is kept, and append=true continues the current file across
            // restarts.
            final String pattern = new File(logsDir, "relaysftp-audit.%g.jsonl").getPath();
            final java.util.logging.FileHandler handler =
                    new java.util.logging.FileHandler(pattern, limit, count, true);
            handler.setLevel(java.util.logging.Level.ALL);
            handler.setFormatter(new java.util.logging.Formatter()
            {
                @Override
                public String format(final java.util.logging.LogRecord record)
                {
                    // Only the bare message is written, with no level or timestamp prefix. Gson
                    // writes newlines inside string values as \n escapes, so even a stack trace
                    // stays on one line.
                    return record.getMessage() + System.lineSeparator();
                }
            });
            // An anonymous logger with parent handlers off keeps audit lines out of the console
            // and away from the global logger namespace.
            l = java.util.logging.Logger.getAnonymousLogger();
            l.setUseParentHandlers(false);
            l.setLevel(java.util.logging.Level.ALL);
            l.addHandler(handler);
        }
        catch (final Exception e)
        {
            System.err.println("GAuditLog: could not open audit log: " + e);
            l = null;
        }
        this.logger = l;
    }

    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes per file before rotation.
     */
    private static final int DEFAULT_LIMIT = 2 * 1024 * 1024;
    private static final int DEFAULT_COUNT = 5;

    private static volatile GAuditLog shared = null;

    /**
     * The shared instance, lazily created on first use from the app data dir.
     */
    public static GAuditLog shared()
    {
        // This is double-checked locking: the volatile field is read once into a local so that the
        // returned value is the one that was checked.
        GAuditLog s = shared;
        if (s == null)
        {
            synchronized (GAuditLog.class)
            {
                if (shared == null)
                {
                    // Unlike GBookmarkManager, this builds the path with File(parent, child), so
                    // DATA_FOLDER_PATH needs no trailing separator here.
                    shared = new GAuditLog(new File(GLocalized.DATA_FOLDER_PATH, "logs"),
                            DEFAULT_LIMIT, DEFAULT_COUNT);
                }
                s = shared;
            }
        }
        return s;
    }

    /**
     * Test seam: replaces the shared instance (e.g. one writing to a temp dir).
     */
    static void setSharedForTesting(final GAuditLog instance)
    {
        synchronized (GAuditLog.class)
        {
            shared = instance;
        }
    }

    // ---- Event delegates ----

    public static void lifecycle(final String event)
    {
        shared().logLifecycle(event);
    }

    public static void action(final String op, final String conn, final String path)
    {
        shared().logAction(op, conn, path);
    }

    public static void transfer(final String op, final String conn, final String remote,
                                final long bytes, final long ms)
    {
        shared().logTransfer(op, conn, remote, bytes, ms);
    }

    public static void job(final String op, final String conn, final String target,
                           final long bytes, final long ms, final String result, final String error)
    {
        shared().logJob(op, conn, target, bytes, ms, result, error);
    }

    public static void mirror(final String conn, final int copies, final int deletes,
                              final long bytes, final long ms)
    {
        shared().logMirror(conn, copies, deletes, bytes, ms);
    }

    public static void error(final String conn, final String ctx, final String gce, final Throwable t)
    {
        shared().logError(conn, ctx, gce, t);
    }

    public static void crash(final String thread, final Throwable t)
    {
        shared().logCrash(thread, t);
    }

    public static void login(final String conn, final String proto, final long ms, final boolean ok)
    {
        shared().logLogin(conn, proto, ms, ok);
    }

    /**
     * Mirrors a logged diagnostic (activity-log line) into the structured audit trail.
     * Type 2 is recorded as WARN, every other type as ERROR.
     */
    public static void logged(final int glogType, final String conn, final String text)
    {
        shared().logLogged(glogType, conn, text);
    }

    public static void proxy(final String conn, final String type, final String via,
                             final String target, final String result)
    {
        shared().logProxy(conn, type, via, target, result);
    }

    /**
     * The handler that audits any otherwise-uncaught thread exception as a {@code CRASH}
     * record; once written, the record is force-flushed so it survives an immediate crash.
     */
    public static Thread.UncaughtExceptionHandler uncaughtHandler()
    {
        return shared().asUncaughtHandler();
    }

    // ---- Event helpers delegated to by the static wrappers (instance-scoped) ----

    void logLifecycle(final String event)
    {
        emit("LIFECYCLE", "event", event);
    }

    void logAction(final String op, final String conn, final String path)
    {
        emit("ACTION", "conn", conn, "op", op, "path", path);
    }

    void logLogin(final String conn, final String proto, final long ms, final boolean ok)
    {
        emit("LOGIN", "conn", conn, "proto", proto, "ms", ms, "result", ok ? "ok" : "failed");
    }

    void logTransfer(final String op, final String conn, final String remote,
                     final long bytes, final long ms)
    {
        emit("TRANSFER", "conn", conn, "op", op, "remote", remote, "bytes", bytes, "ms", ms);
    }

    void logJob(final String op, final String conn, final String target,
                final long bytes, final long ms, final String result, final String error)
    {
        emit("JOB", "conn", conn, "op", op, "target", target, "bytes", bytes, "ms", ms,
                "result", result, "error", error);
    }

    void logMirror(final String conn, final int copies, final int deletes,
                   final long bytes, final long ms)
    {
        emit("MIRROR", "conn", conn, "copies", (long) copies, "deletes", (long) deletes, "bytes", bytes, "ms", ms);
    }

    void logError(final String conn, final String ctx, final String gce, final Throwable t)
    {
        emit("ERROR", "conn", conn, "ctx", ctx, "gce", gce,
                "ex", (t == null) ? null : t.getClass().getName(),
                "msg", (t == null) ? null : t.getMessage());
    }

    void logCrash(final String thread, final Throwable t)
    {
        emit("CRASH", "thread", thread,
                "ex", (t == null) ? null : t.getClass().getName(),
                "msg", (t == null) ? null : t.getMessage(),
                "stack", stackToString(t));
    }

    void logLogged(final int glogType, final String conn, final String text)
    {
        // type 2 is a warning; everything else is treated as an error
        final String cat = (glogType == 2) ? "WARN" : "ERROR";
        emit(cat, "conn", conn, "msg", text);
    }

    void logProxy(final String conn, final String type, final String via,
                  final String target, final String result)
    {
        emit("PROXY", "conn", conn, "type", type, "via", via, "target", target, "result", result);
    }

    /**
     * The UncaughtExceptionHandler that audits a thread dying of an uncaught throwable as a
     * CRASH record and then force-flushes it so the line survives an immediate crash. This is
     * the testable seam behind {@link #uncaughtHandler()}.
     */
    Thread.UncaughtExceptionHandler asUncaughtHandler()
    {
        return (thread, throwable) ->
        {
            // A null thread gives a null name, which emit then leaves out of the record.
            logCrash(thread == null ? null : thread.getName(), throwable);
            flush();
        };
    }

    /**
     * Builds a single ordered JSON object {@code ts, cat, <k:v...>} and logs it at
     * INFO. {@code kv} is alternating key, value; null values are omitted.
     */
    private void emit(final String cat, final Object... kv)
    {
        // With no open log, the event is dropped silently; no error is raised to the caller.
        if (logger == null)
        {
            return;
        }
        // LinkedHashMap keeps ts and cat first, then the pairs in argument order. A repeated key
        // overwrites the earlier value but keeps its original position.
        final Map<String, Object> m = new LinkedHashMap<>();
        // Truncating to millis makes ISO_INSTANT print three fractional digits, or none when the
        // millisecond part is zero.
        m.put("ts", DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.MILLIS)));
        m.put("cat", cat);
        // The i + 1 < kv.length test means a trailing key with no value is ignored. A null value
        // leaves the key out entirely rather than writing null.
        for (int i = 0; i + 1 < kv.length; i += 2)
        {
            Object value = kv[i + 1];
            if (value == null)
            {
                continue;
            }
            if (value instanceof String)
            {
                // Only String values pass through redaction; numbers and booleans are written
                // unchanged, and keys are never redacted.
                value = GRedact.apply((String) value);
            }
            m.put(String.valueOf(kv[i]), value);
        }
        // The logger and handler are both at ALL, so an INFO record is never filtered.
        logger.log(java.util.logging.Level.INFO, GSON.toJson(m));
    }

    private static String stackToString(final Throwable t)
    {
        if (t == null)
        {
            return null;
        }
        final StringWriter sw = new StringWriter();
        // printStackTrace includes the cause chain and suppressed exceptions.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Flushes all handlers so a line written immediately before a crash survives.
     */
    void flush()
    {
        if (logger != null)
        {
            for (final java.util.logging.Handler h : logger.getHandlers())
            {
                h.flush();
            }
        }
    }

    /**
     * Closes all handlers (releases the file lock for a graceful shutdown).
     */
    void close()
    {
        // Closing does not clear the shared instance, so shared() keeps returning this object
        // afterwards.
        if (logger != null)
        {
            for (final java.util.logging.Handler h : logger.getHandlers())
            {
                h.close();
            }
        }
    }

}
