/*
 * Caches the SERVICE_LOG table from the portal database. getServiceLog loads every row once into
 * two static fields, the service-name list and a name-to-parameter map, and reuses them while the
 * list is non-null. The first call also starts a one-second timer that clears the list, so the
 * first call after it fires reloads from the table.
 */
package com.talromex.eap.tag.dao;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

public class ServiceLogDao {

    private JdbcTemplate jdbc = EAP.jdbc.getTemplate("portal");
    public static List<String> services = null; // 所有可开启参数翻译的日志列表
    /**
     * Maps each service name to its PARAM_TRANSLATE value in lower case, or to null when the
     * column is null; it is replaced together with services.
     */
    public static Map<String, Object> keyMap = null;

    public static boolean isStartTimmer = false;

    public List<String> getServiceLog() {
        List<String> loaded = services;
        try {
            if (loaded == null) {
                loaded = new ArrayList<String>();
                Map<String, Object> keys = new HashMap<String, Object>();
                String sql = "select * from SERVICE_LOG ";
                List<Map<String, Object>> list = jdbc.queryForList(sql);
                for (Map<String, Object> map : list) {
                    String serviceName = (String) map.get("SERVICE_NAME");
                    String params = (String) map.get("PARAM_TRANSLATE");
                    params = params == null ? null : params.toLowerCase();
                    loaded.add(serviceName);
                    ServiceLog.debug("[params]:" + params);
                    keys.put(serviceName, params);
                }
                keyMap = keys;
                services = loaded;
            }
            // The static flag keeps later calls from scheduling another timer.
            if (!isStartTimmer) {
                new Timer(UUID.randomUUID().toString()).schedule(new TimerTask() {

                    @Override
                    public void run() {
                        services = null;
                    }
                }, 1000);
                isStartTimmer = true;
            }
            ServiceLog.debug("[service size]:" + loaded.size());
            return loaded;
        } catch (Exception e) {
            // Returns the names collected before the failure, or the cached list if it was already
            // loaded.
            return loaded;
        }
    }
}
