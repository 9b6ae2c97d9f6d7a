/*
 * Sets 5000 ms connect and read timeouts on a connection and returns the same connection for
 * chaining.
 */
package com.selvotro.utils.config;

import java.net.URLConnection;

public final class URLConnectionConfig {

    public static URLConnection lowPriority(final URLConnection connection) {
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }
}
