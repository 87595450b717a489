// Replacement for the app's backend server, which cannot be had: an HTTP server on loopback over the Model.
package com.belretro.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.android.pushservice.PushManager;
import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's backend (the real one is not available): a small HTTP server on 127.0.0.1 that
 * answers every endpoint the app calls under {@code <url()>} = http://127.0.0.1:PORT/puty/ from the in-memory
 * {@link Model}. GET and POST alike, parameters from query and urlencoded form, JSON replies with errorCode.
 * The session is the cookie JSESSIONID set by userLogin; session-only endpoints answer errorCode 110 without it.
 * Passwords are hex(RSA(md5hex)) with the key published by yAppConfig. It also serves the version check, an
 * APK-like download, the start picture and face PNGs, and the web sign-in pages (Weibo login/bind, Baidu
 * binding) whose callback is {@code <url()>?code=...} answering JSON as text/plain, and under {@link #pcsUrl()} the
 * cloud disk's own REST calls (meta, download, list) on the local-folder disk of com.belretro.open.pcs.
 * Run alone: java -cp <classes>:<android-all.jar> com.belretro.stubserver.StubServer [port]
 */
public class StubServer {
	static final String PREFIX = "/puty/";
	static final String COOKIE = "JSESSIONID";
	static final String PCS = "/rest/2.0/pcs/file";
	static final int ERR = 100;

	public final Model model = new Model();
	/** true: connections are dropped without an answer (server unreachable) */
	public volatile boolean offline;
	private final HttpServer http;
	/** one-time sign-in codes of the web pages -> "weibo:", "bind:<userId>" or "baidu:<elderId>" */
	private final Map<String, String> codes = new HashMap<>();

	private StubServer(int port) {
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static StubServer start(int port) {
		return new StubServer(port);
	}

	/** Base URL for the app's "baseUrl" setting, ends in "/". */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
	}

	/** Address for the app's "pcsUrl" setting, the cloud disk's REST calls. */
	public String pcsUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PCS;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server at " + s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (offline) return;
			String path = ex.getRequestURI().getRawPath();
			String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
			Map<String, String> p = params(ex);
			if (PCS.equals(path)) {
				pcs(ex, p);
				return;
			}
			byte[] file = name == null ? null : file(name);
			if (file != null) {
				send(ex, 200, name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive", file);
				return;
			}
			String sid = null;
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String c : h.split(";"))
					if (c.trim().startsWith(COOKIE + "=")) sid = c.trim().substring(COOKIE.length() + 1);
			Object r;
			synchronized (model) {
				r = name == null ? null : call(name, p, sid, ex);
			}
			if (r == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (r instanceof String) {
				ex.getResponseHeaders().set("Location", (String) r);
				send(ex, 302, "text/plain", new byte[0]);
			} else {
				send(ex, 200, name.isEmpty() ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
						r.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * The disk's meta, download and list (by time ascending, window limit=a-b) of the cloud path "path"; a missing file
	 * is 404 with error_code 31066, as the disk answers.
	 */
	private static void pcs(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		// Every call here is answered without looking at access_token, which the Baidu PCS REST
		// service requires on each request and rejects when it is missing or invalid.
		String method = String.valueOf(p.get("method"));
		File f = BaiduPcsApi.cloudFile(p.get("path"));
		File[] files = f == null || !f.exists() ? null : method.equals("list") ? f.listFiles() : new File[] {f};
		if (!method.matches("meta|download|list")) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (files == null || method.equals("download") && !f.isFile()) {
			send(ex, 404, "application/json; charset=utf-8", new JSONObject().put("error_code", 31066)
					.put("error_msg", "file does not exist").toString().getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("download")) {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			// The list call ignores the service's by and order parameters and always sorts by
			// modification time ascending, then by name.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			String limit = p.getOrDefault("limit", "0-" + files.length);
			int from = (int) Math.min(parseLong(limit.replaceAll("-.*", "")), files.length);
			int to = (int) Math.max(from, Math.min(parseLong(limit.replaceAll(".*-", "")), files.length));
			JSONArray list = new JSONArray();
			for (File x : Arrays.copyOfRange(files, from, to)) {
				String cloudPath = BaiduPcsApi.root().toURI().relativize(x.toURI()).getPath();
				list.put(new JSONObject().put("path", "/" + cloudPath.replaceAll("/$", "")).put("size", x.length())
						.put("ctime", x.lastModified() / 1000).put("mtime", x.lastModified() / 1000).put("isdir", x.isDirectory() ? 1 : 0));
			}
			send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("list", list).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private byte[] file(String name) throws IOException {
		switch (name) {
		case "start.png": return png(0xF4B183);
		case "face.png": return png(0x8FAADC);
		case "yjxchuan.apk":
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bo)) {
				z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				z.write(("<manifest package=\"com.belretro.yjxchuan\" versionCode=\"" + model.appVersion + "\"/>").getBytes(StandardCharsets.UTF_8));
			}
			return bo.toByteArray();
		default: return null;
		}
	}

	/** A 64x64 PNG of one colour, made in memory. */
	static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < 64; y++) {
				d.write(0);
				for (int x = 0; x < 64; x++) d.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("errorCode", 0);
	}

	static JSONObject err(int code, String msg) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorMsg", msg);
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private String newCode(String what) {
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, what);
		return code;
	}

	/** JSONObject reply, String redirect target, or null (404). */
	private Object call(String name, Map<String, String> p, String sid, HttpExchange ex) throws JSONException {
		Model m = model;
		switch (name) {
		case "yAppConfig": {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long day = 86400000L;
			return ok().put("publicKey", m.publicKey()).put("baseUrl", url()).put("appUpdate_url", url() + "version")
					.put("autoRegister", m.autoRegister).put("refreshRate", 60).put("qqAppId", "100000001")
					.put("notificationToYoungerText", "我是%s，正在使用云家信，邀请你加入我们的家信圈“%s”，一起关爱长辈。\n下载地址：%s")
					.put("notificationToYoungerUrl", url() + "yjxchuan.apk")
					.put("notificationToElderText", "我是%s，推荐您在平板电脑上安装云家信·阅，就可以收到我和其他亲友发来的照片啦。\n下载地址：%s \n随后发给您登录用的二维码。")
					.put("notificationToElderUrl", url() + "yjxchuan.apk")
					.put("startPic", new JSONObject().put("version", m.startPicVersion).put("url", url() + "start.png")
							.put("startTime", f.format(new Date(System.currentTimeMillis() - day)))
							.put("endTime", f.format(new Date(System.currentTimeMillis() + 365 * day))))
					.put("appUpdate", new JSONObject().put("version", m.appVersion).put("url", url() + "version"));
		}
		case "version":
			return ok().put("version", String.valueOf(m.appVersion)).put("versionInfo", m.versionInfo)
					.put("isForce", String.valueOf(m.forceUpdate)).put("url", url() + "yjxchuan.apk");
		case "pushTest":
			PushManager.push(p.get("deviceToken"), p.get("pushMsg"));
			return ok();
		case "userRegister": {
			String account = p.get("account"), md5 = m.decryptMd5(p.get("password"));
			if (blank(account)) return err(ERR, "请输入用户名");
			if (md5 == null) return err(108, "密码错误");
			if (m.user(account) != null) return err(ERR, "用户名已存在");
			m.addUser(account, null, account, 0).pwdMd5 = md5;
			return ok();
		}
		case "userAutoRegister": {
			String md5 = m.decryptMd5(p.get("password"));
			if (md5 == null) return err(108, "密码错误");
			String account = m.nextNumericAccount();
			Model.User u = m.addUser(account, null, "用户" + account, 6);
			u.pwdMd5 = md5;
			return ok().put("account", account).put("password", p.get("password")).put("nickname", u.nickname);
		}
		case "weiboOauth": case "qqOauth": {
			String openId = p.get("openId");
			if (blank(openId) || blank(p.get("accessToken"))) return err(ERR, "授权失败");
			return oauth(name.equals("weiboOauth") ? 1 : 2, openId, p.get("accessToken"), p.get("expiresIn"));
		}
		case "toWeibo":
			return url() + "?code=" + newCode("weibo:");
		case "toBindWeibo":
			if (!m.users.containsKey(p.get("state"))) return err(ERR, "用户不存在");
			return url() + "?code=" + newCode("bind:" + p.get("state")) + "&state=" + p.get("state");
		case "baiduAuth":
			if (!m.elders.containsKey(p.get("state"))) return err(ERR, "家信圈不存在");
			return url() + "?code=" + newCode("baidu:" + p.get("state")) + "&state=" + p.get("state");
		case "": {
			String what = codes.remove(String.valueOf(p.get("code")));
			if (what == null) return err(ERR, "授权失败");
			String ref = what.substring(what.indexOf(':') + 1);
			if (what.startsWith("weibo:")) return oauth(1, "wb" + m.newId(""), "wbtoken-" + ref + m.newId(""), "0");
			if (what.startsWith("bind:")) return bind(m.users.get(ref), 1, "wb" + m.newId(""), "wbtoken" + m.newId(""), "0");
			Model.Elder e = m.elders.get(ref);
			if (e == null) return err(ERR, "家信圈不存在");
			e.platform = Model.PLATFORM_BAIDU;
			e.accessToken = "baidu-" + e.id + "-" + m.newId("t");
			e.pcsName = "百度用户" + e.id;
			for (Model.Member mb : m.members(e.id)) mb.cursor = null;
			return ok().put("platform", e.platform).put("accessToken", e.accessToken).put("pcsName", e.pcsName);
		}
		case "userLogin": {
			Model.User u = m.user(String.valueOf(p.get("account")));
			if (u == null) return err(104, "用户名不存在");
			String md5 = m.decryptMd5(p.get("password"));
			if (md5 == null || !md5.equalsIgnoreCase(u.pwdMd5)) return err(108, "密码错误");
			if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
			if (p.containsKey("userId")) u.pushUserId = p.get("userId");
			String newSid = UUID.randomUUID().toString().replace("-", "");
			Model.Session s = new Model.Session();
			s.userId = u.id;
			m.sessions.put(newSid, s);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSid + "; Path=/");
			return login(u);
		}
		case "getdiskinfo": {
			Model.Elder e = m.elders.get(p.get("elderId"));
			if (e == null) return err(ERR, "家信圈不存在");
			long used = 0;
			for (Model.Msg x : m.messages.values()) if (e.id.equals(x.toId) && x.status != 2) used += x.size;
			return ok().put("err_code", 0).put("quota", e.quota).put("used", used);
		}
		default:
			Model.Session s = sid == null ? null : m.sessions.get(sid);
			Model.User u = s == null ? null : m.users.get(s.userId);
			if (u == null) return SESSION_ENDPOINTS.contains("," + name + ",") ? err(110, "请先登录") : null;
			return session(name, p, s, u, sid);
		}
	}

	private static final String SESSION_ENDPOINTS = ",logout,userChangePsw,updateUserInfo,getUserSet,updateUserSet,"
			+ "bindMail,bindWeibo,bindQQ,unBind,createElder,getElderByName,userApplyElder,adminSeeApply,opeAgree,jxqInfo,"
			+ "getUsersByElderId,updateElderYoung,removeUser,exitElderId,updateElderMsg,updatePwd,toUpdateESet,updateESet,"
			+ "updateEYCursor,getToken,tdcLoginTV,toBindBaiduPcs,msgSend,msgStatus,msgListUnRead,msgListRead,msgGet,msgRead,"
			+ "msgDelete,";

	/** Sign-in through Weibo (1) or QQ (2): the bound user, or a new one with a numeric account. */
	private JSONObject oauth(int type, String openId, String token, String expiresIn) throws JSONException {
		Model m = model;
		Model.User u = null;
		for (Model.User x : m.users.values()) {
			Model.Bind b = x.binds.get(type);
			if (b != null && b.openId.equals(openId)) u = x;
		}
		String nick = (type == 1 ? "微博用户" : "QQ用户") + openId.substring(Math.max(0, openId.length() - 4));
		if (u == null) {
			String account = m.nextNumericAccount();
			u = m.addUser(account, null, nick, type);
			u.pwdMd5 = Model.md5(UUID.randomUUID().toString());
		}
		if (u.pwdMd5 == null) u.pwdMd5 = Model.md5(UUID.randomUUID().toString());
		Model.Bind b = u.binds.computeIfAbsent(type, k -> new Model.Bind());
		b.openId = openId;
		b.accessToken = token;
		b.expiresIn = parseLong(expiresIn);
		if (b.nickname == null) b.nickname = nick;
		Object username = u.account.matches("\\d{1,9}") ? (Object) Integer.parseInt(u.account) : u.account;
		return ok().put("username", username).put("password", m.issuePassword(u.pwdMd5)).put("nickname", u.nickname)
				.put("faceLargeUrl", url() + "face.png").put("faceUrl", url() + "face.png");
	}

	private JSONObject bind(Model.User u, int type, String openId, String token, String expiresIn) throws JSONException {
		if (u == null) return err(ERR, "用户不存在");
		if (blank(openId)) return err(ERR, "授权失败");
		for (Model.User x : model.users.values()) {
			Model.Bind b = x.binds.get(type);
			if (x != u && b != null && b.openId.equals(openId)) return err(ERR, "该账号已绑定其他用户");
		}
		Model.Bind b = new Model.Bind();
		b.openId = openId;
		b.accessToken = token;
		b.expiresIn = parseLong(expiresIn);
		b.nickname = (type == 1 ? "微博用户" : "QQ用户") + openId.substring(Math.max(0, openId.length() - 4));
		u.binds.put(type, b);
		return ok().put("nickname", b.nickname);
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private JSONObject login(Model.User u) throws JSONException {
		Model m = model;
		JSONArray applyInfos = new JSONArray(), binds = new JSONArray(), eys = new JSONArray();
		for (Model.Apply a : m.applies.values()) {
			Model.Member me = m.member(a.elderId, u.id);
			Model.User applicant = m.users.get(a.applicantId);
			if (a.status == 0 && me != null && me.isAdmin > 0 && applicant != null)
				applyInfos.put(new JSONObject().put("cordId", a.id).put("applicantNickname", applicant.nickname)
						.put("account", m.elders.get(a.elderId).account).put("reason", a.reason));
		}
		for (Map.Entry<Integer, Model.Bind> b : u.binds.entrySet())
			binds.put(new JSONObject().put("nickname", b.getValue().nickname).put("oauthType", b.getKey()));
		for (Model.Member me : m.members)
			if (me.userId.equals(u.id)) eys.put(elderJson(m.elders.get(me.elderId), me).put("elderId", me.elderId));
		return ok().put("uid", u.id).put("username", u.account).put("nickname", u.nickname)
				.putOpt("mailAddress", u.mailAddress).put("isVerified", u.isVerified)
				.put("yfaceVersion", u.yfaceVersion).put("oauthType", u.oauthType).put("applyInfos", applyInfos)
				.put("bindList", binds).put("elderyoungs", eys)
				.put("setting", new JSONObject().put("isOpenMusicNotifi", u.isOpenMusicNotifi).put("version", u.setVersion));
	}

	private static JSONObject elderJson(Model.Elder e, Model.Member me) throws JSONException {
		return new JSONObject().put("accessToken", e.accessToken).put("enickname", e.enickname).put("account", e.account)
				.put("isAdmin", me.isAdmin).put("ynickname", me.ynickname).put("platform", e.platform)
				.put("pcsName", e.pcsName == null ? "" : e.pcsName).put("picVersion", e.picVersion);
	}

	private static JSONObject msgJson(Model.Msg x) throws JSONException {
		return new JSONObject().put("id", x.id).put("msgId", x.id).put("fromId", x.fromId).put("toId", x.toId)
				.put("type", x.type).putOpt("content", x.content)
				.putOpt("descri", x.descri).put("size", x.size).put("sendTime", x.sendTime);
	}

	/** Message addressed by msgId/id, or (when netPath is given) by its cloud path. */
	private Model.Msg findMsg(Map<String, String> p, Model.User u) {
		String id = blank(p.get("msgId")) ? p.get("id") : p.get("msgId");
		if (!blank(id)) {
			Model.Msg x = model.messages.get(id);
			return x != null && (u.id.equals(x.toId) || u.id.equals(x.fromId)) ? x : null;
		}
		String path = p.get("netPath");
		if (blank(path)) return null;
		for (Model.Msg x : model.messages.values())
			if (path.equals(x.content) && (u.id.equals(x.toId) || u.id.equals(x.fromId))) return x;
		return null;
	}

	private JSONObject session(String name, Map<String, String> p, Model.Session s, Model.User u, String sid) throws JSONException {
		Model m = model;
		Model.Elder e = m.elders.get(p.get("elderId"));
		Model.Member me = e == null ? null : m.member(e.id, u.id);
		switch (name) {
		case "logout":
			m.sessions.remove(sid);
			u.deviceToken = u.pushUserId = null;
			return ok();
		case "userChangePsw": {
			String oldMd5 = m.decryptMd5(p.get("oldPwd")), newMd5 = m.decryptMd5(p.get("newPwd"));
			if (p.containsKey("account") && !u.account.equals(p.get("account"))) return err(ERR, "账号不符");
			if (oldMd5 == null || !oldMd5.equalsIgnoreCase(u.pwdMd5)) return err(108, "原密码错误");
			if (newMd5 == null) return err(ERR, "新密码无效");
			u.pwdMd5 = newMd5;
			if (u.oauthType == 6) u.oauthType = 0;
			return ok();
		}
		case "updateUserInfo":
			if (!blank(p.get("nickname"))) u.nickname = p.get("nickname");
			if ("1".equals(p.get("isFaceChange"))) {
				u.yfaceVersion++;
				for (Model.Member x : m.members)
					if (x.userId.equals(u.id) && (e == null || x.elderId.equals(e.id))) x.faceVersion++;
			}
			return ok();
		case "getUserSet":
			return ok().put("isOpenMusicNotifi", u.isOpenMusicNotifi);
		case "updateUserSet":
			u.isOpenMusicNotifi = num(p, "isOpenMusicNotifi", u.isOpenMusicNotifi);
			u.setVersion++;
			return ok();
		case "bindMail": {
			String mail = p.get("mailAdd");
			if (blank(mail) || !mail.contains("@")) return err(ERR, "邮箱格式不正确");
			u.mailAddress = mail.trim();
			u.isVerified = 0;
			return ok();
		}
		case "bindWeibo": case "bindQQ":
			return bind(u, name.equals("bindWeibo") ? 1 : 2, p.get("openId"), p.get("accessToken"), p.get("expiresIn"));
		case "unBind": {
			int type = num(p, "type", 0);
			if (type == 3) {
				u.mailAddress = null;
				u.isVerified = 2;
			} else if (u.binds.remove(type) == null) {
				return err(ERR, "未绑定该账号");
			}
			return ok();
		}
		case "createElder": {
			String account = p.get("account"), md5 = m.decryptMd5(p.get("password"));
			if (blank(account)) return err(ERR, "请输入家信圈账号");
			if (md5 == null) return err(ERR, "密码无效");
			if (m.elder(account.trim()) != null) return err(ERR, "该家信圈账号已存在");
			Model.Elder ne = m.addElder(account.trim(), null, u, blank(p.get("ynickname")) ? u.nickname : p.get("ynickname"));
			ne.pwdMd5 = md5;
			return elderJson(ne, m.member(ne.id, u.id)).put("errorCode", 0).put("elderId", ne.id);
		}
		case "getElderByName": {
			Model.Elder f = m.elder(String.valueOf(p.get("account")).trim());
			if (f == null) return err(ERR, "该家信圈不存在");
			s.lastElderId = f.id;
			return ok().put("account", f.account).put("id", f.id);
		}
		case "userApplyElder": {
			Model.Elder t = e != null ? e : m.elder(String.valueOf(p.get("account")));
			if (t == null) t = m.elders.get(s.lastElderId);
			if (t == null) return err(ERR, "请先查找家信圈");
			if (m.member(t.id, u.id) != null) return err(ERR, "您已经在该家信圈中");
			for (Model.Apply a : m.applies.values())
				if (a.elderId.equals(t.id) && a.applicantId.equals(u.id) && a.status == 0)
					return err(159, "已经申请过了").put("cordId", a.id);
			Model.Apply a = new Model.Apply();
			a.id = m.newId("c");
			a.elderId = t.id;
			a.applicantId = u.id;
			a.reason = p.get("reason") == null ? "" : p.get("reason");
			m.applies.put(a.id, a);
			for (Model.Member adm : m.members(t.id))
				if (adm.isAdmin > 0) PushManager.push(m.users.get(adm.userId).deviceToken, new JSONObject().put("type", 3).put("cordId", a.id)
						.put("applicantNickname", u.nickname).put("account", t.account).put("reason", a.reason).toString());
			return ok().put("cordId", a.id);
		}
		case "adminSeeApply": case "opeAgree": {
			Model.Apply a = m.applies.get(p.get("cordId"));
			Model.Member adm = a == null ? null : m.member(a.elderId, u.id);
			if (adm == null || adm.isAdmin == 0) return err(ERR, "申请不存在或无权处理");
			Model.User applicant = m.users.get(a.applicantId);
			if (name.equals("adminSeeApply"))
				return ok().put("account", m.elders.get(a.elderId).account).put("applicantNickname", applicant.nickname)
						.put("reason", a.reason).put("elderId", a.elderId).put("applicantId", a.applicantId).put("status", a.status);
			if (a.status != 0) return err(ERR, "该申请已处理");
			boolean agree = "1".equals(p.get("isSuccess"));
			a.status = agree ? 1 : 2;
			if (agree && m.member(a.elderId, a.applicantId) == null)
				m.addMember(m.elders.get(a.elderId), applicant, applicant.nickname, 0);
			PushManager.push(applicant.deviceToken, new JSONObject().put("type", agree ? 5 : 6).put("cordId", a.id)
					.put("account", m.elders.get(a.elderId).account).put("result", a.status).toString());
			return ok();
		}
		}
		// the remaining endpoints act on a circle the caller belongs to
		if (me == null && !name.startsWith("msg") && !name.equals("tdcLoginTV")) return err(ERR, "您不在该家信圈中");
		switch (name) {
		case "jxqInfo":
			return elderJson(e, me).put("errorCode", 0).put("elderId", e.id);
		case "getUsersByElderId": {
			JSONArray list = new JSONArray();
			for (Model.Member x : m.members(e.id))
				list.put(new JSONObject().put("userId", x.userId).put("ynickname", x.ynickname).put("isAdmin", x.isAdmin)
						.put("faceVersion", x.faceVersion));
			return ok().put("account", e.account).put("listE", list);
		}
		case "updateElderYoung": {
			Model.Member t = m.member(e.id, blank(p.get("userId")) ? u.id : p.get("userId"));
			if (t == null) return err(ERR, "成员不存在");
			if (t != me && me.isAdmin == 0) return err(ERR, "没有权限");
			String nick = p.get("ynickname");
			if (!blank(nick)) {
				if (m.nameTaken(e.id, nick, t.userId)) return err(ERR, "该称呼已被使用");
				t.ynickname = nick;
			}
			if (me.isAdmin > 0 && p.containsKey("isAdmin")) t.isAdmin = num(p, "isAdmin", t.isAdmin) > 0 ? 1 : 0;
			if ("1".equals(p.get("isFaceChange"))) t.faceVersion++;
			return ok();
		}
		case "removeUser": {
			Model.Member t = m.member(e.id, String.valueOf(p.get("userId")));
			if (me.isAdmin == 0) return err(ERR, "没有权限");
			if (t == null) return err(ERR, "成员不存在");
			m.removeMember(t);
			return ok();
		}
		case "exitElderId":
			m.removeMember(me);
			return ok();
		case "updateElderMsg":
			if (num(p, "isPicChange", 0) == 1) e.picVersion++;
			if (!blank(p.get("nickname"))) e.enickname = p.get("nickname");
			return ok();
		case "updatePwd": {
			String oldMd5 = m.decryptMd5(p.get("oldPwd")), newMd5 = m.decryptMd5(p.get("newPwd"));
			if (oldMd5 == null || !oldMd5.equalsIgnoreCase(e.pwdMd5)) return err(108, "原密码错误");
			if (newMd5 == null) return err(ERR, "新密码无效");
			e.pwdMd5 = newMd5;
			return ok();
		}
		case "toUpdateESet":
			return ok().put("id", "s" + e.id).put("fontSize", e.fontSize).put("showTime", e.showTime)
					.put("soundMax", e.soundMax).put("isOpenSlide", e.isOpenSlide);
		case "updateESet":
			e.fontSize = num(p, "fontSize", e.fontSize);
			e.showTime = num(p, "showTime", e.showTime);
			e.soundMax = num(p, "soundMax", e.soundMax);
			e.isOpenSlide = num(p, "isOpenSlide", e.isOpenSlide);
			return ok();
		case "updateEYCursor":
			me.cursor = p.get("cursor");
			return ok();
		case "getToken": {
			String token = UUID.randomUUID().toString().replace("-", "");
			m.tvTokens.put(token, e.id);
			return ok().put("token", token).put("expiresIn", 7 * 86400);
		}
		case "toBindBaiduPcs":
			return ok().put("url", url() + "baiduAuth?state=" + URLEncoder.encode(e.id, StandardCharsets.UTF_8));
		case "tdcLoginTV": {
			Model.Elder t = m.elder(String.valueOf(p.get("jxqName")));
			if (t == null || m.member(t.id, u.id) == null) return err(ERR, "您不在该家信圈中");
			if (blank(p.get("tmpId"))) return err(ERR, "登录码无效");
			m.tvLogins.put(p.get("tmpId").trim(), t.id);
			return ok();
		}
		case "msgSend": {
			Model.Elder t = m.elders.get(p.get("toId"));
			if (t == null || m.member(t.id, u.id) == null) return err(ERR, "您不在该家信圈中");
			Model.Msg x = new Model.Msg();
			x.id = m.newId("m");
			x.fromId = u.id;
			x.toId = t.id;
			x.type = num(p, "type", 1);
			x.content = p.get("content");
			x.descri = p.get("descri");
			x.size = parseLong(p.get("size"));
			x.sendTime = m.now();
			m.messages.put(x.id, x);
			return ok().put("msgId", x.id).put("id", x.id);
		}
		case "msgStatus": {
			Model.Msg x = findMsg(p, u);
			if (x == null || !u.id.equals(x.fromId)) return err(ERR, "消息不存在");
			x.status = num(p, "status", x.status);
			return ok();
		}
		case "msgListUnRead": case "msgListRead": {
			boolean unread = name.equals("msgListUnRead");
			long since = parseLong(p.get("sendTime"));
			JSONArray list = new JSONArray();
			List<Model.Msg> all = new ArrayList<>();
			for (Model.Msg x : m.messages.values())
				if (u.id.equals(x.toId) && x.isRead == (unread ? 0 : 1) && !x.deletedFor.contains(u.id)
						&& (since == 0 || (unread ? x.sendTime > since : x.sendTime < since))) all.add(x);
			all.sort((a, b) -> unread ? Long.compare(a.sendTime, b.sendTime) : Long.compare(b.sendTime, a.sendTime));
			for (int i = 0; i < all.size() && i < m.pageSize; i++) list.put(msgJson(all.get(i)));
			return ok().put("hasMore", all.size() > m.pageSize).put("msgList", list);
		}
		case "msgGet": {
			Model.Msg x = findMsg(p, u);
			if (x == null || !u.id.equals(x.toId)) return err(ERR, "消息不存在");
			return msgJson(x).put("errorCode", 0);
		}
		case "msgRead": {
			Model.Msg x = findMsg(p, u);
			String path = p.get("netPath");
			if (x == null && !blank(path)) {
				// a file found on the cloud disk only: /apps/yjx_chuan/<elderId>/<userId>/leaveWords/...
				String[] seg = path.split("/");
				String from = seg.length > 4 && seg[4].equals(u.id) ? seg[3] : null;
				x = m.addElderMessage(from, u.id, 11, path, null);
			}
			if (x == null) return err(ERR, "消息不存在");
			if (u.id.equals(x.toId)) x.isRead = 1;
			return ok().put("msgId", x.id).put("id", x.id);
		}
		case "msgDelete": {
			Model.Msg x = findMsg(p, u);
			if (x == null) return err(ERR, "消息不存在");
			// a retried message is sent again under its path: each copy goes
			for (Model.Msg y : m.messages.values())
				if (y == x || x.content != null && x.content.equals(y.content) && x.fromId.equals(y.fromId) && x.toId.equals(y.toId))
					y.deletedFor.add(u.id);
			return ok();
		}
		default:
			return null;
		}
	}
}
