/*
 * Wraps HttpRequestTask for blocking calls on the caller's thread that return JSON. Each call
 * builds a new task, runs executeStringSync and parses the text with toJson. A failure, a timeout
 * and non-JSON text all give null. The POST variant can also hide answers carrying an "error" key.
 * Callers must stay off the main thread, since the request blocks.
 */
package com.zalsabex.sdk.networking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking form requests whose answers are JSON objects; null when the request failed or the
 * answer is no JSON.
 */
public class SimpleNetworkClient {
    /**
     * One shared instance that holds no state, so concurrent calls do not interfere.
     */
    private static final SimpleNetworkClient INSTANCE = new SimpleNetworkClient();

    public static SimpleNetworkClient getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the form with the given headers (may be null). With withErrorResponse false an answer
     * that carries an "error" is given as null.
     */
    public JSONObject makePostRequest(String url, Map<String, String> headers, Map<String, String> params, boolean withErrorResponse) {
        HttpRequestTask task = new HttpRequestTask(HttpRequestTask.RequestType.POST, params);
        if (headers != null) {
            List<HttpParam> list = new ArrayList<>();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                list.add(new HttpParam(header.getKey(), header.getValue()));
            }
            // Replaces the task's default empty header list; each map entry becomes one request
            // header.
            task.headers = list;
        }
        JSONObject json = answer(task, url);
        // With withErrorResponse false, an error answer gives null, the same as a network failure,
        // so callers cannot tell the two apart.
        if (!withErrorResponse && json != null && json.has("error")) {
            return null;
        }
        return json;
    }

    public JSONObject makePostRequest(String url, Map<String, String> params) {
        // Keeps error answers, so callers see the "error" content themselves.
        return makePostRequest(url, null, params, true);
    }

    public JSONObject makeGetRequest(String url, Map<String, String> params) {
        return answer(new HttpRequestTask(HttpRequestTask.RequestType.GET, params), url);
    }

    private static JSONObject answer(HttpRequestTask task, String url) {
        HttpRequestTask.StringResult result = task.executeStringSync(url);
        // A timed-out result carries a null response, which toJson also turns into null.
        return result == null ? null : HttpRequestTask.toJson(result.response);
    }
}
