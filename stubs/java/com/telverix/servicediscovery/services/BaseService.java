package com.telverix.servicediscovery.services;

// Stand-in for the maker's service discovery client: where one service is reached.
public class BaseService {

	private final String address;
	private final int port;

	public BaseService(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
