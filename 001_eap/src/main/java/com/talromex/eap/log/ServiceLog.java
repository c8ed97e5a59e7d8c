/*
 * Static logging front end for service code. Each call uses the per-module logger from LogFactory
 * when the current thread has a request context with an HTTP request, and the shared service
 * logger otherwise. Newlines are turned into spaces in service-log text so each entry stays on one
 * line. Error calls also write to the server error log with the stack trace.
 */
package com.talromex.eap.log;

import com.talromex.eap.web.RequestContext;
import com.talromex.eap.web.SessionContext;

import org.apache.log4j.Logger;

public class ServiceLog {

    /**
     * 普通信息打印
     *
     * @param o 输出的对象
     */
    public static void info(Object o) {
        //日志中不允许换行
        if (o instanceof String) {
            o = ((String) o).replaceAll("\n", " ");
        }
        getLogger().info(o);
    }

    /**
     * debug信息打印
     *
     * @param o 输出的对象
     */
    public static void debug(Object o) {
        //日志中不允许换行
        if (o instanceof String) {
            o = ((String) o).replaceAll("\n", " ");
        }
        getLogger().debug(o);
    }

    /**
     * error信息打印，服务日志不带堆栈，错误日志带堆栈
     *
     * @param e 异常对象
     */
    public static void error(Throwable e) {

        Throwable cause = e.getCause();
        // Builds text such as "ERROR: SQLException, MSG: bad value, Cause: timeout"; the Cause
        // part appears only when a cause exists.
        StringBuffer err = new StringBuffer("ERROR: ").append(e.getClass().getSimpleName());
        if (cause == null) {
            getLogger().error(err.append(", MSG: ").append(e.getMessage()).toString().replaceAll("\n", " "));
        } else {
            getLogger().error(err.append(", MSG: ").append(e.getMessage()).append(", Cause: ").append(cause.getMessage()).toString().replaceAll("\n", " "));
        }
        EapServerLog.errorLog.error(e.getMessage(), e);
    }

    /**
     * error信息打印
     *
     * @param o 输出的对象
     */
    public static void error(String o) {
        // A null message throws NullPointerException here.
        getLogger().error(o.replaceAll("\n", " "));
        EapServerLog.errorLog.error(o);
    }


    /**
     * error信息打印
     *
     * @param o 输出的对象
     * @param t 异常
     */
    public static void error(String o, Throwable t) {

        Throwable cause = t.getCause();
        if (cause == null) {
            getLogger().error(new StringBuffer(o).append(", MSG: ").append(t.getMessage()).toString().replaceAll("\n", " "));
        } else {
            getLogger().error(new StringBuffer(o).append(", MSG: ").append(t.getMessage()).append(", Cause: ").append(cause.getMessage()).toString().replaceAll("\n", " "));
        }
        // The error log gets the message with its newlines kept, plus the stack trace.
        EapServerLog.errorLog.error(o, t);
    }

    /**
     * Returns null when the thread has no request context.
     */
    public static String getSessionId() {
        if (SessionContext.getContext() != null) {
            return SessionContext.getContext().getSessionId();
        }
        return null;
    }

    private static Logger getLogger() {
        RequestContext context = SessionContext.getContext();
        // The module of the request decides which log file receives the entry.
        if (context != null && context.getHttpRequest() != null) {
            String module = context.getModule();
            return LogFactory.getServiceLog(module);
        } else {
            return EapServerLog.serviceLog;
        }
    }

}
