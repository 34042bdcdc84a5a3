/*
 * Sends JSON POST requests to a GES service, opening and closing a fresh client for each call.
 * doPostGetToken posts credentials without a token and reads the token from a response header.
 * doPost builds the URL from TokenCache's base address and the graph name, and sends the cached
 * token. Token failures return an empty string, while call failures throw.
 */
package com.quaralia.graphfactory.gesimpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * GES的HTTPS请求：获取token与调用图接口（证书按JVM的信任库校验）
 */
public class HttpGesClient
{
    private static Logger log = Logger.getLogger(HttpGesClient.class);

    /**
     * 向认证地址提交账号信息，返回响应头X-Subject-Token中的token，失败时返回空串
     */
    public static String doPostGetToken(String url, String json) {
        // createSystem builds the client from JVM system properties, such as proxy and SSL
        // settings; try-with-resources closes the response and then the client.
        try (CloseableHttpClient client = HttpClients.createSystem();
                CloseableHttpResponse response = client.execute(post(url, json, null))) {
            // The body is drained and discarded because only the header matters, and consuming it
            // lets the connection be released.
            EntityUtils.consume(response.getEntity());
            Header header = response.getFirstHeader("X-Subject-Token");
            // A missing header or an IOException yields "" instead of null or an exception, so
            // callers must test for the empty string before using the token.
            if (header == null) {
                log.error("获取token失败，状态码:" + response.getStatusLine().getStatusCode());
                return "";
            }
            return header.getValue();
        }
        catch (IOException e) {
            log.error("获取token失败", e);
            return "";
        }
    }

    /**
     * 带token调用 GES地址/graphs/图名+path，返回响应内容
     */
    public static String doPost(String path, String json, String graphName) {
        TokenCache cache = TokenCache.getInstance();
        String url = cache.getGesurl() + "/graphs/" + graphName + path;
        try (CloseableHttpClient client = HttpClients.createSystem();
                CloseableHttpResponse response = client.execute(post(url, json, cache.getToken()))) {
            // The body is returned whatever the HTTP status is, so error replies also come back as
            // plain strings for the caller to inspect.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new RuntimeException("调用GES接口失败:" + url, e);
        }
    }

    private static HttpPost post(String url, String json, String token) {
        HttpPost post = new HttpPost(url);
        // A null token leaves out the X-Auth-Token header, which is how doPostGetToken sends its
        // request before any token exists.
        if (token != null) {
            post.setHeader("X-Auth-Token", token);
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return post;
    }
}
