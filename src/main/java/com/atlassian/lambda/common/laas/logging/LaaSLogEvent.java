/*
 * Carries one log record for LaaS: the base service, environment and timestamp plus level, text,
 * thread, logger name, an optional source location and optional extra properties. Of these only
 * the message has a getter.
 */
package com.atlassian.lambda.common.laas.logging;

import com.atlassian.lambda.common.laas.BaseLaaSEvent;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class LaaSLogEvent extends BaseLaaSEvent {

    private final String level;
    private final String product;
    private final String thread;
    private final String logger;
    private final String message;
    /**
     * Null when the Log4j event had no source.
     */
    private final LogLocation location;
    private final Map<String, Object> ext;

    public static class LogLocation {
        /**
         * Gson writes this field under the key class, a word Java cannot use as a field name.
         */
        @SerializedName("class")
        final String clazz;
        final String method;
        final int line;

        public LogLocation(String clazz, String method, int line) {
            this.clazz = clazz;
            this.method = method;
            this.line = line;
        }
    }

    public LaaSLogEvent(String serviceId,
                        String env,
                        long timestamp,
                        String level,
                        String message,
                        String thread,
                        String logger,
                        LogLocation location,
                        Map<String, Object> ext,
                        String product) {
        super(serviceId, env, timestamp);
        this.level = level;
        this.thread = thread;
        this.logger = logger;
        this.message = message;
        this.ext = ext;
        this.product = product;
        this.location = location;
    }

    public String getMessage() {
        return message;
    }
}
