/*
 * Sends one HTTP request and captures the status code, header fields and body in public fields.
 * The constructor turns the string into a URL. execute() then adds the request headers and any
 * stored cookies, reads the response, and writes Set-Cookie values back to the shared Android
 * CookieManager. The response fields, and storeCookies, which reads responseHeaders, are only
 * meaningful after execute() has run.
 */
package com.fyber.offerwall;

import android.net.Uri;
import android.webkit.CookieManager;

import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;

import j$.util.DesugarCollections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpRequest {
    public Map<String, String> requestHeaders;
    public Map<String, List<String>> responseHeaders;
    public String responseBody;
    public int responseCode;
    public URL url;
    public boolean executed = false;

    public HttpRequest (String urlString) throws MalformedURLException {
        Uri uri = Uri.parse(urlString);
        // Relative URLs default to the http scheme
        Uri initialUri = uri.isRelative() ? uri.buildUpon().scheme("http").build() : uri;
        this.url = new URL(initialUri.toString());
    }

    public HttpRequest execute() throws IOException {
        InputStream inputStream;
        HttpURLConnection httpURLConnection = (HttpURLConnection) this.url.openConnection();
        Map<String, String> map = this.requestHeaders;
        if (p.a(map)) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                // Null or empty header values are sent as empty strings rather than skipped.
                if (StringUtils.nullOrEmpty(value)) {
                    value = "";
                }
                httpURLConnection.addRequestProperty(entry.getKey(), value);
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are looked up by host name alone, not by the full URL.
        String cookies = cookieManager.getCookie(this.url.getHost());
        if (cookies != null && !cookies.isEmpty()) {
            httpURLConnection.addRequestProperty("Cookie", cookies);
        }

        try {
            this.responseCode = httpURLConnection.getResponseCode();
        } catch (IOException exception) {
            FyberLogger.i("HttpConnection", exception.getMessage());
            this.responseCode = httpURLConnection.getResponseCode();
        }

        this.responseHeaders = DesugarCollections.unmodifiableMap(httpURLConnection.getHeaderFields());

        try {
            inputStream = httpURLConnection.getInputStream();
        } catch (IOException e) {
            inputStream = httpURLConnection.getErrorStream();
        }

        if (null != inputStream) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            try {
                // Copies 1024 bytes at a time until read returns -1 at end of stream, or 0.
                while (true) {
                    int read = inputStream.read(bytes);
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bytes, 0, read);
                }
            } catch (IOException e) {
                // On a read failure the connection is dropped and the error rethrown, while
                // finally still closes the stream.
                httpURLConnection.disconnect();
                throw e;
            } finally {
                inputStream.close();
            }
            byteArrayOutputStream.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            this.responseBody = byteArrayOutputStream.toString("UTF-8");
        } else {
            this.responseBody = "";
        }

        synchronized (this) {
            // Both cookie header names are stored, under a lock on this request.
            storeCookies("Set-Cookie");
            storeCookies("Set-Cookie2");
        }

        httpURLConnection.disconnect();
        // Set only when the whole exchange completes without throwing.
        this.executed = true;
        return this;
    }

    /**
     * Stores each cookie under the full URL string, although execute() reads cookies back by host,
     * then flushes so the cookies persist.
     */
    public final void storeCookies(String headerName) {
        List<String> list = this.responseHeaders.get(headerName);
        if (list != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : list) {
                cookieManager.setCookie(this.url.toString(), cookie);
            }
            cookieManager.flush();
        }
    }
}
