/*
 * Stand-in for the GP3S speed ranking's upload server (the autoupload page that
 * io.GP3SUploadHelper posts to): a small HTTP server for this machine. It takes the form POST
 * speedResults=<form-encoded xml>, parses the XML, checks the user and password against the ones it was
 * started with and that the session's required elements are there, and answers with the lines
 * that GP3SUploadHelper.Response reads. Nothing is stored.
 *
 * Start: java gp3s.GP3SServer PORT USER PASSWORD (see README.md)
 */
package gp3s;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class GP3SServer {
	static final String SUCCESS = "------Session uploaded sucessfully!------";
	static final String[] SESSION = { "software", "userLogin", "userPass", "date", "location", "totalLength",
			"averageSpeed", "duration", "device", "numberOfGps", "inclTracks", "firmware", "best5average" };
	static final String[] RESULT_ITEM = { "rank", "speed", "time", "length", "date", "initialPos", "finalPos" };

	private final String user;
	private final String password;
	private final HttpServer server;

	public GP3SServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		List<String> errors = check(body);
		StringBuilder page = new StringBuilder("<html><body><pre>\n");
		if (errors.isEmpty())
			page.append(SUCCESS).append('\n');
		for (String e : errors)
			page.append("--ERROR: ").append(e).append("--\n");
		byte[] answer = page.append("</pre></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	List<String> check(String body) {
		List<String> errors = new ArrayList<String>();
		String prefix = "speedResults=";
		if (!body.startsWith(prefix)) {
			errors.add("no speedResults field");
			return errors;
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(URLDecoder.decode(body.substring(prefix.length()), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			errors.add("the XML cannot be read: " + e.getMessage());
			return errors;
		}
		Element root = doc.getDocumentElement();
		if (!"speedResults".equals(root.getTagName())) {
			errors.add("the root is not speedResults");
			return errors;
		}
		for (String tag : SESSION)
			if (root.getElementsByTagName(tag).getLength() == 0)
				errors.add("missing " + tag);
		if (errors.isEmpty() && !(user.equals(text(root, "userLogin")) && password.equals(text(root, "userPass"))))
			errors.add("wrong user name or password");
		NodeList items = root.getElementsByTagName("resultItem");
		for (int i = 0; i < items.getLength(); i++)
			for (String tag : RESULT_ITEM)
				if (((Element) items.item(i)).getElementsByTagName(tag).getLength() == 0)
					errors.add("result item " + (i + 1) + " misses " + tag);
		return errors;
	}

	private static String text(Element root, String tag) {
		return root.getElementsByTagName(tag).item(0).getTextContent();
	}

	public static void main(String[] args) throws IOException {
		GP3SServer s = new GP3SServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("GP3S stand-in listening on http://127.0.0.1:" + s.getPort() + "/autoupload.aspx");
	}
}
