/*
 * Sets up HTTP-level tests against a running server. Before each test it lets the subclass fill in
 * settings through initParam, sets the EAP_HOME and EAP_DEBUG system properties, and logs in with
 * a GET to sso/login on the shared JUnitHttpClient. It then stores the returned token on that
 * client, and after the class it closes that client. The prefix getters build base URLs from host
 * and appName.
 */
package com.talromex.eap.junit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talromex.eap.log.ServiceLog;

import org.junit.AfterClass;
import org.junit.Before;

/**
 * junit基类
 * 
 */
public abstract class JUnitBase {
    /**
     * Combined with appName into every prefix URL and sent by the client as the Host header once
     * logged in.
     */
    private String host = "127.0.0.1:9080";

    private String appName = "portal";

    private String eapHome = "E:/solfware/tomcat-7.0.40";

    private String userName = "admin";

    private String password = "changeme";

    private static final String HTTP = "http://";

    public static final String REST_V6 = "/rest/v6/";

    public static final String REST_RC = "/rest/rc/";

    public static final String MX_V6 = "/mx/v6/";

    public JUnitHttpClient httpClient = null;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setEapHome(final String eapHome) {
        this.eapHome = eapHome;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    /**
     * Runs first in setUp, before any field is read, so a subclass can call the setters here to
     * point tests at another host, app or account.
     */
    public abstract void initParam();

    @Before
    public void setUp() throws Exception {
        initParam();
        // An empty eapHome leaves any EAP_HOME property that is already set untouched.
        if (!eapHome.equals("")) {
            System.setProperty("EAP_HOME", eapHome);
        }
        System.setProperty("EAP_DEBUG", "true");
        httpClient = JUnitHttpClient.getInstance();
        // The login path always uses "/portal", not appName; the request carries whatever token
        // the shared client already holds, and none before the first login.
        final String result = httpClient.get(HTTP + host + "/portal" + REST_V6
                + "sso/login?username=" + userName + "&password=" + password);
        ServiceLog.info(result);
        final JSONObject map = JSON.parseObject(result);
        // A reply without "token" gives null, and later requests then go out without session
        // cookies.
        final String token = map.getString("token");
        httpClient.setParams(token, appName, host);
    }

    /**
     * Static and run once per test class, it closes the shared singleton, which is then replaced,
     * so a later test class in the same JVM gets a client with an open pool.
     */
    @AfterClass
    public static void setDown() {
        try {
            if (JUnitHttpClient.getInstance() != null) {
                JUnitHttpClient.getInstance().close();
            }
        } catch (final Exception e) {
            ServiceLog.error(e);
        }
    }

    public String getRestV6Prefix() {
        return HTTP + host + "/" + appName + REST_V6;
    }

    public String getRestRcPrefix() {
        return HTTP + host + "/" + appName + REST_RC;
    }

    public String getMxV6Prefix() {
        return HTTP + host + "/" + appName + MX_V6;
    }
}
