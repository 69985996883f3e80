/*
 * Stand-in for the voicemail web service, which can't be had here. A small HTTP server on this
 * machine's loopback that answers the app's calls (a form POST to /api with the fields "function"
 * and "json", and the session cookie) from its own store of users, voicemails, audio and SMS/MMS,
 * seeded from seed.json beside this file. The audio is made as a WAV tone of each voicemail's
 * length. Run it alone with main; a run starts it with start(), which also reseeds the store.
 */
package voicemailservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each /api request is decoded from its form body into a function name and a JSON object, then
 * dispatched by call under the instance lock, so requests and reseeding don't interleave on the
 * sessions and user store. A JSON answer, error or not, gets current_timestamp added before
 * sending, while byte arrays go out as raw octet data. Every function but login needs the session
 * cookie that login set. Audio comes either inline through api_get_message_audio or through a link
 * to /audio/, which handleAudioLink serves without checking any session.
 */
public class VoicemailService {

	public static final int PORT = 8089;
	static final String SEED = "stubs/voicemailservice/seed.json";
	/**
	 * Samples per second of the generated audio; with one byte per sample it is also the byte
	 * rate, so a 3-second voicemail has 24000 data bytes.
	 */
	static final int RATE = 8000;
	/**
	 * Size of the RIFF/WAVE header that wav writes before the samples; the listing reports
	 * filesize as this plus RATE times length, which matches wav's output.
	 */
	static final int WAV_HEADER = 44;

	/**
	 * The single server instance: start creates it on the first call, and later calls only reseed
	 * it.
	 */
	private static VoicemailService running;

	private List<User> users;
	/**
	 * Maps a login token (the session cookie value) to its user; cleared on each reseed, so a
	 * reseed logs everyone out.
	 */
	private final Map<String, User> sessions = new HashMap<String, User>();

	/**
	 * Shape Gson fills from seed.json: a top-level users array.
	 */
	static class Seed {
		List<User> users;
	}

	static class User {
		String username;
		String password;
		List<Voicemail> voicemails;
		/**
		 * Kept as raw JSON objects and returned as stored; the SMS/MMS filter reads only their
		 * extnum and type fields.
		 */
		List<JsonObject> sms_mms;
	}

	static class Voicemail {
		String id;
		String extnum;
		String timestamp;
		int length;

		/**
		 * Serves as the listed filename and, with .wav added, as the audio link name; id 42 gives
		 * vm42 and /audio/vm42.wav.
		 */
		String filename() {
			return "vm" + id;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Voicemail service stand-in on http://127.0.0.1:" + PORT + "/api");
	}

	/** Starts the server once, and (re)seeds its store from seed.json. */
	public static synchronized VoicemailService start() throws IOException {
		if (running == null) {
			running = new VoicemailService();
			// Binds only to loopback on PORT; if another process already holds the port, creation
			// fails here with an IOException.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			server.createContext("/api", running::handleApi);
			server.createContext("/audio/", running::handleAudioLink);
			server.start();
		}
		// Reseeding runs on every start, even when the server is already up, replacing the users
		// and dropping all sessions.
		running.seed();
		return running;
	}

	synchronized void seed() throws IOException {
		// The relative path resolves against the working directory; if reading fails, the
		// exception leaves the old users and sessions in place.
		try (Reader reader = Files.newBufferedReader(Paths.get(SEED), StandardCharsets.UTF_8)) {
			users = new Gson().fromJson(reader, Seed.class).users;
		}
		sessions.clear();
	}

	private void handleApi(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Parses a URL-encoded form: pairs with no '=' or an empty name are dropped, and a
		// repeated field keeps its last value.
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		// A missing or non-object json field becomes an empty object, so string() reads every
		// field as empty; malformed JSON throws from the parser.
		JsonElement parsed = form.containsKey("json") ? JsonParser.parseString(form.get("json")) : null;
		JsonObject json = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();

		Object answer;
		// The same lock is taken by seed and handleAudioLink.
		synchronized (this) {
			answer = call(exchange, form.get("function"), json);
		}
		if (answer instanceof byte[]) {
			send(exchange, "application/octet-stream", (byte[]) answer);
		} else {
			((JsonObject) answer).addProperty("current_timestamp", now());
			send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object call(HttpExchange exchange, String function, JsonObject json) {
		// Login is the only function handled without a session; the first user whose name and
		// password both match gets a fresh random token, stored and sent as the session cookie.
		if ("api_login_user".equals(function)) {
			for (User user : users) {
				if (user.username.equals(string(json, "username")) && user.password.equals(string(json, "password"))) {
					String token = UUID.randomUUID().toString();
					sessions.put(token, user);
					exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
					return new JsonObject();
				}
			}
			return error("Wrong user name or password.");
		}

		// With no session cookie the token is null, which no session holds, so the request gets
		// the not-logged-in error.
		String token = sessionToken(exchange.getRequestHeaders().getFirst("Cookie"));
		User user = sessions.get(token);
		if (user == null) {
			return error("You are not logged in. Please log in again.");
		}

		JsonObject answer = new JsonObject();
		if ("api_logout_user".equals(function)) {
			// Logout forgets the token but sends no cookie change.
			sessions.remove(token);
		} else if ("api_get_messages".equals(function)) {
			String start = string(json, "datetime_start");
			String end = string(json, "datetime_end");
			String phone = string(json, "phone_number");
			List<Voicemail> found = new ArrayList<Voicemail>();
			for (Voicemail vm : user.voicemails) {
				// Timestamps are compared as strings, which orders them only when all share one
				// fixed-width format; both bounds are inclusive, and an empty bound or phone
				// doesn't filter. Numbers match on digits alone, so (555) 123-4567 equals
				// 5551234567.
				if ((start.isEmpty() || vm.timestamp.compareTo(start) >= 0)
						&& (end.isEmpty() || vm.timestamp.compareTo(end) <= 0)
						&& (phone.isEmpty() || digits(vm.extnum).equals(digits(phone)))) {
					found.add(vm);
				}
			}
			// Newest first, by the same string comparison.
			found.sort((a, b) -> b.timestamp.compareTo(a.timestamp));
			JsonArray aData = new JsonArray();
			for (Voicemail vm : found) {
				JsonObject item = new JsonObject();
				item.addProperty("id", vm.id);
				item.addProperty("filename", vm.filename());
				item.addProperty("timestamp", vm.timestamp);
				item.addProperty("extnum", vm.extnum);
				// The size wav would produce: a 5-second message gives 44 + 8000 × 5 = 40044
				// bytes.
				item.addProperty("filesize", WAV_HEADER + RATE * vm.length);
				item.addProperty("length", vm.length);
				aData.add(item);
			}
			answer.add("aData", aData);
		} else if ("api_get_message_audio".equals(function)) {
			Voicemail vm = find(user, string(json, "message_id"));
			// WAV bytes go back as octet-stream, without the timestamp a JSON answer gets.
			return vm != null ? wav(vm) : error("This voicemail does not exist.");
		} else if ("api_get_message_audio_link".equals(function)) {
			Voicemail vm = find(user, string(json, "message_id"));
			if (vm == null) {
				return error("This voicemail does not exist.");
			}
			// Reuses the request's Host header, so the link points back at the address the client
			// used.
			answer.addProperty("link", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/" + vm.filename() + ".wav");
		} else if ("api_delete_message_audio".equals(function)) {
			Voicemail vm = find(user, string(json, "message_id"));
			if (vm == null) {
				return error("This voicemail does not exist.");
			}
			// Deletes only from the in-memory store; the next start or seed brings the voicemail
			// back.
			user.voicemails.remove(vm);
		} else if ("api_get_my_sms_mms".equals(function)) {
			String phone = string(json, "phone2");
			String type = string(json, "type");
			// An absent offset starts at the first match, and an absent limit means no cap.
			int offset = json.has("offset") ? json.get("offset").getAsInt() : 0;
			int limit = json.has("limit") ? json.get("limit").getAsInt() : Integer.MAX_VALUE;
			JsonArray result = new JsonArray();
			int skipped = 0;
			for (JsonObject item : user.sms_mms) {
				// skipped counts only items that pass the phone and type filters, so offset skips
				// matches: with offset 2 and limit 3, matches 3 to 5 are returned. A type that is
				// empty or "all" matches every item.
				if ((phone.isEmpty() || digits(string(item, "extnum")).equals(digits(phone)))
						&& (type.isEmpty() || type.equals("all") || type.equals(string(item, "type")))
						&& skipped++ >= offset && result.size() < limit) {
					result.add(item);
				}
			}
			answer.add("result", result);
		} else {
			return error("Unknown function: " + function);
		}
		return answer;
	}

	private synchronized void handleAudioLink(HttpExchange exchange) throws IOException {
		// The rest of the path is the file name, searched across all users with no session needed.
		String name = exchange.getRequestURI().getPath().substring("/audio/".length());
		for (User user : users) {
			for (Voicemail vm : user.voicemails) {
				if (name.equals(vm.filename() + ".wav")) {
					send(exchange, "audio/wav", wav(vm));
					return;
				}
			}
		}
		// No such voicemail: a 404 with no body (length -1).
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The exact body length goes out as Content-Length; closing the stream ends the exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Voicemail find(User user, String id) {
		for (Voicemail vm : user.voicemails) {
			if (vm.id.equals(id)) {
				return vm;
			}
		}
		return null;
	}

	/** A mono 8 kHz 8-bit WAV: a tone of the voicemail's length, its pitch set by the id. */
	static byte[] wav(Voicemail vm) {
		int rate = RATE;
		int samples = rate * vm.length;
		// A fixed pitch per id from 300 to 799 Hz: hashCode % 500 lies in -499..499, and abs
		// brings it to 0..499.
		double pitch = 300 + Math.abs(vm.id.hashCode() % 500);
		ByteArrayOutputStream out = new ByteArrayOutputStream(WAV_HEADER + samples);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		// The RIFF chunk size is the file length minus 8: the 36 remaining header bytes plus the
		// data.
		writeInt(out, 36 + samples);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		// Format chunk: 16 bytes long, PCM (1), one channel, the sample rate, a byte rate equal to
		// it since each sample is one byte, block align 1, 8 bits per sample.
		writeInt(out, 16);
		writeShort(out, 1);
		writeShort(out, 1);
		writeInt(out, rate);
		writeInt(out, rate);
		writeShort(out, 1);
		writeShort(out, 8);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		// The data chunk size equals the sample count, one byte each.
		writeInt(out, samples);
		for (int i = 0; i < samples; i++) {
			// 8-bit WAV samples are unsigned, so the sine is centred on 128 with amplitude 100 and
			// stays within 28..228.
			out.write((int) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / rate)));
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// Little-endian, as WAV requires: low 16 bits first.
		writeShort(out, value & 0xffff);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}

	private static JsonObject error(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", message);
		return answer;
	}

	private static String string(JsonObject json, String name) {
		JsonElement value = json.get(name);
		// Missing or JSON-null fields read as empty strings, which the filters treat as no filter.
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static String sessionToken(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				// Takes the first cookie named session, whose value is the token login issued.
				if (cookie.trim().startsWith("session=")) {
					return cookie.trim().substring("session=".length());
				}
			}
		}
		return null;
	}

	private static String digits(String number) {
		// Keeps only the digits, so differences in formatting don't block a match.
		return number.replaceAll("[^0-9]", "");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
