/*
 * An immutable holder for one server's id, host, port and scheme flag, built only inside this
 * package, which is how Servers makes it.
 */
package com.Sellerix.LRM;

/**
 * One VMS server of servers.xml.
 */
public class Server {
	private int m_id;
	private String m_host;
	private int m_port;
	private boolean m_https;

	Server(int id, String host, int port, boolean https) {
		m_id = id;
		m_host = host;
		m_port = port;
		m_https = https;
	}
	public int id() {
		return m_id;
	}
	public String host() {
		return m_host;
	}
	public int port() {
		return m_port;
	}
	public boolean https() {
		return m_https;
	}
}
