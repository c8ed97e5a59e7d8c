/*
 * Wraps a timer's logger and puts the timer name and a tab in front of debug and error entries.
 * Debug and error calls share one counter, and only every fifth call is written; info is never
 * throttled. Error entries go to both the timer log and the server error log, and the server error
 * log also gets the stack trace when a throwable is passed in.
 */
package com.talromex.eap.log;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class TimerLog {
    private final static int defaultRollTimes = 5;
    /**
     * Counts debug and error calls together, so a burst of errors also shifts which debug calls
     * get written.
     */
    private AtomicInteger debugTimes = new AtomicInteger(0);

    private Logger timerLog;
    private String timerName;

    public TimerLog(String timerName, Logger timerLog) {
        this.timerName = timerName;
        this.timerLog = timerLog;
    }

    public void info(Object o) {
        timerLog.info(o);
    }

    public void debug(Object o) {
        if (isNotSatisfied()) {
            return;
        }
        timerLog.debug(new StringBuffer(timerName).append("\t").append(o).toString());
    }

    public void error(Exception e) {
        if (isNotSatisfied()) {
            return;
        }

        Throwable cause = e.getCause();
        if (cause == null) {
            timerLog.error(new StringBuffer(timerName).append("\t").append(e.getMessage()).toString());
        } else {
            timerLog.error(new StringBuffer(timerName).append("\t").append(e.getMessage()).append(", Cause: ").append(cause.getMessage()).toString());
        }
        EapServerLog.errorLog.error(new StringBuffer(timerName).append("\t").append(e.getMessage()).toString(), e);
    }

    public void error(String o) {
        if (isNotSatisfied()) {
            return;
        }
        timerLog.error(new StringBuffer(timerName).append("\t").append(o).toString());
        EapServerLog.errorLog.error(new StringBuffer(timerName).append("\t").append(o).toString());
    }

    public void error(String o, Throwable t) {
        if (isNotSatisfied()) {
            return;
        }

        Throwable cause = t.getCause();
        if (cause == null) {
            timerLog.error(new StringBuffer(timerName).append("\t").append(o).append(", Error: ").append(t.getMessage()).toString());
        } else {
            timerLog.error(new StringBuffer(timerName).append("\t").append(o).append("，Error: ").append(t.getMessage()).append(", Cause: ").append(cause.getMessage()).toString());
        }
        EapServerLog.errorLog.error(new StringBuffer(timerName).append("\t").append(o).toString(), t);

    }

    public String getTimerName() {
        return timerName;
    }

    public void setTimerName(String timerName) {
        this.timerName = timerName;
    }

    public Logger getLogger() {
        return timerLog;
    }

    /**
     * Returns true, meaning skip, unless the call count is a multiple of 5. Calls 1 to 4 are
     * dropped and call 5 is written, then calls 10, 15 and so on.
     */
    private boolean isNotSatisfied() {

        int times = debugTimes.incrementAndGet();
        // At Integer.MAX_VALUE the counter restarts at 0 so incrementAndGet cannot overflow. That
        // call itself is skipped, since 2147483647 % 5 is 2.
        if (times == Integer.MAX_VALUE) {
            debugTimes.set(0);
        }
        if (times % defaultRollTimes > 0) {
            return true;
        } else {
            return false;
        }
    }
}
