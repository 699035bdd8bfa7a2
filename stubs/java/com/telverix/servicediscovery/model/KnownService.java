package com.telverix.servicediscovery.model;

// Stand-in for the maker's service discovery client: the services that can be looked up.
public enum KnownService {
	EVENT_INGESTION_API
}
