/*
 * Sends GET, POST, PUT and DELETE requests for tests through one shared pooled client and returns
 * each response body as a string. setParams stores the login token, app name and host, and from
 * then on setHeader adds session cookies plus Host and User-Agent headers to each request. Each
 * public method builds its request, sends it through send with fixed timeouts, and reads the body
 * with explainResp. It then logs the status and elapsed milliseconds, and in finally releases the
 * connection back to the pool. close shuts the pool down and swaps in a fresh instance.
 */
package com.talromex.eap.junit;

import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * httpclient 工具主要用于单元测试使用
 * 
 */
public class JUnitHttpClient {
    public final int TIMEOUT = 30;

    public final String ENCODING = "UTF-8";

    /**
     * Socket read timeout in milliseconds, applied to each request in send.
     */
    private int timeout = 10000;

    /**
     * Used in send both for connecting and for waiting on a pooled connection, in milliseconds.
     */
    private int connectTimeout = 5000;

    /**
     * Stays null until setParams; while it is null, setHeader adds nothing.
     */
    private String token = null;

    private String appName = null;

    private String host = null;

    private PoolingHttpClientConnectionManager connMgr = null;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one connection pool and one token until close replaces it.
     */
    private static JUnitHttpClient instance = new JUnitHttpClient();

    private JUnitHttpClient() {
        connMgr = new PoolingHttpClientConnectionManager();
        // At most 20 open connections overall and 10 to any one route.
        connMgr.setMaxTotal(20);
        connMgr.setDefaultMaxPerRoute(10);
    }

    public static JUnitHttpClient getInstance() {
        return instance;
    }

    /**
     * Called by the test base after login; the values persist across requests until changed again
     * or until close replaces the instance.
     */
    public void setParams(String token, String appName, String host) {
        this.token = token;
        this.appName = appName;
        this.host = host;
    }

    private void setHeader(final HttpRequestBase httpBase) {
        if (token != null) {
            // The token must hold at least two comma-separated parts: part 0 becomes JSESSIONID
            // and part 1 JSESSIONIDSSO. For example, "a1,b2" with appName "portal" yields
            // "JSESSIONID=a1; Path=/portal/; webapp=portal;JSESSIONIDSSO=b2". A token without a
            // comma makes index 1 throw ArrayIndexOutOfBoundsException.
            httpBase.addHeader("Cookie", "JSESSIONID=" + token.split(",")[0]
                    + "; Path=/" + appName + "/; webapp=" + appName
                    + ";JSESSIONIDSSO=" + token.split(",")[1]);
            httpBase.addHeader("Host", host);
            httpBase.addHeader("User-Agent", "Mozilla/5.0");
        }
    }

    /**
     * post 提交表单类型
     * 
     * @param url
     *            地址
     * @param params
     *            参数
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String post(final String url, final Map<Object, Object> params)
            throws ClientProtocolException, IOException {
        HttpPost post = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("SEND to " + url + " : " + params);
            post = new HttpPost(url);
            post.setHeader("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + ENCODING);
            setHeader(post);
            final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            if (params != null && params.keySet().size() > 0) {
                // Keys and values pass through String.valueOf, so a null value is sent as the text
                // "null"; for example, entries a=1 and b=null encode as a=1 and b=null.
                for (final Object key : params.keySet()) {
                    nvps.add(new BasicNameValuePair(String.valueOf(key),
                            String.valueOf(params.get(key))));
                }
            }
            // With a null or empty map the list stays empty, and the form body is empty.
            post.setEntity(new UrlEncodedFormEntity(nvps, ENCODING));
            final HttpResponse response = send(post);
            final String ret = explainResp(response);
            // Elapsed time covers building, sending and reading the body, but not the release in
            // finally.
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode() + ", "
                    + "use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            // Returns the connection to the pool even when send or reading throws. Without it,
            // connections would stay leased until all 20 are taken, and later requests would wait
            // connectTimeout and then fail.
            closeConnect(post);
        }
    }

    /**
     * 提交xml
     * 
     * @param url
     *            地址
     * @param xml
     *            字符串
     * @return
     * @throws IOException
     */
    public String post(final String url, final String xml) throws IOException {
        HttpPost post = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("SEND to " + url + " : " + xml);
            post = new HttpPost(url);
            post.setHeader("Content-Type", "text/xml;charset=" + ENCODING);
            setHeader(post);
            // The entity charset is UTF-8 via Consts, matching the charset named in the
            // Content-Type header.
            post.setEntity(new StringEntity(xml, ContentType.create(
                    ContentType.TEXT_XML.getMimeType(), Consts.UTF_8)));
            final HttpResponse response = send(post);
            final String ret = explainResp(response);
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode() + ", "
                    + "use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            closeConnect(post);
        }
    }

    public String put(final String url, final String xml)
            throws ClientProtocolException, IOException {
        HttpPut put = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("PUT to " + url + " : " + xml);
            put = new HttpPut(url);
            setHeader(put);
            put.setHeader("Content-Type", "text/xml;charset=" + ENCODING);
            put.setEntity(new StringEntity(xml, ContentType.create(
                    ContentType.TEXT_XML.getMimeType(), Consts.UTF_8)));
            final HttpResponse response = send(put);
            final String ret = explainResp(response);
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode()
                    + ", use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            closeConnect(put);
        }
    }

    public String delete(final String url) throws ClientProtocolException, IOException {
        HttpRequestBase delete = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("DELETE " + url);
            delete = new HttpDelete(url);
            // This DELETE carries no body, yet it still gets the XML content type header.
            delete.setHeader("Content-Type", "text/xml;charset=" + ENCODING);
            setHeader(delete);
            final HttpResponse response = send(delete);
            final String ret = explainResp(response);
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode() + ", "
                    + "use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            closeConnect(delete);
        }
    }

    /**
     * put 文件
     * 
     * @param url
     *            提交的url
     * @param filePath
     *            文件的绝对路径
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String putFile(final String url, final String filePath)
            throws ClientProtocolException, IOException {
        HttpPut put = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("PUT file to " + url + ", path = " + filePath);
            put = new HttpPut(url);
            setHeader(put);
            // Streams the file from disk as the body; this entity is given no content type.
            put.setEntity(new FileEntity(new File(filePath)));
            final HttpResponse response = send(put);
            final String ret = explainResp(response);
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode() + ", "
                    + "use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            closeConnect(put);
        }
    }

    /**
     * get 方式请求
     * 
     * @param url
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String get(final String url) throws ClientProtocolException, IOException {
        HttpGet get = null;
        try {
            final long start = System.currentTimeMillis();
            ServiceLog.debug("GET " + url);
            // Newlines are stripped because HttpGet parses the string as a URI and a raw line
            // break is illegal there, so a URL concatenated across lines would throw
            // IllegalArgumentException.
            get = new HttpGet(url.replace("\n", ""));
            setHeader(get);
            final HttpResponse response = send(get);
            final String ret = explainResp(response);
            final long usetime = System.currentTimeMillis() - start;
            ServiceLog.debug("RECV " + response.getStatusLine().getStatusCode() + ", "
                    + "use time: " + usetime + "ms, Body: " + ret);
            return ret;
        } catch (final ClientProtocolException e) {
            throw e;
        } catch (final IOException e) {
            throw e;
        } finally {
            closeConnect(get);
        }
    }

    private HttpResponse send(final HttpRequestBase req) throws ClientProtocolException,
            IOException {
        // With the default fields the socket, connect and pool-wait timeouts are 10 s, 5 s and 5
        // s.
        final RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout).setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).build();
        req.setConfig(requestConfig);
        // A new client object is built for every request, but over the shared connMgr, so
        // connections are still reused from one pool.
        final HttpClient client = HttpClients.custom()
                .setConnectionManager(connMgr).build();
        return client.execute(req);
    }

    private void closeConnect(final HttpRequestBase req) throws IOException {
        if (req != null) {
            // The request is null when it was never created, for example when its URL failed to
            // parse, so there is nothing to release.
            req.releaseConnection();
        }
    }

    public void close() {
        ServiceLog.info("释放http请求线程池");
        if (connMgr != null) {
            // After shutdown this client cannot send again, so getInstance hands out a new one.
            connMgr.shutdown();
            connMgr.close();
        }
        // References still held to the old instance stay shut down; only callers that call
        // getInstance again get the new pool, and it has no token until setParams runs again.
        instance = new JUnitHttpClient();
    }

    private String explainResp(final HttpResponse response) throws IOException {

        // EntityUtils.toString reads the whole body, using the charset the response declares and
        // falling back to UTF-8 only when none is given.
        if (response.getEntity() != null) {
            final HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity, ENCODING);
        }
        // A response without an entity yields an empty string rather than null.
        return "";
    }

    public static void main(final String[] args) throws IOException {

    }
}
