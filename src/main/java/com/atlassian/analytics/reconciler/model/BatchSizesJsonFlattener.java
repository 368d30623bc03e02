/*
 * Turns a BatchSizes into a flat map from dotted paths to numbers by serializing it with
 * JsonCodec's Gson and walking the resulting tree recursively. Non-numeric primitives are dropped,
 * nested objects extend the path, and arrays throw.
 */
package com.atlassian.analytics.reconciler.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class BatchSizesJsonFlattener
{

    public static Map<String, Number> toFlattenedMap(BatchSizes batchSizes)
    {
        JsonCodec json = new JsonCodec();
        // The custom adapters apply here, so time ranges appear as objects holding
        // epoch-millisecond numbers, for example batchSizes.dataTimeRange.startMillis.
        JsonObject batchSizesJson = json.getGson().toJsonTree(batchSizes).getAsJsonObject();
        Map<String, Number> results = new HashMap<>();
        flatten(results, "batchSizes", batchSizesJson);
        return results;
    }

    private static void flatten(Map<String, Number> results, String parameterPrefix,
            JsonObject json)
    {
        json.entrySet().forEach(entry -> {
            String qualifiedName = qualify(parameterPrefix, entry.getKey());
            JsonElement value = entry.getValue();
            if (value != null) {
                if (value.isJsonPrimitive()) {
                    // Strings and booleans, such as dataSeriesName, are skipped without error.
                    if (value.getAsJsonPrimitive().isNumber())
                    {
                        results.put(qualifiedName, value.getAsNumber());
                    }
                }
                else if(value.isJsonObject()) {
                    flatten(results, qualifiedName, value.getAsJsonObject());
                } else {
                    throw new IllegalStateException("not implemented");
                }
            }
        });
    }

    private static String qualify(String parameterPrefix, String parameterName) {
        // Joins with a dot unless the prefix is empty: qualify("batchSizes",
        // "statsEventCountTotal") yields "batchSizes.statsEventCountTotal".
        return (parameterPrefix.isEmpty() ? parameterPrefix : parameterPrefix + ".") +
                parameterName;
    }

}
