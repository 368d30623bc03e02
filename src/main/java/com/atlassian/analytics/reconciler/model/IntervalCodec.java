/*
 * A Gson codec that writes a Joda Interval as an object with "startMillis" and "endMillis" fields
 * and reads it back from the same shape. Both endpoints go through the context, so their form
 * depends on the Gson instance in use; under JsonCodec they become epoch-millisecond numbers.
 */
package com.atlassian.analytics.reconciler.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.ReadableInstant;

class IntervalCodec implements JsonDeserializer<Interval>, JsonSerializer<Interval> {
    @Override
    public JsonElement serialize(Interval interval, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("startMillis", context.serialize(interval.getStart()));
        json.add("endMillis", context.serialize(interval.getEnd()));
        return json;
    }

    @Override
    public Interval deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = jsonElement.getAsJsonObject();
        // Both keys must be present, and the Interval constructor rejects an end earlier than the
        // start.
        return new Interval(
                (ReadableInstant) context.deserialize(json.get("startMillis"), DateTime.class),
                (ReadableInstant)context.deserialize(json.get("endMillis"), DateTime.class));
    }
}
