package com.atlassian.lambda.common.laas;

/**
 * Wrapper for events of various types.
 *
 * @param <E> Event data type
 */
public class LaaSEvent<E> extends BaseLaaSEvent {

    /**
     * The payload of type E. It is not checked, so it may be null.
     */
    private final E data;

    public LaaSEvent(String serviceId, String env, long timestamp, E data) {
        super(serviceId, env, timestamp);
        this.data = data;
    }

    public E getData() {
        return data;
    }

}
