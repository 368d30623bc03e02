/*
 * Wraps a BatchSizes under the single key "batchSizes" in the property map passed to
 * LambdaLogMessage, together with a fixed "Extracted BatchSizes" message and the batch id.
 */
package com.atlassian.analytics.reconciler.logging;

import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.atlassian.lambda.common.laas.logging.LambdaLogMessage;

import java.util.HashMap;
import java.util.Map;

public class BatchSizesLogMessage extends LambdaLogMessage
{
    public BatchSizesLogMessage(BatchSizes batchSizes, String batchId)
    {
        // createMap has to be static because it runs inside the super(...) call, before the
        // instance exists; each message gets its own new HashMap.
        super("Extracted BatchSizes", batchId, createMap(batchSizes));
    }

    private static Map<String, Object> createMap(BatchSizes batchSizes)
    {
        return addBatchSizes(batchSizes, new HashMap<>());
    }

    private static Map<String, Object> addBatchSizes(BatchSizes batchSizes, Map<String, Object> properties)
    {
        properties.put("batchSizes", batchSizes);
        return properties;
    }
}
