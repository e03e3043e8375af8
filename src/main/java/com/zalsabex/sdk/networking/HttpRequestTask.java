/*
 * Sends one HTTP request over HttpURLConnection and returns the response text. The constructors
 * fix the method and body. Form parameters go in the query for GET or the form body for POST. A
 * JSON body makes the request a POST, and no body makes it a GET. executeStringSync does the work
 * on the calling thread. executeParallel runs it through a Bolts background task and passes the
 * text, or the text parsed by toJson, to whichever callback was set. SimpleNetworkClient uses the
 * sync path plus toJson for its blocking calls.
 */
package com.zalsabex.sdk.networking;

import bolts.Task;

import com.zalsabex.sdk.helper.BBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request to the SDK's servers: form parameters (GET query or POST form) or a JSON body
 * (POST; GET when there is none), with optional headers. executeStringSync blocks; executeParallel
 * runs on a background thread and answers the callback there.
 */
public class HttpRequestTask {
    public enum RequestType {
        GET, POST
    }

    /** Receives the answer's text, null when the request failed. */
    public interface StringCallback {
        void onResultObtained(String result);
    }

    /** Receives an answer as JSON, null when the request failed. */
    public interface JSONObjectCallback {
        void onCompleted(JSONObject result);
    }

    /** Receives an answer as JSON, null when the request failed or the answer is no JSON. */
    public interface JsonCallback {
        void onResultObtained(JSONObject result);
    }

    /** The answer's text (also for an error status), or hasTimedOut when none came in time. */
    public static class StringResult {
        public String response;
        public boolean hasTimedOut;
    }

    /**
     * Used for both the connect and the read timeout; each read is timed on its own, so a slow
     * answer can take longer than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final RequestType requestType;
    private final Map<String, String> params;
    private final JSONObject body;
    /**
     * Package-private so SimpleNetworkClient can set it. The empty default means the header loop
     * never meets null.
     */
    List<HttpParam> headers = Collections.emptyList();
    private StringCallback stringCallback;
    private JsonCallback jsonCallback;

    /**
     * params may be null; encode then gives an empty form.
     */
    public HttpRequestTask(RequestType requestType, Map<String, String> params) {
        this.requestType = requestType;
        this.params = params;
        this.body = null;
    }

    public HttpRequestTask(RequestType requestType, Map<String, String> params, StringCallback callback) {
        this(requestType, params);
        this.stringCallback = callback;
    }

    public HttpRequestTask(JSONObject body, JsonCallback callback) {
        this(Collections.<HttpParam>emptyList(), body, callback);
    }

    public HttpRequestTask(List<HttpParam> headers, JSONObject body, JsonCallback callback) {
        // A null body gives a GET with no parameters, since params is null here; otherwise the
        // JSON is POSTed.
        this.requestType = body == null ? RequestType.GET : RequestType.POST;
        this.params = null;
        this.body = body;
        this.headers = headers;
        this.jsonCallback = callback;
    }

    /**
     * Sends the request and waits for the answer; null when it could not be sent or read.
     */
    public StringResult executeStringSync(String url) {
        StringResult result = new StringResult();
        HttpURLConnection connection = null;
        try {
            // Always encoded; for the JSON constructors params is null, so form is empty and adds
            // nothing.
            String form = encode(params);
            boolean get = requestType == RequestType.GET;
            if (get && !form.isEmpty()) {
                // Keeps any existing query: "a?x=1" plus form "b=2" gives "a?x=1&b=2".
                url = url + (url.contains("?") ? "&" : "?") + form;
            }
            // Logged only in debug mode, and for GET the logged URL includes the parameters.
            BBLogger.d(requestType + " " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(requestType.name());
            for (HttpParam header : headers) {
                connection.setRequestProperty(header.name, header.value);
            }
            if (!get) {
                byte[] content;
                // A JSON body takes priority; the form is sent only when there is no body.
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    content = body.toString().getBytes("UTF-8");
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    content = form.getBytes("UTF-8");
                }
                // Must be set before getOutputStream, or HttpURLConnection will not accept a
                // request body.
                connection.setDoOutput(true);
                // The stream is closed before the response code is read, so the whole body is sent
                // first.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            // An error status still carries the server's answer, which the callers read.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null when the server sent no body, so that case gives an empty
            // response rather than null.
            result.response = in == null ? "" : read(in);
            return result;
        } catch (SocketTimeoutException e) {
            result.hasTimedOut = true;
            return result;
        } catch (IOException e) {
            BBLogger.e(e);
            // Any other I/O failure, including a malformed URL, gives null.
            return null;
        } finally {
            // Disconnects on every path, including both catches.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the request on a background thread and hands the answer to the callback there.
     */
    public void executeParallel(final String url) {
        // Bolts runs this on its background executor; the callbacks run on that thread, not the UI
        // thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                StringResult result = executeStringSync(url);
                // A null result and a timeout both reach the callbacks as null.
                String response = result == null ? null : result.response;
                if (stringCallback != null) {
                    stringCallback.onResultObtained(response);
                }
                // Each callback that is set gets called. The constructors set at most one.
                if (jsonCallback != null) {
                    jsonCallback.onResultObtained(toJson(response));
                }
                return null;
            }
        });
    }

    /** The answer as a JSON object, or null when it is none. */
    static JSONObject toJson(String response) {
        // Tells apart a failed request from an answer that is not JSON only in the caller's own
        // context; both end as null here.
        if (response == null) {
            return null;
        }
        try {
            // Throws JSONException for text that is not a JSON object, such as an array, and that
            // gives null.
            return new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are skipped. For a=1, b=null, c="x y" the form is "a=1&c=x+y", in
                // the map's iteration order; URLEncoder writes spaces as '+'.
                if (param.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
