/*
 * Replacement of the app's own backend (its HTTP server cannot be had): a small working stand-in on
 * 127.0.0.1, ports 80 and 8080, GET and POST alike, state in memory. It serves the TelvaRia calls
 * (login, forget_password, resendEmail, contact_sync, group_*, change_password), the mobilink form
 * calls (createaccount, getbalance, getaccountdetail, updateaccount, deleteaccount), the JSON calls
 * of /app1/ws1/server.php (account history, checkrate, changepin, personalinfo, balance) and files
 * under /upload. Chat accounts are created and changed on the XMPP server through ChatAccounts.
 * Mails are not sent: the last mail of each user is kept (lastMail, and a file in the mail folder).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackendServer {

	/** The chat domain written into every jid: a name, not an address. */
	static final String DOMAIN = "203.0.113.10";
	static final int[] PORTS = { 8080, 80 };

	/** Price list per destination prefix: prefix, destination, cost per minute (USD). */
	static final String[][] RATES = { { "1", "United States / Canada", "0.02" }, { "27", "South Africa", "0.06" },
			{ "33", "France", "0.03" }, { "44", "United Kingdom", "0.03" }, { "447", "United Kingdom mobile", "0.08" },
			{ "49", "Germany", "0.03" }, { "61", "Australia", "0.04" }, { "86", "China", "0.03" },
			{ "91", "India", "0.05" }, { "92", "Pakistan", "0.07" }, { "234", "Nigeria", "0.11" },
			{ "971", "United Arab Emirates", "0.15" } };

	static class User {
		String userid, mobile, email, firstname, lastname, inviter, password, pin;
		double balance;
		final Set<String> contacts = new LinkedHashSet<String>();
		final List<String[]> calls = new ArrayList<String[]>(); // calledstation, start, stop, seconds, bill
	}

	static class Group {
		String id, name, admin, created;
		final Set<String> members = new LinkedHashSet<String>();
	}

	private static BackendServer running;
	private static final Object NONE = new Object();

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> mails = new HashMap<String, String>();
	private int groupCount, fileCount;
	private final SecureRandom random = new SecureRandom();

	/** Starts the server once in this JVM, on 127.0.0.1 ports 8080 and 80. */
	public static synchronized void ensureStarted() {
		if (shared("ensureStarted", new Class<?>[0]) != NONE)
			return;
		if (running != null)
			return;
		BackendServer s = new BackendServer();
		try {
			for (int port : PORTS) {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				http.createContext("/", s::handle);
				http.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend-" + port);
					t.setDaemon(true);
					return t;
				}));
				http.start();
				s.servers.add(http);
			}
		} catch (IOException e) {
			for (HttpServer http : s.servers)
				http.stop(0);
			throw new IllegalStateException("backend could not listen on 127.0.0.1:" + PORTS[s.servers.size()], e);
		}
		running = s;
	}

	/** For runs: starts the server and blocks. */
	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("Backend replacement listening on 127.0.0.1:8080 and 127.0.0.1:80; mails in " + mailFolder());
		new CountDownLatch(1).await();
	}

	/** The text of the last mail sent to this user (by user id), or null. */
	public static String lastMail(String userid) {
		Object r = shared("lastMail", new Class<?>[] { String.class }, userid);
		if (r != NONE)
			return (String) r;
		if (running == null)
			return null;
		synchronized (running) {
			return running.mails.get(userid.toLowerCase(Locale.US));
		}
	}

	/** Adds funds to a user's balance (the payment pages are outside this backend). */
	public static void credit(String userid, double amount) {
		if (shared("credit", new Class<?>[] { String.class, double.class }, userid, amount) != NONE)
			return;
		synchronized (running) {
			running.users.get(userid.toLowerCase(Locale.US)).balance += amount;
		}
	}

	/** Records a call of the user as the switch would: billed at the destination's rate per second. */
	public static void recordCall(String userid, String number, long startMillis, int seconds) {
		if (shared("recordCall", new Class<?>[] { String.class, String.class, long.class, int.class }, userid, number,
				startMillis, seconds) != NONE)
			return;
		synchronized (running) {
			User u = running.users.get(userid.toLowerCase(Locale.US));
			String[] rate = rate(number);
			double bill = rate == null ? 0 : Double.parseDouble(rate[2]) * seconds / 60.0;
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			u.calls.add(new String[] { number, f.format(new Date(startMillis)),
					f.format(new Date(startMillis + seconds * 1000L)), String.valueOf(seconds),
					String.format(Locale.US, "%.4f", bill) });
			u.balance -= bill;
		}
	}

	/**
	 * Tests run inside Robolectric's class loader; the one server of the JVM lives in the system class
	 * loader, so calls from another loader are handed to it. Returns NONE when this is that loader.
	 */
	private static Object shared(String method, Class<?>[] types, Object... args) {
		Class<?> c;
		try {
			c = Class.forName(BackendServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return NONE;
		}
		if (c == BackendServer.class)
			return NONE;
		try {
			return c.getMethod(method, types).invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex.getRequestURI().getRawQuery(), "UTF-8");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				int cs = type.indexOf("charset=");
				p.putAll(params(new String(body, StandardCharsets.ISO_8859_1),
						cs < 0 ? "UTF-8" : type.substring(cs + 8).trim()));
			}
			if (path.startsWith("/upload/") && path.length() > 8) {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring(8));
				}
				if (file == null)
					send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", file);
				return;
			}
			String answer;
			synchronized (this) {
				answer = answer(ex, path, p, body);
			}
			if (answer == null)
				send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, HttpURLConnection.HTTP_OK, (answer.startsWith("<") ? "text/xml" : "application/json") + "; charset=UTF-8",
						answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) { // a request it cannot read: refused, with 200 as every answer
			e.printStackTrace();
			send(ex, HttpURLConnection.HTTP_OK, "text/xml; charset=UTF-8", refused("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String answer(HttpExchange ex, String path, Map<String, String> p, byte[] body) throws Exception {
		switch (path) {
		case "/TelvaRia/login":
			return login(p.get("username"));
		case "/TelvaRia/forget_password":
			return forgetPassword(p.get("userid"));
		case "/TelvaRia/resendEmail":
			return resendEmail(p.get("email"));
		case "/TelvaRia/contact_sync":
			return contactSync(xml(body));
		case "/TelvaRia/group_details":
			return groupDetails(p.get("username"), p.get("group_id"));
		case "/TelvaRia/create_group":
			return createGroup(xml(body));
		case "/TelvaRia/add_member":
			return addMember(xml(body));
		case "/TelvaRia/delete_member":
			return deleteMember(xml(body));
		case "/TelvaRia/update_group":
			return updateGroup(xml(body));
		case "/TelvaRia/change_password":
			return changePassword(xml(body));
		case "/mobilink/createaccount":
			return createAccount(p);
		case "/mobilink/getaccountdetail":
		case "/mobilink/getbalance":
		case "/mobilink/updateaccount":
		case "/mobilink/deleteaccount":
			return account(path.substring(10), p);
		case "/app1/ws1/server.php":
			return serverPhp(p);
		case "/upload":
		case "/upload/":
			return upload(ex, p.get("name"), body);
		default:
			return null;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static Map<String, String> params(String query, String charset) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query == null)
			return p;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return p;
	}

	private static Element xml(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	/** Text of the first element of that name, "" when absent. */
	private static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A telvaria_response: OK with the given elements (name, value, ...), or ERROR with a reason. */
	private static String ok(String... elements) {
		StringBuilder sb = new StringBuilder("<telvaria_response><response>OK</response>");
		for (int i = 0; i < elements.length; i += 2)
			sb.append('<').append(elements[i]).append('>').append(esc(elements[i + 1])).append("</")
					.append(elements[i]).append('>');
		return sb.append("</telvaria_response>").toString();
	}

	private static String refused(String reason) {
		return "<telvaria_response><response>ERROR</response><rejectreason>" + esc(reason)
				+ "</rejectreason></telvaria_response>";
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	// ---- users ----

	private User user(String userid) {
		return userid == null ? null : users.get(userid.trim().toLowerCase(Locale.US));
	}

	private User userByMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	private User userByEmail(String email) {
		for (User u : users.values())
			if (email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** The chat and SIP password the app derives from user id and password. */
	static String md5(String userid, String password) {
		try {
			byte[] d = MessageDigest.getInstance("MD5")
					.digest(("#" + userid + "_" + password + "*").getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void mail(User u, String subject) {
		String text = "To: " + u.email + "\nSubject: " + subject + "\n\nDear " + u.firstname + " " + u.lastname
				+ ",\nyour TelvaRia user id is " + u.userid + " and your password is " + u.password;
		mails.put(u.userid.toLowerCase(Locale.US), text);
		try {
			File dir = mailFolder();
			dir.mkdirs();
			Files.write(new File(dir, u.userid.toLowerCase(Locale.US) + ".txt").toPath(),
					text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static File mailFolder() {
		return new File(System.getProperty("backend.maildir",
				new File(System.getProperty("java.io.tmpdir"), "telvaria-mail").getPath()));
	}

	private String login(String userid) {
		User u = user(userid);
		return u == null ? refused("Invalid user id") : ok("success", u.mobile);
	}

	private String forgetPassword(String userid) {
		User u = user(userid);
		if (u == null)
			return refused("Invalid user id");
		mail(u, "Your TelvaRia password");
		return ok("message", "Your password has been sent to " + u.email);
	}

	private String resendEmail(String email) {
		User u = userByEmail(email);
		if (u == null)
			return refused("Email not registered");
		mail(u, "Your TelvaRia password");
		return ok("success", "Mail sent to " + u.email);
	}

	private String createAccount(Map<String, String> p) throws Exception {
		User u = new User();
		u.firstname = p.getOrDefault("firstname", "").trim();
		u.lastname = p.getOrDefault("lastname", "").trim();
		u.email = p.getOrDefault("emailaddress", "").trim();
		u.mobile = p.getOrDefault("mobile", "").trim();
		u.userid = p.getOrDefault("userid", "").trim();
		u.inviter = p.getOrDefault("inviter", "").trim();
		if (u.userid.length() == 0 || u.mobile.length() == 0 || u.email.length() == 0)
			return refused("User id, mobile number and email are required");
		if (!u.mobile.matches("[0-9]{7,15}"))
			return refused("Mobile number must have 7 to 15 digits only");
		if (user(u.userid) != null)
			return refused("User id already exists");
		if (userByMobile(u.mobile) != null)
			return refused("Mobile number already registered");
		if (userByEmail(u.email) != null)
			return refused("Email already registered");
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++)
			pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		u.password = pw.toString();
		u.pin = md5(u.userid, u.password);
		String failure = ChatAccounts.create(u.mobile, u.pin);
		if (failure != null)
			return refused("Chat account could not be created: " + failure);
		users.put(u.userid.toLowerCase(Locale.US), u);
		mail(u, "Welcome to TelvaRia");
		return ok("success", "Account created. Your password has been sent to " + u.email);
	}

	private String account(String op, Map<String, String> p) {
		User u = user(p.get("userid"));
		if (u == null)
			return refused("Invalid user id");
		switch (op) {
		case "getaccountdetail":
			return ok("firstname", u.firstname, "lastname", u.lastname, "emailaddress", u.email, "mobile", u.mobile);
		case "getbalance":
			return ok("balance", String.format(Locale.US, "%.2f", u.balance));
		case "updateaccount":
			for (String f : new String[] { "firstname", "lastname", "emailaddress" }) {
				String v = p.getOrDefault(f, "").trim();
				if (v.length() == 0)
					continue;
				if (f.equals("firstname"))
					u.firstname = v;
				else if (f.equals("lastname"))
					u.lastname = v;
				else
					u.email = v;
			}
			return ok("success", "Account updated");
		default: // deleteaccount
			String failure = ChatAccounts.delete(u.mobile, md5(u.userid, u.password));
			if (failure != null)
				return refused("Chat account could not be deleted: " + failure);
			users.remove(u.userid.toLowerCase(Locale.US));
			return ok("success", "Account deleted");
		}
	}

	private String changePassword(Element d) {
		User u = user(text(d, "userid"));
		if (u == null)
			return refused("Invalid user id");
		String prev = text(d, "prev_password"), next = text(d, "new_password");
		if (!u.password.equals(prev))
			return refused("Previous password did not match");
		if (next.length() == 0)
			return refused("New password is empty");
		String failure = ChatAccounts.changePassword(u.mobile, md5(u.userid, prev), md5(u.userid, next));
		if (failure != null)
			return refused("Chat password could not be changed: " + failure);
		u.password = next;
		u.pin = md5(u.userid, next);
		return ok("success", "Password changed");
	}

	// ---- contacts ----

	private static String digits(String n) {
		return n.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
	}

	/** Same number: equal digits, or a national form (7+ digits) ending the international one. */
	private static boolean sameNumber(String a, String b) {
		String x = digits(a), y = digits(b);
		if (x.length() < 7 || y.length() < 7)
			return x.equals(y) && x.length() > 0;
		return x.endsWith(y) || y.endsWith(x);
	}

	private String contactSync(Element d) {
		User me = userByMobile(text(d, "un"));
		StringBuilder sb = new StringBuilder("<data><response>ok</response><contacts>");
		NodeList nl = d.getElementsByTagName("cn");
		for (int i = 0; i < nl.getLength(); i++) {
			String n = nl.item(i).getTextContent().trim();
			if (n.length() == 0)
				continue;
			if (me != null)
				me.contacts.add(n);
			for (User u : users.values()) {
				if (u != me && sameNumber(n, u.mobile)) {
					sb.append("<contact><number>").append(esc(n)).append("</number><jid>").append(esc(u.mobile))
							.append("</jid><mobile_number>").append(esc(u.userid)).append("</mobile_number></contact>");
					break;
				}
			}
		}
		return sb.append("</contacts></data>").toString();
	}

	// ---- groups ----

	private static String fullJid(String jid) {
		jid = jid.trim().toLowerCase(Locale.US);
		return jid.contains("@") ? jid : jid + "@" + DOMAIN;
	}

	private static List<String> jids(String csv) {
		List<String> l = new ArrayList<String>();
		for (String s : csv.split(","))
			if (s.trim().length() > 0)
				l.add(fullJid(s));
		return l;
	}

	private String groupDetails(String username, String groupId) {
		StringBuilder sb = new StringBuilder("<groups><telvaria_response>success</telvaria_response>");
		String me = username == null ? "" : fullJid(username);
		for (Group g : groups.values()) {
			if (groupId != null && !g.id.equals(groupId.trim().toLowerCase(Locale.US)))
				continue;
			if (!g.members.contains(me) && !g.admin.equals(me))
				continue;
			sb.append("<group><group_id>").append(esc(g.id)).append("</group_id><group_display_name>")
					.append(esc(g.name)).append("</group_display_name><group_members>")
					.append(esc(String.join(",", g.members))).append("</group_members><group_admin>")
					.append(esc(g.admin)).append("</group_admin><creation_date>").append(g.created)
					.append("</creation_date></group>");
		}
		return sb.append("</groups>").toString();
	}

	private String createGroup(Element d) throws Exception {
		String creator = text(d, "creator_jid"), name = text(d, "group_name");
		String plain = URLDecoder.decode(name, "UTF-8").trim();
		if (plain.length() == 0)
			return refused("Group name is empty");
		if (creator.length() == 0 || creator.equals("No Val"))
			return refused("Creator is missing");
		Group g = new Group();
		String stem = plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
		g.id = (stem.length() == 0 ? "group" : stem.substring(0, Math.min(stem.length(), 20))) + "_" + (++groupCount);
		g.name = name;
		g.admin = fullJid(creator);
		g.members.add(g.admin);
		g.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		groups.put(g.id, g);
		return ok("success", "Group created successfully", "group_id", g.id);
	}

	private Group group(Element d) {
		return groups.get(text(d, "group_id").toLowerCase(Locale.US));
	}

	private String addMember(Element d) {
		Group g = group(d);
		if (g == null)
			return refused("Unknown group");
		List<String> add = jids(text(d, "members"));
		if (add.isEmpty())
			return refused("No member given");
		g.members.addAll(add);
		return ok("success", "Group member addded successfully");
	}

	private String deleteMember(Element d) {
		Group g = group(d);
		if (g == null)
			return refused("Unknown group");
		List<String> gone = jids(text(d, "members"));
		if (gone.isEmpty())
			return refused("No member given");
		if (!g.members.contains(fullJid(text(d, "admin_jid"))))
			return refused("Only a member removes members");
		g.members.removeAll(gone);
		if (g.members.isEmpty())
			groups.remove(g.id);
		else if (!g.members.contains(g.admin))
			g.admin = g.members.iterator().next();
		return ok("success", "Group member deleted successfully");
	}

	private String updateGroup(Element d) throws Exception {
		Group g = group(d);
		if (g == null)
			return refused("Unknown group");
		String name = text(d, "group_name");
		if (name.length() == 0)
			return refused("Group name is empty");
		g.name = name;
		return ok("success", "Group updated");
	}

	// ---- server.php (JSON) ----

	/** The longest matching prefix of the destination: prefix, name, cost per minute; or null. */
	static String[] rate(String destination) {
		String n = digits(destination);
		String[] best = null;
		for (String[] r : RATES)
			if (n.startsWith(r[0]) && (best == null || r[0].length() > best[0].length()))
				best = r;
		return best;
	}

	private String serverPhp(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		User u = user(p.get("name"));
		switch (action) {
		case "checkrate": {
			String[] r = rate(p.getOrDefault("destination", ""));
			if (r == null)
				return json("time", "0", "Destination", "No rate for this number", "Cost", "-");
			double cost = Double.parseDouble(r[2]);
			long minutes = u == null ? 0 : (long) Math.floor(Math.max(u.balance, 0) / cost);
			return json("time", String.valueOf(minutes), "Destination", r[1], "Cost", r[2] + " USD/min");
		}
		case "changepin":
			if (u == null)
				return json("status", "Invalid user");
			if (!u.pin.equals(p.getOrDefault("pin", "")))
				return json("status", "Invalid PIN");
			if (p.getOrDefault("newpin", "").length() == 0)
				return json("status", "New PIN is empty");
			u.pin = p.get("newpin");
			return json("status", "Your pin has been changed");
		case "personalinfo":
			if (u == null)
				return json("status", "Invalid user");
			u.firstname = p.getOrDefault("firstname", u.firstname);
			u.lastname = p.getOrDefault("lastname", u.lastname);
			u.email = p.getOrDefault("emailaddress", u.email);
			return json("status", "Personal information updated");
		case "balance":
			return u == null ? json("status", "Invalid user")
					: json("credit", String.format(Locale.US, "%.2f", u.balance));
		default: { // account history of one month
			String month = p.getOrDefault("month", ""), year = p.getOrDefault("year", "");
			if (month.length() == 1)
				month = "0" + month;
			StringBuilder calls = new StringBuilder();
			int count = 0;
			if (u != null)
				for (String[] c : u.calls)
					if (c[1].startsWith(year + "-" + month + "-")) {
						calls.append(",{\"calledstation\":").append(quote(c[0])).append(",\"starttime\":")
								.append(quote(c[1])).append(",\"stoptime\":").append(quote(c[2]))
								.append(",\"sessiontime\":").append(c[3]).append(",\"sessionbill\":")
								.append(quote(c[4])).append('}');
						count++;
					}
			return "[" + json("name", p.getOrDefault("name", ""), "month", month, "year", year, "count",
					String.valueOf(count)) + calls + "]";
		}
		}
	}

	// ---- files ----

	private String upload(HttpExchange ex, String name, byte[] body) {
		if (body.length == 0)
			return json("Error", "Upload Failed Please Try Again");
		String stored = (++fileCount) + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
		files.put(stored, body);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		return json("Success", "http://" + host + "/upload/" + stored);
	}
}
