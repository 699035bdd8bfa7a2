/*
 * Publishes an event record after each normal return of a method carrying the ingest annotation.
 * The advice copies the caller's logging context and request id, then hands the work to a bounded
 * thread pool. On the pool thread, the annotation's SpEL expressions are evaluated against the
 * method's arguments to build the event, which is sent to a Kinesis stream named from the cluster
 * config. If the Kinesis put fails for any reason, the same event is posted over HTTP to an
 * address found through service discovery. Failures along this path are logged and the event is
 * dropped, so the intercepted call is not handed an error.
 */
package com.telverix.framework.events.aspect;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.telverix.common.aspect.Loggable;
import com.telverix.framework.events.aspect.annotation.IngestEvent;
import com.telverix.framework.events.aspect.annotation.IngestEventSubKeys;
import com.telverix.framework.events.aspect.model.Event;
import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.BaseService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Aspect
@Loggable
public class IngestEventsAspect {

	private final Gson gson = new Gson();
	/**
	 * Grows to 50 core threads, then queues up to 10 tasks, then adds threads up to 100. With 100
	 * threads busy and 10 tasks waiting, the next submit is rejected and that event is dropped at
	 * the outer catch in the advice. Idle threads above the core 50 are reclaimed after 120
	 * minutes.
	 */
	private final ExecutorService executorService = new ThreadPoolExecutor(50, 100, 120, TimeUnit.MINUTES,
			new LinkedBlockingQueue<Runnable>(10));
	private static final Logger logger = LoggerFactory.getLogger(IngestEventsAspect.class);

	private boolean kinesisEnabled = true;
	private RestTemplate restTemplate = new RestTemplate();

	private AmazonKinesis kinesisClient;
	/**
	 * Holds the last sequence number per partition key, written by pool threads after each
	 * successful put. It is a concurrent map because many tasks run at once.
	 */
	private final Map<String, String> lastSequenceNumbers = new ConcurrentHashMap<String, String>();
	/**
	 * Resolved once at class load. If the config file can't be read or lacks the cluster key, the
	 * thrown exception fails class initialization, so the aspect cannot be created at all.
	 */
	private final static String streamName = "event-ingestion-" + cluster();

	public IngestEventsAspect() {
		try {
			// A failed build leaves the client null, so each later put throws and every event goes
			// through the HTTP fallback.
			this.kinesisClient = AmazonKinesisClientBuilder.standard().withRegion(getRegion()).build();
		} catch (Throwable t) {
			logger.error("Error creating kinesis client: ", t);
		}

		// A plain RestTemplate uses this factory by default. The timeouts cap a fallback post at
		// half a second to connect and one second per read, so a pool thread is not held long.
		SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) restTemplate.getRequestFactory();
		rf.setReadTimeout(1000);
		rf.setConnectTimeout(500);
	}

	private long getCurrentUnixTimeStamp() {
		// Whole seconds since the epoch, truncated: 1,700,000,123,987 ms gives 1,700,000,123.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Fires only when the annotated method returns normally, not when it throws. The pointcut
	 * binds the annotation instance to the parameter.
	 */
	@AfterReturning(value = "@annotation(ingestEvent) && execution(* *(..))")
	public void interceptEventIngestion(final JoinPoint joinPoint, final IngestEvent ingestEvent) {

		logger.info("Starting processing in the event ingestion aspect");
		final String uniqueRequestId = MDC.get("X-CAP-REQUEST-ID");
		// MDC is thread-local, so the caller's context is copied here and reinstalled on the pool
		// thread, keeping its log lines tied to this request.
		final Map<String, String> parentMDC = MDC.getCopyOfContextMap();
		try {
			this.executorService.submit(new Runnable() {
				public void run() {
					if (parentMDC != null)
						MDC.setContextMap(parentMDC);
					try {
						Event eventToAdd = parseEvent(ingestEvent, joinPoint);
						logger.info("Event to be ingested : " + eventToAdd.getName());
						pushEventToKinesis(eventToAdd, uniqueRequestId);
					} catch (Throwable ex) {
						logger.error("Some error in async event ingestion: ", ex);
					}
				}
			});
		} catch (Throwable ex) {
			// Reached when the pool rejects the task; the event is lost.
			logger.error("Some error in async event ingestion: ", ex);
		}

	}

	private Event parseEvent(final IngestEvent ingestEvent, final JoinPoint joinPoint) {
		logger.info("Preparing event ingestion as an asynchronous task");
		Event eventToAdd = new Event();
		eventToAdd.setName(ingestEvent.eventName());
		eventToAdd.setDescription(ingestEvent.description());
		eventToAdd.setIngestionTimestamp(getCurrentUnixTimeStamp());
		Object[] args = joinPoint.getArgs();
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		final String[] paramNames = methodSignature.getParameterNames();

		SpelExpressionParser parser = new SpelExpressionParser();
		StandardEvaluationContext context = new StandardEvaluationContext();

		// Each argument becomes a SpEL variable under its parameter name, so annotation
		// expressions refer to it as #name. Names and arguments are matched by position.
		for (int i = 0; i < paramNames.length; i++) {
			context.setVariable(paramNames[i], args[i]);
		}

		// The expression result must render as a number; a null result or non-numeric text throws,
		// the task logs the error and the whole event is lost. Zero, the annotation default, means no
		// org id is set.
		Long orgId = Long.valueOf(parser.parseExpression(ingestEvent.orgId()).getValue(context).toString());
		if (orgId != 0) {
			eventToAdd.setOrgId(orgId);
		}

		// Follows the same rule as the org id: the result must render as a number, and zero leaves
		// the event timestamp unset.
		Long eventTime = Long
				.valueOf(parser.parseExpression(ingestEvent.eventTimestamp()).getValue(context).toString());
		if (eventTime != 0) {
			eventToAdd.setEventTimestamp(eventTime);
		}

		// Attributes are set only when at least one expression evaluated successfully.
		if (ingestEvent.attributes() != null && ingestEvent.attributes().length > 0) {
			HashMap<String, Object> attributesMap = parseAttributes(ingestEvent, parser, context);
			if (!attributesMap.isEmpty()) {
				eventToAdd.setAttributes(attributesMap);
			}
		}

		logger.info("Event successfully parsed to be added to the system");

		return eventToAdd;
	}

	private HashMap<String, Object> parseAttributes(IngestEvent ingestEvent, ExpressionParser parser,
			EvaluationContext context) {
		HashMap<String, Object> attributesMap = new HashMap<String, Object>();
		// Each expression is evaluated on its own, so one that throws is logged and skipped while
		// the others still land. A repeated key keeps the value evaluated last.
		for (IngestEventSubKeys attribute : ingestEvent.attributes()) {
			try {
				final Object actualval = parser.parseExpression(attribute.value()).getValue(context);
				logger.info(String.format("Spel evaluated value for key %s is : %s ", attribute.key(), actualval));
				attributesMap.put(attribute.key(), actualval);
			} catch (Exception ex) {
				logger.error("Error while evaluating the SpeL annotation value", ex);

			}
		}
		return attributesMap;
	}

	private void pushEventToKinesis(Event event, String uniqueRequestId) {
		try {
			// Kinesis receives Jackson JSON, while the HTTP fallback serializes with Gson.
			String eventStr = new ObjectMapper().writeValueAsString(event);
			PutRecordRequest putRecord = new PutRecordRequest();
			putRecord.setStreamName(streamName);
			// Events of one org share a partition key and so land on the same shard, which is what
			// gives the per-key ordering below its meaning.
			putRecord.setPartitionKey(String.valueOf(event.getOrgId()));
			putRecord.setData(ByteBuffer.wrap(eventStr.getBytes()));
			// Orders the put after the previous record put under the same partition key.
			putRecord.setSequenceNumberForOrdering(lastSequenceNumbers.get(putRecord.getPartitionKey()));
			PutRecordResult putRecordResult = kinesisClient.putRecord(putRecord);
			// Recorded only after a successful put. The first put for a key finds no entry and
			// sends no ordering number.
			lastSequenceNumbers.put(putRecord.getPartitionKey(), putRecordResult.getSequenceNumber());
			logger.info("Consumed event, putRecordResult: " + putRecordResult.toString());
		} catch (Throwable t) {
			// Any failure, including a null client or a serialization error, leads to one HTTP
			// attempt with no further retry.
			logger.warn("Error pushing to kinesis, falling back to http", t);
			pushEventViaRestApi(event, uniqueRequestId);
		}

	}

	private static String cluster() {

		try {
			// The file must hold a JSON object; for example, a CLUSTER value of east gives the
			// stream name event-ingestion-east.
			String jsonStr = FileUtils.readFileToString(new File("/etc/region.conf"));
			Map<Object, Object> json = new Gson().fromJson(jsonStr, HashMap.class);
			if (json.containsKey("CLUSTER")) {
				return (String) json.get("CLUSTER");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new RuntimeException("No CLUSTER key in region.conf");
	}

	private static String getRegion() {
		// The current region is null when it can't be detected, such as off EC2, and then US East
		// 1 is used.
		Region region = Regions.getCurrentRegion();

		if (region == null) {
			return Regions.US_EAST_1.getName();
		} else {
			return region.getName();
		}
	}

	private void pushEventViaRestApi(Event eventToAdd, String uniqueRequestId) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(new ArrayList<MediaType>(Arrays.asList(MediaType.APPLICATION_JSON)));
		headers.set("X-CAP-API-AUTH-KEY", "<api-auth-key>");
		// The org id and the request id taken from the caller's MDC are passed on as headers.
		headers.set("X-CAP-API-AUTH-ORG-ID", String.valueOf(eventToAdd.getOrgId()));
		headers.set("X-CAP-REQUEST-ID", uniqueRequestId);
		logger.info("Event to be ingested : " + eventToAdd.getName());
		HttpEntity<String> post = new HttpEntity<String>(gson.toJson(eventToAdd), headers);
		try {
			ServiceDiscovery sd = ServiceDiscovery.getInstance();
			BaseService eventIngestApiService = sd.get(KnownService.EVENT_INGESTION_API);
			if (eventIngestApiService != null) {
				String address = eventIngestApiService.getAddress() + ":" + eventIngestApiService.getPort();
				ResponseEntity<String> addEventResponse = restTemplate.exchange(
						"http://" + address + "/v2/internal/event/add", HttpMethod.POST, post, String.class);
				// RestTemplate's default error handler throws on 4xx and 5xx, so those reach the
				// catch below. This check sorts the remaining statuses, and only 200 and 201 count
				// as posted.
				boolean success = (addEventResponse.getStatusCode() == HttpStatus.CREATED
						|| addEventResponse.getStatusCode() == HttpStatus.OK);
				if (success) {
					logger.info("posted the event to the system");
				} else {
					logger.info("unable to post the event to the system");
				}
			} else {
				logger.info("Could not find the event ingestion api service");
			}
		} catch (Throwable ex) {
			// Discovery and post failures are only logged; the event is not kept for another try.
			logger.error("Some error while fetching the event ingestion api service", ex);
		}

	}
}
