/*
 * A mutable description of one service instance to register: its name, address, cluster, group,
 * weight and target server. The tests show the service caching this same object and returning it
 * from getRegisterService. Later setter calls therefore change what the cache holds.
 */
package com.ai.ipu.nacos.entity;

/**
 * 注册的微服务信息
 */
public class NacosService {

	private String serviceName;
	private String clientIp;
	private long clientPort;
	private String clusterName;
	private String groupName;
	/**
	 * Starts at 1.0; the tests expect a weight of 2.0 to reach the server unchanged.
	 */
	private double serviceWeight = 1.0D;
	/**
	 * The server that registration and the cached lookup use; the example and the tests set it
	 * before calling registerService.
	 */
	private DiscoveryServer discoveryServer;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public long getClientPort() {
		return clientPort;
	}

	public void setClientPort(long clientPort) {
		this.clientPort = clientPort;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public double getServiceWeight() {
		return serviceWeight;
	}

	public void setServiceWeight(double serviceWeight) {
		this.serviceWeight = serviceWeight;
	}

	public DiscoveryServer getDiscoveryServer() {
		return discoveryServer;
	}

	public void setDiscoveryServer(DiscoveryServer discoveryServer) {
		this.discoveryServer = discoveryServer;
	}
}
