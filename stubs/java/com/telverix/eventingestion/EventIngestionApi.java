package com.telverix.eventingestion;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's event ingestion API server, on 127.0.0.1: takes POST
 * /v2/internal/event/add, keeps and prints each body after its X-CAP-API-AUTH-ORG-ID header, and
 * answers 201. Start it with: java stubs/java/com/telverix/eventingestion/EventIngestionApi.java PORT
 */
public class EventIngestionApi {

	public static final List<String> received = new CopyOnWriteArrayList<String>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v2/internal/event/add", exchange -> {
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post) {
				String event = exchange.getRequestHeaders().getFirst("X-CAP-API-AUTH-ORG-ID") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				received.add(event);
				System.out.println("Event received for org " + event);
			}
			exchange.sendResponseHeaders(post ? 201 : 405, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
