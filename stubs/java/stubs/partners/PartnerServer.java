/*
 * STAND-IN, not the real systems: one small HTTP server on this machine that answers for the partner
 * systems the program calls (Mandrill and SendGrid mail APIs, Porch, ADS, NXTInspekt report upload,
 * PriorityLab and its appointment proxy, RequestBuilder, OCC, openexchangerates, Google geocoding and
 * distance, the recall-check sites, the BAM time clock and dashboard, HomeVerified, Full Concierge's CRM).
 * Each partner lives under its own first path
 * segment; point the program's setting at it, e.g. -Dporch.url=http://127.0.0.1:8089/porch.
 * It keeps what it receives and answers from what it keeps (ids for what was created, stored records
 * for lookups, rates and zip codes from its tables). GET /_received?path=/porch lists what arrived.
 * Start: see README.md ("Partner stand-ins").
 */
package stubs.partners;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.rws.common.util.MapUtility;

public class PartnerServer {

	/** One request as it arrived. */
	public static class Received {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final Map<String, String> headers;
		public final byte[] body;

		Received(String method, String path, Map<String, String> params, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.headers = headers;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public JsonElement json() {
			return JsonParser.parseString(text());
		}
	}

	private static class Answer {
		final int status;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static final String REGISTERED_MESSAGE = "This serial number has already been registered";
	private static final Gson GSON = new Gson();

	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(1000);
	private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	/** Everything the partners keep, by partner and key. */
	private final Map<String, Map<String, JsonObject>> records = new ConcurrentHashMap<>();
	/** Exchange rates against USD, by currency. */
	private final Map<String, Double> rates = new ConcurrentHashMap<>();
	/** zip code -> {lat, lng, city, county, state}. */
	private final Map<String, JsonObject> zips = new ConcurrentHashMap<>();
	/** "MODEL|SERIAL" -> "affected" or "registered". */
	private final Map<String, String> recalls = new ConcurrentHashMap<>();

	public PartnerServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		rates.put("USD", 1.0);
		rates.put("CAD", 1.36);
		rates.put("EUR", 0.92);
		rates.put("GBP", 0.79);
		rates.put("AUD", 1.52);
		rates.put("MXN", 17.05);
		putZip("10001", 40.7506, -73.9972, "New York", "New York County", "NY");
		putZip("60601", 41.8858, -87.6181, "Chicago", "Cook County", "IL");
		putZip("30301", 33.7490, -84.3880, "Atlanta", "Fulton County", "GA");
		putZip("75201", 32.7876, -96.7994, "Dallas", "Dallas County", "TX");
		putZip("94105", 37.7898, -122.3942, "San Francisco", "San Francisco County", "CA");
		putZip("98101", 47.6114, -122.3305, "Seattle", "King County", "WA");
		putZip("02108", 42.3588, -71.0707, "Boston", "Suffolk County", "MA");
		putZip("33101", 25.7791, -80.1978, "Miami", "Miami-Dade County", "FL");
	}

	public static void main(String... args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		PartnerServer partners = new PartnerServer(port).start();
		System.out.println("Partner stand-in on http://127.0.0.1:" + partners.port() + "/<partner>");
		if (args.length > 1) {
			PartnerFtpServer ftp = new PartnerFtpServer(Integer.parseInt(args[1]), new java.io.File(args.length > 2 ? args[2] : "target/ftp"));
			ftp.start();
			System.out.println("FTP stand-in on 127.0.0.1:" + ftp.port());
		}
	}

	public PartnerServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Base address of one partner, the value for its setting. */
	public String url(String partner) {
		return "http://127.0.0.1:" + port() + "/" + partner;
	}

	/** The requests that arrived on paths starting with the prefix, oldest first. */
	public List<Received> received(String pathPrefix) {
		List<Received> list = new ArrayList<>();
		synchronized (received) {
			for (Received r : received) {
				if (r.path.startsWith(pathPrefix)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/** A record a partner keeps (e.g. "porch.events", property id), or null. */
	public JsonObject record(String table, String key) {
		return table(table).get(key);
	}

	public void putRecord(String table, String key, JsonObject value) {
		table(table).put(key, value);
	}

	public void putRate(String currency, double rate) {
		rates.put(currency, rate);
	}

	public void putZip(String zip, double lat, double lng, String city, String county, String state) {
		JsonObject z = new JsonObject();
		z.addProperty("lat", lat);
		z.addProperty("lng", lng);
		z.addProperty("city", city);
		z.addProperty("county", county);
		z.addProperty("state", state);
		zips.put(zip, z);
	}

	/** Marks a model and serial as recalled ("affected") or as already registered ("registered"). */
	public void putRecall(String model, String serial, String status) {
		recalls.put(model.toUpperCase() + "|" + serial.toUpperCase(), status);
	}

	private Map<String, JsonObject> table(String name) {
		return records.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
	}

	private String nextId() {
		return Long.toString(ids.incrementAndGet());
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer answer;
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			}
			Map<String, String> headers = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
			Received r = new Received(ex.getRequestMethod(), path, params, headers, body);
			if (!path.startsWith("/_")) {
				received.add(r);
			}
			answer = route(r);
		} catch (RuntimeException e) {
			answer = new Answer(400, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
		}
		byte[] out = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
		answer.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
		if (answer.body != null && (answer.body.startsWith("{") || answer.body.startsWith("[{"))) {
			ex.getResponseHeaders().add("Content-type", "application/json");
		}
		ex.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Answer route(Received r) {
		String[] seg = r.path.substring(1).split("/", 2);
		String rest = seg.length > 1 ? "/" + seg[1] : "/";
		switch (seg[0]) {
		case "_received": return listReceived(r.params.get("path"));
		case "mandrill": return mandrill(r, rest);
		case "sendgrid": return sendGrid(r, rest);
		case "porch": return porch(r, rest);
		case "ads": return ads(r, rest);
		case "nxtinspekt": return nxtInspekt(r, rest);
		case "prioritylab": return priorityLab(r, rest);
		case "partnerlab": return partnerLab(r);
		case "requestbuilder": return requestBuilder(r, rest);
		case "occ": return occ(r, rest);
		case "openexchangerates": return exchangeRates(r, rest);
		case "google": return google(r, rest);
		case "recallrtr": return recallRtr(r);
		case "samsung": return samsungRecall(r);
		case "recalls": return seedRecall(r);
		case "timeclock": return timeClock(r);
		case "bam": return bamDashboard(r, rest);
		case "homeverified": return homeVerified(r, rest);
		case "fullconcierge": return fullConcierge(r, rest);
		default: return new Answer(404, "{\"error\":\"no partner at " + r.path + "\"}");
		}
	}

	private Answer listReceived(String prefix) {
		JsonArray list = new JsonArray();
		for (Received r : received(prefix == null ? "/" : prefix)) {
			JsonObject o = new JsonObject();
			o.addProperty("method", r.method);
			o.addProperty("path", r.path);
			o.add("params", GSON.toJsonTree(r.params));
			o.addProperty("body", r.text());
			list.add(o);
		}
		return new Answer(200, list.toString());
	}

	// ---- Mandrill: messages/send.json, senders/domains.json, senders/check-domain.json; _webhook posts reject events

	private Answer mandrill(Received r, String rest) {
		if (rest.equals("/_webhook")) {
			return mandrillWebhook(r.params.get("url"));
		}
		JsonObject req = r.json().getAsJsonObject();
		String key = str(req, "key");
		// Any non-empty key passes here, while Mandrill checks the key against an account and
		// refuses one it did not issue.
		if (key == null || key.isEmpty()) {
			return new Answer(500, "{\"status\":\"error\",\"code\":-1,\"name\":\"Invalid_Key\",\"message\":\"Invalid API key\"}");
		}
		if (rest.endsWith("/messages/send.json")) {
			JsonObject msg = req.getAsJsonObject("message");
			String from = str(msg, "from_email");
			if (from != null && from.contains("@")) {
				addDomain(key, from.substring(from.indexOf('@') + 1));
			}
			JsonArray results = new JsonArray();
			for (JsonElement to : msg.getAsJsonArray("to")) {
				String email = str(to.getAsJsonObject(), "email");
				boolean valid = email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
				String id = nextId();
				JsonObject result = new JsonObject();
				result.addProperty("email", email);
				result.addProperty("status", valid ? "sent" : "rejected");
				result.addProperty("_id", id);
				if (!valid) {
					result.addProperty("reject_reason", "invalid");
				}
				JsonObject kept = result.deepCopy();
				kept.addProperty("subject", str(msg, "subject"));
				kept.addProperty("from_email", from);
				table("mandrill.messages").put(id, kept);
				results.add(result);
			}
			return new Answer(200, results.toString());
		}
		if (rest.endsWith("/senders/check-domain.json")) {
			return new Answer(200, addDomain(key, str(req, "domain")).toString());
		}
		if (rest.endsWith("/senders/domains.json")) {
			JsonArray domains = new JsonArray();
			table("mandrill.domains").values().stream().filter(d -> key.equals(str(d, "key")))
					.forEach(d -> { JsonObject c = d.deepCopy(); c.remove("key"); domains.add(c); });
			return new Answer(200, domains.toString());
		}
		return new Answer(500, "{\"status\":\"error\",\"code\":-1,\"name\":\"Unknown_Method\",\"message\":\"" + rest + "\"}");
	}

	private JsonObject addDomain(String key, String domain) {
		JsonObject d = new JsonObject();
		d.addProperty("key", key);
		d.addProperty("domain", domain);
		d.addProperty("valid_signing", true);
		table("mandrill.domains").putIfAbsent(key + "|" + domain, d);
		JsonObject c = d.deepCopy();
		c.remove("key");
		return c;
	}

	/** Posts one "reject" event per rejected message to the program's webhook, as Mandrill does. */
	private Answer mandrillWebhook(String url) {
		JsonArray events = new JsonArray();
		for (JsonObject m : table("mandrill.messages").values()) {
			if ("rejected".equals(str(m, "status"))) {
				JsonObject msg = new JsonObject();
				msg.addProperty("email", str(m, "email"));
				msg.addProperty("subject", str(m, "subject"));
				msg.addProperty("sender", str(m, "from_email"));
				msg.addProperty("state", "rejected");
				JsonObject event = new JsonObject();
				event.addProperty("event", "reject");
				event.addProperty("ts", System.currentTimeMillis() / 1000);
				event.add("msg", msg);
				events.add(event);
			}
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(("mandrill_events=" + URLEncoder.encode(events.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			return new Answer(status, new String(readAll(status < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new Answer(502, "{\"error\":\"" + e + "\"}");
		}
	}

	// ---- SendGrid v3: POST /mail/send with a bearer key, 202 + X-Message-Id

	private Answer sendGrid(Received r, String rest) {
		String auth = r.headers.get("authorization");
		// Any non-blank bearer value other than the text "null" passes, while SendGrid refuses a
		// key that its accounts did not issue.
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty() || "Bearer null".equals(auth)) {
			return new Answer(401, "{\"errors\":[{\"message\":\"The provided authorization grant is invalid, expired, or revoked\"}]}");
		}
		if (!rest.equals("/mail/send")) {
			return new Answer(404, "{\"errors\":[{\"message\":\"not found\"}]}");
		}
		JsonObject mail = r.json().getAsJsonObject();
		String id = nextId();
		table("sendgrid.mails").put(id, mail);
		Answer a = new Answer(202, null);
		a.headers.put("X-Message-Id", id);
		return a;
	}

	// ---- Porch: POST /recall-chek/report-available/{id}, PUT /inspection, GET|PUT /signal/{id}/contact-report

	private static final Pattern REPORT_AVAILABLE = Pattern.compile("/recall-chek/report-available/(\\d+)");
	private static final Pattern CONTACT_REPORT = Pattern.compile("/signal/(\\d+)/contact-report");

	private Answer porch(Received r, String rest) {
		if (r.headers.get("x-auth-token") == null) {
			return new Answer(401, porchError("401", "Missing X-Auth-Token"));
		}
		Matcher m = REPORT_AVAILABLE.matcher(rest);
		if (m.matches() && r.method.equals("POST")) {
			JsonObject report = new JsonObject();
			report.addProperty("propertyId", m.group(1));
			report.addProperty("receivedAtUtcMs", System.currentTimeMillis());
			table("porch.reports").put(m.group(1), report);
			return new Answer(204, null);
		}
		if (rest.equals("/inspection") && r.method.equals("PUT")) {
			JsonObject lead = r.json().getAsJsonObject();
			String propertyId = str(lead, "partnerSourceIdentifier");
			if (propertyId == null) {
				return new Answer(400, porchError("400", "partnerSourceIdentifier is required"));
			}
			JsonObject body = new JsonObject();
			body.addProperty("referenceId", "PRC-" + nextId());
			body.addProperty("currentState", "RECEIVED");
			body.addProperty("submittedAtUtcMs", System.currentTimeMillis());
			lead.add("reply", body);
			table("porch.inspections").put(propertyId, lead);
			JsonObject reply = new JsonObject();
			reply.add("body", body);
			return new Answer(200, reply.toString());
		}
		m = CONTACT_REPORT.matcher(rest);
		if (m.matches()) {
			String id = m.group(1);
			if (r.method.equals("PUT")) {
				table("porch.events").put(id, r.json().getAsJsonObject());
				return new Answer(204, null);
			}
			if (record("porch.inspections", id) == null && record("porch.reports", id) == null) {
				return new Answer(404, porchError("404", "Unknown property " + id));
			}
			JsonObject events = record("porch.events", id);
			JsonObject body = new JsonObject();
			body.add("callEvents", events != null && events.has("callEvents") ? events.get("callEvents") : new JsonArray());
			JsonObject reply = new JsonObject();
			reply.add("body", body);
			return new Answer(200, reply.toString());
		}
		return new Answer(404, porchError("404", "Unknown path " + rest));
	}

	private static String porchError(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject reply = new JsonObject();
		reply.add("error", error);
		return reply.toString();
	}

	// ---- ADS: POST /api/rws_submit_single_lead/, GET|PUT /api/rws_fetch/?onit_id=

	private Answer ads(Received r, String rest) {
		if (rest.startsWith("/api/rws_submit_single_lead")) {
			String onitId = "error";
			try {
				JsonObject lead = r.json().getAsJsonObject();
				onitId = "ONIT" + nextId();
				table("ads.leads").put(onitId, lead);
			} catch (RuntimeException e) {
				// not JSON: ADS answers "error" as the id
			}
			return new Answer(200, "{\"results\":[{\"onit_id\":\"" + onitId + "\"}]}");
		}
		if (rest.startsWith("/api/rws_fetch")) {
			String onitId = r.params.get("onit_id");
			if (r.method.equals("PUT")) {
				table("ads.calls").put(onitId, r.json().getAsJsonObject());
				return new Answer(204, null);
			}
			JsonObject reply = new JsonObject();
			JsonObject calls = record("ads.calls", onitId);
			JsonArray errors = new JsonArray();
			if (r.params.get("api_key") == null || r.params.get("api_key").isEmpty()) {
				errors.add("Missing api_key");
			} else if (record("ads.leads", onitId) == null && calls == null) {
				errors.add("Unknown onit_id " + onitId);
			}
			reply.add("errors", errors);
			reply.add("calls", calls != null && calls.has("calls") ? calls.get("calls") : new JsonArray());
			reply.add("notes", calls != null && calls.has("notes") ? calls.get("notes") : new JsonArray());
			if (calls != null) {
				reply.add("concierge_status", calls.get("concierge_status"));
				reply.add("security_status", calls.get("security_status"));
			}
			return new Answer(200, reply.toString());
		}
		return new Answer(404, "{\"errors\":[\"not found\"]}");
	}

	// ---- NXTInspekt: multipart POST /appointment/uploadreport/{appointmentKey}

	private Answer nxtInspekt(Received r, String rest) {
		if (!rest.startsWith("/appointment/uploadreport/")) {
			return new Answer(404, "{\"status\":\"ERROR\",\"message\":\"Unknown path\"}");
		}
		String appointmentKey = rest.substring("/appointment/uploadreport/".length());
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		parseMultipart(r, fields, files);
		String missing = null;
		for (String field : new String[] { "integrationID", "inspectorUsername", "inspectorPassword", "reportType" }) {
			if (fields.get(field) == null || fields.get(field).isEmpty()) {
				missing = field;
			}
		}
		if (appointmentKey.isEmpty()) {
			missing = "appointment key";
		}
		if (missing == null && !files.containsKey("reportFile")) {
			missing = "reportFile";
		}
		if (missing != null) {
			return new Answer(200, "{\"status\":\"ERROR\",\"message\":\"Missing " + missing + "\"}");
		}
		JsonObject report = GSON.toJsonTree(fields).getAsJsonObject();
		report.addProperty("fileName", fields.get("reportFile.filename"));
		report.addProperty("fileSize", files.get("reportFile").length);
		table("nxtinspekt.reports").put(appointmentKey, report);
		return new Answer(200, "{\"status\":\"OK\",\"message\":\"Report uploaded to appointment " + appointmentKey + "\"}");
	}

	// ---- PriorityLab: POST /isg/integration/porch/SubmitPorchProperty; its appointment proxy: form POST to any path

	private Answer priorityLab(Received r, String rest) {
		String token = r.headers.get("x-auth-token");
		if (token == null || token.isEmpty() || token.equals("nullnull")) {
			return new Answer(200, "{\"status\":\"ERROR\",\"message\":\"Invalid X-Auth-Token\"}");
		}
		if (!rest.equals("/isg/integration/porch/SubmitPorchProperty")) {
			return new Answer(404, "{\"status\":\"ERROR\",\"message\":\"Unknown method\"}");
		}
		String id = nextId();
		table("prioritylab.properties").put(id, r.json().getAsJsonObject());
		return new Answer(200, "{\"status\":\"OK\",\"message\":\"" + id + "\"}");
	}

	private Answer partnerLab(Received r) {
		String id = nextId();
		JsonObject form = GSON.toJsonTree(r.params).getAsJsonObject();
		form.addProperty("path", r.path);
		table("partnerlab.requests").put(id, form);
		return new Answer(200, "{\"status\":\"OK\",\"message\":\"" + id + "\"}");
	}

	// ---- RequestBuilder: /_functions/addMember, enableMember, disableMember

	private Answer requestBuilder(Received r, String rest) {
		Map<String, String> p = r.params;
		if (p.get("password") == null || p.get("password").isEmpty()) {
			return new Answer(403, "{\"error\":\"password required\"}");
		}
		if (rest.equals("/_functions/addMember")) {
			JsonObject member = new JsonObject();
			String id = "rb-" + nextId();
			member.addProperty("_id", id);
			for (String f : new String[] { "member", "email", "al1", "city", "state", "zip", "companyId" }) {
				member.addProperty(f, p.get(f));
			}
			member.addProperty("enabled", true);
			table("requestbuilder.members").put(id, member);
			return new Answer(200, member.toString());
		}
		if (rest.equals("/_functions/enableMember") || rest.equals("/_functions/disableMember")) {
			JsonObject member = record("requestbuilder.members", p.get("id"));
			if (member == null) {
				return new Answer(404, "{\"error\":\"no member " + p.get("id") + "\"}");
			}
			member.addProperty("enabled", rest.endsWith("enableMember"));
			return new Answer(200, member.toString());
		}
		return new Answer(404, "{\"error\":\"no function " + rest + "\"}");
	}

	// ---- OCC: sign in and refresh give tokens; coverage and quote requests need a token it gave

	private Answer occ(Received r, String rest) {
		if (rest.equals("/api/v1/users/sign_in")) {
			JsonObject user = r.json().getAsJsonObject();
			if (str(user, "email") == null || str(user, "password") == null) {
				return new Answer(401, "{\"error\":\"Invalid email or password.\"}");
			}
			return new Answer(200, occTokens(str(user, "email")));
		}
		if (rest.equals("/api/v1/users/refresh")) {
			JsonObject old = record("occ.refresh", String.valueOf(r.params.get("token")));
			if (old == null) {
				return new Answer(401, "{\"error\":\"Invalid refresh token\"}");
			}
			table("occ.refresh").remove(r.params.get("token"));
			return new Answer(200, occTokens(str(old, "email")));
		}
		String auth = String.valueOf(r.headers.get("authorization"));
		if (!auth.startsWith("Bearer ") || record("occ.tokens", auth.substring(7)) == null) {
			return new Answer(401, "{\"error\":\"You need to sign in before continuing.\"}");
		}
		if (rest.equals("/leads/v1/service_category_subscriptions/coverage")) {
			if (r.method.equals("PUT")) {
				table("occ.coverage").put("all", r.json().getAsJsonObject());
				return new Answer(204, null);
			}
			JsonObject coverage = record("occ.coverage", "all");
			return new Answer(200, coverage != null ? coverage.toString() : "{\"service_categories\":[]}");
		}
		if (rest.equals("/leads/v1/integrations/rws")) {
			String id = nextId();
			table("occ.quotes").put(id, r.json().getAsJsonObject());
			return new Answer(201, "{\"service_request\":{\"id\":" + id + "}}");
		}
		return new Answer(404, "{\"error\":\"not found\"}");
	}

	private String occTokens(String email) {
		JsonObject tokens = new JsonObject();
		tokens.addProperty("token", "tok-" + nextId());
		tokens.addProperty("refresh_token", "ref-" + nextId());
		JsonObject holder = new JsonObject();
		holder.addProperty("email", email);
		table("occ.refresh").put(str(tokens, "refresh_token"), holder);
		table("occ.tokens").put(str(tokens, "token"), holder);
		return tokens.toString();
	}

	// ---- openexchangerates: GET /api/latest.json from the rate table; PUT /rates?CAD=1.3 changes it

	private Answer exchangeRates(Received r, String rest) {
		if (rest.equals("/rates") && r.method.equals("PUT")) {
			r.params.forEach((c, v) -> rates.put(c, Double.parseDouble(v)));
			return new Answer(204, null);
		}
		if (!rest.equals("/api/latest.json")) {
			return new Answer(404, "{\"error\":true,\"status\":404,\"message\":\"not_found\"}");
		}
		// Rates come from the table seeded in the constructor and changed by PUT /rates, a call
		// openexchangerates itself does not offer; the public API also requires an app_id and
		// gives live rates, while any app_id is ignored here.
		JsonObject reply = new JsonObject();
		reply.addProperty("timestamp", System.currentTimeMillis() / 1000);
		reply.addProperty("base", "USD");
		reply.add("rates", GSON.toJsonTree(new java.util.TreeMap<>(rates)));
		return new Answer(200, reply.toString());
	}

	// ---- Google: .../geocode/json?address=, .../distancematrix/json?origins=&destinations= from the zip table

	private static final Pattern ZIP = Pattern.compile("\\b(\\d{5})(?:-\\d{4})?\\b");
	/** A place given as coordinates: "lat,lng", or "lat<TAB>lng" as the companies' stored geo-encodings are sent. */
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)(?:\\s*,\\s*|\\s+)(-?\\d+(?:\\.\\d+)?)\\s*");

	private Answer google(Received r, String rest) {
		if (rest.endsWith("/geocode/json")) {
			String address = r.params.getOrDefault("address", "");
			JsonArray results = new JsonArray();
			// An address is found only if it contains one of the table's zip codes, and the last
			// such zip in the text wins when several appear; Google geocodes any address and
			// requires a key parameter, which is ignored here, and it writes its own
			// formatted_address, where this answer echoes the address as sent.
			String zip = findZip(address);
			if (zip != null) {
				results.add(geocodeResult(address, zip, zips.get(zip)));
			}
			JsonObject reply = new JsonObject();
			reply.add("results", results);
			reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
			return new Answer(200, reply.toString());
		}
		if (rest.endsWith("/distancematrix/json")) {
			// The whole origins value is read as one place, so the reply has a single row;
			// Google's Distance Matrix takes several origins split by "|" and gives a row for
			// each, and its elements carry a duration beside the distance, which never appears
			// here.
			double[] origin = locate(r.params.getOrDefault("origins", ""));
			JsonArray elements = new JsonArray();
			for (String destination : r.params.getOrDefault("destinations", "").split("\\|")) {
				double[] to = locate(destination);
				JsonObject element = new JsonObject();
				if (origin == null || to == null) {
					element.addProperty("status", "NOT_FOUND");
				} else {
					long metres = Math.round(1000 * MapUtility.getDistanceFromCoordinates(origin[0], origin[1], to[0], to[1], true));
					JsonObject distance = new JsonObject();
					distance.addProperty("value", metres);
					distance.addProperty("text", String.format("%.1f km", metres / 1000.0));
					element.add("distance", distance);
					element.addProperty("status", "OK");
				}
				elements.add(element);
			}
			JsonObject row = new JsonObject();
			row.add("elements", elements);
			JsonArray rows = new JsonArray();
			rows.add(row);
			JsonObject reply = new JsonObject();
			reply.add("rows", rows);
			reply.addProperty("status", origin == null ? "INVALID_REQUEST" : "OK");
			return new Answer(200, reply.toString());
		}
		return new Answer(404, "{\"status\":\"INVALID_REQUEST\"}");
	}

	private String findZip(String address) {
		Matcher m = ZIP.matcher(address);
		String zip = null;
		while (m.find()) {
			if (zips.containsKey(m.group(1))) {
				zip = m.group(1);
			}
		}
		return zip;
	}

	private double[] locate(String place) {
		Matcher m = LAT_LNG.matcher(place);
		if (m.matches()) {
			return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
		}
		String zip = findZip(place);
		return zip == null ? null : new double[] { zips.get(zip).get("lat").getAsDouble(), zips.get(zip).get("lng").getAsDouble() };
	}

	private static JsonObject geocodeResult(String address, String zip, JsonObject z) {
		JsonArray components = new JsonArray();
		components.add(component(zip, "postal_code"));
		components.add(component(z.get("city").getAsString(), "locality"));
		components.add(component(z.get("county").getAsString(), "administrative_area_level_2"));
		components.add(component(z.get("state").getAsString(), "administrative_area_level_1"));
		JsonObject location = new JsonObject();
		location.add("lat", z.get("lat"));
		location.add("lng", z.get("lng"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		geometry.addProperty("location_type", "APPROXIMATE");
		JsonObject result = new JsonObject();
		result.add("address_components", components);
		result.addProperty("formatted_address", address);
		result.add("geometry", geometry);
		return result;
	}

	private static JsonObject component(String name, String type) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", name);
		c.addProperty("short_name", name);
		JsonArray types = new JsonArray();
		types.add(type);
		c.add("types", types);
		return c;
	}

	// ---- Recall-check sites: recallrtr (7 comma values) and the washer recall page (JSON result)

	private Answer recallRtr(Received r) {
		String brand = r.params.get("Brand");
		String model = r.params.get("Model");
		String serial = r.params.get("SNum");
		if (model == null || serial == null) {
			return new Answer(200, "[null,null,false,Model and serial number are required,null,null,null]");
		}
		String status = recalls.get(model.toUpperCase() + "|" + serial.toUpperCase());
		return new Answer(200, "[" + brand + "," + model + "," + "affected".equals(status) + ","
				+ ("registered".equals(status) ? REGISTERED_MESSAGE : "null") + "," + serial + ",null,null]");
	}

	private Answer samsungRecall(Received r) {
		String model = r.params.get("model");
		String serial = r.params.get("serial");
		if (!"check".equals(r.params.get("action")) || model == null || serial == null) {
			return new Answer(200, "{\"result\":\"error\"}");
		}
		String status = recalls.get(model.toUpperCase() + "|" + serial.toUpperCase());
		return new Answer(200, "{\"result\":\"" + ("affected".equals(status) ? "affected" : "not affected") + "\"}");
	}

	/** PUT /recalls?model=..&serial=..&status=affected|registered fills the recall sites' table. */
	private Answer seedRecall(Received r) {
		putRecall(r.params.get("model"), r.params.get("serial"), r.params.getOrDefault("status", "affected"));
		return new Answer(204, null);
	}

	// ---- BAM time clock: GET /scripts/gettimeclock.task.php?t=&email=&dte1=&dte2= answers what a PUT there stored

	private Answer timeClock(Received r) {
		String key = r.params.get("t") + "|" + r.params.get("email") + "|" + r.params.get("dte1") + "|" + r.params.get("dte2");
		if (r.method.equals("PUT")) {
			JsonObject entry = new JsonObject();
			entry.addProperty("text", r.text());
			table("timeclock").put(key, entry);
			return new Answer(204, null);
		}
		JsonObject entry = record("timeclock", key);
		return new Answer(200, entry == null ? "" : entry.get("text").getAsString());
	}

	// ---- BAM dashboard: POST JSON {clientCode, rcCompanyId, office|agent} to /api/agents/{save,delete},
	// /api/v2/offices/{create,update,delete}, /api/v2/agents/{create,update,delete}; {"status":"OK","id":N}

	private Answer bamDashboard(Received r, String rest) {
		JsonObject req = r.json().getAsJsonObject();
		boolean office = rest.startsWith("/api/v2/offices/");
		String table = office ? "bam.offices" : "bam.agents";
		JsonObject item = req.has("office") || req.has("agent") ? req.getAsJsonObject(office ? "office" : "agent") : null;
		if (item == null) {
			return bamReply(null, (office ? "office" : "agent") + " required");
		}
		String action = rest.substring(rest.lastIndexOf('/') + 1);
		String id = str(item, "id");
		if (rest.startsWith("/api/agents/")) {
			// the first API knows an agent by its BAM id or by our agent id and company
			id = id != null && table(table).containsKey(id) ? id : null;
			for (Map.Entry<String, JsonObject> e : id != null ? new ArrayList<Map.Entry<String, JsonObject>>() : table(table).entrySet()) {
				if (String.valueOf(str(item, "rcAgentId")).equals(str(e.getValue().getAsJsonObject("agent"), "rcAgentId"))
						&& String.valueOf(str(req, "rcCompanyId")).equals(String.valueOf(str(e.getValue(), "rcCompanyId")))) {
					id = e.getKey();
				}
			}
			action = action.equals("save") ? (id == null ? "create" : "update") : action;
		}
		if (action.equals("create")) {
			id = nextId();
		} else if (id == null || !table(table).containsKey(id)) {
			return bamReply(null, "no " + (office ? "office " : "agent ") + id);
		}
		if (action.equals("delete")) {
			table(table).remove(id);
		} else if (action.equals("create") || action.equals("update")) {
			item.addProperty("id", Long.parseLong(id));
			table(table).put(id, req);
		} else {
			return bamReply(null, "unknown call " + rest);
		}
		return bamReply(id, null);
	}

	private static Answer bamReply(String id, String error) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", error == null ? "OK" : "ERROR");
		if (error == null) {
			reply.addProperty("id", Long.parseLong(id));
		} else {
			reply.addProperty("message", error);
		}
		return new Answer(200, reply.toString());
	}

	// ---- HomeVerified: POST /api/property; a lookup answers whether a report exists for the address
	// (1 or -300), an order (with a transaction id) is kept and answered 100 with the report's URL

	/** Gives HomeVerified a report for the address. */
	public void putHomeVerifiedReport(String streetNumber, String streetName, String city, String postalCode) {
		JsonObject report = new JsonObject();
		report.addProperty("streetNumber", streetNumber);
		report.addProperty("streetName", streetName);
		report.addProperty("city", city);
		report.addProperty("postalCode", postalCode);
		table("homeverified.reports").put(addressKey(report), report);
	}

	private static String addressKey(JsonObject a) {
		return (str(a, "streetNumber") + "|" + str(a, "streetName") + "|" + str(a, "city") + "|" + str(a, "postalCode"))
				.replace(" ", "").toUpperCase();
	}

	private Answer homeVerified(Received r, String rest) {
		if (rest.startsWith("/reports/")) {
			JsonObject order = record("homeverified.orders", rest.substring("/reports/".length()));
			return order == null ? new Answer(404, "{\"statusCode\":-404}") : new Answer(200, order.toString());
		}
		if (!rest.equals("/api/property") || !r.method.equals("POST")) {
			return new Answer(404, "{\"statusCode\":-404}");
		}
		JsonObject property = r.json().getAsJsonObject();
		JsonObject reply = new JsonObject();
		if (record("homeverified.reports", addressKey(property)) == null) {
			reply.addProperty("statusCode", -300);
		} else if (property.has("lookupOnly") && property.get("lookupOnly").getAsBoolean()) {
			reply.addProperty("statusCode", 1);
		} else if (str(property, "transactionId") == null || str(property, "transactionId").isEmpty()) {
			reply.addProperty("statusCode", -100);
			reply.addProperty("message", "transactionId required");
		} else {
			String id = nextId();
			property.addProperty("reportUrl", url("homeverified") + "/reports/" + id);
			table("homeverified.orders").put(id, property);
			reply.addProperty("statusCode", 100);
			reply.addProperty("reportUrl", str(property, "reportUrl"));
		}
		return new Answer(200, reply.toString());
	}

	// ---- Full Concierge CRM (Salesforce-style REST) under /services/data/v20.0: GET / is the index,
	// GET /query?q=SOQL answers {"records":[...]} from the kept objects, POST /sobjects/{type} creates
	// one, POST /sobjects/{type}/{id}?_HttpMethod=PATCH changes one

	private static final String FC_API = "/services/data/v20.0";
	/**
	 * Only SELECT, FROM, WHERE with = and IN conditions joined by AND, and ORDER BY one field are
	 * read. A query using LIMIT, OR, LIKE, another comparison or DESC makes soql return null, and
	 * the caller then answers MALFORMED_QUERY, though Salesforce accepts each of these.
	 */
	private static final Pattern SOQL = Pattern.compile(
			"(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(\\w+))?\\s*");
	private static final Pattern SOQL_EQUALS = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");
	private static final Pattern SOQL_IN = Pattern.compile("(?is)\\s*(\\w+)\\s+IN\\s*\\((.*)\\)\\s*");
	private static final Pattern SOBJECT = Pattern.compile("/sobjects/(\\w+)(?:/(\\w+))?");

	private Answer fullConcierge(Received r, String rest) {
		if (!rest.startsWith(FC_API + "/") && !rest.equals(FC_API)) {
			return new Answer(404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
		}
		String call = rest.substring(FC_API.length());
		if (call.isEmpty() || call.equals("/")) {
			return new Answer(200, "{\"query\":\"" + FC_API + "/query\",\"sobjects\":\"" + FC_API + "/sobjects\"}");
		}
		if (call.equals("/query") && r.method.equals("GET")) {
			List<JsonObject> found = soql(r.params.getOrDefault("q", ""));
			if (found == null) {
				return new Answer(400, "[{\"errorCode\":\"MALFORMED_QUERY\",\"message\":\"unreadable query\"}]");
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("totalSize", found.size());
			reply.addProperty("done", true);
			// Each record holds only the selected fields, with null for a field it lacks;
			// Salesforce also gives every record an attributes object with its type and URL.
			reply.add("records", GSON.toJsonTree(found));
			return new Answer(200, reply.toString());
		}
		Matcher m = SOBJECT.matcher(call);
		if (m.matches() && r.method.equals("POST") && m.group(2) == null) {
			// Ids are decimal numbers from the shared counter, unlike Salesforce's 15- or
			// 18-character ids.
			String id = nextId();
			JsonObject created = r.json().getAsJsonObject();
			created.addProperty("Id", id);
			table("fullconcierge." + m.group(1)).put(id, created);
			return new Answer(201, "{\"id\":\"" + id + "\",\"success\":true,\"errors\":[]}");
		}
		// Only a POST carrying _HttpMethod=PATCH updates a record; a request sent with the PATCH
		// method itself falls through to 404, while Salesforce takes both forms.
		if (m.matches() && r.method.equals("POST") && "PATCH".equals(r.params.get("_HttpMethod"))) {
			JsonObject kept = record("fullconcierge." + m.group(1), m.group(2));
			if (kept == null) {
				return new Answer(404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"no " + m.group(1) + " " + m.group(2) + "\"}]");
			}
			r.json().getAsJsonObject().entrySet().forEach(e -> kept.add(e.getKey(), e.getValue()));
			return new Answer(204, null);
		}
		return new Answer(404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"" + call + "\"}]");
	}

	/** The records a query selects: field = 'value' and field IN (sub-query) conditions joined by AND; null if unreadable. */
	private List<JsonObject> soql(String query) {
		Matcher q = SOQL.matcher(query);
		if (!q.matches()) {
			return null;
		}
		List<JsonObject> matching = new ArrayList<>();
		for (JsonObject o : table("fullconcierge." + q.group(2)).values()) {
			boolean match = true;
			for (String condition : q.group(3) == null ? new String[0] : q.group(3).split("(?i)\\s+AND\\s+(?![^(]*\\))")) {
				Matcher eq = SOQL_EQUALS.matcher(condition);
				Matcher in = SOQL_IN.matcher(condition);
				if (eq.matches()) {
					match &= eq.group(2).equals(str(o, eq.group(1)));
				} else if (in.matches()) {
					List<JsonObject> sub = soql(in.group(2));
					if (sub == null) {
						return null;
					}
					match &= sub.stream().anyMatch(x -> x.size() > 0 && String.valueOf(str(x, x.keySet().iterator().next())).equals(str(o, in.group(1))));
				} else {
					return null;
				}
			}
			if (match) {
				matching.add(o);
			}
		}
		if (q.group(4) != null) {
			// Values are compared as text, so "10" sorts before "9", while Salesforce orders by
			// the field's type.
			matching.sort((a, b) -> String.valueOf(str(a, q.group(4))).compareTo(String.valueOf(str(b, q.group(4)))));
		}
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject o : matching) {
			JsonObject selected = new JsonObject();
			for (String field : q.group(1).split("\\s*,\\s*")) {
				selected.add(field.trim(), o.has(field.trim()) ? o.get(field.trim()) : JsonNull.INSTANCE);
			}
			found.add(selected);
		}
		return found;
	}

	// ---- helpers

	private static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				params.put(k, v);
			}
		}
		return params;
	}

	/** Splits a multipart/form-data body into its text fields and file parts (file name under "<name>.filename"). */
	private static void parseMultipart(Received r, Map<String, String> fields, Map<String, byte[]> files) {
		String type = r.headers.getOrDefault("content-type", "");
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		// ISO-8859-1 keeps each byte as one char, so file bytes come back unchanged
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				fields.put(name.group(1) + ".filename", file.group(1));
			} else {
				fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}
}
