package com.calvato.gcore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * GListParserUNIX is responsible for parsing listing information from a
 * UNIX machine ("ls -l" style lines: permissions, optional link count,
 * owner, group, size, date, time or year, and name).
 */
public class GListParserUNIX extends GListParser {

    /**
     * Only a line of exactly two fields starting with this word is treated as the listing's
     * summary line, in any letter case.
     */
    private static final String TOTAL = "total";
    private static final String SYMLINK_ARROW = "->";
    /**
     * Locale.US makes month abbreviations such as "Mar" parse as English names whatever the
     * default locale is.
     */
    private final SimpleDateFormat formatter1 = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
    private final SimpleDateFormat formatter2 = new SimpleDateFormat("MMM-dd-yyyy-HH:mm", Locale.US);
    private static final int MIN_FIELD_COUNT = 8;

    public GListParserUNIX() {
        super();
    }

    @Override
    public String getName() {
        return "UNIX Standard Listing Parser";
    }

    @Override
    public String eolString() {
        return "\r\n";
    }

    /**
     * Splits a UNIX listing line on any run of whitespace, so columns padded
     * with extra spaces do not produce empty tokens.
     */
    protected String[] split(String str) {
        // Trimming first matters: a leading space would otherwise yield an empty first element.
        return str.trim().split("\\s+");
    }

    @Override
    public GFileItem parseLine(Object theData) throws ParseException {
        GFileItem file = null;
        GPermissions permissionsObject = null;
        boolean isDir = false;
        boolean isLink = false;
        String linkedname = null;
        String name = null;
        String raw = (String) theData;

        String[] fields = split(raw);
        // Returning null tells the caller to skip the line; it is not an error.
        if (fields.length == 2 && TOTAL.equalsIgnoreCase(fields[0])) {
            return null;  // this is the 'total 42' at the beginning of a directory listing...
        }

        // The eight fields are permissions, owner, group, size, month, day, time or year, and the
        // first word of the name.
        if (fields.length < MIN_FIELD_COUNT) {
            throw new ParseException("Unexpected number of fields in listing '" + raw + "' - expected minimum " +
                    MIN_FIELD_COUNT + " fields but found " + fields.length + " fields", 0);
        }
        int i = 0;

        // Get the permissions
        String permissions = fields[i++];

        // Only 'd' and 'l' are recognised; any other type character is treated as a plain file.
        char ch = permissions.charAt(0);
        if (ch == 'd') {
            isDir = true;
        } else if (ch == 'l') {
            isLink = true;
        }

        // Get number of links
        int numberOfLinks = 0;
        // The link count is only looked for when the line has more than the minimum number of
        // fields.
        if (fields.length > MIN_FIELD_COUNT) {
            try {
                numberOfLinks = Integer.parseInt(fields[i++]);
            } catch (NumberFormatException ignored) {
                // not every UNIX listing carries the link count...
            }
        }

        // Get the owner
        String owner = fields[i++];

        // Get the group
        String group = fields[i++];

        // Get the size
        long size = 0;
        String sizeStr = fields[i++];
        try {
            size = Long.parseLong(sizeStr);
        } catch (NumberFormatException ex) {
            // A size that is not a whole number rejects the whole line.
            throw new ParseException("Failed to parse size: " + sizeStr, 0);
        }

        // Process date & time
        int j = i; // save index because i is used below
        Date lastModified = null;
        // The stamp is built as month-day-year, e.g. "Mar-05-2021", or "Mar-05-2024-14:30" when a
        // time is given.
        StringBuilder stamp = new StringBuilder(fields[i++]);
        stamp.append('-').append(fields[i++]).append('-');
        String field = fields[i++];

        if (field.indexOf(':') < 0) {
            stamp.append(field);
            lastModified = formatter1.parse(stamp.toString());
        } else {
            // The field is a time of day rather than a year,
            // so insert the current year
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            stamp.append(year).append('-').append(field);
            lastModified = formatter2.parse(stamp.toString());

            // Check to see if the parsed date is after the current date
            // If so, move its year back one year.
            if (lastModified.after(cal.getTime())) {
                cal.setTime(lastModified);
                cal.add(Calendar.YEAR, -1);
                lastModified = cal.getTime();
            }
        }

        boolean ok = true;
        int pos = 0;
        // Each of month, day and time or year is found in the raw line in order, then the first
        // name word. Position is not advanced past that word, so the name starts there and keeps
        // its internal spacing.
        for (i = j; i < (j + 4); i++) {
            pos = raw.indexOf(fields[i], pos);
            if (pos < 0) {
                ok = false;
                break;
            }
            // continue search past this date field
            if (i < j + 3) {
                pos += fields[i].length();
            }
        }
        if (ok) {
            // Everything checked out with the date fields, so go for the name field.
            String remainder = raw.substring(pos);
            if (!isLink) {
                name = remainder;
            } else {
                pos = remainder.indexOf(SYMLINK_ARROW); // parse for '->'
                // When there is no arrow, or the arrow is the first character, the whole remainder
                // becomes the name and no target is set.
                if (pos <= 0) {
                    // An invalid symbolic link
                    name = remainder;
                } else {
                    int len = SYMLINK_ARROW.length();
                    // name of link without -> and linked file
                    name = remainder.substring(0, pos).trim();
                    // Broken link lines like "name->" carry no target
                    if (pos + len < remainder.length()) {
                        linkedname = remainder.substring(pos + len).trim();
                    }
                }
            }
            file = new GFileItem(raw, name, size, lastModified);
            if (isDir) {
                // The file types are 0 for a directory, 2 for a link and 1 for anything else.
                file.setFileType(GFileItem.G_FOLDER);
            } else if (isLink) {
                file.setFileType(GFileItem.G_LINK);
                file.setLinkedName(linkedname);
            } else {
                file.setFileType(GFileItem.G_FILE);
            }
            file.setGroup(group);
            file.setOwner(owner);
            permissionsObject = new GPermissions(permissions);
            file.setPermissions(permissionsObject);
        } else {
            throw new ParseException("Failed to retrieve name: " + raw, 0);
        }
        return file;
    }

    /**
     * Parses a single UNIX-style "ls -l" listing line into a GFileItem.
     *
     * Returns null for lines that cannot be parsed as file entries (empty,
     * whitespace-only, "total" lines or lines that fail to parse).
     *
     * @param line single line of text read from the remote listing
     * @param conn connection to associate with the returned GFileItem
     * @return a GFileItem if parsable, otherwise null
     */
    public static GFileItem parseOneLine(String line, GConnection conn) {
        if (line == null || line.trim().isEmpty()) return null;
        if (line.startsWith("total ")) return null;

        // Any exception, including a ParseException from parseLine, is turned into a null result.
        try {
            GListParserUNIX parser = new GListParserUNIX();
            GFileItem item = parser.parseLine(line);
            if (item == null) return null;

            // The parsed name may contain a path. The full value is kept as the complete path, and
            // the name is cut to the last segment, so "dir/sub/a.txt" becomes "a.txt".
            String fullPath = item.getName();
            if (fullPath != null) {
                item.setCompletePath(fullPath);
                int lastSlash = fullPath.lastIndexOf('/');
                // A trailing slash, as in "dir/sub/", leaves the name unchanged.
                if (lastSlash >= 0 && lastSlash < fullPath.length() - 1) {
                    item.setName(fullPath.substring(lastSlash + 1));
                }
            }

            if (conn != null) item.setConnection(conn);
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
