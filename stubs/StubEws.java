// Stand-in for Exchange Web Services (SOAP): FindFolder and SyncFolderItems over the in-place archive
// (the user's archiveFolders/archiveItems), for tries and tests on this machine; see M365Stub.
package stubs;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Answers EWS SOAP posts from the user's archiveFolders and archiveItems, taking the operation
 * from the first Body element and the folder by Id or well-known name. Unlike Exchange, which
 * answers 401 without credentials, it checks no Authorization header.
 */
public class StubEws {

	static void register(M365Stub stub) {
		stub.route("POST", "/EWS/Exchange.asmx", ex -> {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(ex.body())));
			Element op = child(doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
			String name = op.getLocalName();
			// the folder asked for: a FolderId or a DistinguishedFolderId (with its mailbox)
			Element ref = child(op.getElementsByTagNameNS("*", name.equals("FindFolder") ? "ParentFolderIds" : "SyncFolderId").item(0));
			String mail = text(ref, "EmailAddress");
			mail = mail != null ? mail : text(doc.getDocumentElement(), "PrincipalName");
			JSONObject user = stub.user(mail != null ? mail : ex.header("X-AnchorMailbox"));
			JSONArray folders = user == null ? null : user.optJSONArray("archiveFolders");
			JSONObject folder = null;
			for (int i = 0; folders != null && i < folders.length(); i++) {
				JSONObject fo = folders.getJSONObject(i);
				if (!fo.optBoolean("_deleted") && (ref.getAttribute("Id").equals(fo.getString("id"))
						|| ref.getAttribute("Id").equalsIgnoreCase(fo.optString("_wellKnownName")))) {
					folder = fo;
				}
			}
			String body;
			if (folder == null) {
				body = error("ErrorFolderNotFound", "The specified folder could not be found in the store.");
			} else if (name.equals("FindFolder")) {
				// Unlike Exchange, where Deep traversal returns every descendant, this returns
				// only direct live children whatever Traversal asks.
				body = findFolder(user, folder);
			} else {
				String max = text(op, "MaxChangesReturned");
				body = syncFolderItems(user, folder, text(op, "SyncState"), max == null ? 512 : Integer.parseInt(max));
			}
			ex.send(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"20\""
					+ " MajorBuildNumber=\"1\" MinorBuildNumber=\"0\" Version=\"V2018_01_08\""
					+ " xmlns:h=\"http://schemas.microsoft.com/exchange/services/2006/types\"/></s:Header><s:Body><m:" + name + "Response"
					+ " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
					+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><m:ResponseMessages><m:" + name
					+ "ResponseMessage ResponseClass=" + body + "</m:" + name + "ResponseMessage></m:ResponseMessages></m:" + name
					+ "Response></s:Body></s:Envelope>");
		});
	}

	static String error(String code, String text) {
		return "\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>" + code
				+ "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>";
	}

	// the live sub-folders of a folder
	static String findFolder(JSONObject user, JSONObject parent) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (JSONObject f : live(user, "archiveFolders", parent)) {
			n++;
			// UnreadCount is always 0 and FolderClass always IPF.Note here, unlike Exchange, which
			// reports each folder's own values.
			sb.append("<t:Folder><t:FolderId Id=\"").append(esc(f.getString("id"))).append("\" ChangeKey=\"CK").append(f.optLong("_seq"))
					.append("\"/><t:ParentFolderId Id=\"").append(esc(parent.getString("id"))).append("\"/><t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>")
					.append(esc(f.getString("displayName"))).append("</t:DisplayName><t:TotalCount>").append(live(user, "archiveItems", f).size())
					.append("</t:TotalCount><t:ChildFolderCount>").append(live(user, "archiveFolders", f).size())
					.append("</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>");
		}
		return "\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"" + n + "\" TotalItemsInView=\"" + n
				+ "\" IncludesLastItemInRange=\"true\"><t:Folders>" + sb + "</t:Folders></m:RootFolder>";
	}

	// the items of the folder changed since the sync state, in change order (_seq, then place in the list);
	// the sync state is "folder id|_seq|place" of the last change handed out, base64
	static String syncFolderItems(JSONObject user, JSONObject folder, String state, int max) {
		JSONArray items = user.getJSONArray("archiveItems");
		long seq = -1;
		int pos = -1;
		boolean initial = state == null || state.isEmpty();
		if (!initial) {
			String[] s;
			try {
				s = new String(Base64.getDecoder().decode(state), StandardCharsets.UTF_8).split("\\|");
				seq = Long.parseLong(s[1]);
				pos = Integer.parseInt(s[2]);
			} catch (RuntimeException e) {
				s = null;
			}
			if (s == null || !s[0].equals(folder.getString("id"))) {
				return error("ErrorInvalidSyncStateData", "Synchronization state data is corrupt or otherwise invalid.");
			}
		}
		List<Integer> changed = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			long q = it.optLong("_seq");
			if (folder.getString("id").equals(it.optString("parentFolderId")) && (q > seq || q == seq && i > pos)) {
				changed.add(i);
			}
		}
		changed.sort(Comparator.comparingLong(i -> items.getJSONObject(i).optLong("_seq")));
		StringBuilder sb = new StringBuilder();
		int n = 0;
		boolean last = true;
		for (int i : changed) {
			JSONObject it = items.getJSONObject(i);
			boolean deleted = it.optBoolean("_deleted");
			if (n == max) {
				last = false;
				break;
			}
			if (deleted && !initial) {
				sb.append("<t:Delete><t:ItemId Id=\"").append(esc(it.getString("id"))).append("\"/></t:Delete>");
			} else if (!deleted) {
				// Subject and DateTimeReceived are sent whatever ItemShape asks, while Exchange
				// returns only the requested properties, just the ItemId for IdOnly.
				sb.append("<t:Create><t:Message><t:ItemId Id=\"").append(esc(it.getString("id"))).append("\" ChangeKey=\"CK")
						.append(it.optLong("_seq")).append("\"/><t:ParentFolderId Id=\"").append(esc(folder.getString("id")))
						.append("\"/><t:ItemClass>IPM.Note</t:ItemClass><t:Subject>").append(esc(it.optString("subject")))
						.append("</t:Subject><t:DateTimeReceived>").append(esc(it.optString("receivedDateTime")))
						.append("</t:DateTimeReceived></t:Message></t:Create>");
			}
			n += deleted && initial ? 0 : 1;
			seq = it.optLong("_seq");
			pos = i;
		}
		String next = Base64.getEncoder().encodeToString((folder.getString("id") + "|" + seq + "|" + pos).getBytes(StandardCharsets.UTF_8));
		return "\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:SyncState>" + next + "</m:SyncState><m:IncludesLastItemInRange>"
				+ last + "</m:IncludesLastItemInRange><m:Changes>" + sb + "</m:Changes>";
	}

	static List<JSONObject> live(JSONObject user, String key, JSONObject parent) {
		List<JSONObject> out = new ArrayList<>();
		for (Object o : user.getJSONArray(key)) {
			JSONObject e = (JSONObject) o;
			if (!e.optBoolean("_deleted") && parent.getString("id").equals(e.optString("parentFolderId"))) {
				out.add(e);
			}
		}
		return out;
	}

	static Element child(Node n) {
		for (n = n.getFirstChild(); n != null && !(n instanceof Element); n = n.getNextSibling()) {
		}
		return (Element) n;
	}

	static String text(Element scope, String local) {
		Node n = scope.getElementsByTagNameNS("*", local).item(0);
		return n == null ? null : n.getTextContent();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
