/*
 * Provides server-wide log4j loggers for general, error, service and operation output. Each one is
 * created through an EapLog construction that loads <EAP_HOME>/eapserver/config/log4j.properties,
 * and timer logs are handed off to LogFactory.
 */
package com.talromex.eap.log;

import com.talromex.eap.core.app.SystemConfig;

import org.apache.log4j.Logger;

public class EapServerLog extends EapLog {

    public final static Logger log = new EapServerLog().getLog("com.talromex.eap.server");
    public static final Logger errorLog = new EapServerLog().getLog("com.talromex.eap.server.error");
    public static final Logger serviceLog = new EapServerLog().getLog("com.talromex.eap.service");
    public static final Logger opLog = new EapServerLog().getLog("com.talromex.eap.server.oplog");

    @Override
    public String getPropFile() {
        return new StringBuilder().append(SystemConfig.getEAPHome()).append("/eapserver/config/log4j.properties").toString();
    }

    public static TimerLog getTimerLog(String timerName) {
        return LogFactory.getTimerLog(timerName);
    }

    /**
     * Returns the shared service logger, the same one ServiceLog falls back to outside a request.
     */
    public static Logger getLog() {
        return serviceLog;
    }
}
