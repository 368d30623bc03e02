/*
 * Static helpers for rounded percentages and for building a map from alternating key and value
 * arguments.
 */
package com.atlassian.analytics.reconciler.util;

import java.util.HashMap;
import java.util.Map;

public class FFSJava {

    public static double asPercentageOf(Number numerator, Number denominator) {
        long den = denominator.longValue();
        // Zero is tested on the truncated long, so a denominator of 0.5 yields 0; otherwise 1 of 3
        // gives round(3333.33) / 100 = 33.33.
        if (den != 0)
            return Math.round(numerator.doubleValue() * 10000 / denominator.doubleValue()) / 100D;
        else
            return 0;
    }

    public static String asPercentageComparison(Number numerator, Number denominator) {
        return String.format("%s vs %s (%s %%)", numerator, denominator, asPercentageOf(numerator, denominator));
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(Object... values) {
        // Arguments alternate key, value, e.g. toMap("a", 1, "b", 2); a repeated key overwrites
        // the earlier value.
        if (values.length % 2 != 0) throw new IllegalArgumentException("must provide an even number of keys and values");

        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put((K) values[i], (V) values[i + 1]);
        }

        return map;
    }
}
