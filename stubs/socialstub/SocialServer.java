/*
 * Stand-in for the two remote servers the library calls: the Facebook Graph API
 * (graph.facebook.com) and the Twitter 1.1 REST API (api.twitter.com). Not the real services: it
 * keeps users, friends, places, events, posts and tweets in memory, loaded from the JSON data file
 * named by its first argument, answers only the calls that SocialUtil and socialauth make, and
 * computes every answer from that state. HTTPS on 127.0.0.1:443 (its key from the JVM's
 * javax.net.ssl.keyStore), HTTP on 127.0.0.1:80; the hosts reach it through jdk.net.hosts.file.
 * With a class name after the data file, it runs that class's main and then stops.
 */
package socialstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SocialServer implements HttpHandler {

	private static final String GRAPH = "https://graph.facebook.com/";
	private static final Pattern FQL = Pattern.compile("select eid from event_member where\\s+uid in \\(select page_id"
			+ " from place where distance\\(latitude, longitude, \"(-?[\\d.]+)\", \"(-?[\\d.]+)\"\\) < ([\\d.]+)\\)",
			Pattern.CASE_INSENSITIVE);

	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> places = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> events = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> tweets = new LinkedHashMap<String, JSONObject>();
	private int sequence = 1000;
	private HttpServer http;
	private HttpsServer https;

	/** A refused request: its status and body. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	/** What a request carries: its path, parameters from the query and body, an uploaded file. */
	private static class Request {
		String method;
		String path;
		Map<String, String> params = new LinkedHashMap<String, String>();
		String fileName;
		int fileSize;
	}

	public SocialServer(String dataFile) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		load(data, "users", users);
		load(data, "apps", apps);
		load(data, "places", places);
		load(data, "events", events);
		load(data, "posts", posts);
		load(data, "tweets", tweets);
	}

	private static void load(JSONObject data, String name, Map<String, JSONObject> into) {
		JSONArray array = data.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++)
			into.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
	}

	public static SocialServer start(String dataFile) throws Exception {
		SocialServer server = new SocialServer(dataFile);
		server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer s : Arrays.asList(server.https, server.http)) {
			s.createContext("/", server);
			s.start();
		}
		return server;
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		SocialServer server = start(args[0]);
		System.out.println("Stand-in serving " + args[0] + " on 127.0.0.1:443 and 127.0.0.1:80");
		if (args.length > 1) {
			try {
				Class.forName(args[1]).getMethod("main", String[].class)
						.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
			} finally {
				server.stop();
			}
		}
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Request request = read(exchange);
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
			body = host.startsWith("api.twitter.com") ? twitter(request) : facebook(request);
		} catch (Refusal e) {
			status = e.status;
			body = e.getMessage();
		} catch (RuntimeException e) {
			status = 500;
			body = new JSONObject().put("error", String.valueOf(e)).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("access_token=") ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			buffer.write(chunk, 0, n);
		String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
		else
			parseForm(body, request.params);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the oauth_token value is read from the Authorization header and the OAuth 1
		// signature is never checked, unlike Twitter, which rejects a request whose signature does
		// not verify.
		Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(authorization));
		if (token.find())
			request.params.put("oauth_token", URLDecoder.decode(token.group(1), "UTF-8"));
		return request;
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Fields go into the parameters; a part with a filename is the uploaded file. */
	private static void parseMultipart(String body, String boundary, Request request) {
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				request.fileName = file.group(1);
				request.fileSize = content.length();
			} else if (name.find()) {
				request.params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	// ---- Facebook Graph API

	private String facebook(Request r) throws Refusal, IOException {
		List<String> path = new ArrayList<String>(Arrays.asList(r.path.substring(1).split("/")));
		if (path.get(0).matches("v\\d+\\.\\d+"))
			path.remove(0);
		if (path.equals(Arrays.asList("oauth", "access_token")))
			return appToken(r);
		JSONObject me = user("facebook_token", r.params.get("access_token"));
		if (me == null)
			throw new Refusal(400, facebookError("Invalid OAuth access token.", 190));
		String id = "me".equals(path.get(0)) ? me.getString("id") : path.get(0);
		String edge = path.size() > 1 ? path.get(1) : "";
		String call = r.method + " " + edge;
		if ("search".equals(id))
			return search(r);
		if ("fql".equals(id))
			return fql(r);
		if (call.equals("GET ")) {
			if (posts.containsKey(id))
				return post(posts.get(id)).toString();
			if (users.containsKey(id))
				return profile(users.get(id)).toString();
			throw new Refusal(404, facebookError("Unsupported get request.", 100));
		}
		if (call.equals("GET feed") || call.equals("GET home")) {
			List<String> owners = new ArrayList<String>(Collections.singletonList(id));
			if (edge.equals("home"))
				owners.addAll(list(users.get(id), "friends"));
			List<JSONObject> feed = new ArrayList<JSONObject>();
			for (JSONObject p : newestFirst(posts.values(), "updated_time"))
				if (owners.contains(p.getString("to")))
					feed.add(post(p));
			return page(feed, r);
		}
		if (call.equals("POST feed") || call.equals("POST questions") || call.equals("POST photos")) {
			JSONObject p = new JSONObject().put("id", id + "_" + (++sequence)).put("from", me.getString("id")).put("to", id);
			p.put("updated_time", format("yyyy-MM-dd'T'HH:mm:ssZ", new Date()));
			if (edge.equals("feed"))
				p.put("type", "status").put("message", required(r, "message"));
			else if (edge.equals("questions"))
				p.put("type", "question").put("message", required(r, "question"));
			else {
				if (r.fileName == null)
					throw new Refusal(400, facebookError("(#324) Requires upload file", 324));
				String url = GRAPH + p.getString("id") + "/";
				p.put("type", "photo").put("message", r.params.get("name")).put("name", r.params.get("name"))
						.put("source", url + r.fileName).put("picture", url + "s_" + r.fileName)
						.put("link", url + "?size=" + r.fileSize);
			}
			posts.put(p.getString("id"), p);
			return new JSONObject().put("id", p.getString("id")).toString();
		}
		if (call.equals("POST comments")) {
			JSONObject comment = new JSONObject().put("id", id + "_" + (++sequence)).put("from", me.getString("id"))
					.put("message", required(r, "message"));
			object(posts, id).append("comments", comment);
			return new JSONObject().put("id", comment.getString("id")).toString();
		}
		if (edge.equals("likes")) {
			List<String> likes = list(object(posts, id), "likes");
			if (r.method.equals("GET"))
				return page(people(likes, null), r);
			likes.remove(me.getString("id"));
			if (r.method.equals("POST"))
				likes.add(me.getString("id"));
			posts.get(id).put("likes", likes);
			return "true";
		}
		if (call.equals("GET events")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject e : events.values()) {
				JSONObject invitees = e.getJSONObject("invitees");
				if (invitees.has(id) || id.equals(e.getString("place")))
					found.add(new JSONObject().put("id", e.getString("id")).put("name", e.getString("name"))
							.put("location", places.get(e.getString("place")).getString("name"))
							.put("start_time", e.getString("start_time")).put("end_time", e.optString("end_time", null))
							.put("rsvp_status", invitees.optString(id, invitees.optString(me.getString("id"), "not_replied"))));
			}
			return page(found, r);
		}
		if (edge.equals("attending")) {
			JSONObject invitees = object(events, id).getJSONObject("invitees");
			if (r.method.equals("POST")) {
				invitees.put(me.getString("id"), "attending");
				return "true";
			}
			List<String> attending = new ArrayList<String>();
			for (String user : invitees.keySet())
				if ("attending".equals(invitees.getString(user)))
					attending.add(user);
			Collections.sort(attending);
			return page(people(attending, "attending"), r);
		}
		if (call.equals("GET friends"))
			return page(people(list(users.get(id), "friends"), null), r);
		throw new Refusal(400, facebookError("Unknown path components: /" + edge, 2500));
	}

	private String appToken(Request r) throws Refusal {
		JSONObject app = apps.get(String.valueOf(r.params.get("client_id")));
		if (app == null || !app.getString("secret").equals(r.params.get("client_secret"))
				|| !"client_credentials".equals(r.params.get("grant_type")))
			throw new Refusal(400, facebookError("Error validating client secret.", 1));
		return "access_token=" + app.getString("id") + "|" + app.getString("secret");
	}

	private String search(Request r) throws Refusal, IOException {
		String type = String.valueOf(r.params.get("type"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (type.equals("place")) {
			String[] center = required(r, "center").split(",");
			final double latitude = Double.parseDouble(center[0]), longitude = Double.parseDouble(center[1]);
			double distance = Double.parseDouble(r.params.containsKey("distance") ? r.params.get("distance") : "1000");
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject p : places.values())
				if (metres(p, latitude, longitude) <= distance)
					near.add(p);
			Collections.sort(near, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(metres(a, latitude, longitude), metres(b, latitude, longitude));
				}
			});
			for (JSONObject p : near)
				found.add(place(p));
		} else if (type.equals("post") || type.equals("checkin")) {
			String query = required(r, "q").toLowerCase(Locale.ENGLISH);
			for (JSONObject p : newestFirst(posts.values(), "updated_time"))
				if (p.optString("message").toLowerCase(Locale.ENGLISH).contains(query)
						&& (type.equals("post") || type.equals(p.getString("type"))))
					found.add(post(p));
		} else {
			throw new Refusal(400, facebookError("(#100) Unsupported search type", 100));
		}
		return page(found, r);
	}

	private String fql(Request r) throws Refusal {
		// Only this one query shape is answered, and any other FQL text is refused as a parser
		// error, whereas Facebook's FQL accepted general queries.
		Matcher m = FQL.matcher(String.valueOf(r.params.get("q")).trim());
		if (!m.matches())
			throw new Refusal(400, facebookError("(#601) Parser error: unexpected query", 601));
		double latitude = Double.parseDouble(m.group(1)), longitude = Double.parseDouble(m.group(2));
		double distance = Double.parseDouble(m.group(3));
		JSONArray found = new JSONArray();
		for (JSONObject e : events.values())
			if (metres(places.get(e.getString("place")), latitude, longitude) < distance)
				found.put(new JSONObject().put("eid", e.getString("id")));
		return new JSONObject().put("data", found).toString();
	}

	/** One page of items by limit and offset, with next and previous links while there are more. */
	private String page(List<JSONObject> items, Request r) throws IOException {
		int limit = Integer.parseInt(r.params.containsKey("limit") ? r.params.get("limit") : "25");
		int offset = Integer.parseInt(r.params.containsKey("offset") ? r.params.get("offset") : "0");
		StringBuilder link = new StringBuilder(GRAPH).append(r.path.substring(1)).append('?');
		for (Map.Entry<String, String> param : r.params.entrySet())
			if (!Arrays.asList("access_token", "limit", "offset").contains(param.getKey()))
				link.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
		link.append("limit=").append(limit).append("&offset=");
		JSONObject paging = new JSONObject();
		if (offset + limit < items.size())
			paging.put("next", link.toString() + (offset + limit));
		if (offset > 0)
			paging.put("previous", link.toString() + Math.max(0, offset - limit));
		List<JSONObject> shown = items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size()));
		return new JSONObject().put("data", new JSONArray(shown)).put("paging", paging).toString();
	}

	private JSONObject post(JSONObject p) {
		JSONObject out = new JSONObject(p, new String[] { "id", "type", "message", "name", "link", "picture", "source",
				"updated_time" });
		out.put("from", person(p.getString("from")));
		List<String> likes = list(p, "likes");
		out.put("likes", new JSONObject().put("data", new JSONArray(people(likes, null))).put("count", likes.size()));
		JSONArray comments = new JSONArray();
		JSONArray stored = p.optJSONArray("comments");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			JSONObject c = stored.getJSONObject(i);
			comments.put(new JSONObject(c, new String[] { "id", "message" }).put("from", person(c.getString("from"))));
		}
		out.put("comments", new JSONObject().put("data", comments));
		out.put("shares", new JSONObject().put("count", p.optInt("shares")));
		if (p.has("place"))
			out.put("place", place(places.get(p.getString("place"))));
		return out;
	}

	private JSONObject place(JSONObject p) {
		return new JSONObject(p, new String[] { "id", "name", "category" }).put("location",
				new JSONObject(p, new String[] { "street", "city", "country", "zip", "latitude", "longitude" }));
	}

	private JSONObject profile(JSONObject user) {
		String[] names = user.getString("name").split(" ", 2);
		return person(user.getString("id")).put("first_name", names[0]).put("last_name", names[names.length - 1]);
	}

	private JSONObject person(String id) {
		return new JSONObject().put("id", id).put("name", users.get(id).getString("name"));
	}

	private List<JSONObject> people(List<String> ids, String rsvp) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String id : ids)
			out.add(person(id).putOpt("rsvp_status", rsvp));
		return out;
	}

	private static String facebookError(String message, int code) {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException")
				.put("code", code)).toString();
	}

	// ---- Twitter 1.1 REST API

	private String twitter(Request r) throws Refusal {
		JSONObject me = user("twitter_token", r.params.get("oauth_token"));
		if (me == null)
			throw new Refusal(401, twitterError(89, "Invalid or expired token."));
		String call = r.method + " " + r.path.replaceFirst("^/1\\.1/", "");
		boolean entities = !"false".equals(r.params.get("include_entities"));
		JSONArray found = new JSONArray();
		if (call.equals("POST statuses/update.json")) {
			String text = required(r, "status");
			for (JSONObject t : tweets.values())
				if (t.getString("user").equals(me.getString("id")) && t.getString("text").equals(text))
					throw new Refusal(403, twitterError(187, "Status is a duplicate."));
			// A new tweet's id is the highest stored id plus one, unlike Twitter's large
			// time-based ids.
			long id = 0;
			for (String known : tweets.keySet())
				id = Math.max(id, Long.parseLong(known));
			JSONObject t = new JSONObject().put("id", String.valueOf(id + 1)).put("user", me.getString("id"))
					.put("text", text).put("created_at", format("EEE MMM dd HH:mm:ss Z yyyy", new Date()))
					.putOpt("in_reply_to_status_id", r.params.get("in_reply_to_status_id"));
			tweets.put(t.getString("id"), t);
			return tweet(t, me, true).toString();
		}
		if (call.equals("POST favorites/create.json") || call.equals("POST favorites/destroy.json")) {
			JSONObject t = tweets.get(String.valueOf(r.params.get("id")));
			if (t == null)
				throw new Refusal(404, twitterError(144, "No status found with that ID."));
			List<String> favorites = list(t, "favorited_by");
			// Favoriting a tweet the user already favorited simply succeeds here, whereas Twitter
			// answers with an error.
			favorites.remove(me.getString("id"));
			if (call.endsWith("create.json"))
				favorites.add(me.getString("id"));
			t.put("favorited_by", favorites);
			return tweet(t, me, entities).toString();
		}
		List<String> authors = new ArrayList<String>();
		if (call.equals("GET statuses/user_timeline.json")) {
			authors.add(r.params.containsKey("user_id") ? r.params.get("user_id") : me.getString("id"));
		} else if (call.equals("GET statuses/home_timeline.json")) {
			authors.add(me.getString("id"));
			authors.addAll(list(me, "follows"));
		} else if (!call.equals("GET statuses/mentions_timeline.json") && !call.equals("GET search/tweets.json")) {
			throw new Refusal(404, twitterError(34, "Sorry, that page does not exist."));
		}
		String mention = "@" + me.getString("screen_name").toLowerCase(Locale.ENGLISH);
		String query = String.valueOf(r.params.get("q")).toLowerCase(Locale.ENGLISH);
		for (JSONObject t : newestFirst(tweets.values(), "id")) {
			String text = t.getString("text").toLowerCase(Locale.ENGLISH);
			if (call.contains("mentions") ? text.contains(mention)
					: call.contains("search") ? text.contains(query) : authors.contains(t.getString("user")))
				found.put(tweet(t, me, entities));
		}
		// The search answer holds only statuses, without the search_metadata object that Twitter
		// adds.
		return call.contains("search") ? new JSONObject().put("statuses", found).toString() : found.toString();
	}

	/** A tweet as the API gives it, its entities found in its text and its media. */
	private JSONObject tweet(JSONObject t, JSONObject me, boolean entities) {
		JSONObject user = users.get(t.getString("user"));
		List<String> favorites = list(t, "favorited_by");
		JSONObject out = new JSONObject().put("id", Long.parseLong(t.getString("id"))).put("id_str", t.getString("id"))
				.put("text", t.getString("text")).put("created_at", t.getString("created_at"))
				.put("user", new JSONObject().put("id", Long.parseLong(user.getString("id"))).put("id_str", user.getString("id"))
						.put("screen_name", user.getString("screen_name")).put("name", user.getString("name")))
				.put("favorite_count", favorites.size()).put("favorited", favorites.contains(me.getString("id")))
				.put("retweet_count", t.optInt("retweet_count")).put("in_reply_to_status_id_str", t.opt("in_reply_to_status_id"));
		if (!entities)
			return out;
		JSONObject found = new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray())
				.put("user_mentions", new JSONArray());
		// url is the link exactly as written in the text, whereas Twitter gives a t.co link in url
		// and the original in expanded_url.
		Matcher m = Pattern.compile("#(\\w+)|(https?://(\\S+))|@(\\w+)").matcher(t.getString("text"));
		while (m.find()) {
			if (m.group(1) != null)
				found.append("hashtags", new JSONObject().put("text", m.group(1)));
			else if (m.group(2) != null)
				found.append("urls", new JSONObject().put("url", m.group(2)).put("display_url", m.group(3)));
			else
				for (JSONObject u : users.values())
					if (u.getString("screen_name").equalsIgnoreCase(m.group(4)))
						found.append("user_mentions", new JSONObject().put("screen_name", u.getString("screen_name"))
								.put("id_str", u.getString("id")));
		}
		JSONArray media = t.optJSONArray("media");
		for (int i = 0; media != null && i < media.length(); i++)
			found.append("media", new JSONObject(media.getJSONObject(i), new String[] { "media_url", "display_url" })
					.put("type", "photo"));
		return out.put("entities", found);
	}

	private static String twitterError(int code, String message) {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
				.put("message", message))).toString();
	}

	// ---- shared

	/** The user whose token of that kind is given, or null. */
	private JSONObject user(String kind, String token) {
		for (JSONObject user : users.values())
			if (user.getString(kind).equals(token))
				return user;
		return null;
	}

	private static String required(Request r, String name) throws Refusal {
		String value = r.params.get(name);
		if (value == null || value.isEmpty())
			throw new Refusal(400, facebookError("(#100) Missing parameter: " + name, 100));
		return value;
	}

	private static JSONObject object(Map<String, JSONObject> from, String id) throws Refusal {
		if (!from.containsKey(id))
			throw new Refusal(404, facebookError("Unsupported request: no object " + id, 100));
		return from.get(id);
	}

	private static List<String> list(JSONObject o, String name) {
		List<String> out = new ArrayList<String>();
		JSONArray array = o.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++)
			out.add(array.getString(i));
		return out;
	}

	/** Newest first by the given field (ids and ISO times sort as text), the latest added first among equals. */
	private static List<JSONObject> newestFirst(Iterable<JSONObject> items, final String field) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject item : items)
			out.add(0, item);
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				String x = a.getString(field), y = b.getString(field);
				return x.length() != y.length() ? y.length() - x.length() : y.compareTo(x);
			}
		});
		return out;
	}

	/** Great-circle distance in metres from a place to a point. */
	private static double metres(JSONObject place, double latitude, double longitude) {
		double p1 = Math.toRadians(place.getDouble("latitude")), p2 = Math.toRadians(latitude);
		double dp = p2 - p1, dl = Math.toRadians(longitude - place.getDouble("longitude"));
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
