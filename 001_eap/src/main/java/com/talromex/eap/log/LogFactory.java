/*
 * Builds and caches loggers at run time, one per module or timer name, each writing through a
 * rolling file appender to <EAP_HOME>/logs/<name>.log. The first request for a name builds the
 * logger and stores it in a concurrent map, and later requests return the cached instance. Levels
 * are copied from the configured service and timer loggers.
 */
package com.talromex.eap.log;

import com.talromex.eap.core.app.SystemConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

public class LogFactory {

    /**
     * Read once when the class initialises, so levels configured afterwards are not applied to new
     * loggers.
     */
    private static final Level serviceLogLevel = Logger.getLogger("com.talromex.eap.service").getLevel();
    private static final Level timerLogLevel = Logger.getLogger("com.talromex.eap.server.timer").getLevel();
    private static final Map<String, Logger> serviceLoggers = new ConcurrentHashMap<String, Logger>();
    private static final Map<String, TimerLog> timerLoggers = new ConcurrentHashMap<String, TimerLog>();

    /**
     * 获取服务日志（运行时生成）
     *
     * @param moduleName 接口调用的模块
     * @return 运行期构建的服务日志器，用于接口调用的日志输出
     */
    public static Logger getServiceLog(String moduleName) {

        if (serviceLoggers.containsKey(moduleName)) {
            return serviceLoggers.get(moduleName);
        } else {
            Logger log = initLogger(moduleName);
            serviceLoggers.put(moduleName, log);
            return log;
        }
    }

    /**
     * 获取定时器日志（运行时生成）
     *
     * @param timerName 定时器名称
     * @return 运行期构建的定时器日志器，用于定时器工作过程中的日志输出
     */
    public static TimerLog getTimerLog(String timerName) {
        if (timerLoggers.containsKey(timerName)) {
            return timerLoggers.get(timerName);
        } else {
            Logger log = initLogger(timerName);
            TimerLog timerLog = new TimerLog(timerName, log);
            timerLoggers.put(timerName, timerLog);
            return timerLog;
        }
    }

    private static synchronized Logger initLogger(String moduleName) {
        Layout layout = new ContextFileAppendLayout();

        // For example, module "order" writes to <EAP_HOME>/logs/order.log.
        String logFilePath = new StringBuilder().append(SystemConfig.getEAPHome()).append("/logs/").append(moduleName).append(".log").toString();

        RollingFileAppender appender;
        try {
            appender = new RollingFileAppender(layout, logFilePath, true);
        } catch (IOException e) {
            throw new RuntimeException("获取日志失败，创建日志文件失败！");
        }
        return newALogger(moduleName, appender);
    }

    private static Logger newALogger(String logName, Appender appender) {
        Logger logger = Logger.getLogger(logName);
        // log4j returns the same Logger for a name, so clearing old appenders keeps a rebuilt
        // logger from writing each entry twice.
        logger.removeAllAppenders();
        logger.addAppender(appender);
        // The match ignores case: a name such as "dailyTimer" gets the timer level, and any other
        // name gets the service level.
        if (logName.toUpperCase().contains("TIMER")) {
            logger.setLevel(timerLogLevel);
        } else {
            logger.setLevel(serviceLogLevel);
        }

        return logger;
    }
}
