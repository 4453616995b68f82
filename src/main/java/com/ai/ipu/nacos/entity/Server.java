/*
 * Holds the address and login of a config server that callers pass to registerDefineConfigServer.
 * The test leaves user and password unset for a server without login, then sets both to log in.
 */
package com.ai.ipu.nacos.entity;

/**
 * 配置中心服务端信息
 */
public class Server {

	private String serverAddr;
	private String userName;
	private String desUserPassword;
	/**
	 * Starts as the empty string rather than null.
	 */
	private String namespaces = "";

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDesUserPassword() {
		return desUserPassword;
	}

	public void setDesUserPassword(String desUserPassword) {
		this.desUserPassword = desUserPassword;
	}

	public String getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(String namespaces) {
		this.namespaces = namespaces;
	}
}
