/*
 * Wraps a Nacos config client and naming client so callers can pull and publish configuration,
 * attach change listeners, register and deregister service instances, and swap the config or
 * discovery server at runtime. Listeners are cached under dataId+groupId keys and registered
 * services under serviceName-serverAddr keys, so a swap can move them to the new server. Clients
 * come from the injected fields or are created lazily from IpuNacosConfig settings, and naming
 * clients are kept one per address and namespace. The two swap methods hold reLock while they run.
 * The methods that talk to the servers or read the service cache check that lock first and fail
 * with code 999998 instead of waiting. Pulled XML can be handed by reflection to a parseIpuConfig
 * method.
 */
package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IpuNacosServiceImpl implements INacosService {

	private static final Logger log = LoggerFactory.getLogger(IpuNacosServiceImpl.class);

	/**
	 * Supplies the default addresses, credentials, namespaces and client IP, port, group and
	 * weight used whenever a call does not give its own.
	 */
	@Autowired
	private IpuNacosConfig ipuNacosConfig;

	/**
	 * May be injected or left null; when null, initConfigService builds it from the default
	 * settings, resetService clears it and registerDefineConfigServer replaces it.
	 */
	@NacosInjected
	private ConfigService configService;

	/**
	 * Client for the default discovery address; created on first use by getNamingService when
	 * null, and replaced by registerDefineDiscoveryServer.
	 */
	@NacosInjected
	private NamingService namingService;

	/** 缓存监听器 */
	private Map<String, Listener> configListeners = new ConcurrentHashMap<String, Listener>(16, 0.75f);
	/** 缓存监听器列表 */
	private List<String> configLists = new CopyOnWriteArrayList<String>();

	/** 缓存注册信息列表 */
	private Map<String, NacosService> serviceMaps = new ConcurrentHashMap<String, NacosService>(16, 0.75f);
	/** 缓存注册信息列表 */
	private List<String> serviceNames = new CopyOnWriteArrayList<String>();

	/** 缓存注册中心客户端，每个地址和命名空间一个 */
	private Map<String, NamingService> namingServices = new ConcurrentHashMap<String, NamingService>(16, 0.75f);

	/** 锁 */
	private ReentrantLock reLock = new ReentrantLock();

	/**
	 * 初始化配置中心
	 */
	private void initConfigService() throws NacosException {
		// The second null check inside the lock stops two threads that both saw null from each
		// creating a client; the lock is the ConfigService class object, so it is shared by every
		// instance of this class.
		if (configService == null) {
			synchronized (ConfigService.class) {
				if (configService == null) {
					configService = NacosFactory.createConfigService(initConfigServer());
				}
			}
		}
	}

	/**
	 * 获取配置中心实例
	 */
	protected ConfigService getConfigInstance() throws NacosException {
		// Every config operation goes through here, so after resetService the next call builds a
		// new client from initConfigServer's default settings.
		if (configService == null) {
			initConfigService();
		}
		return configService;
	}

	/**
	 * 刷新配置中心，用在注册注册时替换配置中心，只在替换时调用，其他时候不允许调用
	 */
	public void resetService() {
		// Only the reference is cleared; the next getConfigInstance call creates the replacement.
		if (this.configService != null) {
			this.configService = null;
		}
	}

	/**
	 * 直接从服务端加载配置信息
	 * 
	 * @param dataId
	 * @param groupId
	 * @param timeoutMs
	 */
	@Override
	public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
		// isLocked reports whether any thread holds reLock, so a call made during a server swap
		// fails at once with 999998 instead of blocking until the swap ends.
		if (reLock.isLocked()) {
			throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
		}
		return getConfigInstance().getConfig(dataId, groupId, timeoutMs);
	}

	/**
	 * 缓存监听器，防止重复添加
	 * 
	 * @param dataId
	 * @param groupId
	 * @param listener
	 */
	private synchronized void cacheListener(String dataId, String groupId, Listener listener) throws NacosException {
		// The key is dataId + "+" + groupId ("+" is not allowed in either), so each dataId and group
		// pair may hold one listener; a second one throws 999999. The entry is cached before the
		// server call, and the callers remove it again if that call fails.
		StringBuilder str = new StringBuilder();
		str.append(dataId).append("+").append(groupId);
		// The method is synchronized, so for concurrent callers of this method the existence check
		// and the put below happen as one step.
		if (configListeners.containsKey(str.toString())) {
			throw new NacosException(999999, "监听已存在，不能重复添加！");
		}
		configListeners.put(str.toString(), listener);
		configLists.add(str.toString());
	}

	/**
	 * 移除缓存的监听器
	 * 
	 * @param dataId
	 * @param groupId
	 */
	private void uncacheListener(String dataId, String groupId) {
		// Must build the key exactly as cacheListener does, or the entry is never found; for
		// example dataId "app.xml" and group "DEFAULT_GROUP" give "app.xml+DEFAULT_GROUP".
		StringBuilder str = new StringBuilder();
		str.append(dataId).append("+").append(groupId);
		configListeners.remove(str.toString());
		configLists.remove(str.toString());
	}

	/**
	 * 从服务端加载配置信息，并添加监听器，当服务端更新后自动到监听器的receiveConfigInfo中处理更新逻辑
	 * 
	 * @param dataId
	 * @param groupId
	 * @param timeoutMs
	 * @param listener
	 */
	@Override
	public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener)
			throws NacosException {
		if (reLock.isLocked()) {
			throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
		}
		// Caching before the server call means a second caller with the same dataId and group is
		// rejected even while the first request is still in flight.
		cacheListener(dataId, groupId, listener);
		try {
			return getConfigInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
		} catch (Exception e) {
			// Any failure removes the cache entry so the same pair can be tried again, and the
			// original exception is then rethrown.
			uncacheListener(dataId, groupId);
			throw e;
		}
	}

	/**
	 * 添加配置修改监听
	 * 
	 * @param dataId
	 * @param groupId
	 * @param listener
	 */
	@Override
	public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
		if (reLock.isLocked()) {
			throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
		}
		// Same cache-first, undo-on-failure order as pullFromServerWithListener, but without
		// fetching the content.
		cacheListener(dataId, groupId, listener);
		try {
			getConfigInstance().addListener(dataId, groupId, listener);
		} catch (Exception e) {
			uncacheListener(dataId, groupId);
			throw e;
		}
	}

	/**
	 * 修改配置中心的内容，并会触发监听
	 * 
	 * @param dataId
	 * @param group
	 * @param content
	 */
	@Override
	public void pushConfigToServer(String dataId, String group, String content) throws NacosException {
		if (reLock.isLocked()) {
			throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
		}
		// No listener is cached or checked here; the content goes straight through the current
		// client.
		getConfigInstance().publishConfig(dataId, group, content);
	}

	/**
	 * 实际使用，从服务器加载配置信息，依次反射处理
	 * 
	 * @param dataId
	 * @param groupId
	 * @param timeoutMs
	 * @param ipuConfigClass
	 */
	@Override
	public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfigClass)
			throws Exception {
		// pullFromServer applies the lock check; the XML is parsed before the null test, so
		// malformed content fails even when ipuConfigClass is null.
		String configXml = pullFromServer(dataId, groupId, timeoutMs);
		Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
		if (!Objects.isNull(ipuConfigClass)) {
			// Calls the instance method parseIpuConfig on the given object with the parsed
			// document and the source tag "nacos"; its return value is ignored, so true means only
			// that the call was made.
			ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", new Object[] { dh.getAll(), "nacos" });
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 实际使用，从服务器加载配置信息，依次反射处理
	 * 
	 * @param dataId
	 * @param groupId
	 * @param timeoutMs
	 * @param ipuConfigClass
	 */
	@Override
	public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
			String ipuConfigClass) throws Exception {
		// True only when the static parseIpuConfig returned a non-null value; a null class name or
		// a null result both give false.
		return syncIpuConfig(pullFromServer(dataId, groupId, timeoutMs), ipuConfigClass) != null;
	}

	/**
	 * 将配置xml交给指定类的静态方法反射处理
	 * 
	 * @param xml
	 * @param ipuConfigClass
	 */
	@Override
	public Object syncIpuConfig(String xml, String ipuConfigClass) throws Exception {
		Dom4jHelper dh = new Dom4jHelper(xml, "utf-8");
		if (!Objects.isNull(ipuConfigClass)) {
			// The class is named by string and its static parseIpuConfig receives the parsed
			// document and the tag "nacos"; whatever it returns is passed back to the caller.
			return ReflectUtil.invokeStaticMethod(ipuConfigClass, "parseIpuConfig", new Object[] { dh.getAll(), "nacos" });
		} else {
			return null;
		}
	}

	/**
	 * 实际使用，从服务器加载配置信息，依次反射处理，并添加监听器，当服务端更新后自动到监听器的receiveConfigInfo中处理更新逻辑
	 * 
	 * @param dataId
	 * @param groupId
	 * @param timeoutMs
	 * @param listener
	 * @param ipuConfigClass
	 */
	@Override
	public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs,
			Listener listener, Object ipuConfigClass) throws Exception {
		// The listener is attached and cached before the XML is parsed, and a failure in parsing
		// or in parseIpuConfig does not undo that.
		String configXml = pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
		Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
		if (!Objects.isNull(ipuConfigClass)) {
			ReflectUtil.invokeMethod(ipuConfigClass, "parseIpuConfig", new Object[] { dh.getAll(), "nacos" });
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 反注册服务，并移除缓存
	 * 
	 * @param service
	 */
	@Override
	public void deRegisterService(NacosService service) throws Exception {
		try {
			if (reLock.isLocked()) {
				throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
			}
			// initInstance rebuilds the same instance id that registration produced, so the server
			// can match the instance being removed.
			Instance instance = initInstance(service);
			Properties properties = initRegisterServer(service.getDiscoveryServer());
			//移除缓存中的服务
			uncacheService(service);
			// Only the default discovery address shares the lazily created namingService. Any
			// other address takes the one NamingService kept for its address and namespace.
			if (Objects.equals(this.ipuNacosConfig.getDiscoveryServerAddr(), service.getDiscoveryServer().getServerAddr())) {
				// The properties are used only if the shared client does not exist yet; otherwise
				// the existing namingService is used as is.
				getNamingService(properties).deregisterInstance(service.getServiceName(), instance);
			} else {
				// createNamingService returns the client already cached for this address and
				// namespace, so this is the same client that registered the instance.
				NamingService nacosNamingService = createNamingService(properties);
				nacosNamingService.deregisterInstance(service.getServiceName(), instance);
			}
		} catch (Exception e) {
			log.error("deRegisterService error:" + e);
			throw e;
		}
	}

	/**
	 * 缓存服务
	 * 
	 * @param service
	 */
	private synchronized void cacheService(NacosService service) {
		StringBuilder str = new StringBuilder();
		str.append(service.getServiceName()).append("-").append(service.getDiscoveryServer().getServerAddr());
		serviceMaps.put(str.toString(), service);
		if (!serviceNames.contains(str.toString())) {
			serviceNames.add(str.toString());
		}
	}

	/**
	 * 移除缓存服务
	 * 
	 * @param service
	 */
	private void uncacheService(NacosService service) {
		StringBuilder str = new StringBuilder();
		str.append(service.getServiceName()).append("-").append(service.getDiscoveryServer().getServerAddr());
		// The two-argument remove drops the entry only while it still maps to an object equal to
		// the given service.
		serviceMaps.remove(str.toString(), service);
		serviceNames.remove(str.toString());
	}

	/**
	 * 注册服务，并缓存
	 * 
	 * @param service
	 */
	@Override
	public void registerService(NacosService service) throws Exception {
		try {
			if (reLock.isLocked()) {
				throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
			}
			// The service is cached before the server call and stays cached if that call fails.
			Instance instance = initInstance(service);
			Properties properties = initRegisterServer(service.getDiscoveryServer());
			//缓存当前注册的服务
			cacheService(service);
			if (Objects.equals(this.ipuNacosConfig.getDiscoveryServerAddr(), service.getDiscoveryServer().getServerAddr())) {
				getNamingService(properties).registerInstance(service.getServiceName(), instance);
			} else {
				NamingService nacosNamingService = createNamingService(properties);
				nacosNamingService.registerInstance(service.getServiceName(), instance);
			}
		} catch (Exception e) {
			log.error("registerService error:" + e);
			throw e;
		}
	}

	/**
	 * 初始化微服务注册实例
	 * 
	 * @param service
	 */
	private Instance initInstance(NacosService service) throws NacosException {
		Instance instance = new Instance();
		try {
			// An empty client IP falls back to the configured register IP; a SocketException there
			// is logged and thrown on, so no instance goes out without an IP.
			instance.setIp(StringUtil.isEmpty(service.getClientIp()) ? this.ipuNacosConfig.getRegisterClientIp()
					: service.getClientIp());
		} catch (SocketException e) {
			log.error("set client ip error:" + e);
			throw new NacosException(NacosException.CLIENT_INVALID_PARAM, e);
		}
		// A port of zero or less falls back to the configured register port; the long value is
		// narrowed to int.
		instance.setPort((int) (service.getClientPort() <= 0L ? this.ipuNacosConfig.getRegisterClientPort()
				: service.getClientPort()));
		instance.setWeight(service.getServiceWeight());
		instance.setEnabled(true);
		instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#"
				+ service.getDiscoveryServer().getNamespaces() + "#" + service.getGroupName() + "@@" + service.getServiceName());
		instance.setServiceName(service.getServiceName());
		instance.setClusterName(service.getClusterName());
		return instance;
	}

	/**
	 * The properties matter only on the first call; later calls return the existing client
	 * whatever is passed. The created client is also stored in namingServices.
	 */
	private NamingService getNamingService(Properties properties) throws NacosException {
		if (namingService == null) {
			synchronized (NamingService.class) {
				if (namingService == null) {
					namingService = createNamingService(properties);
				}
			}
		}
		return namingService;
	}

	private synchronized NamingService createNamingService(Properties properties) throws NacosException {
		// One client per address and namespace: the client that registered an instance keeps its
		// heartbeat, so only that client can deregister it.
		String key = properties.getProperty("serverAddr") + "#" + properties.getProperty("namespace");
		if (!namingServices.containsKey(key)) {
			namingServices.put(key, NacosFactory.createNamingService(properties));
		}
		return namingServices.get(key);
	}

	private Properties initConfigServer() {
		// serverAddr and namespace are put unconditionally, and Properties, being a Hashtable,
		// throws NullPointerException on a null value; username and password are added only when
		// non-empty.
		Properties properties = new Properties();
		properties.put("serverAddr", ipuNacosConfig.getConfigServerAddr());
		if (!StringUtil.isEmpty(ipuNacosConfig.getConfigUsername())) {
			properties.put("username", ipuNacosConfig.getConfigUsername());
		}
		if (!StringUtil.isEmpty(ipuNacosConfig.getConfigPassword())) {
			properties.put("password", ipuNacosConfig.getConfigPassword());
		}
		properties.put("namespace", ipuNacosConfig.getConfigNamespace());
		return properties;
	}

	private Properties initConfigServer(Server server) {
		// Same layout as the default config properties, but taken from the server passed to
		// registerDefineConfigServer.
		Properties properties = new Properties();
		properties.put("serverAddr", server.getServerAddr());
		if (!StringUtil.isEmpty(server.getUserName())) {
			properties.put("username", server.getUserName());
		}
		if (!StringUtil.isEmpty(server.getDesUserPassword())) {
			properties.put("password", server.getDesUserPassword());
		}
		properties.put("namespace", server.getNamespaces());
		return properties;
	}

	private Properties initRegisterServer(DiscoveryServer server) {
		// An empty namespace falls back to the default discovery namespace; the retry, timeout,
		// encode and sync values are passed on as given and must not be null.
		Properties properties = new Properties();
		properties.put("serverAddr", server.getServerAddr());
		if (!StringUtil.isEmpty(server.getUserName())) {
			properties.put("username", server.getUserName());
		}
		if (!StringUtil.isEmpty(server.getDesUserPassword())) {
			properties.put("password", server.getDesUserPassword());
		}
		properties.put("namespace", StringUtil.isEmpty(server.getNamespaces())
				? this.ipuNacosConfig.getDiscoveryNamespace() : server.getNamespaces());
		properties.put("maxRetry", server.getMaxRetry());
		properties.put("configRetryTime", server.getConfigRetryTime());
		properties.put("encode", server.getEncode());
		properties.put("configLongPollTimeout", server.getConfigLongPollTimeout());
		properties.put("enableRemoteSyncConfig", server.getEnableRemoteSyncConfig());
		return properties;
	}

	/**
	 * 获得默认的注册中心配置信息
	 */
	@Override
	public DiscoveryServer getDefaultRegisterServer() {
		// Fills only address, credentials and namespace; the retry and timeout fields keep
		// whatever defaults DiscoveryServer has.
		DiscoveryServer server = new DiscoveryServer();
		server.setServerAddr(ipuNacosConfig.getDiscoveryServerAddr());
		server.setUserName(ipuNacosConfig.getDiscoveryUsername());
		server.setDesUserPassword(ipuNacosConfig.getDiscoveryPassword());
		server.setNamespaces(ipuNacosConfig.getDiscoveryNamespace());
		return server;
	}

	/**
	 * 获得默认的注册服务
	 */
	@Override
	public NacosService getDefaultRegisterService() {
		NacosService nacosService = new NacosService();
		nacosService.setServiceName(ipuNacosConfig.getRegisterServiceName());
		// A failed IP lookup is only logged, leaving the client IP unset; initInstance then tries
		// the same configured lookup again.
		try {
			nacosService.setClientIp(ipuNacosConfig.getRegisterClientIp());
		} catch (SocketException e) {
			log.error("get client ip error:" + e);
		}
		nacosService.setClientPort(ipuNacosConfig.getRegisterClientPort());
		nacosService.setClusterName(ipuNacosConfig.getDiscoveryClusterName());
		nacosService.setGroupName(ipuNacosConfig.getRegisterGroup());
		nacosService.setServiceWeight(ipuNacosConfig.getRegisterWeight());
		return nacosService;
	}

	/**
	 * 获得注册服务信息缓存
	 * 
	 * @param serviceName
	 * @param serverAddr
	 */
	@Override
	public NacosService getRegisterService(String serviceName, String serverAddr) throws NacosException {
		// Uses the same serviceName-serverAddr key as cacheService and returns null when nothing
		// was registered under that pair.
		if (reLock.isLocked()) {
			throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
		}
		StringBuilder str = new StringBuilder();
		str.append(serviceName).append("-").append(serverAddr);
		return serviceMaps.get(str.toString());
	}

	/**
	 * 更新配置中心，需要指定客户端与服务端交互的配置信息，只在替换注册地址时调用，其他时候不允许调用
	 */
	@Override
	public void registerDefineConfigServer(Server server, boolean syncListener) throws Exception {
		// lock() waits for any other swap to finish; while it is held, the isLocked checks make
		// the other operations reject.
		reLock.lock();
		try {
			if (syncListener) {
				// Listeners are detached from the old ConfigService before it is replaced, then
				// re-attached to the new one from the same cache. Keys are split at the "+", matching
				// the dataId+groupId format built in cacheListener.
				configLists.forEach(listenerKey -> {
					if (!StringUtil.isEmpty(listenerKey)) {
						String dataId = listenerKey.substring(0, listenerKey.indexOf("+"));
						String groupId = listenerKey.substring(listenerKey.indexOf("+") + 1);
						try {
							// getConfigInstance still returns the old client here; each failure is
							// logged and the loop goes on to the next key.
							getConfigInstance().removeListener(dataId, groupId, configListeners.get(listenerKey));
						} catch (NacosException e1) {
							log.error("removeListener error:" + e1);
						}
					}
				});
			}
			// The new client is assigned directly, so the null checks in getConfigInstance now
			// pass and it is returned from here on.
			configService = NacosFactory.createConfigService(initConfigServer(server));
			if (syncListener) {
				configLists.forEach(listenerKey -> {
					if (!StringUtil.isEmpty(listenerKey)) {
						String dataId = listenerKey.substring(0, listenerKey.indexOf("+"));
						String groupId = listenerKey.substring(listenerKey.indexOf("+") + 1);
						try {
							// Re-attaches the same listener objects to the new client; failures
							// are logged per key and do not stop the swap.
							getConfigInstance().addListener(dataId, groupId, configListeners.get(listenerKey));
						} catch (NacosException e1) {
							log.error("addListener error:" + e1);
						}
					}
				});
			}
		} catch (Exception e) {
			log.error("error:" + e);
			throw e;
		} finally {
			// Unlocking in finally ensures a failed swap does not leave every other operation
			// rejecting with 999998.
			reLock.unlock();
		}
	}

	/**
	 * 更新注册中心，需要指定客户端与注册服务中心交互的配置信息，只在替换注册地址时调用，其他时候不允许调用
	 */
	@Override
	public void registerDefineDiscoveryServer(DiscoveryServer server, boolean syncService) throws Exception {
		reLock.lock();
		try {
			// The new client becomes the default one and is also cached under its address and
			// namespace key.
			namingService = createNamingService(initRegisterServer(server));
			if (syncService) {
				// Copy the names first, as each service's entry moves from its old address to the new
				// one while the loop runs; a service deregistered afterwards is then not registered
				// again by a later swap.
				List<String> oldServiceNames = new ArrayList<String>();
				// Working from a copy means moving entries inside the loop does not change the
				// list being iterated.
				oldServiceNames.addAll(serviceNames);
				oldServiceNames.forEach(serviceName -> {
					NacosService service = serviceMaps.get(serviceName);
					uncacheService(service);
					// Changes the cached service object itself, so its cache key now carries the
					// new address.
					service.setDiscoveryServer(server);
					cacheService(service);
					try {
						// Registers the instance on the new server only; nothing is deregistered
						// from the previous address here, and a failure is logged without stopping
						// the loop.
						namingService.registerInstance(service.getServiceName(), initInstance(service));
					} catch (NacosException e1) {
						log.error("registerInstance error:" + e1);
					}
				});
			}
		} catch (Exception e) {
			log.error("error:" + e);
			throw e;
		} finally {
			reLock.unlock();
		}
	}

	@PreDestroy
	public void cleanConfig() {
		// Runs when the bean is destroyed and clears only the local caches; the clients are not
		// shut down and no instance is deregistered here.
		serviceMaps.clear();
		serviceNames.clear();
		configListeners.clear();
		configLists.clear();
	}

}
