/*
 * Wraps one fixed text and a map of extra properties as a log message. The text serves as both the
 * format and the formatted message, and the message carries no parameters or throwable.
 */
package com.atlassian.lambda.common.laas.logging;

import java.util.Map;

/**
 * A plain message carrying the extra properties that the LaaS appender sends as ext.
 */
public class DefaultExtendedLogMessage implements ExtendedLogMessage {

    private final String message;
    /**
     * The map is kept as passed in, so later changes to the caller's map show in this message.
     */
    private final Map<String, Object> extendedProperties;

    public DefaultExtendedLogMessage(String message, Map<String, Object> extendedProperties) {
        this.message = message;
        this.extendedProperties = extendedProperties;
    }

    @Override
    public Map<String, Object> getExtendedProperties() {
        return extendedProperties;
    }

    @Override
    public String getFormattedMessage() {
        return message;
    }

    @Override
    public String getFormat() {
        return message;
    }

    @Override
    public Object[] getParameters() {
        return null;
    }

    @Override
    public Throwable getThrowable() {
        return null;
    }
}
