/*
 * Binds the nacos.* keys of nacos.properties into a Spring configuration bean. Spring's
 * environment consults system properties before this property source, so properties set before the
 * context starts override the file; the tests use this to aim the bean at local servers. The
 * getters return the bound values unchanged, except the client IP, which falls back to a lookup of
 * local network addresses.
 */
package com.ai.ipu.nacos.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

import com.ai.ipu.basic.string.StringUtil;

/**
 * Nacos配置，读取nacos.properties，同名系统属性优先
 */
@Configuration
@PropertySource("classpath:nacos.properties")
public class IpuNacosConfig {

	@Value("${nacos.config.serverAddr}")
	private String configServerAddr;
	@Value("${nacos.config.username}")
	private String configUsername;
	@Value("${nacos.config.password}")
	private String configPassword;
	@Value("${nacos.config.namespace}")
	private String configNamespace;
	@Value("${nacos.discovery.serverAddr}")
	private String discoveryServerAddr;
	@Value("${nacos.discovery.username}")
	private String discoveryUsername;
	@Value("${nacos.discovery.password}")
	private String discoveryPassword;
	@Value("${nacos.discovery.namespace}")
	private String discoveryNamespace;
	@Value("${nacos.discovery.clusterName}")
	private String discoveryClusterName;
	@Value("${nacos.register.serviceName}")
	private String registerServiceName;
	@Value("${nacos.register.clientIp}")
	private String registerClientIp;
	/**
	 * The port is bound as a long, so a non-numeric value fails conversion when the bean is
	 * created.
	 */
	@Value("${nacos.register.clientPort}")
	private long registerClientPort;
	@Value("${nacos.register.group}")
	private String registerGroup;
	@Value("${nacos.register.weight}")
	private double registerWeight;

	public String getConfigServerAddr() {
		return configServerAddr;
	}

	public String getConfigUsername() {
		return configUsername;
	}

	public String getConfigPassword() {
		return configPassword;
	}

	public String getConfigNamespace() {
		return configNamespace;
	}

	public String getDiscoveryServerAddr() {
		return discoveryServerAddr;
	}

	public String getDiscoveryUsername() {
		return discoveryUsername;
	}

	public String getDiscoveryPassword() {
		return discoveryPassword;
	}

	public String getDiscoveryNamespace() {
		return discoveryNamespace;
	}

	public String getDiscoveryClusterName() {
		return discoveryClusterName;
	}

	public String getRegisterServiceName() {
		return registerServiceName;
	}

	/** 配置的IP，为空时取本机第一个非回环IPv4地址，没有则为127.0.0.1 */
	public String getRegisterClientIp() throws SocketException {
		// Detection runs only when the value is null or empty; a configured address is returned
		// exactly as given.
		if (!StringUtil.isEmpty(registerClientIp)) {
			return registerClientIp;
		}
		// Interfaces and addresses are taken in the order the platform lists them, and the first
		// match wins. Loopback and IPv6 addresses are skipped, and whether an interface is up is
		// not checked.
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address.getHostAddress();
				}
			}
		}
		// This is reached only when no interface has a non-loopback IPv4 address. A
		// SocketException from the enumeration propagates to the caller instead.
		return "127.0.0.1";
	}

	public long getRegisterClientPort() {
		return registerClientPort;
	}

	public String getRegisterGroup() {
		return registerGroup;
	}

	public double getRegisterWeight() {
		return registerWeight;
	}
}
