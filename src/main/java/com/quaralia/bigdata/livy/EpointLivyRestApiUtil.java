/*
 * Wraps the Livy REST endpoints for sessions, logs and statements and returns each raw response as
 * a string. Every call opens its own EpointHttpClient in try-with-resources, so no connection
 * state is kept between calls; the only state is the base URL. Paths are filled in by fullUrl, and
 * restApi takes an arbitrary URL and HTTP method.
 */
package com.quaralia.bigdata.livy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.hadoop.EpointHttpClient;

public class EpointLivyRestApiUtil {

    private String livyUrl;

    public EpointLivyRestApiUtil(String livyUrl) {
        this.livyUrl = livyUrl;
    }

    public String getSessions() {
        // from 0 and size Integer.MAX_VALUE request the whole list in one page.
        return getSessions(0, Integer.MAX_VALUE);
    }

    public String getSessions(int from, int size) {
        String path = "/sessions?from=%d&size=%d";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client.Get(fullUrl(path,
                    from, size)).toString();
        }
    }

	/**
	 * 创建session，未传入的参数使用默认值
	 */
	public String createSession(JSONObject params) {
		// Absent keys get defaults (kind spark, 512m driver and executor memory, one core, two
		// executors) and keys already present are kept; the caller's JSONObject itself receives
		// these defaults.
		String path = "/sessions";
		if (null == params) {
			params = new JSONObject();
		}
		if (!params.containsKey("kind")) {
			params.put("kind", "spark");
		}
		if (!params.containsKey("driverMemory")) {
			params.put("driverMemory", "512m");
		}
		if (!params.containsKey("executorMemory")) {
			params.put("executorMemory", "512m");
		}
		if (!params.containsKey("executorCores")) {
			params.put("executorCores", 1);
		}
		if (!params.containsKey("numExecutors")) {
			params.put("numExecutors", 2);
		}
		
		try (EpointHttpClient client = new EpointHttpClient()) {
			return client.Post(fullUrl(path), params).toString();
		}
	}

    public String getSession(String sessionId) {
        String path = "/sessions/%s";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client.Get(fullUrl(path, sessionId)).toString();
        }
    }
    public String getapplicationID(String sessionId){
        String path = "/sessions/%s";
        try (EpointHttpClient client = new EpointHttpClient()) {
            // The response is read as JSON and the appId is taken from its "result" object.
            String result=client.Get(fullUrl(path, sessionId)).toString();
            JSONObject jsonObject= JSON.parseObject(result);
            JSONObject resultobj=jsonObject.getJSONObject("result");
            return resultobj.getString("appId");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getSessionState(String sessionId) {
        String path = "/sessions/%s/state";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client.Get(fullUrl(path, sessionId)).toString();
        }
    }

    public String deleteSession(String sessionId) {
        String path = "/sessions/%s";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client.Delete(fullUrl(path, sessionId)).toString();
        }
    }

    public String getSessionLog(String sessionId) {
        // Like getSessions(), asks for every log line from the start.
        return getSessionLog(sessionId, 0, Integer.MAX_VALUE);

    }

    public String getSessionLog(String sessionId, int from, int size) {
        String path = "/sessions/%s/log?from=%d&size=%d";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client
                    .Get(fullUrl(path, sessionId, from, size))
                    .toString();
        }
    }

    public String getStatements(String sessionId) {
        String path = "/sessions/%s/statements";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client.Get(fullUrl(path, sessionId)).toString();
        }
    }

    public String runStatements(String sessionId, String code) {
        String path = "/sessions/%s/statements";
        try (EpointHttpClient client = new EpointHttpClient()) {
            JSONObject params = new JSONObject();
            params.put("code", code);
            // The code is sent as the "code" field of the POST body.
            return client.Post(fullUrl(path, sessionId), params).toString();
        }
    }

    public String getStatement(String sessionId, String statementId) {
        String path = "/sessions/%s/statements/%s";
        try (EpointHttpClient client = new EpointHttpClient()) {
            return client
                    .Get(fullUrl(path, sessionId, statementId))
                    .toString();
        }
    }

    public String restApi(String url, String method) {
        return restApi(url, method, null);
    }

    public String restApi(String url, String method, JSONObject params) {
        try (EpointHttpClient client = new EpointHttpClient()) {
            // The method name is matched case-insensitively; GET and DELETE ignore params, and
            // POST and PUT send params even when they are null.
            switch (method.toUpperCase()) {
                case "GET":
                    return client.Get(url).toString();
                case "POST":
                    return client.Post(url, params).toString();
                case "DELETE":
                    return client.Delete(url).toString();
                case "PUT":
                    return client.Put(url, params).toString();
                default:
                    // An unknown method returns a message string rather than throwing.
                    return String.format("非法请求类型[%s]", method);
            }
        }

    }

	private String fullUrl(String path, Object... params) {
		// livyUrl becomes part of the format string, so any '%' in it is read as a format
		// specifier; values are substituted in order, e.g. "/sessions/%s/statements/%s" with "3"
		// and "7" gives livyUrl + "/sessions/3/statements/7".
		return String.format(livyUrl + path, params);
	}

}
