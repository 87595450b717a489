// Replacement backend's in-memory data (users, circles, applications, messages, sessions).
package com.belretro.stubserver;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;

import com.baidu.android.pushservice.PushManager;

/**
 * In-memory data of the stand-in backend (StubServer): users, circles ("elders"), memberships, join
 * applications, messages, TV logins and sessions, plus the server's RSA key pair. Fields are public so that
 * tests can set up and check state; lock on the model when touching it while the server runs.
 */
public class Model {
	/** Cloud-disk kinds as sent in "platform" (PcsApiFactory.Platform values; DEFAULT = BAIDU). */
	public static final int PLATFORM_BAIDU = 0, PLATFORM_BIG_CLOUD_DISK = 1;

	public static class User {
		public String id, account, pwdMd5, nickname, mailAddress, deviceToken, pushUserId;
		public int isVerified = -1, oauthType, yfaceVersion, isOpenMusicNotifi = 1, setVersion;
		/** oauthType (1 Weibo, 2 QQ) -> bind */
		public final Map<Integer, Bind> binds = new TreeMap<>();
	}

	public static class Bind {
		public String openId, accessToken, nickname;
		public long expiresIn;
	}

	public static class Elder {
		public String id, account, pwdMd5, enickname, accessToken, pcsName;
		public int picVersion, platform, fontSize = 2, showTime = 2, soundMax = 6, isOpenSlide = 1;
		public long quota = 2L << 30;
	}

	public static class Member {
		public String elderId, userId, ynickname, cursor;
		public int isAdmin, faceVersion;
	}

	public static class Apply {
		public String id, elderId, applicantId, reason;
		/** 0 pending, 1 agreed, 2 refused */
		public int status;
	}

	public static class Msg {
		public String id, fromId, toId, content, descri;
		public int type, status, isRead;
		public long size, sendTime;
		public final Set<String> deletedFor = new HashSet<>();
	}

	public static class Session {
		public String userId, lastElderId;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Elder> elders = new LinkedHashMap<>();
	public final List<Member> members = new ArrayList<>();
	public final Map<String, Apply> applies = new LinkedHashMap<>();
	public final Map<String, Msg> messages = new LinkedHashMap<>();
	/** TV QR token -> elderId (getToken) */
	public final Map<String, String> tvTokens = new HashMap<>();
	/** TV login tmpId -> elderId (tdcLoginTV) */
	public final Map<String, String> tvLogins = new HashMap<>();
	/** session cookie value -> session */
	public final Map<String, Session> sessions = new HashMap<>();
	/** version reply: a blank versionInfo shows no update dialog */
	public int appVersion = 1, startPicVersion = 1, autoRegister = 1, pageSize = 20;
	public String versionInfo = "";
	public boolean forceUpdate;
	/** cloud-disk kind of new circles (BIG_CLOUD_DISK ones offer the Baidu binding) */
	public int newElderPlatform = PLATFORM_BAIDU;

	final KeyPair keys;
	private int seq;
	private long lastTime;

	public Model() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			keys = g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The public key as the app stores it in "publicKey": Base64 (no line breaks) of the X.509 encoding. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	String newId(String prefix) {
		return prefix + (++seq);
	}

	/** ms, strictly increasing so paging by sendTime never skips a message */
	long now() {
		return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
	}

	public static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** hex(RSA(md5hex)) as the app sends it -> md5hex (lower case), or null when it does not decrypt */
	String decryptMd5(String hex) {
		if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) return null;
		byte[] data = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			for (String mode : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding"}) {
				try {
					Cipher c = Cipher.getInstance(mode);
					c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
					String s = new String(c.doFinal(data), "ISO-8859-1").replace("\0", "").trim().toLowerCase();
					if (s.matches("[0-9a-f]{32}")) return s;
				} catch (Exception e) {
					// try the next padding
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/** A password string userLogin accepts for this MD5: hex(RSA(md5hex)) */
	public String issuePassword(String md5) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, keys.getPublic());
			return String.format("%0256x", new BigInteger(1, c.doFinal(md5.getBytes("ISO-8859-1"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- look-ups and set-up helpers (also for tests) ----

	public User user(String account) {
		for (User u : users.values()) if (u.account.equals(account)) return u;
		return null;
	}

	public Elder elder(String account) {
		for (Elder e : elders.values()) if (e.account.equals(account)) return e;
		return null;
	}

	public Member member(String elderId, String userId) {
		for (Member m : members) if (m.elderId.equals(elderId) && m.userId.equals(userId)) return m;
		return null;
	}

	public List<Member> members(String elderId) {
		List<Member> l = new ArrayList<>();
		for (Member m : members) if (m.elderId.equals(elderId)) l.add(m);
		return l;
	}

	/** Creates a user; plainPassword null leaves the password unset (set pwdMd5 later). */
	public User addUser(String account, String plainPassword, String nickname, int oauthType) {
		User u = new User();
		u.id = newId("u");
		u.account = account;
		u.pwdMd5 = plainPassword == null ? null : md5(plainPassword);
		u.nickname = nickname;
		u.oauthType = oauthType;
		users.put(u.id, u);
		return u;
	}

	String nextNumericAccount() {
		int n = 10000 + users.size() + 1;
		while (user(String.valueOf(n)) != null) n++;
		return String.valueOf(n);
	}

	/** Creates a circle with the creator as admin member. */
	public Elder addElder(String account, String plainPassword, User creator, String ynickname) {
		Elder e = new Elder();
		e.id = newId("e");
		e.account = e.enickname = account;
		e.pwdMd5 = plainPassword == null ? null : md5(plainPassword);
		e.platform = newElderPlatform;
		e.accessToken = "disk-" + e.id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		elders.put(e.id, e);
		addMember(e, creator, ynickname, 1);
		return e;
	}

	public Member addMember(Elder e, User u, String ynickname, int isAdmin) {
		String name = ynickname;
		for (int i = 2; nameTaken(e.id, name, null); i++) name = ynickname + i;
		Member m = new Member();
		m.elderId = e.id;
		m.userId = u.id;
		m.ynickname = name;
		m.isAdmin = isAdmin;
		members.add(m);
		return m;
	}

	boolean nameTaken(String elderId, String ynickname, String exceptUserId) {
		for (Member m : members(elderId)) if (m.ynickname.equals(ynickname) && !m.userId.equals(exceptUserId)) return true;
		return false;
	}

	/** A message the elder's device sends to a member (the elder app is not part of this project). */
	public Msg addElderMessage(String elderId, String userId, int type, String content, String descri) {
		Msg m = new Msg();
		m.id = newId("m");
		m.fromId = elderId;
		m.toId = userId;
		m.type = type;
		m.content = content;
		m.descri = descri;
		m.status = 1;
		m.sendTime = now();
		messages.put(m.id, m);
		return m;
	}

	/** The elder's device sends a message to a member: stored, and its id pushed to the member's device. */
	public Msg sendElderMessage(String elderId, String userId, int type, String content, String descri) {
		Msg m = addElderMessage(elderId, userId, type, content, descri);
		PushManager.push(users.get(userId).deviceToken, "{\"msgId\":\"" + m.id + "\"}");
		return m;
	}

	/** Removes a membership; an emptied circle is dissolved, a circle left without admin gets a new one. */
	void removeMember(Member m) {
		members.remove(m);
		List<Member> rest = members(m.elderId);
		if (rest.isEmpty()) {
			elders.remove(m.elderId);
			applies.values().removeIf(a -> a.elderId.equals(m.elderId));
		} else if (rest.stream().noneMatch(x -> x.isAdmin > 0)) {
			rest.get(0).isAdmin = 1;
		}
	}
}
