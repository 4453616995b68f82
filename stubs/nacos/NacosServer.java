// A stand-in for a Nacos server, not the real one: it answers the HTTP calls that nacos-client 1.4.x
// makes for this library's jobs (../shared/nacos-server.md), keeping configs and instances in memory.
// By hand: java stubs/nacos/NacosServer.java [port] [username password]; port 8848 by default.
package nacos;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class NacosServer {
	private final Map<String, String> configs = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> instances = new ConcurrentHashMap<>();
	private final String username, password, token = UUID.randomUUID().toString();
	private final HttpServer http;

	public NacosServer(int port, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/nacos/v1/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		NacosServer server = new NacosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848,
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("Nacos server stand-in listening on 127.0.0.1:" + server.port());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The content stored under a config key, or null. */
	public String config(String tenant, String group, String dataId) {
		return configs.get(key(tenant, group, dataId));
	}

	private static String key(String tenant, String group, String dataId) {
		return tenant + "\u0002" + group + "\u0002" + dataId;
	}

	/** The instances registered for a grouped service name (group@@name), as their register parameters. */
	public List<Map<String, String>> instances(String serviceName) {
		return instances.values().stream().filter(p -> serviceName.equals(p.get("serviceName")))
				.collect(Collectors.toList());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = "ok", path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
		int status = 200;
		try {
			Map<String, String> p = params(exchange);
			String config = key(p.get("tenant"), p.get("group"), p.get("dataId"));
			String instance = p.get("namespaceId") + "|" + p.get("serviceName") + "|" + p.get("clusterName") + "|"
					+ p.get("ip") + ":" + p.get("port");
			if (path.endsWith("/auth/users/login")) {
				boolean known = username != null && username.equals(p.get("username")) && password.equals(p.get("password"));
				status = known ? 200 : 403;
				body = known ? "{\"accessToken\":\"" + token + "\",\"tokenTtl\":18000}" : "unknown user";
			} else if (username != null && !token.equals(p.get("accessToken"))) {
				status = 403;
				body = "no valid accessToken";
			} else if (path.endsWith("/cs/configs/listener")) {
				body = poll(p.get("Listening-Configs"), exchange.getRequestHeaders());
			} else if (path.endsWith("/cs/configs") && method.equals("GET")) {
				body = configs.get(config);
				status = body == null ? 404 : 200;
			} else if (path.endsWith("/cs/configs") && method.equals("POST")) {
				synchronized (configs) {
					configs.put(config, p.get("content"));
					configs.notifyAll();
				}
				System.out.println("publish " + config.replace('\u0002', '/'));
				body = "true";
			} else if (path.endsWith("/ns/instance/beat")) {
				body = "{\"clientBeatInterval\":5000,\"code\":" + (instances.containsKey(instance) ? 10200 : 20404)
						+ ",\"lightBeatEnabled\":true}";
			} else if (path.endsWith("/ns/instance") && method.equals("POST")) {
				instances.put(instance, p);
				System.out.println("register " + instance);
			} else if (path.endsWith("/ns/instance") && method.equals("DELETE")) {
				instances.remove(instance);
				System.out.println("deregister " + instance);
			} else {
				status = 404;
				body = "no such call";
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = (body == null ? "config data not exist" : body).getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers a listener poll: the keys whose content differs from the client's MD5, held until one does. */
	private String poll(String listening, Headers headers) throws Exception {
		String timeout = headers.getFirst("Long-Pulling-Timeout");
		long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - 500;
		boolean hold = !"true".equals(headers.getFirst("Long-Pulling-Timeout-No-Hangup"));
		StringBuilder changed = new StringBuilder();
		synchronized (configs) {
			while (true) {
				for (String record : listening.split("\u0001")) {
					if (record.isEmpty()) {
						continue;
					}
					String[] words = record.split("\u0002", -1);
					String content = config(words.length > 3 ? words[3] : "", words[1], words[0]);
					if (!(content == null ? "" : md5(content)).equals(words[2])) {
						changed.append(words[0]).append('\u0002').append(words[1])
								.append(words.length > 3 ? "\u0002" + words[3] : "").append('\u0001');
					}
				}
				long wait = deadline - System.currentTimeMillis();
				if (changed.length() > 0 || !hold || wait <= 0) {
					return URLEncoder.encode(changed.toString(), "UTF-8");
				}
				configs.wait(wait);
			}
		}
	}

	private static String md5(String content) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** The query and form-body parameters of a request; a config's tenant defaults to "". */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		p.put("tenant", "");
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String query = exchange.getRequestURI().getRawQuery();
		String all = (query == null ? "" : query) + "&" + (scanner.hasNext() ? scanner.next() : "");
		for (String pair : all.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}
}
