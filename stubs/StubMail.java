// Stand-in for Microsoft 365 mail over Graph v1.0 (mail folders, messages, contacts, calendar, to-do),
// for tries and tests on this machine; see M365Stub.
package stubs;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubMail {

	static void register(M365Stub stub) {
		String u = "/v1.0/users/([^/]+)", d = "/(?:microsoft\\.graph\\.)?delta(?:\\(\\))?";
		// every folder under the root of the mailbox, as a flat list
		stub.route("GET", u + "/mailFolders" + d, ex -> {
			JSONObject user = mailbox(stub, ex);
			String root = folder(user, "msgfolderroot").getString("id");
			stub.delta(ex, filter(user.getJSONArray("mailFolders"), f -> under(user, f, root)), f -> folderView(user, f, ex), true);
		});
		stub.route("GET", u + "/mailFolders/([^/]+)/messages" + d, ex -> {
			JSONObject user = mailbox(stub, ex), fol = folder(user, ex.group(2));
			stub.delta(ex, filter(user.getJSONArray("messages"), m -> fol.getString("id").equals(m.optString("parentFolderId"))), m -> view(m, ex), true);
		});
		stub.route("GET", u + "/mailFolders/([^/]+)/childFolders", ex -> {
			JSONObject user = mailbox(stub, ex), fol = folder(user, ex.group(2));
			JSONArray value = new JSONArray();
			for (Object f : filter(user.getJSONArray("mailFolders"), f -> !f.optBoolean("_deleted") && fol.getString("id").equals(f.optString("parentFolderId")))) {
				value.put(folderView(user, (JSONObject) f, ex));
			}
			ex.json(200, new JSONObject().put("value", value));
		});
		// by id or by well-known name (msgfolderroot, recoverableitemsdeletions, ...)
		stub.route("GET", u + "/mailFolders/([^/]+)", ex -> {
			JSONObject user = mailbox(stub, ex);
			ex.json(200, folderView(user, folder(user, ex.group(2)), ex));
		});
		stub.route("GET", u + "/contacts" + d, ex -> stub.delta(ex, mailbox(stub, ex).getJSONArray("contacts"), c -> view(c, ex), true));
		// events starting in [startDateTime, endDateTime) when both are given
		stub.route("GET", u + "/calendarView" + d, ex -> {
			String s = ex.query("startDateTime"), e = ex.query("endDateTime");
			stub.delta(ex, filter(mailbox(stub, ex).getJSONArray("events"), ev -> s == null || e == null || inWindow(ev, s, e)), ev -> view(ev, ex), true);
		});
		stub.route("GET", u + "/todo/lists", ex -> {
			JSONArray value = new JSONArray();
			for (Object l : filter(mailbox(stub, ex).getJSONArray("todoLists"), l -> !l.optBoolean("_deleted"))) {
				value.put(M365Stub.view((JSONObject) l, "tasks"));
			}
			ex.json(200, new JSONObject().put("value", value));
		});
		stub.route("GET", u + "/todo/lists/([^/]+)/tasks" + d, ex -> {
			JSONObject list = M365Stub.live(mailbox(stub, ex).getJSONArray("todoLists"), ex.group(2), "ErrorItemNotFound");
			stub.delta(ex, list.getJSONArray("tasks"), t -> view(t, ex), true);
		});
	}

	// the user of the route if it has a mailbox
	static JSONObject mailbox(M365Stub stub, StubExchange ex) throws Exception {
		JSONObject user = stub.user(ex.group(1));
		if (user == null || user.optBoolean("_deleted") || !user.has("mailFolders")) {
			throw new M365Stub.StubError(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
		}
		return user;
	}

	// a live mail folder by id or by its well-known name
	static JSONObject folder(JSONObject user, String idOrName) throws Exception {
		for (Object o : user.getJSONArray("mailFolders")) {
			JSONObject f = (JSONObject) o;
			if (!f.optBoolean("_deleted") && (f.getString("id").equals(idOrName) || idOrName.equalsIgnoreCase(f.optString("_wellKnownName")))) {
				return f;
			}
		}
		throw new M365Stub.StubError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
	}

	// whether the folder (live or deleted) lies below the root folder
	static boolean under(JSONObject user, JSONObject f, String rootId) {
		for (int i = 0; i < 50; i++) {
			String p = f.optString("parentFolderId");
			if (p.equals(rootId)) {
				return true;
			}
			JSONArray up = filter(user.getJSONArray("mailFolders"), e -> e.getString("id").equals(p));
			if (up.isEmpty()) {
				return false;
			}
			f = up.getJSONObject(0);
		}
		return false;
	}

	static JSONArray filter(JSONArray list, Predicate<JSONObject> keep) {
		JSONArray out = new JSONArray();
		for (Object o : list) {
			if (keep.test((JSONObject) o)) {
				out.put(o);
			}
		}
		return out;
	}

	static boolean inWindow(JSONObject ev, String s, String e) {
		JSONObject st = ev.getJSONObject("start");
		OffsetDateTime t = LocalDateTime.parse(st.getString("dateTime")).atZone(ZoneId.of(st.getString("timeZone"))).toOffsetDateTime();
		return !t.isBefore(OffsetDateTime.parse(s)) && t.isBefore(OffsetDateTime.parse(e));
	}

	// the counts of a folder are computed from the live folders and messages
	static JSONObject folderView(JSONObject user, JSONObject f, StubExchange ex) {
		Function<String, Integer> count = k -> filter(user.getJSONArray(k),
				e -> !e.optBoolean("_deleted") && f.getString("id").equals(e.optString("parentFolderId"))).length();
		return view(f, ex).put("childFolderCount", count.apply("mailFolders")).put("totalItemCount", count.apply("messages"));
	}

	// what Graph returns: no stub-only fields, only the $select-ed ones (and id) if the request has $select
	static JSONObject view(JSONObject e, StubExchange ex) {
		String sel = ex.query("$select");
		JSONObject v = new JSONObject();
		for (String k : e.keySet()) {
			if (!k.startsWith("_") && (sel == null || k.equals("id") || ("," + sel + ",").contains("," + k + ","))) {
				v.put(k, e.get(k));
			}
		}
		return v;
	}
}
