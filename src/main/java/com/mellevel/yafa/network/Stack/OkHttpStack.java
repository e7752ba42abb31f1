package com.mellevel.yafa.network.Stack;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's HTTP stack on OkHttp. The request's method, headers, body and timeout go out through
 * OkHttp; the reply's status, headers and body come back as the Apache HttpResponse that Volley
 * reads. Redirects are not followed here: Volley's network retries a 301 or 302 itself with the
 * same method and body.
 */
public class OkHttpStack implements HttpStack {

    /**
     * Shared by every request so connections are pooled; each request gets a copy with its own
     * timeouts.
     */
    private final OkHttpClient client;

    public OkHttpStack() {
        client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        Response okHttpResponse = requestClient.newCall(builder.build()).execute();

        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), okHttpResponse.code(), okHttpResponse.message()));

        // Volley reads the body stream to its end, which hands the connection back to the pool.
        ResponseBody body = okHttpResponse.body();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(okHttpResponse.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        response.setEntity(entity);

        Headers headers = okHttpResponse.headers();
        for (int i = 0; i < headers.size(); i++) {
            response.addHeader(new BasicHeader(headers.name(i), headers.value(i)));
        }
        return response;
    }

    /**
     * GET carries no body; POST always carries one, empty when the request has none. The app sends
     * no other method.
     */
    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                byte[] body = request.getBody();
                MediaType contentType = MediaType.parse(request.getBodyContentType());
                builder.post(RequestBody.create(contentType, body == null ? new byte[0] : body));
                break;
            default:
                throw new IllegalStateException("Unsupported request method: " + request.getMethod());
        }
    }
}
