/*
 * A runnable walk-through of the service. It builds the Spring context by package scan and
 * publishes an XML file as a config. It then pulls that config back into this object, registers
 * the default service, looks it up, removes it and closes the context.
 */
package com.ai.ipu.nacos.example;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The caller's part: push an XML file as a config, sync it back, register and deregister the default service. */
public class NacosExample {

	public static void main(String[] args) throws Exception {
		// Scanning com.ai.ipu.nacos picks up the configuration class and the service
		// implementation in its subpackages.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos");
		INacosService nacos = context.getBean(INacosService.class);
		// args[0] is the XML file's path, and its bytes are decoded as UTF-8.
		nacos.pushConfigToServer("ipu-config", "DEFAULT_GROUP", new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
		// Passing this object makes its parseIpuConfig below print the parsed map and its source.
		nacos.pullFromServerAndSyncIpuConfig("ipu-config", "DEFAULT_GROUP", 3000, new NacosExample());
		NacosService service = nacos.getDefaultRegisterService();
		// Attaches the default discovery server, whose address the lookup two lines down also
		// uses.
		service.setDiscoveryServer(nacos.getDefaultRegisterServer());
		nacos.registerService(service);
		// Cached services are keyed by service name together with the discovery server's address.
		NacosService cached = nacos.getRegisterService(service.getServiceName(), service.getDiscoveryServer().getServerAddr());
		System.out.println("registered " + cached.getServiceName() + " at " + cached.getClientIp() + ":" + cached.getClientPort());
		nacos.deRegisterService(service);
		context.close();
	}

	public void parseIpuConfig(Map<String, Object> config, String source) {
		System.out.println("synced from " + source + ": " + config);
	}
}
