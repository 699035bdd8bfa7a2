/*
 * A plain mutable bean with one getter and setter per field. The tests parse the record JSON with
 * Gson and read keys that match these field names: name, description, orgId, eventTimestamp,
 * ingestionTimestamp and attributes.
 */
package com.telverix.framework.events.aspect.model;

import java.util.HashMap;

/**
 * The event that IngestEventsAspect puts on Kinesis; orgId and eventTimestamp stay null when unset.
 */
public class Event {

	private String name;
	private String description;
	/**
	 * This is a primitive, so it reads 0 rather than null when never set. The tests expect epoch
	 * seconds here.
	 */
	private long ingestionTimestamp;
	private Long orgId;
	private Long eventTimestamp;
	private HashMap<String, Object> attributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getIngestionTimestamp() {
		return ingestionTimestamp;
	}

	public void setIngestionTimestamp(long ingestionTimestamp) {
		this.ingestionTimestamp = ingestionTimestamp;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getEventTimestamp() {
		return eventTimestamp;
	}

	public void setEventTimestamp(Long eventTimestamp) {
		this.eventTimestamp = eventTimestamp;
	}

	/**
	 * This returns the held map itself, so a change made through it changes this event.
	 */
	public HashMap<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, Object> attributes) {
		this.attributes = attributes;
	}
}
