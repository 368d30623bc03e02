/*
 * Collects Kinesis stream, region, credentials, endpoint override and aggregation settings, then
 * turns them into a KinesisProducerConfiguration on request. Each with-method mutates this
 * instance and returns it, so calls chain. getKinesisProducerConfiguration builds a fresh
 * configuration from the current fields each time it is called.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KinesisConfigurationProviderImpl implements KinesisConfigurationProvider {

  private static final Logger log = LoggerFactory.getLogger(KinesisConfigurationProviderImpl.class);

  private String topic;
  private String region;
  private AWSCredentialsProvider awsCredentialsProvider;
  private AWSCredentialsProvider awsMetricsCredentialsProvider;
  private String overrideHostname;
  /**
   * 0 means no port override; the endpoint override in getKinesisProducerConfiguration needs a
   * nonzero value here.
   */
  private int overridePort = 0;
  private boolean isAggregationEnabled = false;

  /**
   * Credentials default to those read from environment variables until withAwsCredentialsProvider
   * replaces them; the metrics credentials provider stays null unless it is set.
   */
  public KinesisConfigurationProviderImpl() {
    awsCredentialsProvider = new EnvironmentVariableCredentialsProvider();
  }

  public KinesisConfigurationProviderImpl withTopic(@Nonnull String topic) {
    this.topic = topic;
    return this;
  }

  public KinesisConfigurationProviderImpl withRegion(@Nonnull String region) {
    this.region = region;
    return this;
  }

  public KinesisConfigurationProviderImpl withAwsCredentialsProvider(
      @Nonnull AWSCredentialsProvider awsCredentialsProvider) {
    this.awsCredentialsProvider = awsCredentialsProvider;
    return this;
  }

  public KinesisConfigurationProviderImpl withAwsMetricsCredentialsProvider(
      @Nonnull AWSCredentialsProvider awsMetricsCredentialsProvider) {
    this.awsMetricsCredentialsProvider = awsMetricsCredentialsProvider;
    return this;
  }

  public KinesisConfigurationProviderImpl withHostname(@Nonnull String hostname) {
    this.overrideHostname = hostname;
    return this;
  }

  public KinesisConfigurationProviderImpl withPort(int port) {
    this.overridePort = port;
    return this;
  }

  public KinesisConfigurationProviderImpl withAggregation(boolean isAggregationEnabled) {
    this.isAggregationEnabled = isAggregationEnabled;
    return this;
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public String getRegion() {
    return region;
  }

  @Override
  public KinesisProducerConfiguration getKinesisProducerConfiguration() {
    // Fixed settings: records are buffered for at most 100 ms, up to 4 connections are used, and
    // the record TTL is Integer.MAX_VALUE ms, about 24.8 days.
    KinesisProducerConfiguration config = new KinesisProducerConfiguration()
        .setRecordMaxBufferedTime(100)
        .setMaxConnections(4)
        .setCredentialsProvider(awsCredentialsProvider)
        .setMetricsCredentialsProvider(awsMetricsCredentialsProvider)
        .setAggregationEnabled(isAggregationEnabled)
        .setRecordTtl(Integer.MAX_VALUE);

    // The custom endpoint applies only when both a hostname and a nonzero port are set; setting
    // just one leaves the default endpoint. Certificate checking is turned off only for this
    // custom endpoint.
    if (overrideHostname != null && overridePort != 0) {
      log.info("Using custom kinesis test endpoint: " + overrideHostname + ":" + overridePort);
      config.setCustomEndpoint(overrideHostname)
          .setPort(overridePort)
          .setVerifyCertificate(false);
    }

    // Region is applied only when set; otherwise the configuration keeps its own default.
    if (region != null) {
      config.setRegion(region);
    }
    return config;
  }
}
