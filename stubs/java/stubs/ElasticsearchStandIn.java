/*
 * Stand-in for the LaaS Elasticsearch cluster "laas-prod": launches a real Elasticsearch 2.4.6
 * node (transport 127.0.0.1:9300, HTTP 127.0.0.1:9200) and puts index templates that map the
 * fields the reconciler queries. Data lives under the folder given as the first argument
 * (default target/es-standin).
 */
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class ElasticsearchStandIn {

    private static final String BATCH_ID = "{\"type\":\"string\",\"fields\":{\"raw\":{\"type\":\"string\",\"index\":\"not_analyzed\"}}}";
    private static final String TIMESTAMP = "\"timestamp\":{\"type\":\"date\",\"format\":\"epoch_millis\"}";

    public static void main(String[] args) throws InterruptedException {
        start(Paths.get(args.length > 0 ? args[0] : "target/es-standin"));
        System.out.println("Elasticsearch stand-in up: transport 127.0.0.1:9300, http 127.0.0.1:9200");
        Thread.currentThread().join(); // the node's threads are daemons: stay up until killed
    }

    public static Node start(Path home) {
        // Zero replicas and a disabled disk threshold differ from Elasticsearch's defaults (one
        // replica, threshold on). As a result, this single node allocates every shard even when
        // its disk is nearly full.
        final Node node = NodeBuilder.nodeBuilder()
                .settings(Settings.builder()
                        .put("path.home", home.toAbsolutePath().toString())
                        .put("cluster.name", "laas-prod")
                        .put("network.host", "127.0.0.1")
                        .put("transport.tcp.port", 9300)
                        .put("http.port", 9200)
                        .put("index.number_of_replicas", 0)
                        .put("cluster.routing.allocation.disk.threshold_enabled", false))
                .node();
        node.client().admin().indices().preparePutTemplate("analytics-events")
                .setTemplate("logs_analytics_events_default_*")
                .addMapping("_default_", "{\"_default_\":{\"properties\":{" + TIMESTAMP
                        + ",\"analyticsBatchId\":" + BATCH_ID + "}}}")
                .get();
        node.client().admin().indices().preparePutTemplate("stats-logs")
                .setTemplate("logs_analytics_whitelist-lambda-logs_prod_*")
                .addMapping("_default_", "{\"_default_\":{\"properties\":{" + TIMESTAMP
                        + ",\"data\":{\"properties\":{\"batchId\":" + BATCH_ID
                        + ",\"numRecordsForwarded\":{\"properties\":{\"value\":{\"type\":\"long\"}}}}}}}}")
                .get();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }
}
