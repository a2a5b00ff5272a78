/*
 * Collects a method, address, params and headers through chained setters, then runs the call on
 * AlContext.executor(). Every outcome, network error included, is posted to the main handler. Call
 * opens the connection through Method, which sends any POST body, and reads the whole reply into a
 * Response. One execute returns that raw reply. The other builds a model by reflection and lets it
 * judge success.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call to the SDK's server. It runs on AlContext.executor() and answers on the main
 * thread. A model reply is a success when the model's isSuccess says so; its code and message
 * come from the body's "code" and "msg".
 */
public class Request {

    public final Method method;
    public String api;
    /**
     * Insertion order is kept, so params go out in the order they were added.
     */
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public boolean recoverable = true;

    private Request(Method method) {
        this.method = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public Request api(String api) {
        this.api = api;
        return this;
    }

    public Request body(String key, Object value) {
        // The value is stringified, so a null becomes the text "null". A repeated key replaces the
        // earlier value.
        params.put(key, String.valueOf(value));
        return this;
    }

    public Request body(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            body(String.valueOf(entry.getKey()), entry.getValue());
        }
        return this;
    }

    public Request params(Map<?, ?> values) {
        // Same as body. Where the params go is decided by the method, not by which setter was
        // used.
        return body(values);
    }

    public Request header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Whether a failed call may be retried on a backup domain; kept for callers that turn it off.
     */
    public Request recoverable(boolean recoverable) {
        this.recoverable = recoverable;
        return this;
    }

    public Request print() {
        AlLog.v("%s %s %s", method, api, params);
        return this;
    }

    /**
     * Sends the request and drops the answer.
     */
    public void commit() {
        // The empty listener is still posted to the main thread.
        execute(result -> { });
    }

    /**
     * The raw reply: a success with its bytes, a failure with the HTTP status from 400 on, a
     * network error without a reply.
     */
    public void execute(AlListener<Response> listener) {
        AlContext.executor().execute(() -> {
            AlResult<Response> result;
            try {
                Response response = call();
                // A status below 400 gives code 0 with the reply. A 404 gives code 404, message
                // "HTTP 404" and no data.
                result = response.status() < 400 ? new AlResult<>(0, true, "", response)
                        : new AlResult<>(response.status(), false, "HTTP " + response.status());
            } catch (IOException e) {
                result = networkError(e);
            }
            deliver(listener, result);
        });
    }

    public <M extends ResponseModel> void execute(Class<M> modelClass, AlListener<M> listener) {
        AlContext.executor().execute(() -> {
            AlResult<M> result;
            try {
                Response response = call();
                JSONObject body;
                try {
                    // An empty or non-JSON body becomes an empty object, so the model still judges
                    // the status alone.
                    body = new JSONObject(response.string());
                } catch (Exception e) {
                    body = new JSONObject();
                }
                // Models may be package-private classes (AgreementModel).
                Constructor<M> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                // A model without a no-argument constructor throws here and ends in the code-3
                // branch below.
                M model = constructor.newInstance();
                boolean success = model.isSuccess(response.status(), body);
                // This is null when "result" is missing or is not an object, and then parse gets
                // the whole body.
                JSONObject data = body.optJSONObject("result");
                if (success) {
                    model.parse(data != null ? data : body);
                }
                // A body without "code" gets 0 on success and the HTTP status on failure. A 500
                // with body {"msg":"x"} that the model rejects gives code 500 and message "x".
                int code = body.optInt("code", success ? 0 : response.status());
                // A missing "msg" gives "", and a failed model is dropped, so the listener gets no
                // data.
                result = new AlResult<>(code, success, body.optString("msg"), success ? model : null);
            } catch (IOException e) {
                result = networkError(e);
            } catch (Exception e) {
                AlLog.e(e, "parse %s failed", api);
                // Reflection errors, and exceptions thrown by the model's methods, all land here
                // with code 3.
                result = new AlResult<>(3, false, String.valueOf(e.getMessage()));
            }
            deliver(listener, result);
        });
    }

    /**
     * Without a network the message is the SDK's "no connection" text, which callers look for.
     */
    private <T> AlResult<T> networkError(IOException e) {
        AlLog.e("%s %s failed: %s", method, api, e);
        return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, AlChecker.isNetworkValid()
                ? String.valueOf(e.getMessage()) : Res.getString(Res.string("thee_network_error_no_connection")));
    }

    private static <T> void deliver(AlListener<T> listener, AlResult<T> result) {
        // Every answer is posted to the main handler, so listeners may touch views.
        AlContext.mainHandler.post(() -> listener.onFinished(result));
    }

    public Response call() throws IOException {
        // For POST, the body has already been sent when openConnection returns.
        HttpURLConnection connection = method.openConnection(this);
        try {
            int status = connection.getResponseCode();
            // Bodies of statuses from 400 on come from the error stream, which may be null when
            // there is no body. An empty body is then returned.
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (is != null) {
                try (InputStream in = is) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
            return new Response(status, out.toByteArray());
        } finally {
            // Runs even when reading throws, so the connection is released either way.
            connection.disconnect();
        }
    }

    public static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are both URL-encoded in UTF-8, with spaces as '+'. For example,
                // {q:"a b", n:"1"} gives "q=a+b&n=1".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this only turns the checked exception into an unchecked
            // one.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
