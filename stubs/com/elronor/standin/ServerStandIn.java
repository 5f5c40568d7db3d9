package com.elronor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account server of the sign-in service, which is not rebuilt here. It is a
 * small HTTP server (JDK com.sun.net.httpserver plus org.json) for the app and its tests.
 * <p>
 * It keeps accounts, devices, PIN keys, recovery data, reset codes, pending phone requests and an
 * audit log in memory, and answers the app's calls (URLs {@code <base>/<resource>/<call>}, with
 * resources repo, rt, pairing and keychain) from what it was sent. Signed calls arrive as
 * {@code {"device_cert"|"poll_cert"|"verify_device_cert": "<JWT>"}}. It reads their claims from
 * the JWT's middle part and finds the device by the device_agent_guid claim. Only PIN tokens have
 * their signatures checked: ES256 over "header.payload", against the account's PIN public key
 * (base64 X||Y). Errors are {@code {"errorcode": <negative>, "error": "..."}} with HTTP 200.
 * <p>
 * create_account adds the calling phone (and so sets has_cd0) only when the app sends mobile_create
 * true; without it the call is the web site's, and the account has no phone until one pairs.
 * <p>
 * Hooks under /stub/ (plain JSON in and out) play the browser, the web site and the mail:
 * <ul>
 * <li>/stub/add_browser {email, [friendly_name], [device_icon]} -> {device_guid, device_agent_guid}</li>
 * <li>/stub/request {email, text, [type authenticate|NOTIFICATION|remove_device],
 * [auth_mode OOB|OOBPIN], [e_rpdn], [device_guid for remove_device]} -> {poll_uid, nonce}</li>
 * <li>/stub/answer {poll_uid} -> {poll_uid, status pending|answered|delivered|expired,
 * [acknowledge YES|NO, rpcert, device_agent_guid]}</li>
 * <li>/stub/reset_code {email} -> {account_reset_ident, account_reset_token}</li>
 * </ul>
 */
public final class ServerStandIn {

	public static final int DEFAULT_PORT = 8642;
	public static final int MAX_BAD_PINS = 3;

	public static final int E_BAD_REQUEST = -1;
	public static final int E_NO_ACCOUNT = -2;
	public static final int E_UNKNOWN_DEVICE = -3;
	public static final int E_TOO_MANY_PINS = -10;
	public static final int E_WRONG_PIN = -11;
	public static final int E_WRONG_RECOVERY_KEY = -12;
	public static final int E_BAD_NONCE = -13;
	public static final int E_PAIRING_TIMEOUT = -14;
	public static final int E_WRONG_RESET_CODE = -15;
	public static final int E_EMAIL_TAKEN = -16;
	public static final int E_NO_REQUEST = -17;
	public static final int E_PAIRING_REFUSED = -98;

	private static final List<String> STATES = Arrays.asList("ON", "OFF", "OOB", "OOBPIN", "PASSWORD");
	private static final List<String> ICONS = Arrays.asList("desk", "lap", "pad", "phone");
	private static final List<String> RECOVERY_FIELDS = Arrays.asList(
			"h_rk", "e_brk", "brk_pub_key", "rk_contrib", "rk_suffix", "e_sdk", "e_salt", "e_cmk");

	/** The version api_level reports. */
	public volatile int apiVersion;
	/** How long send_pairing_oob waits for a phone's answer. */
	public volatile long pairingWaitMs = 60000;
	/** How long poll_oob_request waits for a request before answering {}. */
	public volatile long pollWaitMs = 5000;
	/** How long a request raised through /stub/request stays open. */
	public volatile long requestLifeMs = 60000;

	private final HttpServer server;
	private final ExecutorService pool;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String[]> resets = new HashMap<String, String[]>();

	private static final class Account {
		String email, userGuid, userName, pinKey, eCmk, cdsPublicKey;
		String globalLock = "ON";
		boolean hadPhone;
		int badPins;
		JSONObject recovery = new JSONObject();
		final Map<String, Device> devices = new LinkedHashMap<String, Device>();
		final Map<String, String> names = new LinkedHashMap<String, String>();
		final List<JSONObject> log = new ArrayList<JSONObject>();
		final List<Request> requests = new ArrayList<Request>();
		final Map<String, String> nonces = new HashMap<String, String>();
	}

	private static final class Device {
		Account account;
		String guid, agentGuid, type, name, icon, publicKey, pushToken;
		String state = "ON";
	}

	private static final class Request {
		String pollUid, type, authMode, text, eRpdn, nonce, newPubKey, deviceType, deviceName, target;
		String status = "pending", ack, answeredBy;
		Object rpcert;
		JSONObject payload;
		long expires;
	}

	private static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private ServerStandIn(int port, int apiVersion) throws IOException {
		this.apiVersion = apiVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://localhost:" + server.getAddress().getPort();
	}

	/** Starts a stand-in on 127.0.0.1:port (0 picks a free port). */
	public static ServerStandIn start(int port, int apiVersion) throws IOException {
		return new ServerStandIn(port, apiVersion);
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int api = args.length > 1 ? Integer.parseInt(args[1]) : 3;
		System.out.println(start(port, api).baseUrl());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			String text = read(ex.getRequestBody()).trim();
			JSONObject out = dispatch(path, text.isEmpty() ? new JSONObject() : new JSONObject(text));
			if (out == null) {
				status = 404;
				body = error(E_BAD_REQUEST, "unknown call " + path);
			} else {
				body = out.toString();
			}
		} catch (Fail f) {
			body = error(f.code, f.getMessage());
		} catch (Exception e) {
			body = error(E_BAD_REQUEST, String.valueOf(e));
		}
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		} finally {
			ex.close();
		}
	}

	/** Runs one call under the lock; the long polls release it while they wait. */
	private synchronized JSONObject dispatch(String path, JSONObject in) throws Exception {
		switch (path) {
		case "pairing/api_level": return obj("APIVERSION", apiVersion);
		case "keychain/public_make_nonce_json": return obj("nonce", newId());
		case "repo/check_email": return checkEmail(in);
		case "repo/create_account": return createAccount(in);
		case "repo/start_account_reset": return startAccountReset(in);
		case "repo/check_account_reset": return checkReset(str(in, "email"), str(in, "account_reset_ident"), str(in, "account_reset_token"));
		case "repo/start_recovery": return startRecovery(in);
		case "repo/send_pairing_oob": return sendPairingOob(in);
		case "repo/get_username_map": return usernameMap(in);
		case "repo/verify_new_device": return verifyNewDevice(claims(in, "verify_device_cert"));
		case "rt/poll_oob_request": return poll(claims(in, "poll_cert"));
		case "repo/oob_response": return oobResponse(claims(in, "poll_cert"));
		case "repo/check_has_pin": return obj("has_pin", me(claims(in, "device_cert")).account.pinKey != null);
		case "repo/cd_signin": return cdSignin(claims(in, "device_cert"));
		case "repo/cd_signout": return signout(claims(in, "device_cert"));
		case "repo/change_pin": return changePin(claims(in, "device_cert"));
		case "repo/get_device_state": return deviceState(claims(in, "device_cert"));
		case "repo/set_device_state": return setDeviceState(claims(in, "device_cert"));
		case "repo/deactivate_cd": return deactivate(claims(in, "device_cert"));
		case "repo/update_push_token": return updatePushToken(claims(in, "device_cert"));
		case "repo/audit_log": return auditLog(claims(in, "device_cert"));
		case "repo/get_recovery_state": return recoveryState(claims(in, "device_cert"));
		case "repo/stash_recovery_keys": return stashRecoveryKeys(claims(in, "device_cert"));
		case "stub/add_browser": return addBrowser(in);
		case "stub/request": return raiseRequest(in);
		case "stub/answer": return answer(in);
		case "stub/reset_code": return resetCode(in);
		default: return null;
		}
	}

	// ---- accounts and sign-in ----

	private JSONObject checkEmail(JSONObject in) throws Exception {
		Account a = accounts.get(key(str(in, "email")));
		if (a == null) {
			return obj("exists", false);
		}
		return obj("exists", true, "user_guid", a.userGuid, "has_pin", a.pinKey != null, "has_cd0", a.hadPhone,
				"has_cd", hasPhone(a), "rk_suffix", a.recovery.opt("rk_suffix"));
	}

	/** create_account, and with account_reset the account reset that replaces the email's account. */
	private JSONObject createAccount(JSONObject in) throws Exception {
		Object field = in.opt("email");
		String email = field instanceof JSONObject ? str((JSONObject) field, "email") : str(in, "email");
		String key = key(email);
		JSONObject reset = in.optJSONObject("account_reset");
		if (reset != null) {
			checkReset(email, str(reset, "account_reset_ident"), str(reset, "account_reset_token"));
			resets.remove(key);
		} else if (accounts.containsKey(key)) {
			throw new Fail(E_EMAIL_TAKEN, "an account with this email exists");
		}
		String userGuid = or(str(in, "user_guid"), newId());
		Account other = byGuid(userGuid);
		if (other != null && other != accounts.get(key)) {
			throw new Fail(E_BAD_REQUEST, "user_guid is taken");
		}
		Account a = new Account();
		a.email = email.trim();
		a.userGuid = userGuid;
		a.userName = str(in, "user_name");
		a.eCmk = str(in, "e_cmk");
		a.cdsPublicKey = str(in, "cds_public_key");
		putRecovery(a, in.optJSONObject("recovery_keys"));
		accounts.put(key, a);
		Device d = in.optBoolean("mobile_create")
				? addDevice(a, "cd", or(str(in, "device_name"), "Phone"), "phone", str(in, "device_agent_public_key"))
				: null;
		log(a, "create_account", d, null, reset != null ? "account reset" : null);
		return obj("device_guid", d == null ? null : d.guid, "device_agent_guid", d == null ? null : d.agentGuid,
				"repo_host", baseUrl, "rt_host", baseUrl, "user_guid", a.userGuid, "has_pin", false);
	}

	private JSONObject cdSignin(JSONObject c) throws Exception {
		Device d = me(c);
		if (d.account.pinKey != null) {
			checkPin(d, str(c, "pinj"));
		}
		log(d.account, "device_login", d, null, null);
		return new JSONObject();
	}

	private JSONObject signout(JSONObject c) throws Exception {
		Device d = me(c);
		log(d.account, "device_signout", d, null, null);
		return new JSONObject();
	}

	/** Sets pin_public_key, or with updatepinj the pin_public_key claim of a token signed by the current PIN key. */
	private JSONObject changePin(JSONObject c) throws Exception {
		Device d = me(c);
		String update = str(c, "updatepinj");
		String pinKey = update != null ? str(checkPin(d, update), "pin_public_key") : str(c, "pin_public_key");
		if (pinKey == null) {
			throw new Fail(E_BAD_REQUEST, "pin_public_key missing");
		}
		d.account.pinKey = pinKey;
		d.account.badPins = 0;
		log(d.account, "change_pin", d, null, null);
		return new JSONObject();
	}

	private JSONObject usernameMap(JSONObject in) throws Exception {
		JSONObject map = new JSONObject();
		JSONArray guids = in.optJSONArray("user_guid_list");
		for (int i = 0; guids != null && i < guids.length(); i++) {
			Account a = byGuid(String.valueOf(guids.opt(i)));
			if (a != null && a.userName != null) {
				map.put(a.userGuid, a.userName);
			}
		}
		return obj("user_name_map", map);
	}

	// ---- devices ----

	private JSONObject deviceState(JSONObject c) throws Exception {
		Account a = me(c).account;
		JSONArray list = new JSONArray();
		for (Device x : a.devices.values()) {
			list.put(obj("friendly_name", x.name, "device_guid", x.guid, "device_state", x.state, "type", x.type,
					"device_icon", x.icon));
		}
		return obj("device_state", obj("global_device_lock", a.globalLock, "has_password", false, "devices", list));
	}

	private JSONObject setDeviceState(JSONObject c) throws Exception {
		Device d = me(c);
		Account a = d.account;
		JSONObject s = c.optJSONObject("device_state");
		if (s == null) {
			throw new Fail(E_BAD_REQUEST, "device_state missing");
		}
		String lock = str(s, "global_device_lock");
		if (lock != null) {
			if (!lock.equals("ON") && !lock.equals("OFF")) {
				throw new Fail(E_BAD_REQUEST, "global_device_lock must be ON or OFF");
			}
			a.globalLock = lock;
			log(a, "mode_change", d, null, "global_device_lock " + lock);
		}
		JSONArray list = s.optJSONArray("devices");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject x = list.optJSONObject(i);
			Device target = x == null ? null : a.devices.get(str(x, "device_guid"));
			if (target == null) {
				throw new Fail(E_UNKNOWN_DEVICE, "no such device_guid");
			}
			if ("YES".equals(str(x, "remove"))) {
				a.devices.remove(target.guid);
				log(a, "remove_device", target, null, null);
			} else if (STATES.contains(str(x, "device_state"))) {
				target.state = str(x, "device_state");
				log(a, "mode_change", target, null, target.state);
			} else {
				throw new Fail(E_BAD_REQUEST, "device_state must be one of " + STATES);
			}
		}
		return new JSONObject();
	}

	private JSONObject deactivate(JSONObject c) throws Exception {
		Device d = me(c);
		d.account.devices.remove(d.guid);
		log(d.account, "deactivate_cd", d, null, null);
		return new JSONObject();
	}

	/** The app signs this without base claims, so the device may only be known by its old token. */
	private JSONObject updatePushToken(JSONObject c) throws Exception {
		Device d = c.has("device_agent_guid") ? me(c) : null;
		String old = str(c, "old_push_token");
		for (Account a : accounts.values()) {
			for (Device x : a.devices.values()) {
				if (d == null && old != null && old.equals(x.pushToken)) {
					d = x;
				}
			}
		}
		if (d != null) {
			d.pushToken = str(c, "push_token");
		}
		return new JSONObject();
	}

	private JSONObject auditLog(JSONObject c) throws Exception {
		Account a = me(c).account;
		JSONObject devices = new JSONObject();
		for (Map.Entry<String, String> e : a.names.entrySet()) {
			devices.put(e.getKey(), obj("friendly_name", e.getValue()));
		}
		JSONArray log = new JSONArray();
		for (int i = a.log.size() - 1; i >= 0; i--) {
			log.put(a.log.get(i));
		}
		return obj("devices", devices, "log", log);
	}

	// ---- recovery and reset ----

	private JSONObject recoveryState(JSONObject c) throws Exception {
		JSONObject r = me(c).account.recovery;
		return obj("rk_contrib", r.opt("rk_contrib"), "e_brk", r.opt("e_brk"));
	}

	private JSONObject stashRecoveryKeys(JSONObject c) throws Exception {
		Device d = me(c);
		for (String k : Arrays.asList("h_rk", "e_brk", "brk_pub_key", "rk_contrib")) {
			if (str(c, k) == null) {
				throw new Fail(E_BAD_REQUEST, k + " missing");
			}
		}
		putRecovery(d.account, c);
		return new JSONObject();
	}

	private JSONObject startRecovery(JSONObject in) throws Exception {
		Account a = byEmail(str(in, "email"));
		JSONObject r = a.recovery;
		String hash = str(in, "h_rk");
		if (hash == null || !hash.equals(str(r, "h_rk"))) {
			log(a, "account_recovery_failed", null, null, null);
			throw new Fail(E_WRONG_RECOVERY_KEY, "wrong recovery key");
		}
		String nonce = newId();
		a.nonces.put(nonce, "account_recovery");
		return obj("user_guid", a.userGuid, "e_brk", r.opt("e_brk"), "brk_pub_key", r.opt("brk_pub_key"),
				"e_sdk", r.opt("e_sdk"), "e_salt", r.opt("e_salt"), "e_cmk", r.opt("e_cmk"), "e_cmk_backup", a.eCmk,
				"nonce", nonce);
	}

	private JSONObject startAccountReset(JSONObject in) throws Exception {
		Account a = byEmail(str(in, "email"));
		String[] reset = { newId(), String.format("%06d", random.nextInt(1000000)) };
		resets.put(key(a.email), reset);
		return obj("account_reset_ident", reset[0]);
	}

	private JSONObject checkReset(String email, String ident, String token) throws Exception {
		String[] reset = resets.get(key(email));
		if (reset == null || !reset[0].equals(ident) || token == null || !reset[1].equals(token.trim())) {
			throw new Fail(E_WRONG_RESET_CODE, "wrong or unknown account reset code");
		}
		return new JSONObject();
	}

	// ---- pairing and phone requests ----

	/** Raises a Pairing request for the account's phones and waits for the answer. */
	private JSONObject sendPairingOob(JSONObject in) throws Exception {
		Account a = byEmail(str(in, "email"));
		if (str(in, "new_pub_key") == null) {
			throw new Fail(E_BAD_REQUEST, "new_pub_key missing");
		}
		String name = or(str(in, "device_name"), "a new device");
		Request r = raise(a, "Pairing", "OOB", "Add " + name + " to your account?", null, pairingWaitMs);
		r.newPubKey = str(in, "new_pub_key");
		r.deviceType = or(str(in, "device_type"), "cd");
		r.deviceName = name;
		for (long left = pairingWaitMs; isOpen(r) && left > 0; left = r.expires - System.currentTimeMillis()) {
			wait(left);
		}
		if (!"YES".equals(r.ack) && !"NO".equals(r.ack)) {
			r.status = "expired";
			throw new Fail(E_PAIRING_TIMEOUT, "no phone answered the pairing request");
		}
		if ("NO".equals(r.ack)) {
			throw new Fail(E_PAIRING_REFUSED, "the pairing request was refused");
		}
		String nonce = newId();
		a.nonces.put(nonce, "add_cd_device");
		return obj("seq", in.opt("seq"), "user_guid", a.userGuid, "brk_pub_key", a.recovery.opt("brk_pub_key"),
				"pairing_payload", r.payload, "e_cmk_backup", a.eCmk, "nonce", nonce);
	}

	/** Adds the phone that a pairing approval or a recovery issued the nonce for. */
	private JSONObject verifyNewDevice(JSONObject c) throws Exception {
		Account a = byGuid(str(c, "user_guid"));
		String purpose = a == null ? null : a.nonces.remove(or(str(c, "nonce"), ""));
		if (purpose == null) {
			throw new Fail(E_BAD_NONCE, "unknown user_guid or nonce");
		}
		JSONObject keys = c.optJSONObject("recovery_keys");
		if (keys != null && keys.has("e_cmk")) {
			a.recovery.put("e_cmk", keys.opt("e_cmk"));
		}
		a.eCmk = or(str(c, "e_cmk"), a.eCmk);
		a.cdsPublicKey = or(str(c, "cds_public_key"), a.cdsPublicKey);
		String type = or(str(c, "device_type"), "cd");
		Device d = addDevice(a, type, or(str(c, "device_name"), "Phone"), type.equals("cd") ? "phone" : "desk",
				str(c, "device_agent_public_key"));
		d.pushToken = str(c, "push_token");
		log(a, purpose, d, null, null);
		return obj("device_guid", d.guid, "device_agent_guid", d.agentGuid, "user_name", a.userName, "repo_host", baseUrl,
				"rt_host", baseUrl, "has_pin", a.pinKey != null);
	}

	/** Answers the oldest open request for the phone's account, or {} after pollWaitMs. */
	private JSONObject poll(JSONObject c) throws Exception {
		long end = System.currentTimeMillis() + pollWaitMs;
		while (true) {
			Account a = me(c).account;
			for (Request r : a.requests) {
				if (isOpen(r)) {
					if (r.type.equals("NOTIFICATION")) {
						r.status = "delivered";
					}
					return obj("poll_uid", r.pollUid, "text", r.text, "auth_mode", r.authMode, "nonce", r.nonce,
							"e_rpdn", r.eRpdn, "type", r.type, "new_pub_key", r.newPubKey, "device_type", r.deviceType,
							"device_name", r.deviceName);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return new JSONObject();
			}
			wait(left);
		}
	}

	private JSONObject oobResponse(JSONObject c) throws Exception {
		Device d = me(c);
		Account a = d.account;
		Request r = null;
		for (Request x : a.requests) {
			r = x.pollUid.equals(str(c, "poll_uid")) ? x : r;
		}
		if (r == null || !isOpen(r)) {
			throw new Fail(E_NO_REQUEST, r == null ? "unknown poll_uid" : "the request is " + r.status);
		}
		boolean yes = "YES".equals(str(c, "acknowledge"));
		try {
			if (yes && "OOBPIN".equals(r.authMode) && !r.nonce.equals(str(checkPin(d, str(c, "pinj")), "nonce"))) {
				throw new Fail(E_BAD_NONCE, "the PIN token is for another request");
			}
		} catch (Fail f) {
			if (f.code == E_TOO_MANY_PINS) { // too many bad PINs: the request ends refused
				close(r, false, d);
			}
			throw f;
		}
		if (yes && r.type.equals("Pairing")) {
			r.payload = c.optJSONObject("pairing_payload");
			if (r.payload == null) {
				throw new Fail(E_BAD_REQUEST, "pairing_payload missing");
			}
		}
		r.rpcert = c.opt("rpcert");
		close(r, yes, d);
		log(a, "oob_response", d, r.eRpdn, r.type + (yes ? " approved" : " refused"));
		Device target = a.devices.get(r.target);
		if (yes && r.type.equals("remove_device") && target != null) {
			a.devices.remove(target.guid);
			log(a, "remove_device", target, r.eRpdn, null);
		}
		return new JSONObject();
	}

	/** Ends the request with the device's answer and wakes its waiters (once the lock is let go). */
	private void close(Request r, boolean yes, Device d) {
		r.status = "answered";
		r.ack = yes ? "YES" : "NO";
		r.answeredBy = d.agentGuid;
		notifyAll();
	}

	// ---- hooks for the browser, the web site and the mail ----

	private JSONObject addBrowser(JSONObject in) throws Exception {
		Account a = byEmail(str(in, "email"));
		String icon = or(str(in, "device_icon"), "desk");
		if (!ICONS.contains(icon)) {
			throw new Fail(E_BAD_REQUEST, "device_icon must be one of " + ICONS);
		}
		Device d = addDevice(a, "ad", or(str(in, "friendly_name"), "Browser"), icon, null);
		log(a, "add_device", d, null, null);
		return obj("device_guid", d.guid, "device_agent_guid", d.agentGuid);
	}

	private JSONObject raiseRequest(JSONObject in) throws Exception {
		Account a = byEmail(str(in, "email"));
		String type = or(str(in, "type"), "authenticate");
		String mode = or(str(in, "auth_mode"), "OOB");
		if (str(in, "text") == null || !mode.equals("OOB") && !mode.equals("OOBPIN")) {
			throw new Fail(E_BAD_REQUEST, "text missing or auth_mode not OOB/OOBPIN");
		}
		if (type.equals("remove_device") && !a.devices.containsKey(str(in, "device_guid"))) {
			throw new Fail(E_UNKNOWN_DEVICE, "remove_device needs a device_guid of the account");
		}
		Request r = raise(a, type, mode, str(in, "text"), str(in, "e_rpdn"), requestLifeMs);
		r.target = str(in, "device_guid");
		return obj("poll_uid", r.pollUid, "nonce", r.nonce);
	}

	private JSONObject answer(JSONObject in) throws Exception {
		for (Account a : accounts.values()) {
			for (Request r : a.requests) {
				if (r.pollUid.equals(str(in, "poll_uid"))) {
					isOpen(r); // marks it expired if its time is up
					return obj("poll_uid", r.pollUid, "status", r.status, "acknowledge", r.ack, "rpcert", r.rpcert,
							"device_agent_guid", r.answeredBy);
				}
			}
		}
		throw new Fail(E_NO_REQUEST, "unknown poll_uid");
	}

	private JSONObject resetCode(JSONObject in) throws Exception {
		String[] reset = resets.get(key(str(in, "email")));
		if (reset == null) {
			throw new Fail(E_NO_ACCOUNT, "no account reset started for this email");
		}
		return obj("account_reset_ident", reset[0], "account_reset_token", reset[1]);
	}

	// ---- helpers ----

	private Request raise(Account a, String type, String authMode, String text, String eRpdn, long lifeMs) {
		Request r = new Request();
		r.pollUid = newId();
		r.nonce = newId();
		r.type = type;
		r.authMode = authMode;
		r.text = text;
		r.eRpdn = eRpdn;
		r.expires = System.currentTimeMillis() + lifeMs;
		a.requests.add(r);
		notifyAll();
		return r;
	}

	/** True while a request waits for its answer; marks it expired once its time is up. */
	private static boolean isOpen(Request r) {
		if (r.status.equals("pending") && System.currentTimeMillis() >= r.expires) {
			r.status = "expired";
		}
		return r.status.equals("pending");
	}

	private Device addDevice(Account a, String type, String name, String icon, String publicKey) {
		Device d = new Device();
		d.account = a;
		d.guid = newId();
		d.agentGuid = newId();
		d.type = type;
		d.name = name;
		d.icon = icon;
		d.publicKey = publicKey;
		a.devices.put(d.guid, d);
		a.names.put(d.agentGuid, name);
		a.hadPhone |= type.equals("cd");
		return d;
	}

	private static boolean hasPhone(Account a) {
		for (Device d : a.devices.values()) {
			if (d.type.equals("cd")) {
				return true;
			}
		}
		return false;
	}

	private static void putRecovery(Account a, JSONObject from) throws Exception {
		if (from == null) {
			return;
		}
		for (String k : RECOVERY_FIELDS) {
			if (from.has(k)) {
				a.recovery.put(k, from.opt(k));
			}
		}
	}

	/** Checks a PIN token against the account's PIN key, counting bad attempts; returns its claims. */
	private JSONObject checkPin(Device d, String token) throws Exception {
		Account a = d.account;
		if (a.pinKey == null || token == null) {
			throw new Fail(E_WRONG_PIN, a.pinKey == null ? "the account has no PIN" : "a PIN is required");
		}
		if (a.badPins >= MAX_BAD_PINS) {
			throw new Fail(E_TOO_MANY_PINS, "too many bad PIN attempts");
		}
		if (!verifies(token, a.pinKey)) {
			boolean locked = ++a.badPins >= MAX_BAD_PINS;
			log(a, locked ? "failed_pin_shutdown" : "failed_pin", d, null, null);
			throw locked ? new Fail(E_TOO_MANY_PINS, "too many bad PIN attempts") : new Fail(E_WRONG_PIN, "wrong PIN");
		}
		a.badPins = 0;
		return claimsOf(token);
	}

	/** ES256 check of a JWT: signature base64url r||s over "header.payload", key base64 X||Y on P-256. */
	private static boolean verifies(String jwt, String publicKey) {
		try {
			String[] p = jwt.split("\\.");
			byte[] sig = p.length == 3 ? decode(p[2]) : new byte[0];
			byte[] key = decode(publicKey);
			if (key.length == 65 && key[0] == 4) {
				key = Arrays.copyOfRange(key, 1, 65);
			}
			if (sig.length != 64 || key.length != 64) {
				return false;
			}
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
			params.init(new ECGenParameterSpec("secp256r1"));
			ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 0, 32)),
					new BigInteger(1, Arrays.copyOfRange(key, 32, 64)));
			Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
			s.initVerify(KeyFactory.getInstance("EC").generatePublic(
					new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class))));
			s.update((p[0] + "." + p[1]).getBytes(StandardCharsets.UTF_8));
			return s.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	/** The claims of a {"<cert>": "<JWT>"} body. */
	private static JSONObject claims(JSONObject in, String cert) throws Exception {
		String jwt = str(in, cert);
		if (jwt == null) {
			throw new Fail(E_BAD_REQUEST, "expected {\"" + cert + "\": \"<JWT>\"}");
		}
		return claimsOf(jwt);
	}

	private static JSONObject claimsOf(String jwt) throws Exception {
		String[] p = jwt.split("\\.");
		if (p.length < 2) {
			throw new Fail(E_BAD_REQUEST, "not a JWT");
		}
		return new JSONObject(new String(decode(p[1]), StandardCharsets.UTF_8));
	}

	/** The device named by the claims' device_agent_guid; a user_guid claim must match its account. */
	private Device me(JSONObject c) throws Exception {
		String agent = str(c, "device_agent_guid");
		for (Account a : accounts.values()) {
			for (Device d : a.devices.values()) {
				if (d.agentGuid.equals(agent)) {
					if (c.has("user_guid") && !a.userGuid.equals(str(c, "user_guid"))) {
						throw new Fail(E_NO_ACCOUNT, "user_guid does not match the device");
					}
					return d;
				}
			}
		}
		throw new Fail(E_UNKNOWN_DEVICE, "unknown device_agent_guid");
	}

	private Account byEmail(String email) throws Exception {
		Account a = accounts.get(key(email));
		if (a == null) {
			throw new Fail(E_NO_ACCOUNT, "no account for this email");
		}
		return a;
	}

	private Account byGuid(String userGuid) {
		for (Account a : accounts.values()) {
			if (a.userGuid.equals(userGuid)) {
				return a;
			}
		}
		return null;
	}

	private static void log(Account a, String type, Device d, String site, String detail) throws Exception {
		a.log.add(obj("activity_type", type, "date", System.currentTimeMillis() / 1000, "site", site,
				"detail", detail, "device_agent_guid", d == null ? null : d.agentGuid));
	}

	private static String key(String email) throws Fail {
		if (email == null || email.trim().isEmpty()) {
			throw new Fail(E_BAD_REQUEST, "email missing");
		}
		return email.trim().toLowerCase(Locale.ROOT);
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}

	private static String or(String value, String fallback) {
		return value != null ? value : fallback;
	}

	private static String str(JSONObject o, String key) {
		Object v = o == null ? null : o.opt(key);
		return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
	}

	/** A JSONObject of key/value pairs; null values are left out. */
	private static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				o.put((String) kv[i], kv[i + 1]);
			}
		}
		return o;
	}

	/** Base64 in either alphabet, padded or not. */
	private static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.trim().replace('-', '+').replace('_', '/'));
	}

	private static String error(int code, String message) {
		try {
			return obj("errorcode", code, "error", message).toString();
		} catch (Exception e) {
			return "{\"errorcode\":" + code + "}";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
