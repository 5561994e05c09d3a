// Stand-in for Microsoft 365 (Graph v1.0, the sign-in service, EWS), for tries and tests on this machine.
package stubs;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class M365Stub {

	public interface Handler {
		void handle(StubExchange ex) throws Exception;
	}

	private HttpsServer server;
	private JSONObject tenant;
	private long seq = 1; // tokens handed out are >= 1, token 0 asks for everything
	private final List<Object[]> routes = new ArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static M365Stub start(int port, String tenantFile) throws Exception {
		M365Stub stub = new M365Stub();
		stub.tenant = new JSONObject(Files.readString(Paths.get(tenantFile)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		stub.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		stub.server.createContext("/", stub::dispatch);
		stub.registerCore();
		StubMail.register(stub);
		StubEws.register(stub);
		stub.server.start();
		return stub;
	}

	public static void main(String[] args) throws Exception {
		M365Stub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? args[1] : "stubs/tenant.json");
		JSONObject app = stub.tenant.getJSONObject("app");
		System.out.println("-Dgraph.service.root=" + stub.getUrl() + " -Dlogin.authority=" + stub.getUrl() + "/ -Dews.url="
				+ stub.getUrl() + "/EWS/Exchange.asmx -Dgraph.tenant.id=" + app.getString("tenantId") + " -Dgraph.client.id="
				+ app.getString("clientId") + " -Dgraph.client.secret=" + app.getString("clientSecret")
				+ " -Djavax.net.ssl.trustStore=stubs/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "https://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public JSONObject getTenant() {
		return tenant;
	}

	public JSONObject user(String idOrName) {
		for (Object o : tenant.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			for (String k : new String[] { "id", "mail", "userPrincipalName" }) {
				if (idOrName.equalsIgnoreCase(u.optString(k, null))) {
					return u;
				}
			}
		}
		return null;
	}

	public synchronized void put(JSONArray list, JSONObject entity) {
		entity.put("_seq", ++seq);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(entity.getString("id"))) {
				list.put(i, entity);
				return;
			}
		}
		list.put(entity);
	}

	public synchronized void remove(JSONArray list, String id) {
		for (Object o : list) {
			JSONObject e = (JSONObject) o;
			if (e.getString("id").equals(id)) {
				e.put("_deleted", true).put("_seq", ++seq);
			}
		}
	}

	public void route(String method, String pathRegex, Handler handler) {
		routes.add(new Object[] { method, Pattern.compile(pathRegex), handler });
	}

	public void delta(StubExchange ex, JSONArray list, Function<JSONObject, JSONObject> view, boolean removedStyle) throws Exception {
		long[] pos = position(ex);
		List<JSONObject> out = new ArrayList<>();
		long now;
		synchronized (this) {
			now = seq;
			for (Object o : list) {
				JSONObject e = (JSONObject) o;
				boolean deleted = e.optBoolean("_deleted");
				// token 0: every live entry; else what changed after the token
				if (pos[0] == 0 ? !deleted : e.optLong("_seq") > pos[0]) {
					// a deleted drive item keeps its name and parentReference, as business drives answer
					out.add(!deleted ? view.apply(e) : new JSONObject().put("id", e.get("id")).put(removedStyle ? "@removed" : "deleted",
							new JSONObject().put(removedStyle ? "reason" : "state", "deleted")).put("name", e.opt("name"))
							.put("parentReference", e.opt("parentReference")));
				}
			}
		}
		page(ex, out, pos, (removedStyle ? "$deltatoken=" : "token=") + now);
	}

	// one page of out from the position of the request; the last page of a delta carries the delta link
	private void page(StubExchange ex, List<JSONObject> out, long[] pos, String deltaParam) throws Exception {
		Matcher m = Pattern.compile("odata.maxpagesize=(\\d+)").matcher(String.valueOf(ex.header("Prefer")));
		int size = ex.query("$top") != null ? Integer.parseInt(ex.query("$top")) : m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
		int from = (int) Math.min(pos[1], out.size()), to = (int) Math.min(out.size(), (long) from + size);
		JSONObject body = new JSONObject().put("value", new JSONArray(out.subList(from, to)));
		// the request URL without its token params; the new one goes last, the code takes what follows the last "="
		String[] url = ex.requestUrl().replaceAll("\\(token=[^)]*\\)", "").split("\\?", 2);
		StringBuilder link = new StringBuilder(url[0]).append('?');
		for (String p : url.length > 1 ? url[1].split("&") : new String[0]) {
			if (!Set.of("token", "$deltatoken", "$skiptoken").contains(StubExchange.decode(p.replaceAll("=.*", "")))) {
				link.append(p).append('&');
			}
		}
		if (to < out.size()) {
			body.put("@odata.nextLink", link + "$skiptoken=" + pos[0] + "_" + to);
		} else if (deltaParam != null) {
			body.put("@odata.deltaLink", link + deltaParam);
		}
		ex.json(200, body);
	}

	// {token, skip} from $skiptoken "token_skip", or the token in the query or in the path (delta(token='..'))
	private static long[] position(StubExchange ex) throws StubError {
		Matcher m = Pattern.compile("\\(token='?([^')]*)'?\\)").matcher(ex.path());
		String t = ex.query("$skiptoken") != null ? ex.query("$skiptoken") : ex.query("token") != null ? ex.query("token")
				: ex.query("$deltatoken") != null ? ex.query("$deltatoken") : m.find() ? m.group(1) : "";
		String[] p = (t.isEmpty() ? "0" : t).split("_");
		try {
			return new long[] { Long.parseLong(p[0]), p.length > 1 ? Long.parseLong(p[1]) : 0 };
		} catch (NumberFormatException e) {
			// a token it did not hand out: 410 Gone, as Graph answers an unknown sync state (mail) or drive token
			throw new StubError(410, ex.query("$deltatoken") != null ? "SyncStateNotFound" : "resyncRequired", "The sync state generation is not found.");
		}
	}

	private void dispatch(HttpExchange hx) {
		String path = hx.getRequestURI().getPath();
		try {
			String auth = String.valueOf(hx.getRequestHeaders().getFirst("Authorization"));
			// Any token this stub handed out stays accepted for the life of the process, since its
			// expires_on is never checked; real Graph answers 401 once an access token has
			// expired.
			if (!path.endsWith("/oauth2/token") && !(auth.startsWith("Bearer ") && tokens.contains(auth.substring(7)))) {
				throw new StubError(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
			}
			for (Object[] r : routes) {
				Matcher m = ((Pattern) r[1]).matcher(path);
				if (r[0].equals(hx.getRequestMethod()) && m.matches()) {
					((Handler) r[2]).handle(new StubExchange(hx, m));
					return;
				}
			}
			throw new StubError(404, "itemNotFound", "No stand-in for " + hx.getRequestMethod() + " " + path);
		} catch (Exception e) {
			StubError se = e instanceof StubError ? (StubError) e : new StubError(500, "generalException", String.valueOf(e));
			try {
				new StubExchange(hx, null).json(se.code, new JSONObject().put("error", new JSONObject().put("code", se.getMessage()).put("message", se.text)));
			} catch (Exception ignore) {
				// the client has gone
			}
		} finally {
			hx.close();
		}
	}

	// a Graph error answer
	static class StubError extends Exception {
		final int code;
		final String text;

		StubError(int code, String error, String text) {
			super(error);
			this.code = code;
			this.text = text;
		}
	}

	// the entity as Graph returns it: without stub-only ("_") fields and the given ones
	static JSONObject view(JSONObject o, String... drop) {
		JSONObject v = new JSONObject();
		for (String k : o.keySet()) {
			if (!k.startsWith("_") && !List.of(drop).contains(k)) {
				v.put(k, o.get(k));
			}
		}
		return v;
	}

	static JSONObject live(JSONArray list, String id, String error) throws StubError {
		for (Object o : list) {
			JSONObject e = (JSONObject) o;
			if (e.getString("id").equals(id) && !e.optBoolean("_deleted")) {
				return e;
			}
		}
		throw new StubError(404, error, "Not found: " + id);
	}

	private JSONObject drive(String id) throws StubError {
		JSONArray drives = new JSONArray();
		for (Object u : tenant.getJSONArray("users")) {
			drives.put(((JSONObject) u).optJSONObject("drive", new JSONObject().put("id", "")));
		}
		for (Object s : tenant.getJSONArray("sites")) {
			for (Object l : ((JSONObject) s).getJSONArray("lists")) {
				drives.put(((JSONObject) l).getJSONObject("drive"));
			}
		}
		return live(drives, id, "itemNotFound");
	}

	private JSONObject list(String site, String list) throws StubError {
		return live(live(tenant.getJSONArray("sites"), site, "itemNotFound").getJSONArray("lists"), list, "itemNotFound");
	}

	private void registerCore() {
		// adal4j's client credentials grant: {authority}{tenant}/oauth2/token
		route("POST", "/([^/]+)/oauth2/token", ex -> {
			Map<String, String> form = new HashMap<>();
			for (String p : ex.body().split("&")) {
				form.put(URLDecoder.decode(p.replaceAll("=.*", ""), StandardCharsets.UTF_8), URLDecoder.decode(p.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
			}
			JSONObject app = tenant.getJSONObject("app");
			// Only the tenant, client id and secret are checked here. grant_type is not read and
			// resource is echoed back unchecked, whereas the real token endpoint rejects a request
			// without a valid grant_type.
			if (!app.getString("tenantId").equals(ex.group(1)) || !app.getString("clientId").equals(form.get("client_id"))
					|| !app.getString("clientSecret").equals(form.get("client_secret"))) {
				ex.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Wrong tenant, client id or secret."));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			long now = System.currentTimeMillis() / 1000;
			ex.json(200, new JSONObject().put("token_type", "Bearer").put("access_token", token).put("expires_in", "3599")
					.put("ext_expires_in", "3599").put("expires_on", String.valueOf(now + 3599)).put("not_before", String.valueOf(now))
					.put("resource", form.get("resource")));
		});
		Function<JSONObject, JSONObject> item = i -> view(i, "versions"), user = u -> {
			JSONObject v = view(u); // the user's own fields, without drive and mailbox
			v.keySet().removeIf(k -> !(v.get(k) instanceof String));
			return v;
		};
		route("GET", "/v1.0/users", ex -> {
			// $filter "mail eq '..'" or "userPrincipalName eq '..'"
			Matcher f = Pattern.compile("(\\w+) eq '(.*)'").matcher(String.valueOf(ex.query("$filter")));
			// A $filter that is not a single "name eq 'value'" clause is ignored here and every
			// user is listed, whereas real Graph does not ignore the filter it is given.
			boolean all = !f.matches();
			List<JSONObject> out = new ArrayList<>();
			for (Object o : tenant.getJSONArray("users")) {
				JSONObject u = (JSONObject) o;
				if (all || f.group(2).replace("''", "'").equalsIgnoreCase(u.optString(f.group(1)))) {
					out.add(user.apply(u));
				}
			}
			page(ex, out, position(ex), null);
		});
		route("GET", "/v1.0/users/([^/]+)", ex -> ex.json(200, user.apply(liveUser(ex.group(1)))));
		route("GET", "/v1.0/users/([^/]+)/drive", ex -> ex.json(200, view(liveUser(ex.group(1)).getJSONObject("drive"), "items")));
		route("GET", "/v1.0/drives/([^/]+)/root/(?:microsoft\\.graph\\.)?delta.*", ex -> delta(ex, drive(ex.group(1)).getJSONArray("items"), item, false));
		// the live children of a folder; $filter "Folder ne null" keeps the folders
		route("GET", "/v1.0/drives/([^/]+)/items/([^/]+)/children", ex -> {
			JSONArray items = drive(ex.group(1)).getJSONArray("items");
			live(items, ex.group(2), "itemNotFound");
			List<JSONObject> out = new ArrayList<>();
			for (Object o : items) {
				JSONObject i = (JSONObject) o;
				// Any $filter at all keeps only folders in this stub, whatever its text, whereas
				// real Graph evaluates the expression it is given.
				if (!i.optBoolean("_deleted") && ex.group(2).equals(i.optJSONObject("parentReference", new JSONObject()).optString("id"))
						&& (ex.query("$filter") == null || i.has("folder"))) {
					out.add(item.apply(i));
				}
			}
			page(ex, out, position(ex), null);
		});
		Handler versions = ex -> {
			boolean od = ex.path().startsWith("/v1.0/drives/");
			JSONObject drive = od ? drive(ex.group(1)) : list(ex.group(1), ex.group(2)).getJSONObject("drive");
			List<JSONObject> out = new ArrayList<>();
			live(drive.getJSONArray("items"), ex.group(od ? 2 : 3), "itemNotFound").optJSONArray("versions", new JSONArray()).forEach(v -> out.add((JSONObject) v));
			page(ex, out, position(ex), null);
		};
		route("GET", "/v1.0/drives/([^/]+)/items/([^/]+)/versions", versions);
		route("GET", "/v1.0/sites/([^/]+)", ex -> ex.json(200, view(live(tenant.getJSONArray("sites"), ex.group(1), "itemNotFound"), "lists")));
		route("GET", "/v1.0/sites/([^/]+)/lists", ex -> {
			List<JSONObject> out = new ArrayList<>();
			for (Object l : live(tenant.getJSONArray("sites"), ex.group(1), "itemNotFound").getJSONArray("lists")) {
				if (!((JSONObject) l).optBoolean("_deleted")) {
					out.add(view((JSONObject) l, "drive"));
				}
			}
			page(ex, out, position(ex), null);
		});
		route("GET", "/v1.0/sites/([^/]+)/lists/([^/]+)/drive/root/(?:microsoft\\.graph\\.)?delta.*",
				ex -> delta(ex, list(ex.group(1), ex.group(2)).getJSONObject("drive").getJSONArray("items"), item, false));
		// the versions of a document library file, as drive item versions and as list item versions
		route("GET", "/v1.0/sites/([^/]+)/lists/([^/]+)/drive/items/([^/]+)(?:/listItem)?/versions", versions);
	}

	private JSONObject liveUser(String id) throws StubError {
		JSONObject u = user(id);
		if (u == null || u.optBoolean("_deleted")) {
			throw new StubError(404, "Request_ResourceNotFound", "Resource '" + id + "' does not exist.");
		}
		return u;
	}
}
