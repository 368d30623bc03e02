/*
 * Gathers the reconciler's settings once, when the object is built. Mandatory values are resolved
 * by getConfigValue, with the bundled configuration.properties resource as the last fallback, and
 * the remaining fields are fixed in code. A missing mandatory value stops construction with an
 * IllegalStateException that names the parameter. A non-numeric offset fails with
 * NumberFormatException. The fields are package-private and final, and the dependency wiring reads
 * them directly.
 */
package com.atlassian.analytics.reconciler.dependencies;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

import javax.annotation.Nonnull;

class Configuration {

    final String laasTopic;
    final String laasRegion;
    final String loggingLaasServiceId;
    final String laasEnvironment;
    final String laasRoleArn;
    final String laasRoleSessionName;
    final String laasPartitionKey;
    final String laasESHostname;
    final String laasUsername;
    final String laasPassword;
    final String analyticsIndexPattern;
    final String statsIndexPattern;
    final String reporterDatadogApiKey;
    final String reporterDatadogPrefix;
    final int laasESPort;
    final int fromOffsetHours;
    final int toOffsetHours;
    final boolean roundReferenceTimeToNearestHour;

    /**
     * When set, the Datadog reporter is replaced by one that only notes the suppression.
     */
    final boolean suppressDataDogReport;

    private final Properties configuration;

    Configuration() throws IOException {
        // The resource has to be loaded first, because every mandatory lookup below falls back to
        // it.
        configuration = loadProperties("/configuration.properties");

        this.loggingLaasServiceId = getMandatoryConfigValue("loggingLaasServiceId");
        this.laasTopic = getMandatoryConfigValue("output.topic");
        this.laasRegion = getMandatoryConfigValue("output.region");
        this.laasRoleArn = getMandatoryConfigValue("output.roleArn");
        this.laasRoleSessionName = "analytics-reconciler";
        this.laasEnvironment = "prod";
        // A new random int is drawn for each Configuration instance, so everything sent under one
        // instance shares one key. The value can be negative, for example "-42".
        this.laasPartitionKey = Integer.toString(new Random().nextInt());
        this.laasESHostname = "search-cluster.example";
        this.laasESPort = 9300;
        this.laasUsername = getMandatoryConfigValue("laasUsername");
        this.laasPassword = getMandatoryConfigValue("laasPassword");
        this.reporterDatadogApiKey = getMandatoryConfigValue("reporterDatadogApiKey");
        this.reporterDatadogPrefix = "atlassian.analytics.reconciliation";
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or "1"
        // quietly mean false. The rounding flag below follows the same rule.
        this.suppressDataDogReport = Boolean.parseBoolean(getMandatoryConfigValue("suppressDataDogReport"));
        this.analyticsIndexPattern = "logs_analytics_events_default_*";
        this.statsIndexPattern = "logs_analytics_whitelist-lambda-logs_prod_*";
        // Integer.parseInt throws NumberFormatException for text like "2h", which aborts
        // construction.
        this.fromOffsetHours = Integer.parseInt(getMandatoryConfigValue("fromOffsetHours"));
        this.toOffsetHours = Integer.parseInt(getMandatoryConfigValue("toOffsetHours"));
        this.roundReferenceTimeToNearestHour = Boolean.parseBoolean(getMandatoryConfigValue("roundReferenceTimeToNearestHour"));
    }

    private static Properties loadProperties(String filename) throws IOException {
        // getResourceAsStream returns null when the resource is absent, and Properties.load then
        // throws NullPointerException. try-with-resources does not try to close a null stream.
        try (InputStream inputStream = Configuration.class.getResourceAsStream(filename)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        }
    }

    private String getMandatoryConfigValue(@Nonnull String paramName) {
        final String configValue = getConfigValue(paramName);
        // Only a null lookup counts as missing. Any value that is set is accepted, even a blank
        // one.
        if (configValue == null) {
            throw new IllegalStateException("Missing configuration parameter " + paramName);
        }

        return configValue;
    }

    private String getConfigValue(@Nonnull String paramName) {
        /**
         * System properties take precedence over environment variables, which take
         * precedence over configuration.properties.
         */
        String result = System.getProperty(paramName);
        if (result == null) {
            result = System.getenv(paramName);
        }
        return result != null ? result : configuration.getProperty(paramName);
    }
}
