package com.telverix.framework.events.aspect.example;

import com.telverix.framework.events.aspect.annotation.IngestEvent;
import com.telverix.framework.events.aspect.annotation.IngestEventSubKeys;

/**
 * The library's example: placeOrder is woven with IngestEventsAspect at compile time, so each call
 * that returns puts an order_placed event built from its arguments on Kinesis.
 */
public class OrderExample {

	/**
	 * orgId also becomes the Kinesis partition key, for example "7001". cents evaluates as #amount
	 * * 100, so 2.5 gives 250.0.
	 */
	@IngestEvent(eventName = "order_placed", description = "An order was placed", orgId = "#orgId",
			eventTimestamp = "#placedAt", attributes = { @IngestEventSubKeys(key = "orderId", value = "#orderId"),
					@IngestEventSubKeys(key = "cents", value = "#amount * 100") })
	public String placeOrder(long orgId, long placedAt, String orderId, double amount) {
		return orderId;
	}

	public static void main(String[] args) throws InterruptedException {
		OrderExample example = new OrderExample();
		example.placeOrder(1001, 1765497600, "A-17", 12.5);
		example.placeOrder(2002, 1765501200, "B-42", 99.9);
		// The aspect's pool threads keep the JVM alive: give them time, then exit.
		Thread.sleep(5000);
		System.exit(0);
	}
}
