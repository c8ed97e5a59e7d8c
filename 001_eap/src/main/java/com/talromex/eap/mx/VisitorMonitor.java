/*
 * Hands out one shared Visit per name from a static concurrent map, creating it on first request.
 * Page and service lookups use the same map, so a page and a service with the same name share one
 * Visit.
 */
package com.talromex.eap.mx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VisitorMonitor {
    //可能用到并发MAP
    private static final Map<String, Visit> visitorHistory = new ConcurrentHashMap<String, Visit>();

    /**
    * 获取页面监控	Visit
    */
    public Visit getPageVisit(String page) {

        // An existing Visit is returned so repeated calls accumulate into it; otherwise a new one
        // is stored.
        if (visitorHistory.containsKey(page)) {
            return visitorHistory.get(page);
        }
        Visit visit = new Visit(page);
        visitorHistory.put(page, visit);
        return visit;

    }
   /**
    * 获取服务监控	Visit
    */
    public Visit getServiceVisit(String service) {

        if (visitorHistory.containsKey(service)) {
            return visitorHistory.get(service);
        }
        Visit visit = new Visit(service);
        visitorHistory.put(service, visit);
        return visit;

    }
}
