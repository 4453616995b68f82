/*
 * Extends the config server settings with discovery client options, all held as strings. Each one
 * is preset and has no setter, so every instance carries the same five values.
 */
package com.ai.ipu.nacos.entity;

/**
 * 注册中心服务端信息
 */
public class DiscoveryServer extends Server {

	private String maxRetry = "3";
	private String configRetryTime = "2000";
	private String encode = "UTF-8";
	private String configLongPollTimeout = "30000";
	private String enableRemoteSyncConfig = "false";

	public String getMaxRetry() {
		return maxRetry;
	}

	public String getConfigRetryTime() {
		return configRetryTime;
	}

	public String getEncode() {
		return encode;
	}

	public String getConfigLongPollTimeout() {
		return configLongPollTimeout;
	}

	public String getEnableRemoteSyncConfig() {
		return enableRemoteSyncConfig;
	}
}
