/*
 * Models "ls -l" permissions as a nine-bit mask plus the listing's leading type character. The
 * String constructor parses a listing string into that mask, and getSymbolicValue rebuilds a
 * string of the same shape from it. getNumericValue turns the mask into the usual three octal
 * digits, and the twiddle methods flip single bits in place, so an instance is mutable after
 * construction.
 */
package com.calvato.gcore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

/**
 * GPermissions represents the unix style permissions bits
 * as returned by the 'ls -l' listing.  Since this is a bit-oriented
 * system, the constants provide ways of interpreting the bit values.
 */
public class GPermissions {

    /**
     * Owner bits sit lowest and read is the lowest bit of each triple, the reverse of chmod order,
     * so getBitField is not a chmod mode; getNumericValue does that conversion.
     */
    public static final int OWNER_READ          = 1;    // 000 000 001
    public static final int OWNER_WRITE         = 2;    // 000 000 010
    public static final int OWNER_EXECUTE       = 4;    // 000 000 100
    public static final int GROUP_READ          = 8;    // 000 001 000
    public static final int GROUP_WRITE         = 16;   // 000 010 000
    public static final int GROUP_EXECUTE       = 32;   // 000 100 000
    public static final int OTHER_READ          = 64;   // 001 000 000
    public static final int OTHER_WRITE         = 128;  // 010 000 000
    public static final int OTHER_EXECUTE       = 256;  // 100 000 000

    private int     gpPermissions;
    private String  gpStartChar;

    /**
     * Copies the bit field and start character of perms, which must not be null.
     */
    public GPermissions(GPermissions perms) {
        this.gpPermissions = perms.getBitField();
        this.gpStartChar = perms.getStartChar();
    }

    /**
     * The int is stored unchanged as the bit mask, laid out as in the constants above; a null
     * sChar throws from the String copy.
     */
    public GPermissions(int permOctal, String sChar) {
        this.gpPermissions = permOctal;
        this.gpStartChar = new String(sChar);
    }

    /**
     * The first character (such as 'd', 'l' or '-') becomes the start character, and an empty
     * string throws StringIndexOutOfBoundsException from substring.
     */
    public GPermissions(String permissionsString) {
        this.gpStartChar = permissionsString.substring(0, 1);
        this.gpPermissions = this.processPermissionString(permissionsString);
    }

    public boolean getOwnerHasRead() {
        if ((this.gpPermissions & OWNER_READ) > 0)
            return true;
        return false;
    }

    public boolean getOwnerHasWrite() {
        if ((this.gpPermissions & OWNER_WRITE) > 0)
            return true;
        return false;
    }

    public boolean getOwnerHasExecute() {
        if ((this.gpPermissions & OWNER_EXECUTE) > 0)
            return true;
        return false;
    }

    public boolean getGroupHasRead() {
        if ((this.gpPermissions & GROUP_READ) > 0)
            return true;
        return false;
    }

    public boolean getGroupHasWrite() {
        if ((this.gpPermissions & GROUP_WRITE) > 0)
            return true;
        return false;
    }

    public boolean getGroupHasExecute() {
        if ((this.gpPermissions & GROUP_EXECUTE) > 0)
            return true;
        return false;
    }

    public boolean getWorldHasRead() {
        if ((this.gpPermissions & OTHER_READ) > 0)
            return true;
        return false;
    }

    public boolean getWorldHasWrite() {
        if ((this.gpPermissions & OTHER_WRITE) > 0)
            return true;
        return false;
    }

    public boolean getWorldHasExecute() {
        if ((this.gpPermissions & OTHER_EXECUTE) > 0)
            return true;
        return false;
    }

    public String getNumericValueAsString() {
        // The int's decimal digits are the octal digits, so padding its decimal form restores any
        // zeros that parsing dropped.
        int value = getNumericValue();
        StringBuilder nString = new StringBuilder(Integer.valueOf(value).toString());

        // Restores the leading zeros the integer loses: owner none, group r and other r give the
        // digits "044", stored as 44 and returned as "044".
        while (nString.length() < 3)
            nString.insert(0, "0");

        return nString.toString();
    }

    /**
     * Each class scores read 4, write 2 and execute 1; "rwxr-x---" sets bits 1, 2, 4, 8 and 32,
     * giving owner 7, group 5 and other 0, so the digits "750" become 750.
     */
    public int getNumericValue() {
        int ownerNumber = 0;
        int groupNumber = 0;
        int otherNumber = 0;
        int returnedValue = 0;

        if ((this.gpPermissions & 1) > 0) ownerNumber += 4;
        if ((this.gpPermissions & 2) > 0) ownerNumber += 2;
        if ((this.gpPermissions & 4) > 0) ownerNumber += 1;

        if ((this.gpPermissions & 8) > 0) groupNumber += 4;
        if ((this.gpPermissions & 16) > 0) groupNumber += 2;
        if ((this.gpPermissions & 32) > 0) groupNumber += 1;

        if ((this.gpPermissions & 64) > 0) otherNumber += 4;
        if ((this.gpPermissions & 128) > 0) otherNumber += 2;
        if ((this.gpPermissions & 256) > 0) otherNumber += 1;

        String string = new StringBuilder().append(ownerNumber).append(groupNumber).append(otherNumber).toString();
        // Parsing as decimal drops leading zeros, which is why getNumericValueAsString pads them
        // back.
        returnedValue = Integer.valueOf(string);

        return returnedValue;
    }

    /**
     * Emits the start character and then nine r, w, x or - characters; bit field 79 (1+2+4+8+64)
     * with start "-" gives "-rwxr--r--".
     */
    public String getSymbolicValue() {
        StringBuilder buf = new StringBuilder();

        buf.append(this.gpStartChar);

        if ((this.gpPermissions & OWNER_READ) > 0)
            buf.append("r");
        else
            buf.append("-");

        if ((this.gpPermissions & OWNER_WRITE) > 0)
            buf.append("w");
        else
            buf.append("-");

        if ((this.gpPermissions & OWNER_EXECUTE) > 0)
            buf.append("x");
        else
            buf.append("-");

        if ((this.gpPermissions & GROUP_READ) > 0)
            buf.append("r");
        else
            buf.append("-");

        if ((this.gpPermissions & GROUP_WRITE) > 0)
            buf.append("w");
        else
            buf.append("-");

        if ((this.gpPermissions & GROUP_EXECUTE) > 0)
            buf.append("x");
        else
            buf.append("-");

        if ((this.gpPermissions & OTHER_READ) > 0)
            buf.append("r");
        else
            buf.append("-");

        if ((this.gpPermissions & OTHER_WRITE) > 0)
            buf.append("w");
        else
            buf.append("-");

        if ((this.gpPermissions & OTHER_EXECUTE) > 0)
            buf.append("x");
        else
            buf.append("-");

        return buf.toString();
    }

    public int getBitField() {
        return this.gpPermissions;
    }

    public String getStartChar() {
        return this.gpStartChar;
    }

    /**
     * XOR flips one bit, so two calls restore the original; the start character is never changed
     * by any twiddle method.
     */
    public void twiddleOwnerRead() {
        this.gpPermissions ^= OWNER_READ;
    }

    public void twiddleOwnerWrite() {
        this.gpPermissions ^= OWNER_WRITE;
    }

    public void twiddleOwnerExecute() {
        this.gpPermissions ^= OWNER_EXECUTE;
    }

    public void twiddleGroupRead() {
        this.gpPermissions ^= GROUP_READ;
    }

    public void twiddleGroupWrite() {
        this.gpPermissions ^= GROUP_WRITE;
    }

    public void twiddleGroupExecute() {
        this.gpPermissions ^= GROUP_EXECUTE;
    }

    public void twiddleWorldRead() {
        this.gpPermissions ^= OTHER_READ;
    }

    public void twiddleWorldWrite() {
        this.gpPermissions ^= OTHER_WRITE;
    }

    public void twiddleWorldExecute() {
        this.gpPermissions ^= OTHER_EXECUTE;
    }

    /**
     * Position 0 is skipped because it holds the start character, and positions past 9 are
     * ignored. Any character other than r, w or x sets no bit, so in "drwxr-s---" the 's' at
     * position 6 leaves group execute clear.
     */
    private int processPermissionString(String symbolicValue) {
        byte[] bytes = null;
        int length = symbolicValue.length();
        int permissionValue = 0;
        try {
            // US-ASCII is a charset every Java platform must support, so this catch is not reached
            // in practice.
            bytes = symbolicValue.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uee) {
        }
        for (int i = 1; i < length; i++) {
            byte c = ((Byte)Array.get(bytes, i)).byteValue();
            // The position picks the class and the letter picks the bit, so a 'w' at position 1
            // still sets OWNER_WRITE.
            if (i <= 3) {    // owner characters 1 - 3
                if (c == 'r')
                    permissionValue |= GPermissions.OWNER_READ;
                else if (c == 'w')
                    permissionValue |= GPermissions.OWNER_WRITE;
                else if (c == 'x')
                    permissionValue |= GPermissions.OWNER_EXECUTE;
            } else {
                if ((i > 3) && (i <= 6)) {  // group characters 4 - 6
                    if (c == 'r')
                        permissionValue |= GPermissions.GROUP_READ;
                    else if (c == 'w')
                        permissionValue |= GPermissions.GROUP_WRITE;
                    else if (c == 'x')
                        permissionValue |= GPermissions.GROUP_EXECUTE;
                } else {
                    if ((i > 6) && (i <= 9)) { // other characters 7 - 9
                        if (c == 'r')
                            permissionValue |= GPermissions.OTHER_READ;
                        else if (c == 'w')
                            permissionValue |= GPermissions.OTHER_WRITE;
                        else if (c == 'x')
                            permissionValue |= GPermissions.OTHER_EXECUTE;
                    }
                }
            }
        }
        return permissionValue;
    }
}
