// Stand-in for the Baidu cloud-disk client: a small working disk kept in a local folder (root: system property "pcs.root").
package com.belretro.open.pcs.baidu;

import com.belretro.androidcore.BaseAppContext;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PCSUploadStatusListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The cloud path "/apps/yjx_chuan/<elderId>/..." is the file root() + path, so each circle's files are in
 * root()/apps/yjx_chuan/<elderId>/. A blank token or one in EXPIRED_TOKENS answers err_code 111.
 */
public class BaiduPcsApi implements IPcsApi {
	public static final Set<String> EXPIRED_TOKENS = Collections.synchronizedSet(new HashSet<String>());
	private static final int ERR_EXPIRED = 111, ERR_IO = 31000, ERR_NAME = 31062, ERR_NOT_FOUND = 31066, PAGE = 50;
	private final String token;

	private BaiduPcsApi(String token) {
		this.token = token;
	}

	public static BaiduPcsApi getInstance(String accessToken) {
		return new BaiduPcsApi(accessToken);
	}

	/** Root folder of the disk: system property "pcs.root", default <java.io.tmpdir>/pcs-root. */
	public static File root() {
		return new File(System.getProperty("pcs.root", new File(System.getProperty("java.io.tmpdir"), "pcs-root").getPath()));
	}

	/** Local file of a cloud path (a URL-encoded path is decoded); null for a path that is not absolute or has "..". */
	public static File cloudFile(Object cloudPath) {
		String path = cloudPath == null ? "" : cloudPath.toString();
		try {
			if (path.contains("%")) path = URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return null;
		}
		return !path.startsWith("/") || (path + "/").contains("/../") ? null : new File(root(), path);
	}

	private static Map<String, Object> result(int errCode) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("err_code", errCode);
		return map;
	}

	private boolean expired() {
		return token == null || token.trim().isEmpty() || EXPIRED_TOKENS.contains(token);
	}

	@Override
	public Map<String, Object> uploadFile(Map<String, Object> params) {
		return uploadSimpleFile(params, null);
	}

	@Override
	public Map<String, Object> uploadSimpleFile(Map<String, Object> params) {
		return uploadSimpleFile(params, null);
	}

	@Override
	public Map<String, Object> cloudMatchAndUploadFile(Map<String, Object> params, PCSUploadStatusListener listener) {
		return uploadSimpleFile(params, listener);
	}

	@Override
	public Map<String, Object> uploadSimpleFile(Map<String, Object> params, PCSUploadStatusListener listener) {
		if (expired()) return result(ERR_EXPIRED);
		File target = cloudFile(params.get("target"));
		return target == null ? result(ERR_NAME) : copy(new File(String.valueOf(params.get("source"))), target, listener);
	}

	@Override
	public Map<String, Object> downloadFile(Map<String, Object> params) {
		if (expired()) return result(ERR_EXPIRED);
		File source = cloudFile(params.get("source"));
		return source == null ? result(ERR_NAME) : copy(source, new File(String.valueOf(params.get("target"))), null);
	}

	private static Map<String, Object> copy(File from, File to, PCSUploadStatusListener listener) {
		if (!from.isFile()) return result(ERR_NOT_FOUND);
		long total = from.length(), done = 0, reported = System.currentTimeMillis();
		if (to.getParentFile() != null) to.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				done += n;
				if (listener != null && System.currentTimeMillis() - reported >= listener.progressInterval()) {
					listener.onProgress(done, total);
					reported = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			return result(ERR_IO);
		}
		if (listener != null) listener.onProgress(done, total);
		return result(0);
	}

	/** Files ordered by (modification ms, path); the cursor is the key of the last file returned. */
	@Override
	public Map<String, Object> diff(Map<String, Object> params) {
		if (expired()) return result(ERR_EXPIRED);
		String cursor = (String) params.get("diff_cursor");
		TreeMap<String, CommonFileInfo> all = new TreeMap<String, CommonFileInfo>();
		collect(root(), "/", all);
		SortedMap<String, CommonFileInfo> newer = cursor == null ? all : all.tailMap(cursor, false);
		List<CommonFileInfo> list = new ArrayList<CommonFileInfo>();
		for (Map.Entry<String, CommonFileInfo> e : newer.entrySet()) {
			if (list.size() == PAGE) break;
			list.add(e.getValue());
			cursor = e.getKey();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("diff_has_more", newer.size() > list.size());
		map.put("diff_cursor", cursor == null ? "" : cursor);
		map.put("list", list);
		return map;
	}

	private static void collect(File dir, String path, Map<String, CommonFileInfo> into) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, path + f.getName() + "/", into);
				continue;
			}
			// Only files that exist are listed, and isdelete and isDir are never set. Unlike
			// Baidu's diff, which also reports deleted entries and folders, this stub's changes
			// never include removals or directories.
			CommonFileInfo info = new CommonFileInfo();
			long ms = f.lastModified();
			info.path = path + f.getName();
			info.size = f.length();
			info.cTime = info.mTime = ms / 1000;
			into.put(String.format("%013d|%s", ms, info.path), info);
		}
	}

	/** A big cloud disk's quota comes from the server: params "url" (its getdiskinfo) asked with the session of "appContext". */
	@Override
	public Map<String, Object> getQuotaInfo(Map<String, Object> params) {
		if (params.get("url") != null) {
			try {
				JSONObject reply = new JSONObject(((BaseAppContext) params.get("appContext")).getDataFromUrl((String) params.get("url"), null));
				Map<String, Object> map = result(reply.getInt("errorCode"));
				map.put("quota", reply.optLong("quota"));
				map.put("used", reply.optLong("used"));
				return map;
			} catch (Exception e) {
				return result(ERR_IO);
			}
		}
		if (expired()) return result(ERR_EXPIRED);
		Map<String, CommonFileInfo> all = new HashMap<String, CommonFileInfo>();
		collect(root(), "/", all);
		long used = 0;
		for (CommonFileInfo f : all.values()) used += f.size;
		Map<String, Object> map = result(0);
		// The quota is a fixed figure: system property pcs.quota, or 2L << 30 = 2147483648 bytes
		// (2 GiB). It is not the account's real quota as the Baidu disk reports it.
		map.put("quota", Long.getLong("pcs.quota", 2L << 30));
		map.put("used", used);
		return map;
	}

	/** Deletes the cloud file named by "file_delete". */
	public Map<String, Object> delete(Map<String, Object> params) {
		if (expired()) return result(ERR_EXPIRED);
		File file = cloudFile(params.get("file_delete"));
		if (file == null) return result(ERR_NAME);
		return result(!file.isFile() ? ERR_NOT_FOUND : file.delete() ? 0 : ERR_IO);
	}
}
