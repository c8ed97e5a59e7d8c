/*
 * Base for log setups. Constructing one loads a log4j properties file named by the subclass, puts
 * the install directory in place of the ${EAP_HOME} placeholder, and configures log4j from the
 * result. getLog then returns named loggers from that configuration.
 */
package com.talromex.eap.log;

import com.talromex.eap.core.app.SystemConfig;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public abstract class EapLog {

    public EapLog() {

        LogProperties.load(getClass(), getPropFile());

        Iterator<Map.Entry<Object, Object>> iter = LogProperties.properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();

            String value = entry.getValue().toString();
            // Only the exact ${EAP_HOME} token is replaced; for example, ${EAP_HOME}/logs becomes
            // <home>/logs.
            if (value.contains("EAP_HOME")) {
                value = value.replace("${EAP_HOME}", SystemConfig.getEAPHome());
                LogProperties.properties.put(entry.getKey(), value);
            }
        }

        PropertyConfigurator.configure(LogProperties.properties);
    }

    public Logger getLog(String logName) {
        return Logger.getLogger(logName);
    }

    public abstract String getPropFile();
}
