/*
 * Tags an extended log message with a batch id, kept in its property map under the key batchId and
 * read back by getBatchId.
 */
package com.atlassian.lambda.common.laas.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to identify log messages that are specific to a particular batch event being processed
 */
public class LambdaLogMessage extends DefaultExtendedLogMessage {

    private static final String BATCH_ID_PROPERTY = "batchId";

    /**
     * The caller's map is changed in place, so it must be mutable, and any batchId already in it
     * is overwritten.
     */
    public LambdaLogMessage(String message, String batchId, Map<String, Object> extendedProperties) {
        super(message, addBatchId(batchId, extendedProperties));
    }

    /**
     * Starts from a new HashMap holding only the batch id.
     */
    public LambdaLogMessage(String message, String batchId) {
        super(message, createMap(batchId));
    }

    private static Map<String, Object> createMap(String batchId) {
        return addBatchId(batchId, new HashMap<>());
    }

    private static Map<String, Object> addBatchId(String batchId, Map<String, Object> properties) {
        properties.put(BATCH_ID_PROPERTY, batchId);
        return properties;
    }

    public String getBatchId() {
        return (String) getExtendedProperties().get(BATCH_ID_PROPERTY);
    }
}
