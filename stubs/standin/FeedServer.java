package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two servers that the app reads and that can't be reached here: the news feed
 * (files served by their path, over http on port 80) and the Wikipedia API (action=query with
 * prop=revisions, over https on port 443), answering from the pages it holds as wikitext.
 * Both hosts are pointed at this machine by the JVM's hosts file (jdk.net.hosts.file); the https
 * key comes from javax.net.ssl.keyStore, and the client trusts it through javax.net.ssl.trustStore.
 * Run: java -cp target/classes standin.FeedServer DIR, serving DIR/feeds/NAME as /NAME,
 * DIR/pages/TITLE as the page TITLE, and DIR/today.wiki as the page for today's date.
 */
public class FeedServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern HEADING = Pattern.compile("(?m)^(={1,6})[^=\n].*?\\1[ \t]*$");
	private final Map<String, String> feeds = new ConcurrentHashMap<String, String>();
	private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	private HttpServer http;
	private HttpsServer https;

	public void putFeed(String path, String xml) {
		feeds.put(path, xml);
	}

	public void putPage(String title, String wikitext) {
		pages.put(title, wikitext);
	}

	public void start() throws Exception {
		InetAddress here = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(here, 80), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String feed = feeds.get(exchange.getRequestURI().getPath());
				reply(exchange, feed == null ? 404 : 200, feed == null ? "" : feed);
			}
		});
		https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/w/api.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Answers in XML whatever format the request names and ignores action and prop;
				// the real API follows its format parameter.
				reply(exchange, 200, query(parameters(exchange.getRequestURI().getRawQuery())));
			}
		});
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parameters(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** The API's answer in XML: the section asked for, or the missing-page answer. */
	String query(Map<String, String> parameters) {
		String title = parameters.get("titles");
		// Titles are looked up exactly as sent; the real API first normalises them, for example
		// capitalising the first letter and turning underscores into spaces.
		String text = title == null ? null : pages.get(title);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><api batchcomplete=\"\"><query><pages>");
		if (text == null) {
			xml.append("<page _idx=\"-1\" ns=\"0\" title=\"").append(escape(title)).append("\" missing=\"\" />");
		} else {
			String section = parameters.get("rvsection");
			if (section != null)
				text = section(text, Integer.parseInt(section));
			xml.append("<page _idx=\"1\" pageid=\"1\" ns=\"0\" title=\"").append(escape(title)).append("\"><revisions><rev><slots>")
					.append("<slot contentmodel=\"wikitext\" contentformat=\"text/x-wiki\" role=\"main\" xml:space=\"preserve\">")
					.append(escape(text)).append("</slot></slots></rev></revisions></page>");
		}
		return xml.append("</pages></query></api>").toString();
	}

	/** Section 0 is the text before the first heading; section n runs from the n-th heading to the next one of its level or higher. */
	static String section(String text, int number) {
		Matcher heading = HEADING.matcher(text);
		int start = 0, level = 0;
		for (int found = 0; found < number; found++) {
			// A section number past the last heading gives empty text here; the real API answers
			// with a nosuchsection error instead.
			if (!heading.find())
				return "";
			start = heading.start();
			level = heading.group(1).length();
		}
		int end = text.length();
		while (heading.find())
			if (number == 0 || heading.group(1).length() <= level) {
				end = heading.start();
				break;
			}
		return text.substring(start, end);
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF8);
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		FeedServer server = new FeedServer();
		File[] feeds = new File(dir, "feeds").listFiles();
		for (int i = 0; feeds != null && i < feeds.length; i++)
			server.putFeed("/" + feeds[i].getName(), read(feeds[i]));
		File[] pages = new File(dir, "pages").listFiles();
		for (int i = 0; pages != null && i < pages.length; i++)
			server.putPage(pages[i].getName(), read(pages[i]));
		File today = new File(dir, "today.wiki");
		if (today.exists())
			server.putPage(todayTitle(), read(today));
		server.start();
		System.out.println("Stand-in serving " + dir + " on this machine's ports 80 and 443");
	}

	/** Today's page title as Wikipedia names it: "16 dicembre", "1º maggio". */
	public static String todayTitle() {
		String title = new SimpleDateFormat("d MMMM", Locale.ITALIAN).format(new Date());
		return title.startsWith("1 ") ? title.replaceFirst("1 ", "1\u00ba ") : title;
	}
}
