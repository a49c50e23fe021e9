/*
 * Stores a log entry's type code and text in the key-value storage inherited from
 * GAbstractDataItem, under the two keys declared below. The text goes through GRedact.apply before
 * it is stored, and getReplyCode reads a numeric reply code from the first three characters of
 * server replies only.
 */
package com.calvato.gcore;

import com.calvato.gdo.GAbstractDataItem;

import java.util.ArrayList;

/**
 * GLogMessages are created when client commands or server replies need to be
 * logged.  A GLogMessage consists of a message type and string text.
 */
public class GLogMessage extends GAbstractDataItem {

    public static final int GLOG_SERVER_REPLY       =   0;
    public static final int GLOG_CLIENT_COMMAND     =   1;
    public static final int GLOG_WARNING            =   2;
    public static final int GLOG_INFORMATIONAL      =   3;
    public static final int GLOG_DEBUG              =   4;
    public static final int GLOG_ERROR              =   5;

    public static final String GLOG_MESSAGE_KEY   = "Message";
    public static final String GLOG_TYPE_KEY      = "Type";

    /**
     * Holds the two key names in type-then-message order; getKeyNames returns this list itself
     * rather than a copy.
     */
    private ArrayList keyNames;

    public GLogMessage(int tt, String msg) {
        super();
        if (msg == null)
            throw new NullPointerException("GLogMessage : msg was null");
        if (msg.length() == 0)
            throw new IllegalArgumentException("GLogMessage : msg was 0 length");
        // getMessageText returns whatever GRedact.apply produced here, which may differ from the
        // text passed in.
        this.setObjectForKey(GLOG_MESSAGE_KEY, GRedact.apply(msg));
        this.setObjectForKey(GLOG_TYPE_KEY, Integer.valueOf(tt));
        keyNames = new ArrayList();
        keyNames.add(GLOG_TYPE_KEY);
        keyNames.add(GLOG_MESSAGE_KEY);
    }

    @Override
    public ArrayList getKeyNames() {
        return this.keyNames;
    }

    public String getMessageText() {
        return (String)this.getObjectForKey(GLOG_MESSAGE_KEY);
    }

    public int getMessageType() {
        return ((Integer)this.getObjectForKey(GLOG_TYPE_KEY)).intValue();
    }

    public boolean isServerReply() {
        if (getMessageType() == GLOG_SERVER_REPLY)
            return true;
        return false;
    }

    public int getReplyCode() {
        if (isServerReply() == false)
            return 0;
        String replyText = getMessageText();
        // For "226 Transfer complete" this parses "226" and returns 226; text whose first three
        // characters are not digits makes Integer.valueOf throw NumberFormatException.
        Integer code = Integer.valueOf(replyText.substring(0, 3));
        return code.intValue();
    }
}
