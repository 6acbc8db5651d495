/*
 * Stand-in for the herbal-knowledge portal (Constant.URL, www.herbal-portal.example) and the two
 * download hosts (www.herbal-shop.example, www.downloads.example), which can't be had here.
 * A small SOAP 1.1 server on the JDK's HttpServer: the operation element's name picks the
 * operation, its jsonStr child is the request, and the reply's first element holds the JSON text.
 * It works from a JSON data file (stubs/portal/data.json, or one's own) and serves the files under
 * stubs/portal/files for GET requests, whatever host they name. The app reaches it through the
 * JVM's proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=<its port>.
 * Alone: java -cp <test class path> portal.PortalServer [data.json] [port]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PortalServer {
	static final int PAGE_SIZE = 5;// 知识列表每页条数
	static final int FEW = 5;// 最新、热门的条数
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Path FILES = Paths.get("stubs/portal/files");

	private final JSONObject data;
	private final HttpServer server;
	private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();
	private final List<String> feedback = new CopyOnWriteArrayList<String>();
	private final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();

	public PortalServer(Path dataFile, int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		PortalServer portal = new PortalServer(Paths.get(args.length > 0 ? args[0] : "stubs/portal/data.json"),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("portal stand-in on 127.0.0.1:" + portal.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** How often addDownloadCount was called for this app type. */
	public int downloads(String type) {
		return downloads.getOrDefault(type, 0);
	}

	/** How many requests named this operation. */
	public int calls(String operation) {
		return calls.getOrDefault(operation, 0);
	}

	/** The texts addFeedback received, oldest first. */
	public List<String> feedback() {
		return feedback;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				if (file.startsWith(FILES) && Files.isRegularFile(file)) {
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			int status = 200;
			String body;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Node soapBody = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
						.getElementsByTagNameNS(ENV, "Body").item(0);
				Element op = firstElement(soapBody.getFirstChild());
				calls.merge(op.getLocalName(), 1, Integer::sum);
				Element jsonStr = firstElement(op.getFirstChild());
				String reply = answer(op.getLocalName(), new JSONObject(jsonStr.getTextContent())).toString();
				body = "<ns:" + op.getLocalName() + "Response xmlns:ns=\"" + escape(op.getNamespaceURI()) + "\"><return>"
						+ escape(reply) + "</return></ns:" + op.getLocalName() + "Response>";
			} catch (Exception e) {
				status = 500;
				body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></soapenv:Fault>";
			}
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
					+ "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
			send(exchange, status, "text/xml;charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String operation, JSONObject request) throws JSONException {
		switch (operation) {
		case "getChildrenLabels": {
			JSONArray labels = new JSONArray();
			for (JSONObject label : list("labels")) {
				if (label.optString("parentId").equals(request.getString("labelId"))) {
					labels.put(new JSONObject().put("labelId", label.getString("labelId")).put("labelName", label.getString("labelName")));
				}
			}
			return new JSONObject().put("totla", labels.length()).put("data", labels);
		}
		case "getKnowledgesByLabel":
			return page(ofLabel(request.getString("labelId"), ""), request.getInt("pageNumber"));
		case "getKnowlistByLabelIdAndKeywords":
			return page(ofLabel(request.getString("labelId"), request.getString("keywords")), request.getInt("pageNumber"));
		case "getZxKnowledgesByLabel":
			return knowList(ofLabel(request.getString("labelId"), ""), 0, FEW, "createTime");
		case "getDjphKnowledgesByLabel": {
			List<JSONObject> hot = ofLabel(request.getString("labelId"), "");
			hot.sort(Comparator.comparingInt((JSONObject k) -> k.optInt("viewTimes")).reversed());
			return knowList(hot, 0, FEW, "viewTimes");
		}
		case "getAppKnowledgeByKnowId":
			for (JSONObject know : list("knowledge")) {
				if (know.getString("knowId").equals(request.getString("knowId"))) {
					know.put("viewTimes", know.optInt("viewTimes") + 1);
					return new JSONObject().put("knowId", know.getString("knowId")).put("title", know.getString("title"))
							.put("content", know.getString("content")).put("createTime", know.getString("createTime"));
				}
			}
			throw new JSONException("no knowledge " + request.getString("knowId"));
		case "getAppAdverTisement":
			return new JSONObject().put("total", data.getJSONArray("ads").length()).put("data", data.getJSONArray("ads"));
		case "getMyFound":
			return new JSONObject().put("total", data.getJSONArray("apps").length()).put("data", data.getJSONArray("apps"));
		case "checkUpdate": {
			JSONObject newest = data.getJSONObject("versions").getJSONObject(request.getString("type"));
			boolean isUpdate = newest.getInt("versionCode") > request.getInt("versionCode");
			return new JSONObject().put("isUpdate", isUpdate).put("url", isUpdate ? newest.getString("url") : "");
		}
		case "addDownloadCount":
			downloads.merge(request.getString("type"), 1, Integer::sum);
			return new JSONObject().put("errorCode", "success");
		case "addFeedback":
			feedback.add(request.getString("content"));
			return new JSONObject().put("errorCode", "success");
		default:
			throw new JSONException("unknown operation " + operation);
		}
	}

	/** The knowledge of a label and all its sub-labels whose title holds keywords, newest first. */
	private List<JSONObject> ofLabel(String labelId, String keywords) throws JSONException {
		Set<String> labels = new HashSet<String>();
		labels.add(labelId);
		for (boolean grew = true; grew;) {
			grew = false;
			for (JSONObject label : list("labels")) {
				if (labels.contains(label.optString("parentId"))) {
					grew |= labels.add(label.getString("labelId"));
				}
			}
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject know : list("knowledge")) {
			if (labels.contains(know.getString("labelId")) && know.getString("title").contains(keywords)) {
				found.add(know);
			}
		}
		found.sort(Comparator.comparing((JSONObject k) -> k.optString("createTime")).reversed());
		return found;
	}

	private JSONObject page(List<JSONObject> knowledge, int pageNumber) throws JSONException {
		return knowList(knowledge, (pageNumber - 1) * PAGE_SIZE, PAGE_SIZE, "createTime");
	}

	/** {count: all of knowledge, data: [knowId, title, field] of size items from start} */
	private static JSONObject knowList(List<JSONObject> knowledge, int start, int size, String field) throws JSONException {
		JSONArray items = new JSONArray();
		for (int i = Math.max(start, 0); i < Math.min(start + size, knowledge.size()); i++) {
			JSONObject know = knowledge.get(i);
			items.put(new JSONObject().put("knowId", know.getString("knowId")).put("title", know.getString("title"))
					.put(field, know.get(field)));
		}
		return new JSONObject().put("count", knowledge.size()).put("data", items);
	}

	private List<JSONObject> list(String name) throws JSONException {
		JSONArray array = data.getJSONArray(name);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
