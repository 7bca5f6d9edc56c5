/*
 * Reads every server element of servers.xml into a list in document order. Callers walk the list
 * by index or look a server up by id.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The VMS servers of servers.xml. A missing file means no servers.
 */
public class Servers {
	private Vector<Server> m_servers = new Vector<Server>();

	public static Servers makeFromDefaultServersFileOfContext_orNull_noThrow(Context context) {
		try {
			Servers servers = new Servers();
			File serversFile = new File(context.getFilesDir(), "servers.xml");
			if (serversFile.exists()) {
				// getElementsByTagName finds server elements at any depth, in document order.
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serversFile).getElementsByTagName("server");
				for (int i = 0; i < list.getLength(); ++i) {
					Element e = (Element)list.item(i);
					// A bad id or port on any element fails the whole load with null, never a
					// partial list; an absent https attribute parses as false.
					servers.m_servers.add(new Server(Integer.parseInt(e.getAttribute("id")), e.getAttribute("host"), Integer.parseInt(e.getAttribute("port")), Boolean.parseBoolean(e.getAttribute("https"))));
				}
			}
			return servers;
		} catch (Exception e) {
			Log.w("LRM Error", "Servers.makeFromDefaultServersFileOfContext_orNull_noThrow: " + e);
			// So a missing file gives an empty list, but an unreadable one gives null.
			return null;
		}
	}
	public int serverCount() {
		return m_servers.size();
	}
	public Server get(int index) {
		return m_servers.get(index);
	}
	/**
	 * When ids repeat, the first server in file order is returned.
	 */
	public Server findServerById_orNull_noThrow(int id) {
		for (Server server : m_servers) {
			if (server.id() == id) {
				return server;
			}
		}
		return null;
	}
}
