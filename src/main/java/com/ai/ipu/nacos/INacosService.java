/*
 * Declares a Nacos client service. It reads and publishes configs by dataId and group, with
 * optional change listeners. It syncs pulled XML into a caller's object or a named class, and it
 * registers services on a default or caller-given server. Either server can be replaced at run
 * time.
 */
package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * Nacos配置中心与注册中心服务
 */
public interface INacosService {

	String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException;

	String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener)
			throws NacosException;

	void addListener(String dataId, String groupId, Listener listener) throws NacosException;

	void pushConfigToServer(String dataId, String group, String content) throws NacosException;

	/**
	 * The tests show true once the object's parseIpuConfig has received the parsed map, and false
	 * for a null object.
	 */
	boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfigClass)
			throws Exception;

	/**
	 * The class is named by string and its static parseIpuConfig is called; the tests expect false
	 * when that method returns null.
	 */
	boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass)
			throws Exception;

	Object syncIpuConfig(String xml, String ipuConfigClass) throws Exception;

	boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
			Listener listener, Object ipuConfigClass) throws Exception;

	void deRegisterService(NacosService service) throws Exception;

	void registerService(NacosService service) throws Exception;

	DiscoveryServer getDefaultRegisterServer();

	NacosService getDefaultRegisterService();

	NacosService getRegisterService(String serviceName, String serverAddr) throws NacosException;

	/**
	 * The tests show that true moves listeners already added over to the new server.
	 */
	void registerDefineConfigServer(Server server, boolean syncListener) throws Exception;

	/**
	 * The tests show that true registers cached services again on the new server, keyed by its
	 * address.
	 */
	void registerDefineDiscoveryServer(DiscoveryServer server, boolean syncService) throws Exception;
}
