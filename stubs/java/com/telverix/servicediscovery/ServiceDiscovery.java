package com.telverix.servicediscovery;

import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.BaseService;

/**
 * Stand-in for the maker's service discovery client: a service is found through the JVM system
 * property servicediscovery.&lt;NAME&gt; set to host:port, for instance
 * -Dservicediscovery.EVENT_INGESTION_API=127.0.0.1:8089; an unset one is not found.
 */
public class ServiceDiscovery {

	private static final ServiceDiscovery instance = new ServiceDiscovery();

	public static ServiceDiscovery getInstance() {
		return instance;
	}

	public BaseService get(KnownService service) {
		String hostAndPort = System.getProperty("servicediscovery." + service.name());
		if (hostAndPort == null) {
			return null;
		}
		int colon = hostAndPort.lastIndexOf(':');
		return new BaseService(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
	}
}
