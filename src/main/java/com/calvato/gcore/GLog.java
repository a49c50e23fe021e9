package com.calvato.gcore;

import com.calvato.gdo.GDataArray;

import java.util.concurrent.BlockingQueue;

/**
 * GLog provides a simple repository for GLogMessages.  The list is
 * monotonically increasing, such that new messages are added to the
 * end of the array.
 */
public class GLog extends GDataArray {

    private   String            glName   =  null;
    private   int               lastMax  =  0;

    // Optional consumer queue — each logged message's text is offered
    // non-blocking after each logMessage().
    private volatile BlockingQueue<String> messageQueue = null;

    /** Sets a non-blocking consumer queue. */
    public void setMessageQueue(BlockingQueue<String> queue) {
        this.messageQueue = queue;
    }

    public GLog() {
        this("Gideon Log");
    }

    public GLog(String logName) {
        super();
        if (logName == null)
            throw new NullPointerException();
        this.glName = logName;
    }

    public String getName() {
        return this.glName;
    }

    public void logMessage(GLogMessage msg) {
        if (msg == null)
            throw new NullPointerException("GLog - passed in message was null");
        String line = null;
        // The volatile field is read once, so the same queue is used for formatting and offering
        // even if it is replaced meanwhile.
        BlockingQueue<String> queue = this.messageQueue;
        synchronized (this) {
            this.addItem(msg);
            if (queue != null) {
                int index = (int) this.getItemCount() - 1;
                final StringBuilder sb = new StringBuilder(msg.getMessageText());
                if (msg.isServerReply()) {
                    // Server replies are indented three spaces, the same as in getNewMessageText.
                    sb.insert(0, "   ");
                } else {
                    int arrowIdx = sb.indexOf("--->");
                    if (arrowIdx != -1) {
                        // The first five characters are removed wherever the arrow appears, so
                        // "---> USER x" becomes "USER x".
                        sb.replace(0, 5, "");
                    }
                }
                sb.append("\n");
                line = sb.toString();
            }
        }
        if (line != null && queue != null) {
            // Offered outside the lock and never blocks; if the queue is full the line is dropped.
            queue.offer(line);
        }

        final int type = msg.getMessageType();
        // Errors and warnings are also sent to the audit log, outside the lock.
        if (type == GLogMessage.GLOG_ERROR || type == GLogMessage.GLOG_WARNING) {
            GAuditLog.logged(type, this.glName, msg.getMessageText());
        }
    }

    /**
     * This method returns a String representation of the current set of
     * messages maintained in this GLog (starting at the last max index).
     * @return The String representation of this GLog's messages.
     */
    public synchronized String getNewMessageText() {
        StringBuilder nText = new StringBuilder();
        // Only messages added since the previous call are returned, and lastMax then advances, so
        // an immediate second call returns "".
        for (int i = this.lastMax; i < this.getItemCount(); i++) {
            GLogMessage msg = (GLogMessage)this.getItemAtIndex(i);
            StringBuilder text = new StringBuilder(msg.getMessageText());
            if (msg.isServerReply())
                text = text.insert(0, "   ");
            else {
                if (text.indexOf("--->") != -1)
                    text = text.replace(0, 5, "");
            }
            text.append("\n");
            nText.append(text.toString());
        }
        this.lastMax = (int) getItemCount();
        return nText.toString();
    }
}
