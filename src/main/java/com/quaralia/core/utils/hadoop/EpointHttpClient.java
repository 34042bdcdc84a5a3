/*
 * Wraps an Apache HttpClient so that each call returns an EpointResponse, holding a status code
 * and the body as a UTF-8 string, instead of throwing on I/O errors. The Get, Post, Put and Delete
 * methods only build the request and its form or JSON body. All of them then go through execute,
 * whose response handler reads the body and maps the status. One client is built per instance and
 * reused for every call until close releases it.
 */
package com.quaralia.core.utils.hadoop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EpointHttpClient implements Closeable
{
    /**
     * Shared by every request from this instance until close.
     */
    private CloseableHttpClient httpClient = null;

    public EpointHttpClient() {
        httpClient = HttpClients.createDefault();
    }

    public EpointHttpClient(RequestConfig requestConfig) {
        // Every request from this client uses the given timeouts and other settings as defaults,
        // unless the request sets its own.
        httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    public EpointResponse execute(HttpUriRequest request) {
        try {
            ResponseHandler<EpointResponse> responseHandler = response -> {
                // Any 2xx status is reported as 200, so a 201 reply with body "{}" becomes code
                // 200 and result "{}". Other statuses keep their code and body, and a reply
                // without an entity gives a null result.
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    return new EpointResponse(response.getEntity() == null ? null
                            : EntityUtils.toString(response.getEntity(), "UTF-8"));
                }
                else {
                    return new EpointResponse(response.getStatusLine().getStatusCode(), response.getEntity() == null
                            ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));
                }
            };
            // Executing with a handler reads the response inside the call and releases the
            // connection afterwards, so no raw response escapes.
            return httpClient.execute(request, responseHandler);
        }
        catch (IOException e) {
            // Connection and protocol errors become code 400 with a fixed message, so a 400 may
            // come either from the server or from a local failure.
            return new EpointResponse(HttpStatus.SC_BAD_REQUEST, "请求发生错误");
        }
    }

    public EpointResponse Get(String url) {
        HttpGet httpGet = new HttpGet(url);
        return execute(httpGet);
    }

    public EpointResponse Post(String url, Map<String, String> forms) {
        try {
            HttpPost request = new HttpPost(url);
            List<NameValuePair> formparams = new ArrayList<>();
            // forms must not be null; each entry becomes one form field, URL-encoded as UTF-8.
            for (Map.Entry<String, String> form : forms.entrySet()) {
                formparams.add(new BasicNameValuePair(form.getKey(), form.getValue()));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
            request.setEntity(entity);
            return execute(request);
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset that Java always supports, so this branch returns the
            // same error result as execute.
            return new EpointResponse(HttpStatus.SC_BAD_REQUEST, "请求发生错误");
        }
    }

    public EpointResponse Post(String url, JSONObject jsons) {
        HttpPost request = new HttpPost(url);
        // A null JSON object sends the POST with no body.
        if (null != jsons) {
            StringEntity entity = new StringEntity(JSON.toJSONString(jsons), "UTF-8");
            entity.setContentType("application/json");
            request.setEntity(entity);
        }
        return execute(request);
    }

    public EpointResponse Put(String url, Map<String, String> forms) {
        try {
            HttpPut httpPut = new HttpPut(url);
            // Same form encoding as the map-based Post, sent as a PUT.
            List<NameValuePair> formparams = new ArrayList<>();
            for (Map.Entry<String, String> form : forms.entrySet()) {
                formparams.add(new BasicNameValuePair(form.getKey(), form.getValue()));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
            httpPut.setEntity(entity);
            return execute(httpPut);
        }
        catch (UnsupportedEncodingException e) {
            return new EpointResponse(HttpStatus.SC_BAD_REQUEST, "请求发生错误");
        }
    }

    public EpointResponse Put(String url, JSONObject jsons) {
        HttpPut httpPut = new HttpPut(url);
        // A null JSON object sends the PUT with no body.
        if (null != jsons) {
            StringEntity entity = new StringEntity(JSON.toJSONString(jsons), "UTF-8");
            entity.setContentType("application/json");
            httpPut.setEntity(entity);
        }
        return execute(httpPut);
    }

    public EpointResponse Delete(String url) {
        HttpDelete httpDelete = new HttpDelete(url);
        return execute(httpDelete);
    }

    @Override
    public void close() {
        // Any error while closing is ignored.
        try {
            if (null != httpClient) {
                httpClient.close();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Holds a status code and body text; result is null when the reply had no entity.
     */
    public static class EpointResponse
    {
        private int code;
        private String result;

        public EpointResponse(String result) {
            this(HttpStatus.SC_OK, result);
        }

        public EpointResponse(int code, String result) {
            this.code = code;
            this.result = result;
        }

        @Override
        public String toString() {
            // Serialises through fastjson's getters, e.g. {"code":200,"result":"ok"}.
            return JSON.toJSONString(this);
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
