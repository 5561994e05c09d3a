// Stand-in for Microsoft 365: one request to the stand-in (see M365Stub), with the groups of the route it matched.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class StubExchange {

	private final HttpExchange ex;
	private final Matcher matcher;
	private final Map<String, String> params = new HashMap<>();
	private String body;

	StubExchange(HttpExchange ex, Matcher matcher) {
		this.ex = ex;
		this.matcher = matcher;
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String p : q.split("&")) {
				int i = p.indexOf('=');
				params.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
			}
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	public String method() {
		return ex.getRequestMethod();
	}

	public String path() {
		return ex.getRequestURI().getPath();
	}

	public String group(int i) {
		return matcher.group(i);
	}

	public String query(String name) {
		return params.get(name);
	}

	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	public String body() throws IOException {
		if (body == null) {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		return body;
	}

	public void json(int code, JSONObject body) throws IOException {
		send(code, "application/json", body.toString());
	}

	public void send(int code, String contentType, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	public String requestUrl() {
		return "https://localhost:" + ex.getLocalAddress().getPort() + ex.getRequestURI().getRawPath()
				+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
	}
}
