package com.talromex.eap.log;

import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.SessionContext;

import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout of the per-module and per-timer log files: one line per event with time, level, the
 * session and user of the current request (when there is one) and the message. Stack traces are
 * left to the appender.
 */
public class ContextFileAppendLayout extends AbstractLayout {

    @Override
    public String format(LoggingEvent event) {
        String time;
        // dateFormat is shared by all logging threads, so its use is serialised on it.
        synchronized (dateFormat) {
            // The event's own timestamp is used, so the time is when the event was logged, not
            // when it was written.
            time = dateFormat.format(new Date(event.getTimeStamp()));
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append(time).append(' ').append(event.getLevel()).append(' ');

        // With no current context, the bracket part is left out of the line.
        RequestContext context = SessionContext.getContext();
        if (context != null) {
            sb.append('[').append(context.getSessionId()).append("] [")
                    .append(context.getUserCode()).append('@').append(context.getRemoteAddr()).append("] ");
        }

        // Only the rendered message is written here. The throwable is left to the appender.
        sb.append(event.getRenderedMessage()).append(LINE_SEP);
        return sb.toString();
    }

    /**
     * The layout writes no throwable, so the appender prints the stack trace after the line.
     */
    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {
    }
}
