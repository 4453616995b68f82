/*
 * Drives the service exactly as the Spring context builds it, against two in-process NacosServer
 * instances started once on free ports. Before any context exists, system properties aim both
 * config and discovery settings at the first server and fix the client IP, so each test's fresh
 * context binds to them. The second server is the target for replacement servers and for
 * registering elsewhere. The static field parsed catches what parseIpuConfig receives, through
 * this instance or StaticTarget, and is cleared before each test. Both servers keep their state
 * for the whole class, so tests use distinct keys and service names.
 */
package com.ai.ipu.nacos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.exception.NacosException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import nacos.NacosServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Every job of the service, as Spring builds it, against Nacos server stand-ins on free ports. */
public class IpuNacosServiceImplTest {
	/**
	 * Holds a root with an attribute-only child and two same-named leaves. Its parsed form
	 * {ipu={db={url=x}, item=[a, b]}} covers both the attribute map and the list case.
	 */
	static final String G = "DEFAULT_GROUP", XML = "<ipu><db url=\"x\"/><item>a</item><item>b</item></ipu>";
	static NacosServer server, other;
	static String addr, otherAddr;
	static Map<String, Object> parsed;
	static String source;
	AnnotationConfigApplicationContext context;
	INacosService nacos;

	/** Takes the first content it receives. */
	static class Received extends AbstractListener {
		/**
		 * The latch fires once: only the first notification counts down, though later ones still
		 * overwrite content.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		volatile String content;

		public void receiveConfigInfo(String configInfo) {
			content = configInfo;
			latch.countDown();
		}

		/**
		 * Returns whatever arrived within five seconds, or null on timeout. A missing push
		 * therefore fails the following assertEquals instead of hanging.
		 */
		String await() throws InterruptedException {
			latch.await(5, TimeUnit.SECONDS);
			return content;
		}
	}

	/** A caller's class whose static parseIpuConfig answers null for a root named none. */
	public static class StaticTarget {
		/**
		 * Static, so the String overloads can call it without an instance. It records the map and
		 * returns null only for a root named none, which the service reports as false.
		 */
		public static Object parseIpuConfig(Map<String, Object> config, String from) {
			parsed = config;
			return config.containsKey("none") ? null : config;
		}
	}

	/**
	 * The instance target for the Object overloads, which records the parsed map and the source
	 * passed to it.
	 */
	public void parseIpuConfig(Map<String, Object> config, String from) {
		parsed = config;
		source = from;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system choose a free port, and null credentials make these servers
		// accept calls without a login.
		server = new NacosServer(0, null, null);
		other = new NacosServer(0, null, null);
		addr = "127.0.0.1:" + server.port();
		otherAddr = "127.0.0.1:" + other.port();
		// Set before any context is built, so these override nacos.properties; the fixed client IP
		// keeps registered addresses predictable.
		System.setProperty("nacos.config.serverAddr", addr);
		System.setProperty("nacos.discovery.serverAddr", addr);
		System.setProperty("nacos.register.clientIp", "127.0.0.1");
	}

	@Before
	public void startContext() {
		// A new context per test gives each test its own service object and caches, and
		// closeContext shuts it down afterward.
		context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos");
		nacos = context.getBean(INacosService.class);
		parsed = null;
	}

	@After
	public void closeContext() {
		context.close();
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		other.stop();
	}

	@Test
	public void pushThenPull() throws Exception {
		nacos.pushConfigToServer("pushed", G, "content");
		assertEquals("content", nacos.pullFromServer("pushed", G, 3000));
		// A key that was never published yields null rather than an exception.
		assertNull(nacos.pullFromServer("never", G, 3000));
	}

	@Test
	public void pullWithListenerReceivesNextPushAndRefusesASecond() throws Exception {
		nacos.pushConfigToServer("listened", G, "first");
		Received listener = new Received();
		// Returns the current content and leaves the listener attached, so the next push reaches
		// it.
		assertEquals("first", nacos.pullFromServerWithListener("listened", G, 3000, listener));
		nacos.pushConfigToServer("listened", G, "second");
		assertEquals("second", listener.await());
		try {
			// A second listener on the same key is expected to fail with error code 999999.
			nacos.pullFromServerWithListener("listened", G, 3000, new Received());
			throw new AssertionError("a second listener was added");
		} catch (NacosException e) {
			assertEquals(999999, e.getErrCode());
		}
		// This server requires a login, so switching the config server to it without credentials
		// makes the next pull fail with 403.
		NacosServer guarded = new NacosServer(0, "nacos", "nacos");
		Server login = new Server();
		login.setServerAddr("127.0.0.1:" + guarded.port());
		nacos.registerDefineConfigServer(login, false);
		try {
			nacos.pullFromServerWithListener("guarded", G, 3000, listener);
			throw new AssertionError("pulled without a login");
		} catch (NacosException e) {
			assertEquals(403, e.getErrCode());
		}
		// Registering the same Server again with credentials logs in. guarded holds no such
		// config, so the pull returns null.
		login.setUserName("nacos");
		login.setDesUserPassword("nacos");
		nacos.registerDefineConfigServer(login, false);
		assertNull(nacos.pullFromServerWithListener("guarded", G, 3000, listener));
		guarded.stop();
	}

	@Test
	public void addListenerReceivesPush() throws Exception {
		Received listener = new Received();
		nacos.addListener("added", G, listener);
		nacos.pushConfigToServer("added", G, "pushed");
		assertEquals("pushed", listener.await());
	}

	@Test
	public void syncIntoObject() throws Exception {
		nacos.pushConfigToServer("object", G, XML);
		// The cast selects the Object overload, and the expected string shows that the parsed map
		// keeps document order.
		assertTrue(nacos.pullFromServerAndSyncIpuConfig("object", G, 3000, (Object) this));
		assertEquals("{ipu={db={url=x}, item=[a, b]}}", String.valueOf(parsed));
		assertEquals("nacos", source);
		// A null target makes the sync report false.
		assertFalse(nacos.pullFromServerAndSyncIpuConfig("object", G, 3000, (Object) null));
	}

	@Test
	public void syncIntoStaticClassIsTrueOnlyForNonNull() throws Exception {
		nacos.pushConfigToServer("class", G, XML);
		// The String overload loads the named class and calls its static parseIpuConfig.
		assertTrue(nacos.pullFromServerAndSyncIpuConfig("class", G, 3000, StaticTarget.class.getName()));
		assertEquals("{ipu={db={url=x}, item=[a, b]}}", String.valueOf(parsed));
		nacos.pushConfigToServer("none", G, "<none/>");
		assertFalse(nacos.pullFromServerAndSyncIpuConfig("none", G, 3000, StaticTarget.class.getName()));
		// syncIpuConfig parses the given XML without any server and returns what the static method
		// returned. A text-only root maps straight to its text.
		Object returned = nacos.syncIpuConfig("<ipu>a</ipu>", StaticTarget.class.getName());
		assertEquals("{ipu=a}", String.valueOf(returned));
	}

	@Test
	public void syncWithListener() throws Exception {
		nacos.pushConfigToServer("synced", G, XML);
		Received listener = new Received();
		// Syncs the current content and keeps the listener attached for the push below.
		assertTrue(nacos.pullFromServerWithListenerAndSyncIpuConfig("synced", G, 3000, listener, this));
		assertEquals("{ipu={db={url=x}, item=[a, b]}}", String.valueOf(parsed));
		nacos.pushConfigToServer("synced", G, "<ipu/>");
		// The listener receives the raw XML text, not the parsed map.
		assertEquals("<ipu/>", listener.await());
	}

	@Test
	public void registerAndDeregisterOnDefaultAndOtherServer() throws Exception {
		// Runs the same cycle on the configured server and on one the service was never configured
		// with.
		for (String at : new String[] { addr, otherAddr }) {
			NacosService service = nacos.getDefaultRegisterService();
			service.setServiceName("registered");
			service.setClientIp("");
			service.setClientPort(0);
			service.setServiceWeight(2.0);
			service.setDiscoveryServer(new DiscoveryServer());
			service.getDiscoveryServer().setServerAddr(at);
			NacosServer held = at.equals(addr) ? server : other;
			nacos.registerService(service);
			// Instances are stored under the grouped name group@@name, hence
			// DEFAULT_GROUP@@registered.
			Map<String, String> instance = held.instances("DEFAULT_GROUP@@registered").get(0);
			assertEquals("127.0.0.1:8080 DEFAULT 2.0", instance.get("ip") + ":" + instance.get("port") + " "
					+ instance.get("clusterName") + " " + instance.get("weight"));
			// The cache returns the very object that was registered, keyed by name and server
			// address.
			assertSame(service, nacos.getRegisterService("registered", at));
			nacos.deRegisterService(service);
			// Deregistration must clear both the cache entry and the server's record.
			assertNull(nacos.getRegisterService("registered", at));
			assertEquals(0, held.instances("DEFAULT_GROUP@@registered").size());
		}
		Thread.sleep(6000); // past one heartbeat, which would register a still-beating instance again
		assertEquals(0, other.instances("DEFAULT_GROUP@@registered").size());
	}

	@Test
	public void defaultsComeFromSettings() {
		// addr reaches the default discovery server through the system property set in
		// startServers.
		assertEquals(addr, nacos.getDefaultRegisterServer().getServerAddr());
		NacosService service = nacos.getDefaultRegisterService();
		// The IP part comes from the system property; the other parts come from the bound settings
		// and NacosService's defaults.
		assertEquals("ipu-nacos-demo 127.0.0.1:8080 DEFAULT DEFAULT_GROUP 1.0",
				service.getServiceName() + " " + service.getClientIp() + ":" + service.getClientPort() + " "
						+ service.getClusterName() + " " + service.getGroupName() + " " + service.getServiceWeight());
	}

	@Test
	public void replacementConfigServerTakesListenersAndResetGoesBack() throws Exception {
		Received listener = new Received();
		nacos.addListener("moved-config", G, listener);
		Server replacement = new Server();
		replacement.setServerAddr(otherAddr);
		// true carries the listener added on the first server over to the replacement, and the
		// push below must reach it there.
		nacos.registerDefineConfigServer(replacement, true);
		nacos.pushConfigToServer("moved-config", G, "there");
		assertEquals("there", listener.await());
		// The config is stored under an empty tenant because the replacement's namespaces keep
		// their empty default.
		assertEquals("there", other.config("", G, "moved-config"));
		((IpuNacosServiceImpl) nacos).resetService();
		// resetService returns the service to the first server, where moved-config was never
		// published, so the pull yields null.
		assertNull(nacos.pullFromServer("moved-config", G, 3000));
	}

	@Test
	public void replacementDiscoveryServerTakesCachedServices() throws Exception {
		NacosService service = nacos.getDefaultRegisterService();
		service.setServiceName("moving");
		service.setDiscoveryServer(nacos.getDefaultRegisterServer());
		nacos.registerService(service);
		DiscoveryServer replacement = new DiscoveryServer();
		replacement.setServerAddr(otherAddr);
		// true registers the cached service on the replacement and re-keys it under the new
		// address.
		nacos.registerDefineDiscoveryServer(replacement, true);
		assertEquals(1, other.instances("DEFAULT_GROUP@@moving").size());
		assertSame(service, nacos.getRegisterService("moving", otherAddr));
		nacos.deRegisterService(service);
		// After deregistration the cache no longer holds the service, so repeating the switch
		// registers nothing.
		nacos.registerDefineDiscoveryServer(replacement, true);
		assertEquals(0, other.instances("DEFAULT_GROUP@@moving").size());
	}

	@Test
	public void closingTheContextEmptiesTheCaches() throws Exception {
		NacosService service = nacos.getDefaultRegisterService();
		service.setServiceName("closed");
		service.setDiscoveryServer(nacos.getDefaultRegisterServer());
		nacos.registerService(service);
		nacos.addListener("closed", G, new Received());
		// Closes the context in the middle of the test, and closeContext closes it a second time
		// afterward.
		context.close();
		assertNull(nacos.getRegisterService("closed", addr));
		// Must not fail with the duplicate-listener error, which shows that the close cleared the
		// earlier listener.
		nacos.addListener("closed", G, new Received());
	}
}
