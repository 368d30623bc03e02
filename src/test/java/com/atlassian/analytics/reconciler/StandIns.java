/*
 * Starts the external services the tests talk to and fills them with known data. elasticsearch()
 * and kinesis() are synchronized and keep their node or process in static fields, so each is
 * created once per JVM and shared by every test class. event, stats and load build and commit bulk
 * index requests on that node, and streamEnd and records read back what the program put on the
 * stream. event and stats use the static node, so elasticsearch() must have run before them.
 */
package com.atlassian.analytics.reconciler;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.Record;
import com.atlassian.analytics.reconciler.dependencies.ReconcilerDependenciesImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.List;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.joda.time.DateTime;

import stubs.ElasticsearchStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-ins from stubs/ as the tests use them, each started once per test JVM.
 */
public final class StandIns {

    /**
     * These are the indexes the program queries, so test documents must go to them to be counted.
     */
    public static final String EVENTS_INDEX = "logs_analytics_events_default_test";
    public static final String STATS_INDEX = "logs_analytics_whitelist-lambda-logs_prod_test";

    public static final String STREAM = "analytics-reconciler-logs";

    private static Node node;
    private static Process kinesalite;

    /**
     * Elasticsearch with one data set well inside the configured window [hour - 3h, hour - 1h)
     * and one document on each side outside it. Analytics: a 4, b 2, c 3 events. Stats: a 1 + 3,
     * b 5, d 7 forwarded records. So c is missing from stats, d from analytics, and b differs by 3.
     */
    public static synchronized Client elasticsearch() {
        if (node == null) {
            // Clearing the data folder first means each JVM starts from empty indexes, so counts
            // are not raised by documents from earlier runs.
            deleteRecursively(new File("target/es-test"));
            node = ElasticsearchStandIn.start(Paths.get("target/es-test"));
            // Floor of the current hour minus 90 minutes: at 10:20 that is 08:30, inside [07:00,
            // 09:00); outside is then 05:30, before the window opens, so the extra a event and the
            // b stats of 100 are not counted.
            final long inside = DateTime.now().hourOfDay().roundFloorCopy().minusMinutes(90).getMillis();
            final long outside = inside - 3 * 3600_000L;
            final BulkRequestBuilder bulk = node.client().prepareBulk();
            for (String batch : new String[] {"a", "a", "a", "a", "b", "b", "c", "c", "c"}) {
                event(bulk, inside, batch);
            }
            event(bulk, outside, "a");
            stats(bulk, inside, "a", 1);
            stats(bulk, inside, "a", 3);
            stats(bulk, inside, "b", 5);
            stats(bulk, inside, "d", 7);
            stats(bulk, outside, "b", 100);
            load(bulk);
        }
        return node.client();
    }

    /**
     * The Kinesis stand-in (kinesalite, stubs/kinesis.js) with the configured stream, and a client
     * made as the program makes it.
     */
    public static synchronized AmazonKinesisClient kinesis() throws IOException {
        // If something already accepts connections at the address listening() checks, no new
        // process is started and that server is used.
        if (kinesalite == null && !listening()) {
            // Error output is merged so that a start-up failure shows in the first line read
            // below.
            kinesalite = new ProcessBuilder("node", "stubs/kinesis.js", STREAM).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(kinesalite::destroy));
            // Blocks until the script prints its first line; the assertion shows that line if it
            // does not end with the stream-creation status.
            final String started = new BufferedReader(new InputStreamReader(kinesalite.getInputStream())).readLine();
            assertTrue(started, started != null && started.endsWith("created: 200"));
        }
        return new ReconcilerDependenciesImpl(false).getLaaSKinesisClient();
    }

    /**
     * A one-second connection attempt; any IOException, refused or timed out, counts as not
     * listening.
     */
    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.3", 443), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Where the stream ends now, so that only records put later are read. */
    public static String streamEnd(AmazonKinesisClient kinesis) {
        // Reads from this one shard id; LATEST points just past the last record now in it.
        return kinesis.getShardIterator(STREAM, "shardId-000000000000", "LATEST").getShardIterator();
    }

    /**
     * A single GetRecords call returns one response for the iterator, with no paging to later
     * records.
     */
    public static List<Record> records(AmazonKinesisClient kinesis, String iterator) {
        return kinesis.getRecords(new GetRecordsRequest()
                .withShardIterator(iterator)).getRecords();
    }

    /**
     * batchId is written into the JSON without escaping, so it must hold no quote or backslash;
     * timestamp is in epoch milliseconds.
     */
    public static void event(BulkRequestBuilder bulk, long timestamp, String batchId) {
        bulk.add(node.client().prepareIndex(EVENTS_INDEX, "event")
                .setSource("{\"timestamp\":" + timestamp + ",\"analyticsBatchId\":\"" + batchId + "\"}"));
    }

    /**
     * The forwarded count is nested under data.numRecordsForwarded.value, the shape the program's
     * stats query reads.
     */
    public static void stats(BulkRequestBuilder bulk, long timestamp, String batchId, int forwarded) {
        bulk.add(node.client().prepareIndex(STATS_INDEX, "log").setSource("{\"timestamp\":" + timestamp
                + ",\"data\":{\"batchId\":\"" + batchId + "\",\"numRecordsForwarded\":{\"value\":" + forwarded + "}}}"));
    }

    public static void load(BulkRequestBuilder bulk) {
        // Refresh makes the documents searchable at once, so a query right after load sees them;
        // any failed item fails the test with the bulk failure text.
        final BulkResponse response = bulk.setRefresh(true).get();
        assertFalse(response.buildFailureMessage(), response.hasFailures());
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // delete's result is ignored, so a missing folder is no error.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
