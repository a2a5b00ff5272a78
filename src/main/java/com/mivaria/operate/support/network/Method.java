/*
 * Builds the HttpURLConnection for a Request. The params become the query string for GET and the
 * form body for POST. For POST, the body has already been written when the connection comes back.
 * The status is then read from it by Request.call.
 */
package com.mivaria.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * How a request goes out: GET puts the params in the query, POST sends them form-encoded.
 */
public enum Method {
    GET, POST;

    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 30000;

    public HttpURLConnection openConnection(Request request) throws IOException {
        String query = Request.encode(request.params);
        String url = request.api;
        if (this == GET && !query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // The constant's name, "GET" or "POST", is the HTTP verb.
        connection.setRequestMethod(name());
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            byte[] body = query.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Opening the output stream connects, so every header and property must be set before
            // this point.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
        }
        return connection;
    }
}
