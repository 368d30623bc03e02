/*
 * Wires the reconciler's real collaborators from a Configuration loaded when this object is built.
 * These are an Elasticsearch transport client behind the data client, a Datadog or stderr-only
 * reporter, a UUID batch-id supplier, and optionally a log appender that ships log events to a
 * Kinesis stream. Each getter builds new objects on every call, and only the configuration is
 * kept. The public helpers form one chain, from appender to producer to topic sender to Kinesis
 * client, each calling the next.
 */
package com.atlassian.analytics.reconciler.dependencies;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.atlassian.analytics.reconciler.client.ReconciliationDataClient;
import com.atlassian.analytics.reconciler.client.ReconciliationDataClientESImpl;
import com.atlassian.analytics.reconciler.model.JsonCodec;
import com.atlassian.analytics.reconciler.reporting.DatadogReconciliationReporter;
import com.atlassian.analytics.reconciler.reporting.ReconciliationReporter;
import com.atlassian.lambda.common.kinesis.KinesisTopicKCLSender;
import com.atlassian.lambda.common.kinesis.KinesisTopicSender;
import com.atlassian.lambda.common.laas.logging.LaaSAppenderProducer;
import com.atlassian.lambda.common.laas.logging.LaaSLog4JAppender;
import com.atlassian.lambda.common.laas.logging.LaaSLogEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;
import java.util.function.Supplier;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.shield.ShieldPlugin;

public class ReconcilerDependenciesImpl implements ReconcilerDependencies {

    /**
     * Field initializers run before the constructor body, so the configuration is already loaded
     * when the appender is built. A missing setting makes construction fail here.
     */
    private final Configuration configuration = new Configuration();

    public ReconcilerDependenciesImpl() throws IOException {
        this(true);
    }

    public ReconcilerDependenciesImpl(final boolean attachLog4JAppender) throws IOException {
        // The appender is built only when this flag is true, and the no-argument constructor
        // passes true.
        if (attachLog4JAppender) {
            getLaaSLog4JAppender();
        }
    }

    @Override
    public ReconciliationDataClient getReconciliationDataClient() throws IOException {
        // Each call opens a new Elasticsearch client. The handler asks only once, from its
        // constructor.
        return new ReconciliationDataClientESImpl(
                elasticSearchClient(),
                configuration.analyticsIndexPattern,
                configuration.statsIndexPattern,
                configuration.fromOffsetHours,
                configuration.toOffsetHours,
                configuration.roundReferenceTimeToNearestHour);
    }

    @Override
    public Supplier<String> getBatchIdFactory() {
        // Each get returns a new random UUID string, so every run gets its own batch id.
        return () -> UUID.randomUUID().toString();
    }

    @Override
    public ReconciliationReporter getReconciliationReporter() {
        if (configuration.suppressDataDogReport) {
            // The suppressed reporter ignores the batch sizes and only prints a note to standard
            // error.
            return batchSizes -> System.err.println("DataDog reporting is suppressed");
        }
        else {
            return new DatadogReconciliationReporter(
                    configuration.reporterDatadogApiKey,
                    configuration.reporterDatadogPrefix);
        }
    }

    public LaaSLog4JAppender getLaaSLog4JAppender() {
        // A method reference is passed instead of a producer, so the Kinesis chain is built only
        // when the appender invokes it.
        return new LaaSLog4JAppender(
                configuration.loggingLaasServiceId,
                configuration.laasEnvironment,
                this::getLaaSAppenderProducer);
    }

    public LaaSAppenderProducer getLaaSAppenderProducer() {
        return new LaaSAppenderProducer(getKinesisTopicSender());
    }

    public KinesisTopicSender<LaaSLogEvent, ?> getKinesisTopicSender() {
        // Events are serialized with JsonCodec's Gson. Every record is sent under the partition
        // key drawn for this configuration.
        return new KinesisTopicKCLSender<>(
                getLaaSKinesisClient(),
                configuration.laasTopic,
                configuration.laasPartitionKey,
                1024,
                new JsonCodec().getGson());
    }

    public AmazonKinesisClient getLaaSKinesisClient() {
        final AmazonKinesisClient client = new AmazonKinesisClient(
                getLaaSKinesisCredentialsProvider(),
                getLaaSKinesisClientConfiguration());
        // Regions.fromName throws IllegalArgumentException when the configured region name is
        // unknown.
        client.setRegion(Region.getRegion(Regions.fromName(configuration.laasRegion)));
        return client;
    }

    public ClientConfiguration getLaaSKinesisClientConfiguration() {
        return new ClientConfiguration(); // default is fine
    }

    public AWSCredentialsProvider getLaaSKinesisCredentialsProvider() {
        // Uses the standard AWS credentials provider chain
        return new DefaultAWSCredentialsProviderChain();
    }

    public Client elasticSearchClient() throws IOException {

        // The Shield settings turn on TLS for the transport and authenticate with a user value
        // formatted as username:password, both taken from configuration.
        final TransportClient.Builder clientBuilder =
                TransportClient
                        .builder()
                        .addPlugin(ShieldPlugin.class)
                        .settings(Settings.builder()
                                .put("cluster.name", "laas-prod")
                                .put("shield.transport.ssl", "true")
                                .put("shield.user", String.format("%s:%s",configuration.laasUsername, configuration.laasPassword))
                                .build());

        // The host lookup can throw UnknownHostException, a subclass of IOException, which is why
        // this method declares IOException.
        return clientBuilder.build().addTransportAddress(
                new InetSocketTransportAddress(
                        InetAddress.getByName(configuration.laasESHostname), configuration.laasESPort));
    }
}
