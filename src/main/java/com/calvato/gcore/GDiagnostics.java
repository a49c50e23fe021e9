package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostics export.
 *
 * <p>Produces a zip containing the audit logs plus an environment summary.</p>
 */
public final class GDiagnostics {

    private GDiagnostics() {
    }

    /**
     * Export the default logs directory plus the environment summary to {@code targetZip}.
     * @return the number of audit-log files included
     */
    public static int exportTo(final File targetZip) throws IOException {
        return exportTo(targetZip, new File(GLocalized.DATA_FOLDER_PATH, "logs"));
    }

    /**
     * This package-private overload takes the logs folder as a parameter. The count it returns
     * covers log files only, not environment.txt.
     */
    static int exportTo(final File targetZip, final File logsDir) throws IOException {
        int logCount = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetZip))) {
            // Environment summary, built from system properties only.
            zip.putNextEntry(new ZipEntry("environment.txt"));
            // Encoded as UTF-8 explicitly, so the summary does not depend on the platform default
            // charset.
            zip.write(environment().getBytes("UTF-8"));
            zip.closeEntry();

            // The audit logs, skipping anything else that may live in the logs folder.
            final File[] logs = logsDir.listFiles((d, n) -> n.startsWith("relaysftp-audit.") && n.endsWith(".jsonl"));
            // listFiles returns null when the folder is missing or unreadable. The zip then holds
            // only environment.txt and the method returns 0.
            if (logs != null) {
                for (final File log : logs) {
                    zip.putNextEntry(new ZipEntry("logs/" + log.getName()));
                    // A failed copy propagates as IOException. Try-with-resources still closes the
                    // stream, leaving a partial zip on disk.
                    Files.copy(log.toPath(), zip);
                    zip.closeEntry();
                    logCount++;
                }
            }
        }
        return logCount;
    }

    private static String environment() {
        final String version = GDiagnostics.class.getPackage().getImplementationVersion();
        final StringBuilder sb = new StringBuilder();
        sb.append("RelaySFTP diagnostics\n");
        // The implementation version comes from the jar manifest and is null when running without
        // one, which is why "dev" is written instead.
        sb.append("version=").append(version != null ? version : "dev").append('\n');
        sb.append("os=").append(System.getProperty("os.name", "?")).append(' ')
                .append(System.getProperty("os.version", "?")).append(" (")
                .append(System.getProperty("os.arch", "?")).append(")\n");
        sb.append("java=").append(System.getProperty("java.version", "?")).append('\n');
        sb.append("locale=").append(Locale.getDefault()).append('\n');
        sb.append("dataDir=").append(GLocalized.DATA_FOLDER_PATH).append('\n');
        return sb.toString();
    }
}
