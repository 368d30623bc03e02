package com.atlassian.analytics.reconciler.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {

    /**
     * This machine's host name; where the name does not resolve, HOSTNAME from the environment,
     * else "localhost".
     */
    public static String resolveLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            final String hostname = System.getenv("HOSTNAME");
            return hostname != null ? hostname : "localhost";
        }
    }
}
