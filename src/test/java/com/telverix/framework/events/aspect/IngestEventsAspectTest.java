/*
 * Tests IngestEventsAspect end to end against a Kinesis stream. They call annotated methods here
 * and in OrderExample, read the stream back from its oldest record, and check each event's JSON
 * after parsing it with Gson. Helpers build the stream name from a cluster config, decode records,
 * and poll for the record that holds a unique marker. The last test deletes the stream so that
 * puts fail, checks the HTTP fallback reached through service discovery, and recreates the stream
 * in its finally block.
 */
package com.telverix.framework.events.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.Record;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telverix.eventingestion.EventIngestionApi;
import com.telverix.framework.events.aspect.annotation.IngestEvent;
import com.telverix.framework.events.aspect.annotation.IngestEventSubKeys;
import com.telverix.framework.events.aspect.example.OrderExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs against kinesalite, started with the stream by stubs/kinesalite.sh. */
class IngestEventsAspectTest {

	/**
	 * The name is built during class initialisation, so an unreadable config file fails every test
	 * in the class.
	 */
	private static final String stream = "event-ingestion-" + cluster();
	private static final AmazonKinesis kinesis = AmazonKinesisClientBuilder.standard().withRegion("us-east-1").build();

	private static String cluster() {
		try {
			// The file is parsed as a JSON object. If the CLUSTER key is absent, the stream name
			// ends in "null".
			return (String) new Gson().fromJson(Files.readString(Path.of("/etc/region.conf")), Map.class).get("CLUSTER");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String data(Record record) {
		// Decoding a duplicate leaves the record's own buffer position untouched, so data() can be
		// called on the same record more than once.
		return StandardCharsets.UTF_8.decode(record.getData().duplicate()).toString();
	}

	private static List<Record> records() {
		// Only the first shard is read, and only one getRecords batch is taken. TRIM_HORIZON makes
		// every call start again from the oldest record.
		String shard = kinesis.describeStream(stream).getStreamDescription().getShards().get(0).getShardId();
		String iterator = kinesis.getShardIterator(stream, shard, "TRIM_HORIZON").getShardIterator();
		return kinesis.getRecords(new GetRecordsRequest().withShardIterator(iterator)).getRecords();
	}

	/** Polls the stream for up to ten seconds for the record whose JSON holds the marker. */
	private static Record awaitRecord(String marker) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			for (Record record : records()) {
				if (data(record).contains(marker)) {
					return record;
				}
			}
			Thread.sleep(200);
		}
		// Returning null lets the caller's assertNotNull report the timeout.
		return null;
	}

	@IngestEvent(eventName = "failing", orgId = "#orgId", attributes = {
			@IngestEventSubKeys(key = "marker", value = "#marker") })
	String failing(long orgId, String marker) {
		throw new IllegalStateException(marker);
	}

	/**
	 * Neither orgId nor eventTimestamp is given. The "broken" expression asks for a property that
	 * a String lacks, so the test expects only "marker" to reach the attributes.
	 */
	@IngestEvent(eventName = "unset", attributes = { @IngestEventSubKeys(key = "marker", value = "#marker"),
			@IngestEventSubKeys(key = "broken", value = "#marker.noSuchProperty") })
	String unset(String marker) {
		return marker;
	}

	@Test
	void annotatedMethodPutsItsEventOnTheStream() throws InterruptedException {
		// Whole seconds, truncated, to bracket the event's ingestionTimestamp.
		long before = System.currentTimeMillis() / 1000L;
		// The cents expression is #amount * 100, so 12.5 gives 1250.0.
		assertEquals("job-1", new OrderExample().placeOrder(7001, 1765497600, "job-1", 12.5));

		Record record = awaitRecord("job-1");
		assertNotNull(record);
		// The partition key is the orgId written as text.
		assertEquals("7001", record.getPartitionKey());
		Map<?, ?> event = new Gson().fromJson(data(record), Map.class);
		assertEquals("order_placed", event.get("name"));
		assertEquals("An order was placed", event.get("description"));
		// Gson reads untyped JSON numbers as Double, so 7001 comes back as 7001.0.
		assertEquals(7001.0, event.get("orgId"));
		assertEquals(1765497600.0, event.get("eventTimestamp"));
		double ingested = (Double) event.get("ingestionTimestamp");
		assertTrue(ingested >= before && ingested <= System.currentTimeMillis() / 1000L);
		assertEquals(Map.of("orderId", "job-1", "cents", 1250.0), event.get("attributes"));
	}

	/**
	 * The String "org-x" cannot become the event's orgId, so the expected outcome is a
	 * NumberFormatException on System.err.
	 */
	@IngestEvent(eventName = "unparsable", orgId = "#orgId", attributes = {})
	String unparsable(String orgId) {
		return orgId;
	}

	@Test
	void thrownMethodsUnsetFieldsAndFailingExpressionsAreLeftOut() throws InterruptedException {
		assertThrows(IllegalStateException.class, () -> failing(7003, "thrown-1"));
		String logged = "NumberFormatException: For input string: \"org-x\"";
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// An autoflushing stream on a buffer captures the error output. The loop below waits up to
		// five seconds, because the message may appear after the call returns.
		System.setErr(new PrintStream(log, true));
		try {
			unparsable("org-x");
			for (int i = 0; i < 50 && !log.toString().contains(logged); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally so that a failure here leaves System.err working for later
			// output.
			System.setErr(err);
		}
		assertTrue(log.toString().contains(logged), log.toString());
		unset("unset-1");

		Record record = awaitRecord("unset-1");
		assertNotNull(record);
		// With no orgId, the partition key is the literal text "null".
		assertEquals("null", record.getPartitionKey());
		Map<?, ?> event = new Gson().fromJson(data(record), Map.class);
		assertNull(event.get("orgId"));
		assertNull(event.get("eventTimestamp"));
		assertEquals(Map.of("marker", "unset-1"), event.get("attributes"));
		// Scans the whole stream from its oldest record, checking that the throwing call put
		// nothing there.
		assertFalse(records().stream().anyMatch(r -> data(r).contains("thrown-1")));
	}

	@Test
	void failedPutFallsBackToTheEventIngestionApi() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer api = EventIngestionApi.start(0);
		// Without the stream, the put fails and the fallback path runs.
		kinesis.deleteStream(stream);
		try {
			// Not found by service discovery: nothing is posted, and the caller still gets its value.
			assertEquals("nowhere-1", new OrderExample().placeOrder(7004, 1765497600, "nowhere-1", 1));
			// Nothing can be posted yet because discovery finds no service. The later size check
			// of 1 confirms this call posted nothing.
			Thread.sleep(2000);

			System.setProperty("servicediscovery.EVENT_INGESTION_API", "127.0.0.1:" + api.getAddress().getPort());
			new OrderExample().placeOrder(7002, 1765497600, "fallback-1", 2.5);
			for (int i = 0; i < 50 && EventIngestionApi.received.isEmpty(); i++) {
				Thread.sleep(200);
			}
			assertEquals(1, EventIngestionApi.received.size());
			String posted = EventIngestionApi.received.get(0);
			// Each entry starts with the org header and a space, so substring(5) drops "7002 " and
			// leaves the JSON body.
			assertTrue(posted.startsWith("7002 {"), posted);
			Map<?, ?> event = new Gson().fromJson(posted.substring(5), Map.class);
			assertEquals("order_placed", event.get("name"));
			// Here 2.5 * 100 gives 250.0.
			assertEquals(Map.of("orderId", "fallback-1", "cents", 250.0), event.get("attributes"));
		} finally {
			System.clearProperty("servicediscovery.EVENT_INGESTION_API");
			api.stop(0);
			// Recreated with one shard and awaited until ACTIVE, because records() reads shard 0
			// of this stream.
			kinesis.createStream(stream, 1);
			while (!"ACTIVE".equals(kinesis.describeStream(stream).getStreamDescription().getStreamStatus())) {
				Thread.sleep(100);
			}
		}
	}
}
