// Stand-in for the message server that MessageClient talks to: plain HTTP on loopback, for tests
// and local runs. Clients keep their http://www.messages.example/... address and reach it as their
// HTTP proxy (http.proxyHost=localhost, http.proxyPort=getPort()). Its first messages come from a
// data file laid out like its answers (stubs/messages.xml); a message there may name a receiver.
// type=request answers the messages newer than lastMessage (one with a receiver only to that
// sender); any other type is a send: kept in getReceived(), and friends, world and group sends
// become messages served from then on.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageServer implements HttpHandler {

	private static final String[] FIELDS = { "messid", "date", "expired", "sender", "body", "html", "multichoice", "dropdown" };

	private final HttpServer http;
	private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private long lastId;

	public MessageServer(int port, File data) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		NodeList tabs = root.getElementsByTagName("tab");
		for (int t = 0; t < tabs.getLength(); t++) {
			NodeList list = ((Element) tabs.item(t)).getElementsByTagName("message");
			for (int m = 0; m < list.getLength(); m++) {
				Map<String, String> message = new HashMap<String, String>();
				message.put("type", ((Element) tabs.item(t)).getAttribute("type"));
				for (Node n = list.item(m).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) message.put(n.getNodeName(), n.getTextContent().trim());
				}
				lastId = Math.max(lastId, Long.parseLong(message.get("messid")));
				messages.add(message);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The parameters of every send received so far, oldest first. */
	public synchronized List<Map<String, String>> getReceived() {
		return new ArrayList<Map<String, String>>(received);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		// A proxy request carries the absolute URL; the query and a form body both hold parameters.
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		String type = p.get("type");
		StringBuilder out = new StringBuilder();
		if (type == null || type.equals("")) {
			out.append("<data><error>No type</error></data>");
		} else if (type.equals("request")) {
			long last = Long.parseLong(p.get("lastMessage"));
			Map<String, StringBuilder> tabs = new LinkedHashMap<String, StringBuilder>();
			for (Map<String, String> m : messages) {
				String to = m.get("receiver");
				if (Long.parseLong(m.get("messid")) <= last || to != null && !to.equals("") && !to.equals(p.get("sender"))) continue;
				if (!tabs.containsKey(m.get("type"))) tabs.put(m.get("type"), new StringBuilder());
				StringBuilder tab = tabs.get(m.get("type")).append("<message>");
				for (String f : FIELDS) tab.append('<').append(f).append('>').append(escape(m.get(f))).append("</").append(f).append('>');
				tab.append("</message>");
			}
			out.append("<data tabs=\"").append(tabs.size()).append("\">");
			for (Map.Entry<String, StringBuilder> e : tabs.entrySet()) {
				out.append("<tab type=\"").append(escape(e.getKey())).append("\">").append(e.getValue()).append("</tab>");
			}
			out.append("</data>");
		} else {
			received.add(p);
			if (type.equals("friends") || type.equals("world") || type.equals("group")) {
				SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");
				Map<String, String> m = new HashMap<String, String>(p);
				m.put("messid", String.valueOf(++lastId));
				m.put("date", format.format(new Date()));
				m.put("expired", format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
				messages.add(m);
			}
			out.append("<data tabs=\"0\"></data>");
		}
		byte[] body = out.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query == null) return p;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
