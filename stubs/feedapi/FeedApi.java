/*
 * Stand-in for the web Feed API that MyFeeds reads feeds through (the strings
 * api_get_third_party_feed_using_google and api_get_third_party_feeds_using_google). That service
 * is gone and this machine has no internet, so this small server does its two jobs here, and also
 * serves the RSS files of its feeds folder, which stand in for the feeds' own sites:
 *
 *   GET /load?v=1.0&num=N&q=<feed URL>  fetches the feed over HTTP, reads its RSS 2.0 and answers
 *                                       the JSON that Parsers.parseArticlesFeed reads (at most N
 *                                       entries), or responseData null when it can't.
 *   GET /find?v=1.0&q=<words joined by +>  lists the feeds of the folder whose title or
 *                                       description holds every word, as Parsers.parseFeedsFeed
 *                                       reads them.
 *   GET /feeds/<file>                   a file of the feeds folder.
 *
 * Needs only the JDK: java stubs/feedapi/FeedApi.java [port, 8089] [feeds folder, stubs/feedapi/feeds]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedApi {

	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
	private static final DateTimeFormatter PUBLISHED_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final int SNIPPET_LENGTH = 120;

	private final Path feedsFolder;

	public FeedApi(Path feedsFolder) {
		this.feedsFolder = feedsFolder.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/feedapi/feeds");
		HttpServer server = new FeedApi(folder).start(port);
		System.out.println("Feed API stand-in on http://localhost:" + server.getAddress().getPort()
				+ "/ serving " + folder);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		// A load fetches feeds this same server serves, so requests must not wait on each other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			// The app writes q last and unencoded, so it runs to the end of the query.
			String raw = exchange.getRequestURI().getRawQuery();
			int q = raw == null ? -1 : ("&" + raw).indexOf("&q=");
			String query = q < 0 ? "" : URLDecoder.decode(raw.substring(q + 2), StandardCharsets.UTF_8);
			if (path.equals("/load")) {
				send(exchange, 200, "application/json; charset=UTF-8", toJson(load(query, num(raw))));
			} else if (path.equals("/find")) {
				send(exchange, 200, "application/json; charset=UTF-8", toJson(find(query, host)));
			} else if (path.startsWith("/feeds/")) {
				Path file = feedsFolder.resolve(path.substring("/feeds/".length())).normalize();
				if (file.startsWith(feedsFolder) && Files.isRegularFile(file)) {
					send(exchange, 200, contentType(file), Files.readAllBytes(file));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static int num(String rawQuery) {
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			if (pair.startsWith("num=")) {
				try {
					return Integer.parseInt(pair.substring(4));
				} catch (NumberFormatException e) {
					break;
				}
			}
		}
		return 4;
	}

	/** The feed's entries as the Feed API gave them, or responseData null when it can't be read. */
	Map<String, Object> load(String feedUrl, int num) {
		Map<String, Object> root = new LinkedHashMap<>();
		Document doc;
		try {
			doc = parse(fetch(feedUrl));
		} catch (Exception e) {
			root.put("responseData", null);
			root.put("responseDetails", "Feed could not be loaded.");
			root.put("responseStatus", 400);
			return root;
		}
		Element channel = first(doc.getDocumentElement(), null, "channel");
		Map<String, Object> feed = new LinkedHashMap<>();
		feed.put("feedUrl", feedUrl);
		feed.put("title", text(channel, null, "title"));
		feed.put("link", text(channel, null, "link"));
		feed.put("description", text(channel, null, "description"));
		List<Object> entries = new ArrayList<>();
		NodeList items = channel.getElementsByTagName("item");
		for (int i = 0; i < items.getLength() && entries.size() < num; i++) {
			entries.add(entry((Element) items.item(i)));
		}
		feed.put("entries", entries);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("feed", feed);
		root.put("responseData", data);
		root.put("responseDetails", null);
		root.put("responseStatus", 200);
		return root;
	}

	private static Map<String, Object> entry(Element item) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("title", text(item, null, "title"));
		entry.put("link", text(item, null, "link"));
		String author = text(item, null, "author");
		entry.put("author", author.isEmpty() ? text(item, DC_NS, "creator") : author);
		entry.put("publishedDate", publishedDate(text(item, null, "pubDate")));
		String content = text(item, CONTENT_NS, "encoded");
		if (content.isEmpty()) {
			content = text(item, null, "description");
		}
		entry.put("content", content);
		entry.put("contentSnippet", snippet(content));
		List<Object> contents = new ArrayList<>();
		for (String tag : new String[] { "content", "thumbnail" }) {
			NodeList media = item.getElementsByTagNameNS(MEDIA_NS, tag);
			for (int i = 0; i < media.getLength(); i++) {
				Element m = (Element) media.item(i);
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("url", m.getAttribute("url"));
				if (m.hasAttribute("type")) {
					c.put("type", m.getAttribute("type"));
				}
				if (m.hasAttribute("width")) {
					c.put("width", Integer.parseInt(m.getAttribute("width")));
				}
				contents.add(c);
			}
		}
		if (!contents.isEmpty()) {
			Map<String, Object> group = new LinkedHashMap<>();
			group.put("contents", contents);
			entry.put("mediaGroups", List.of(group));
		}
		return entry;
	}

	/** The feeds of the folder whose title or description holds every word. */
	Map<String, Object> find(String words, String host) {
		// Unlike the Google Feed API's find, which searched the web, this only matches substrings
		// of the folder's own files. Words are split on spaces and plus signs, a blank query
		// matches nothing because its only term is empty, and each found URL points back at this
		// server through the request's Host header.
		String[] terms = words.toLowerCase(Locale.US).trim().split("[\\s+]+");
		List<Object> entries = new ArrayList<>();
		List<Path> files;
		try (Stream<Path> list = Files.list(feedsFolder)) {
			files = list.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			files = List.of();
		}
		for (Path file : files) {
			Element channel;
			try {
				channel = first(parse(Files.readAllBytes(file)).getDocumentElement(), null, "channel");
			} catch (Exception e) {
				continue;
			}
			String title = text(channel, null, "title");
			String description = text(channel, null, "description");
			String haystack = (title + " " + description).toLowerCase(Locale.US);
			boolean all = terms.length > 0 && !terms[0].isEmpty();
			for (String term : terms) {
				all &= haystack.contains(term);
			}
			if (all) {
				Map<String, Object> e = new LinkedHashMap<>();
				e.put("url", "http://" + host + "/feeds/" + file.getFileName());
				e.put("title", title);
				e.put("contentSnippet", snippet(description));
				e.put("link", text(channel, null, "link"));
				entries.add(e);
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("query", words);
		data.put("entries", entries);
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("responseData", data);
		root.put("responseDetails", null);
		root.put("responseStatus", 200);
		return root;
	}

	/**
	 * Fetches the feed over HTTP. This machine reaches no outside network, so only this machine's
	 * own sites are asked; any other host is a feed that can't be loaded.
	 */
	private static byte[] fetch(String feedUrl) throws IOException {
		URI uri = URI.create(feedUrl);
		String host = uri.getHost();
		if (!"http".equals(uri.getScheme()) || host == null
				|| !(host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"))) {
			throw new IOException("Not reachable from here: " + feedUrl);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		} finally {
			conn.disconnect();
		}
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
	}

	/** The first child element of that name (namespace null means none), or null. */
	private static Element first(Element parent, String ns, String name) {
		if (parent == null) {
			return null;
		}
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())
					&& (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String ns, String name) {
		Element e = first(parent, ns, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** RSS dates as the app parses them: "EEE, dd MMM yyyy HH:mm:ss Z". */
	private static String publishedDate(String pubDate) {
		try {
			return ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME).format(PUBLISHED_DATE);
		} catch (RuntimeException e) {
			return pubDate;
		}
	}

	/** The plain text of some HTML, shortened. */
	private static String snippet(String html) {
		String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
				.replaceAll("\\s+", " ").trim();
		return text.length() <= SNIPPET_LENGTH ? text : text.substring(0, SNIPPET_LENGTH).trim() + "...";
	}

	private static String contentType(Path file) {
		String name = file.getFileName().toString();
		if (name.endsWith(".xml")) {
			return "application/rss+xml; charset=UTF-8";
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return name.endsWith(".png") ? "image/png" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] toJson(Object value) {
		StringBuilder sb = new StringBuilder();
		json(sb, value);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void json(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				json(sb, e.getKey().toString());
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<?>) value) {
				sb.append(sep);
				json(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
