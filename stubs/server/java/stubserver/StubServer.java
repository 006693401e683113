// Stand-in of the shopping centre's content server (test side only). It answers every address the
// app calls from the sample data in stubs/server/data, computing each reply from the data and the
// request, and keeps what clients send (users, wish lists, subscriptions, push registrations,
// uploads) in memory. One server per JVM, on a free loopback port; see shared().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	private static StubServer sharedServer;

	private final HttpServer http;
	private final String base;
	private final File dataDir;

	// kept state; reset() restores it
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> wishlists = new HashMap<>();
	private final List<Map<String, String>> subscriptions = new ArrayList<>();
	private final List<Map<String, String>> pushRegistrations = new ArrayList<>();
	private final List<Map<String, Object>> uploads = new ArrayList<>();
	private final Map<String, byte[]> uploadFiles = new HashMap<>();
	private final Map<String, String> feedDates = new HashMap<>();
	private final Set<String> failing = new HashSet<>();
	private boolean changed;
	private int nextUserId;
	private int nextWishId;

	/**
	 * The one server of this JVM, started on first call. It sets westend.server (read once by the
	 * app's GlobalVars) and points the JVM's HTTP proxy at itself, so the catalogue's absolute
	 * address reaches it too (loopback addresses bypass the proxy).
	 */
	public static synchronized StubServer shared() {
		if (sharedServer == null) {
			sharedServer = new StubServer();
			System.setProperty("westend.server", sharedServer.base);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sharedServer.http.getAddress().getPort()));
		}
		return sharedServer;
	}

	private StubServer() {
		dataDir = findDataDir();
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		reset();
		// the dispatcher thread takes the daemon flag of the thread that starts it, so the server
		// never keeps a finished JVM alive
		Thread starter = new Thread(http::start, "stub-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public String baseUrl() {
		return base;
	}

	/** back to the start state: the users of users.json, no uploads, subscriptions or push registrations */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		users.clear();
		wishlists.clear();
		subscriptions.clear();
		pushRegistrations.clear();
		uploads.clear();
		uploadFiles.clear();
		feedDates.clear();
		failing.clear();
		changed = true;
		nextUserId = 100;
		nextWishId = 1;
		for (Object o : (List<Object>) load("users.json", null).get("users")) {
			Map<String, Object> u = (Map<String, Object>) o;
			Map<String, String> user = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : u.entrySet())
				if (!e.getKey().equals("wishlist"))
					user.put(e.getKey(), String.valueOf(e.getValue()));
			users.put(user.get("id"), user);
			List<Map<String, Object>> wl = new ArrayList<>();
			for (Object w : (List<Object>) u.get("wishlist"))
				wl.add(wishItem(nextWishId++, (Map<String, Object>) w));
			wishlists.put(user.get("id"), wl);
		}
	}

	/** the user whose nick or e-mail this is (a copy), or null */
	public synchronized Map<String, String> user(String nickOrEmail) {
		for (Map<String, String> u : users.values())
			if (nickOrEmail.equals(u.get("nick")) || nickOrEmail.equalsIgnoreCase(u.get("email")))
				return new LinkedHashMap<>(u);
		return null;
	}

	public synchronized List<Map<String, Object>> wishlist(String userId) {
		List<Map<String, Object>> l = wishlists.get(userId);
		return l == null ? null : new ArrayList<>(l);
	}

	public synchronized List<Map<String, String>> subscriptions() {
		return new ArrayList<>(subscriptions);
	}

	/** every push registration form received, in order (a field sent without a value maps to null) */
	public synchronized List<Map<String, String>> pushRegistrations() {
		return new ArrayList<>(pushRegistrations);
	}

	/** every stored upload: cmd, userId, the other form fields, fileName, size, url, data (byte[]) */
	public synchronized List<Map<String, Object>> uploads() {
		return new ArrayList<>(uploads);
	}

	/** changes the "date" of a legacy feed (events210.php, news210.php, shops.php); counts as a content change */
	public synchronized void setFeedDate(String feed, String date) {
		feedDates.put(feed.substring(feed.lastIndexOf('/') + 1), date);
		changed = true;
	}

	/** makes one address answer HTTP 500: a path ("appok/shops.php"), its last segment, or a cmd ("GetShops") */
	public synchronized void failPath(String pathOrCmd) {
		failing.add(pathOrCmd.startsWith("cmd=") ? pathOrCmd.substring(4) : pathOrCmd);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(shared().baseUrl());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ requests

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int code, String type, String s) {
		return new Reply(code, type, s.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Reply status(Object code) {
		return json(obj("status", code));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			// an absolute-form (proxy) request gives the same path as a plain one
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery(), false);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (System.getProperty("stubserver.log") != null)
				System.out.println("stub-server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
			if (isFailing(path, q.get("cmd")))
				r = text(500, "text/plain", "failure asked for by the test");
			else
				r = route(path, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private synchronized boolean isFailing(String path, String cmd) {
		return failing.contains(path) || failing.contains(path.substring(path.lastIndexOf('/') + 1))
				|| (cmd != null && failing.contains(cmd));
	}

	private Reply route(String path, Map<String, String> q, byte[] body, String type) {
		switch (path) {
		case "appok/events210.php":
			return json(eventsFeed());
		case "appok/news210.php":
			return json(newsFeed(q.getOrDefault("width", "400")));
		case "appok/shops.php":
			return json(shopsFeed());
		case "appok/kategoria.php":
			return json(categoryFeed());
		case "appok/pics_newand210.php":
			return json(mapFeed());
		case "appok/force_refresh.php":
			synchronized (this) {
				String res = changed ? "yes" : "no";
				changed = false;
				return text(200, "text/plain; charset=utf-8", res);
			}
		case "api/index.php":
			return api(q.getOrDefault("cmd", ""), q, body, type);
		case "push/register.php":
			synchronized (this) {
				pushRegistrations.add(form(new String(body, StandardCharsets.UTF_8), true));
			}
			return text(200, "text/plain; charset=utf-8", "OK");
		case "wishlist/share.php":
			return sharedWishlist(q.getOrDefault("hash", ""));
		}
		if (path.endsWith("iconCatalogAndroid.php"))
			return json(catalogue());
		if (path.startsWith("img/") && path.endsWith(".png")) {
			int w = Math.min(Integer.parseInt(q.getOrDefault("w", "200")), 2000);
			int h = Math.min(Integer.parseInt(q.getOrDefault("h", String.valueOf(w))), 2000);
			return new Reply(200, "image/png", Packs.png(Math.max(w, 1), Math.max(h, 1), path));
		}
		if (path.startsWith("ikon/") && path.endsWith(".dh5")) {
			byte[] pack = brochurePack(path.substring(5, path.length() - 4));
			if (pack != null)
				return new Reply(200, "application/octet-stream", pack);
		}
		if (path.startsWith("map/") && path.endsWith(".zip"))
			return new Reply(200, "application/zip", mapZip());
		if (path.startsWith("uploads/")) {
			byte[] f;
			synchronized (this) {
				f = uploadFiles.get(path);
			}
			if (f != null)
				return new Reply(200, "image/jpeg", f);
		}
		if (path.startsWith("web/") && path.endsWith(".html"))
			return text(200, "text/html; charset=utf-8",
					"<html><body><h1>" + path.substring(4, path.length() - 5) + "</h1></body></html>");
		return text(404, "text/plain", "not found: " + path);
	}

	/** query or form fields; a name without '=' maps to "" (or to null when bareNull) */
	private static Map<String, String> form(String raw, boolean bareNull) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
			m.put(k, eq < 0 ? (bareNull ? null : "") : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// ------------------------------------------------------------------ sample data

	private static File findDataDir() {
		String p = System.getProperty("stubserver.data");
		if (p != null)
			return new File(p);
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/data");
			if (f.isDirectory())
				return f;
			f = new File(d, "main/stubs/server/data");
			if (f.isDirectory())
				return f;
		}
		throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
	}

	private static final Pattern DAY = Pattern.compile("\\{DAY([+-]\\d+)\\}");

	/** a data file with {BASE}, {W} and {DAY+N} filled in */
	@SuppressWarnings("unchecked")
	private Map<String, Object> load(String name, String width) {
		String s;
		try {
			s = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s = s.replace("{BASE}", base).replace("{W}", width == null ? "300" : width);
		Matcher m = DAY.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
		m.appendTail(b);
		return (Map<String, Object>) Json.parse(b.toString());
	}

	private Map<String, Object> centre() {
		return load("centre.json", null);
	}

	private Map<String, Object> content(String width) {
		return load("content.json", width);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) (List<?>) m.get(key);
	}

	/** a JSON object keyed by each item's id (the app iterates its keys) */
	private static Map<String, Object> keyed(List<Map<String, Object>> items) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map<String, Object> i : items)
			m.put(String.valueOf(i.get("id")), i);
		return m;
	}

	/** {"1":"x"} as {"1":{"id":1,"nev":"x"}} */
	private static Map<String, Object> names(Object o) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
			m.put((String) e.getKey(), obj("id", Long.valueOf((String) e.getKey()), "nev", e.getValue()));
		return m;
	}

	@SuppressWarnings("unchecked")
	private synchronized String feedDate(String feed) {
		String d = feedDates.get(feed);
		return d != null ? d : (String) ((Map<String, Object>) centre().get("feedDates")).get(feed);
	}

	private Map<String, Object> shopById(Object id) {
		for (Map<String, Object> s : list(centre(), "shops"))
			if (String.valueOf(s.get("id")).equals(String.valueOf(id)))
				return s;
		return null;
	}

	// ------------------------------------------------------------------ legacy feeds

	private Map<String, Object> eventsFeed() {
		return obj("date", feedDate("events210.php"), "esemenyek", keyed(list(content(null), "events")));
	}

	private Map<String, Object> newsFeed(String width) {
		return obj("date", feedDate("news210.php"), "hirek", keyed(list(content(width), "news")));
	}

	private Map<String, Object> shopsFeed() {
		Map<String, Object> c = centre();
		Map<String, Object> uzletek = new LinkedHashMap<>();
		for (Map<String, Object> s : list(c, "shops")) {
			Object id = s.get("id");
			uzletek.put(String.valueOf(id), obj("id", id, "nev", s.get("nev"),
					"logo", base + "img/logo" + id + ".png?w=120&h=120", "lead_kep", base + "img/uzlet" + id + ".png?w=600&h=300",
					"kategoria", s.get("kategoria"), "cim", s.get("cim"), "nyitvatartas", s.get("nyitvatartas"),
					"speakingURL", s.get("slug"), "telefonszam", s.get("telefonszam"), "company_name", s.get("company_name"),
					"url", base + "web/" + s.get("slug") + ".html", "desc", s.get("desc"), "note", s.get("note"),
					"szektor", s.get("szektor"), "bankkartya", s.get("bankkartya"), "uzletprofil", s.get("uzletprofil"),
					"kulcsszo", s.get("kulcsszo"), "marka", s.get("marka")));
		}
		return obj("date", feedDate("shops.php"), "uzletek", uzletek, "kulcsszo", names(c.get("kulcsszo")),
				"marka", names(c.get("marka")), "bankkartya", names(c.get("bankkartya")));
	}

	private Map<String, Object> categoryFeed() {
		Map<String, Object> kat = new LinkedHashMap<>();
		for (Map<String, Object> k : list(centre(), "categories"))
			kat.put(String.valueOf(k.get("id")),
					obj("id", String.valueOf(k.get("id")), "nev", k.get("nev"), "subcat", keyed(list(k, "subcat"))));
		return obj("kategorialista", kat);
	}

	private Map<String, Object> mapFeed() {
		Map<String, Object> c = content(null);
		Map<String, Object> forgo = new LinkedHashMap<>();
		int n = 1;
		for (Map<String, Object> b : list(c, "banners"))
			forgo.put(String.valueOf(n++), b);
		String mapdate = (String) centre().get("mapdate");
		return obj("map", base + "map/terkep-" + mapdate + ".zip", "mapdate", mapdate, "forgo", forgo,
				"txt", keyed(list(c, "txt")));
	}

	private Map<String, Object> catalogue() {
		Map<String, Object> c = content(null);
		List<Object> brochures = new ArrayList<>();
		for (Map<String, Object> b : list(c, "brochures")) {
			String id = (String) b.get("identifier");
			brochures.add(obj("identifier", id, "title", b.get("title"), "lead", base + "img/" + id + ".png?w=300&h=400",
					"data", base + "ikon/" + id + ".dh5", "data_length", String.valueOf(brochurePack(id).length),
					"date", b.get("date"), "content", b.get("content")));
		}
		return obj("brochure", brochures, "promotion", obj("cover", c.get("promotion")));
	}

	/** the .dh5 of a brochure, built from its sample pages: the meta file, the pages, a thumbnail per page */
	@SuppressWarnings("unchecked")
	private byte[] brochurePack(String id) {
		for (Map<String, Object> b : list(content(null), "brochures")) {
			if (!id.equals(b.get("identifier")))
				continue;
			Map<String, Object> pages = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			int n = 0;
			for (Object p : (List<Object>) b.get("pages")) {
				n++;
				pages.put(String.valueOf(n), obj("page_file", p, "thumbnail", "t" + n + ".png"));
			}
			files.put("seat_bros_meta.json", Json.write(obj("page_count", n, "pages", pages)).getBytes(StandardCharsets.UTF_8));
			n = 0;
			for (Object p : (List<Object>) b.get("pages")) {
				n++;
				try {
					files.put((String) p, Files.readAllBytes(new File(dataDir, "brochures/" + id + "/" + p).toPath()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				files.put("t" + n + ".png", Packs.png(90, 120, id + n));
			}
			return Packs.dh5(files);
		}
		return null;
	}

	/** the old HTML map: a zip with map.htm listing the shops, with StoreWayFind, showstore and jumpToShop */
	private byte[] mapZip() {
		StringBuilder names = new StringBuilder();
		StringBuilder rows = new StringBuilder();
		for (Map<String, Object> s : list(centre(), "shops")) {
			Object id = s.get("id");
			String level = ((Number) s.get("level")).intValue() == 1 ? "Földszint" : (((Number) s.get("level")).intValue() - 1) + ". emelet";
			names.append(names.length() == 0 ? "" : ",").append(id).append(":'").append(s.get("nev")).append("'");
			rows.append("<li id=\"shop").append(id).append("\"><a href=\"#\" onclick=\"westendapp.jumpToShop(").append(id)
					.append(");return false;\">").append(s.get("nev")).append("</a> – ").append(level).append("</li>\n");
		}
		String htm = "<!-- Stand-in of the shopping centre's content server: placeholder of the old HTML map. -->\n"
				+ "<html><head><meta charset=\"utf-8\"/><title>Térkép</title>\n<style>li.selected{font-weight:bold;background:#fd0}</style>\n"
				+ "<script>\nvar shops={" + names + "};\n"
				+ "function showstore(id){var l=document.getElementsByTagName('li');for(var i=0;i<l.length;i++)l[i].className='';"
				+ "var e=document.getElementById('shop'+id);if(e){e.className='selected';e.scrollIntoView();}}\n"
				+ "function StoreWayFind(from,to){var f=shops[from]||from;document.getElementById('route').innerHTML="
				+ "'Útvonal: '+f+' → '+(shops[to]||to);showstore(to);}\n</script></head>\n"
				+ "<body><h1>Térkép</h1><p id=\"route\"></p><ul>\n" + rows + "</ul></body></html>\n";
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("map.htm", htm.getBytes(StandardCharsets.UTF_8));
		return Packs.zip(files);
	}

	// ------------------------------------------------------------------ cmd= API

	private Reply api(String cmd, Map<String, String> q, byte[] body, String type) {
		switch (cmd) {
		case "GetInfo": case "GetOpeningHours": case "GetContact": case "GetLocation":
		case "GetParking": case "GetVoucher": case "GetRules":
			return json(obj("data", ((Map<?, ?>) content(null).get("pages")).get(cmd)));
		case "GetAllNewsletter": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> n : list(content(null), "newsletters"))
				l.add(obj("id", n.get("id"), "date", n.get("date")));
			return json(obj("newsletters", l));
		}
		case "GetNewsletter":
			for (Map<String, Object> n : list(content(null), "newsletters"))
				if (n.get("id").equals(q.get("id")))
					return json(obj("data", obj("html", n.get("html"))));
			return text(404, "text/plain", "no such newsletter");
		case "getChildMenu":
			return json(obj("datas", content(null).get("childMenu")));
		case "GetFashionAndTrends":
			return json(fashion(q.get("categoryId")));
		case "GetAllArea":
			return json(obj("areas", areas()));
		case "GetAllNode": {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) centre().get("nodes")) {
				List<?> n = (List<?>) o;
				l.add(obj("id", n.get(0), "level", n.get(1), "coords", obj("x", String.valueOf(n.get(2)), "y", String.valueOf(n.get(3)))));
			}
			return json(obj("nodes", l));
		}
		case "GetAllWay": {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) centre().get("ways")) {
				List<?> w = (List<?>) o;
				l.add(obj("id", w.get(0), "startNodeId", w.get(1), "stopNodeId", w.get(2)));
			}
			return json(obj("ways", l));
		}
		case "GetAllPOI": {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) centre().get("pois")) {
				List<?> p = (List<?>) o;
				l.add(obj("level", p.get(0), "type", p.get(1), "coords", obj("x", String.valueOf(p.get(2)), "y", String.valueOf(p.get(3)))));
			}
			return json(obj("pois", l));
		}
		case "GetAllPOIType":
			return json(obj("pois", centre().get("poiTypes")));
		case "GetShops": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> s : list(centre(), "shops")) {
				List<Object> kw = new ArrayList<>();
				for (Object k : (List<?>) s.get("kulcsszo"))
					kw.add(obj("id", k));
				l.add(obj("id", s.get("id"), "isCoupon", s.get("isCoupon"), "isCreditCard", s.get("isCreditCard"), "keywords", kw));
			}
			return json(obj("shops", l));
		}
		case "GetCoupons":
			return json(obj("coupons", coupons(q.getOrDefault("w", "300"))));
		case "GetShowtimesInCinemaCity":
			return json(obj("days", showtimes()));
		case "GetAllPopups":
			return json(obj("popups", content(null).get("popups")));
		case "GetPopup":
			return json(obj("data", popup(q.get("userId"))));
		}
		synchronized (this) {
			switch (cmd) {
			case "Login": return login(q);
			case "communityLogin": return communityLogin(q);
			case "Registration": return registration(q);
			case "DataModification": return dataModification(q);
			case "uploadImage": return uploadImage(Packs.multipart(body, type));
			case "GetWishlist": return getWishlist(q);
			case "AddItemToWishlist": return addItemToWishlist(q);
			case "RemoveItemFromWishlist": return removeItemFromWishlist(q);
			case "AddOwnItemToWishlist": return addOwnItemToWishlist(Packs.multipart(body, type));
			case "SubscribeToNewsletter": return subscribe(q);
			}
		}
		return text(404, "text/plain", "unknown cmd: " + cmd);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> fashion(String categoryId) {
		List<Object> cats = new ArrayList<>();
		for (Map<String, Object> c : list(content(null), "fashion")) {
			List<Object> subs = new ArrayList<>();
			for (Map<String, Object> s : list(c, "subcategories")) {
				if (s.get("id").equals(categoryId)) {
					List<Object> items = new ArrayList<>();
					for (Map<String, Object> i : list(s, "items"))
						items.add(fashionItem(i));
					return obj("items", items);
				}
				Map<String, Object> sub = new LinkedHashMap<>(s);
				sub.remove("items");
				subs.add(sub);
			}
			Map<String, Object> cat = new LinkedHashMap<>(c);
			cat.put("subcategories", subs);
			cats.add(cat);
		}
		return categoryId != null ? obj("items", new ArrayList<>()) : obj("categories", cats);
	}

	private Map<String, Object> fashionItem(Map<String, Object> i) {
		Object id = i.get("id");
		return obj("id", id, "name", i.get("name"), "thumbnailUrl", base + "img/ft" + id + "_t.png?w=200&h=260",
				"imageUrl", base + "img/ft" + id + ".png?w=600&h=800", "shop_id", i.get("shop_id"));
	}

	private Map<String, Object> findFashionItem(String itemId) {
		for (Map<String, Object> c : list(content(null), "fashion"))
			for (Map<String, Object> s : list(c, "subcategories"))
				for (Map<String, Object> i : list(s, "items"))
					if (i.get("id").equals(itemId))
						return fashionItem(i);
		return null;
	}

	/** one area per shop from its rectangle: outline, two triangles, door node, level */
	private List<Object> areas() {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> s : list(centre(), "shops")) {
			List<?> r = (List<?>) s.get("rect");
			long x1 = (Long) r.get(0), y1 = (Long) r.get(1), x2 = x1 + (Long) r.get(2), y2 = y1 + (Long) r.get(3);
			String polygon = x1 + "," + y1 + "," + x2 + "," + y1 + "," + x2 + "," + y2 + "," + x1 + "," + y2;
			String triangles = x1 + "," + y1 + "," + x2 + "," + y1 + "," + x2 + "," + y2 + ","
					+ x1 + "," + y1 + "," + x2 + "," + y2 + "," + x1 + "," + y2;
			l.add(obj("shopId", s.get("id"), "level", s.get("level"), "doorId", s.get("door"), "polygon", polygon, "triangles", triangles));
		}
		return l;
	}

	/** the coupons of shops that take coupons, with the shop's name and an image as wide as asked */
	private List<Object> coupons(String width) {
		int w = Integer.parseInt(width.replaceAll("[^0-9]", "").isEmpty() ? "300" : width.replaceAll("[^0-9]", ""));
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : list(content(null), "coupons")) {
			Map<String, Object> shop = shopById(c.get("shop_id"));
			if (shop == null || ((Number) shop.get("isCoupon")).intValue() != 1)
				continue;
			Map<String, Object> item = new LinkedHashMap<>(c);
			item.put("uzlet", shop.get("nev"));
			item.put("kep", base + "img/kupon" + c.get("id") + ".png?w=" + w + "&h=" + Math.max(w / 2, 1));
			l.add(item);
		}
		return l;
	}

	private static final String[] DAYS = { "Hétfő", "Kedd", "Szerda", "Csütörtök", "Péntek", "Szombat", "Vasárnap" };
	private static final String[] MONTHS = { "jan.", "febr.", "márc.", "ápr.", "máj.", "jún.", "júl.", "aug.", "szept.", "okt.", "nov.", "dec." };

	/** today's and tomorrow's programmes: day "0" and "1", each movie on the days its timetable has times */
	private Map<String, Object> showtimes() {
		Map<String, Object> days = new LinkedHashMap<>();
		List<Map<String, Object>> movies = list(content(null), "cinema");
		for (int d = 0; d < 2; d++) {
			LocalDate date = LocalDate.now().plusDays(d);
			List<Object> programs = new ArrayList<>();
			for (Map<String, Object> m : movies) {
				List<?> times = (List<?>) ((List<?>) m.get("timetable")).get(d);
				if (times.isEmpty())
					continue;
				programs.add(obj("id", m.get("id"), "title", m.get("title"), "attributes", m.get("attributes"), "timetable", times,
						"imageUrl", base + "img/film" + m.get("id") + ".png?w=300&h=420", "description", m.get("description"),
						"creators", m.get("creators")));
			}
			days.put(String.valueOf(d), obj("date", DAYS[date.getDayOfWeek().getValue() - 1] + ", "
					+ MONTHS[date.getMonthValue() - 1] + " " + date.getDayOfMonth() + ".", "programs", programs));
		}
		return days;
	}

	/** the weekly popup: the latest tip, after a greeting of its own for a known user */
	private List<Object> popup(String userId) {
		List<Map<String, Object>> popups = list(content(null), "popups");
		List<Object> l = new ArrayList<>();
		Map<String, String> u;
		synchronized (this) {
			u = userId == null ? null : users.get(userId);
		}
		if (u != null)
			l.add(obj("id", "u" + userId, "title", "Kedves " + u.get("firstName") + "!",
					"html", "<p>Heti ajánlatunk az Ön érdeklődése alapján.</p>", "imageUrl", "", "link", base + "web/ajanlat.html"));
		l.add(popups.get(popups.size() - 1));
		return l;
	}

	// ------------------------------------------------------------------ users, wish lists, newsletter (called holding the lock)

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private Map<String, Object> userJson(Map<String, String> u) {
		Object interest = "";
		if (!empty(u.get("interest"))) {
			List<Object> l = new ArrayList<>();
			for (String code : u.get("interest").split(","))
				l.add(obj("id", code));
			interest = l;
		}
		return obj("id", u.get("id"), "nick", u.get("nick"), "firstName", u.get("firstName"), "lastName", u.get("lastName"),
				"email", u.get("email"), "dateOfBirth", u.get("dateOfBirth"),
				"isSubscribedToNewsletter", u.get("isSubscribedToNewsletter"), "imageUrl", u.get("imageUrl"), "interest", interest);
	}

	private Map<String, String> byField(String field, String value, boolean ignoreCase) {
		for (Map<String, String> u : users.values())
			if (!empty(value) && (ignoreCase ? value.equalsIgnoreCase(u.get(field)) : value.equals(u.get(field))))
				return u;
		return null;
	}

	private Reply login(Map<String, String> q) {
		if (empty(q.get("nick")) || empty(q.get("password")))
			return status(202);
		Map<String, String> u = byField("nick", q.get("nick"), true);
		if (u == null || !u.get("password").equals(q.get("password")))
			return status(201);
		return json(obj("status", 100, "user", userJson(u)));
	}

	private Map<String, String> communityUser(String id, String type) {
		for (Map<String, String> u : users.values())
			if (!empty(id) && id.equals(u.get("comId")) && String.valueOf(type).equals(u.get("comType")))
				return u;
		return null;
	}

	private Reply communityLogin(Map<String, String> q) {
		Map<String, String> u = communityUser(q.get("id"), q.get("type"));
		return u == null ? status(201) : json(obj("status", 100, "user", userJson(u)));
	}

	/** 202 missing data, 201 passwords differ, 203 nick (or community account) taken, 204 e-mail taken */
	private Reply registration(Map<String, String> q) {
		boolean community = !empty(q.get("id")) && !empty(q.get("type")) && !"0".equals(q.get("type"));
		for (String f : new String[] { "firstName", "lastName", "email", "dateOfBirth" })
			if (empty(q.get(f)))
				return status(202);
		if (!community && (empty(q.get("nick")) || empty(q.get("password"))))
			return status(202);
		if (!q.getOrDefault("password", "").equals(q.getOrDefault("confirmPassword", "")))
			return status(201);
		if (byField("nick", q.get("nick"), true) != null || (community && communityUser(q.get("id"), q.get("type")) != null))
			return status(203);
		if (byField("email", q.get("email"), true) != null)
			return status(204);
		Map<String, String> u = new LinkedHashMap<>();
		u.put("id", String.valueOf(nextUserId++));
		u.put("nick", q.getOrDefault("nick", ""));
		u.put("password", q.getOrDefault("password", ""));
		u.put("gender", q.getOrDefault("gender", ""));
		u.put("firstName", q.get("firstName"));
		u.put("lastName", q.get("lastName"));
		u.put("email", q.get("email"));
		u.put("dateOfBirth", q.get("dateOfBirth"));
		u.put("isSubscribedToNewsletter", "1".equals(q.get("isSubscribeToNewsletter")) ? "1" : "0");
		u.put("imageUrl", "");
		u.put("interest", q.getOrDefault("interest", ""));
		u.put("comId", community ? q.get("id") : "");
		u.put("comType", community ? q.get("type") : "0");
		users.put(u.get("id"), u);
		wishlists.put(u.get("id"), new ArrayList<>());
		return json(obj("status", 100, "userId", u.get("id")));
	}

	/** 203 no such user, 202 missing data, 201 passwords differ, 204 e-mail taken by another user */
	private Reply dataModification(Map<String, String> q) {
		Map<String, String> u = users.get(q.getOrDefault("id", ""));
		if (u == null)
			return status(203);
		for (String f : new String[] { "firstName", "lastName", "email" })
			if (empty(q.get(f)))
				return status(202);
		boolean newPassword = !empty(q.get("password")) || !empty(q.get("confirmPassword"));
		if (newPassword && !q.getOrDefault("password", "").equals(q.getOrDefault("confirmPassword", "")))
			return status(201);
		Map<String, String> other = byField("email", q.get("email"), true);
		if (other != null && other != u)
			return status(204);
		u.put("firstName", q.get("firstName"));
		u.put("lastName", q.get("lastName"));
		u.put("email", q.get("email"));
		if (newPassword)
			u.put("password", q.get("password"));
		u.put("interest", q.getOrDefault("interest", ""));
		return status(100);
	}

	private String storeUpload(String cmd, Map<String, Packs.Part> parts) {
		Packs.Part img = parts.get("image");
		String file = "uploads/" + (uploads.size() + 1) + "-" + (img.filename == null ? "image.jpg" : img.filename.replaceAll("[^A-Za-z0-9._-]", "_"));
		uploadFiles.put(file, img.data);
		Map<String, Object> rec = new LinkedHashMap<>();
		rec.put("cmd", cmd);
		for (Map.Entry<String, Packs.Part> p : parts.entrySet())
			if (p.getValue().filename == null)
				rec.put(p.getKey(), p.getValue().text());
		rec.put("fileName", img.filename);
		rec.put("size", img.data.length);
		rec.put("url", base + file);
		rec.put("data", img.data);
		uploads.add(rec);
		return base + file;
	}

	private Reply uploadImage(Map<String, Packs.Part> parts) {
		Map<String, String> u = parts.containsKey("userId") ? users.get(parts.get("userId").text()) : null;
		if (u == null)
			return status("203");
		if (!parts.containsKey("image") || parts.get("image").data.length == 0)
			return status("202");
		u.put("imageUrl", storeUpload("uploadImage", parts));
		return json(obj("status", "100", "imageUrl", u.get("imageUrl")));
	}

	private Map<String, Object> wishItem(int id, Map<String, Object> from) {
		Map<String, Object> w = new LinkedHashMap<>();
		w.put("id", id);
		w.put("imageUrl", from.get("imageUrl"));
		w.put("name", from.get("name"));
		w.put("shop", ((Number) from.get("shop")).intValue());
		if (from.get("itemId") != null)
			w.put("itemId", from.get("itemId"));
		if (from.get("price") != null)
			w.put("price", from.get("price"));
		return w;
	}

	private Reply getWishlist(Map<String, String> q) {
		List<Map<String, Object>> l = wishlists.get(q.getOrDefault("userId", ""));
		return l == null ? json(obj("status", 203, "items", new ArrayList<>())) : json(obj("status", 100, "items", l));
	}

	/** 203 no such user, 202 no such item, 201 already on the list */
	private Reply addItemToWishlist(Map<String, String> q) {
		List<Map<String, Object>> l = wishlists.get(q.getOrDefault("userId", ""));
		if (l == null)
			return status(203);
		Map<String, Object> item = findFashionItem(q.getOrDefault("itemId", ""));
		if (item == null)
			return status(202);
		for (Map<String, Object> w : l)
			if (item.get("id").equals(w.get("itemId")))
				return status(201);
		l.add(wishItem(nextWishId++, obj("imageUrl", item.get("thumbnailUrl"), "name", item.get("name"),
				"shop", Integer.parseInt((String) item.get("shop_id")), "itemId", item.get("id"))));
		return status(100);
	}

	/** 203 no such user, 201 not on the list */
	private Reply removeItemFromWishlist(Map<String, String> q) {
		List<Map<String, Object>> l = wishlists.get(q.getOrDefault("userId", ""));
		if (l == null)
			return status(203);
		return l.removeIf(w -> String.valueOf(w.get("id")).equals(q.get("wishlistId"))) ? status(100) : status(201);
	}

	/** "203" no such user (also "null"), "202" missing name, photo or an unknown shop */
	private Reply addOwnItemToWishlist(Map<String, Packs.Part> parts) {
		List<Map<String, Object>> l = parts.containsKey("userId") ? wishlists.get(parts.get("userId").text()) : null;
		if (l == null)
			return status("203");
		String name = parts.containsKey("name") ? parts.get("name").text() : "";
		String shopId = parts.containsKey("shopId") ? parts.get("shopId").text() : "";
		if (empty(name) || !shopId.matches("\\d+") || shopById(shopId) == null || !parts.containsKey("image")
				|| parts.get("image").data.length == 0)
			return status("202");
		String url = storeUpload("AddOwnItemToWishlist", parts);
		l.add(wishItem(nextWishId++, obj("imageUrl", url, "name", name, "shop", Integer.parseInt(shopId),
				"price", parts.containsKey("price") ? parts.get("price").text() : null)));
		return status("100");
	}

	/** 202 without a usable e-mail; a known address is not stored twice; a user with that e-mail becomes subscribed */
	private Reply subscribe(Map<String, String> q) {
		String email = q.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+"))
			return status(202);
		boolean known = false;
		for (Map<String, String> s : subscriptions)
			known |= s.get("email").equalsIgnoreCase(email);
		if (!known) {
			Map<String, String> s = new LinkedHashMap<>();
			s.put("name", q.getOrDefault("name", ""));
			s.put("email", email);
			subscriptions.add(s);
		}
		Map<String, String> u = byField("email", email, true);
		if (u != null)
			u.put("isSubscribedToNewsletter", "1");
		return status(100);
	}

	/** the page the wish list's share link opens: the list of the user whose sha256(id + nick) is the hash */
	private synchronized Reply sharedWishlist(String hash) {
		for (Map<String, String> u : users.values()) {
			if (!sha256(u.get("id") + u.get("nick")).equals(hash))
				continue;
			StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body><h1>" + u.get("firstName") + " kedvencei</h1><ul>");
			for (Map<String, Object> w : wishlists.get(u.get("id")))
				b.append("<li>").append(w.get("name")).append("</li>");
			return text(200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString());
		}
		return text(404, "text/plain", "no such wish list");
	}

	private static String sha256(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
