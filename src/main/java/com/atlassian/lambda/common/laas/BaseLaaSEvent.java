/*
 * Holds the identity fields shared by LaaS event types: service id, environment and timestamp, all
 * set once at construction and read back through getters.
 */
package com.atlassian.lambda.common.laas;

import javax.annotation.Nonnull;

public abstract class BaseLaaSEvent {

    private final String serviceId;
    private final String env;
    private final long timestamp;

    public BaseLaaSEvent(@Nonnull String serviceId, @Nonnull String env, long timestamp) {
        this.serviceId = serviceId;
        this.env = env;
        this.timestamp = timestamp;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEnv() {
        return env;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
