/*
 * Supplies the stream name, AWS region and Kinesis Producer Library settings that a sender needs.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;

public interface KinesisConfigurationProvider {

  String getTopic();
  String getRegion();
  KinesisProducerConfiguration getKinesisProducerConfiguration();
}
