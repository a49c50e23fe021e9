/*
 * Carries a connection failure as a typed exception. Each constructor wraps its text in a
 * GLogMessage and records one of the GCE_* type codes. getMessage reads the text back from that
 * message, and getDescription maps the code to a GLocalized string. The String constructor yields
 * a protocol error and the ParseException constructor a listing parser error, while the other two
 * take the type explicitly.
 */
package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.text.ParseException;

public class GConnectionException extends Exception {
    /*
        Types of exceptions
     */
    public static final int GCE_CONNECTION_LOST = 0;
    public static final int GCE_OPERATION_NOT_SUPPORTED = 1;
    public static final int GCE_PROTOCOL_ERROR = 2;
    public static final int GCE_SERVER_NEEDS_ATTENTION = 3;
    public static final int GCE_LISTING_PARSER_ERROR = 4;
    public static final int GCE_NETWORK_ERROR = 5;
    public static final int GCE_BAD_LOGIN = 6;
    public static final int GCE_BAD_FOLDER = 7;
    /**
     * Non-null after construction, since every constructor ends in the GLogMessage constructor,
     * which rejects null; getMessage relies on this.
     */
    private GLogMessage gceMsg = null;
    /**
     * Holds a GCE_* code, but any int is accepted unchecked, and a value outside 0 to 7 makes
     * getDescription return null.
     */
    private int gceType = 0;
    private int gceParseIssueOffset;

    /**
     * A protocol error exception
     *
     * @param msgTxt
     */
    public GConnectionException(String msgTxt) {
        this(new GLogMessage(5, msgTxt), GCE_PROTOCOL_ERROR);
    }

    /**
     * A listing parser exception
     *
     * @param pe
     */
    public GConnectionException(ParseException pe) {
        // Only the parse exception's message text is kept in the log message.
        this(new GLogMessage(5, pe.getMessage()), GCE_LISTING_PARSER_ERROR);
    }

    /**
     * A connection exception
     *
     * @param msgTxt
     * @param type
     */
    public GConnectionException(String msgTxt, int type) {
        this(new GLogMessage(5, msgTxt), type);
    }

    /**
     * A connection exception
     *
     * @param msg
     * @param type
     */
    public GConnectionException(GLogMessage msg, int type) {
        // The check runs before any field is set, so a null message fails construction at once
        // instead of failing later inside getMessage.
        if (msg == null) {
            throw new NullPointerException("GConnectionException : msg was null");
        }
        gceMsg = msg;
        gceType = type;
    }

    /**
     * Get the exception type
     *
     * @return int
     */
    public int getType() {
        return gceType;
    }

    /**
     * Get the exception message
     *
     * @return String
     */
    @Override
    public String getMessage() {
        return gceMsg.getMessageText();
    }

    /**
     * Return a generic, localized description of the exception
     *
     * @return the description, or null for an unknown type
     */
    public String getDescription() {
        String theString = null;
        // Codes outside 0 to 7 match no case and leave theString null; for example, type 8 passed
        // through the (String, int) constructor yields null here.
        switch (gceType) {
            case GCE_CONNECTION_LOST:
                theString = GLocalized.GCE_CONNECTION_LOST;
                break;
            case GCE_OPERATION_NOT_SUPPORTED:
                theString = GLocalized.GCE_OPERATION_NOT_SUPPORTED;
                break;
            case GCE_PROTOCOL_ERROR:
                theString = GLocalized.GCE_PROTOCOL_ERROR;
                break;
            case GCE_SERVER_NEEDS_ATTENTION:
                theString = GLocalized.GCE_SERVER_NEEDS_ATTENTION;
                break;
            case GCE_LISTING_PARSER_ERROR:
                theString = GLocalized.GCE_LISTING_PARSER_ERROR;
                break;
            case GCE_NETWORK_ERROR:
                theString = GLocalized.GCE_NETWORK_ERROR;
                break;
            case GCE_BAD_LOGIN:
                theString = GLocalized.GCE_BAD_LOGIN;
                break;
            case GCE_BAD_FOLDER:
                theString = GLocalized.GCE_BAD_FOLDER;
                break;
        }
        return theString;
    }
}
