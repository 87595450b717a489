/*
 * Builds file paths for the app in two families: local paths under a per-app folder on external
 * storage, and server-side paths rooted at APP_DIR and joined with "/". Local getters start from
 * getSDCardPath and getAppPath, add user, elder or other segments, create any missing folder on
 * the way and mark a newly made one with a .nomedia file through signAsNoMedia. Every local getter
 * returns null when external storage is not mounted. The network getters only concatenate strings
 * and touch no file system. Returned file paths name files that need not exist yet; only their
 * folders are created.
 */
package com.belretro.yjxchuan.utils;

import android.os.Environment;

import java.io.File;

public class FilePathUtils {
	/**
	 * COMPANY_NAME and PROJECT_NAME form the two folder levels under the external storage root
	 * that getAppPath builds on.
	 */
	private static final String COMPANY_NAME = "belretro";
	private static final String PROJECT_NAME = "yjxchuan";// 应用程序文件夹名字

	/**
	 * Subfolder names used under a user/elder folder locally and under APP_DIR/<elder>/<user>/ on
	 * the server, so both layouts share these names.
	 */
	private static final String TEXT_DIR_NAME = "msg";
	private static final String IMAGE_DIR_NAME = "pic";
	private static final String AUDIO_DIR_NAME = "audio";
	private static final String VIDEO_DIR_NAME = "video";
	public static final String LEAVEWORDS_DIR_NAME = "leaveWords";

	/**
	 * Extension forced onto every local audio path by getAudioSharePath; the network variant takes
	 * its extension from the caller instead.
	 */
	private static final String RECORD_FORM = ".amr";
	private static final String START_PIC = "start.png";
	private static final String BG_IMAGE = "bgImage";
	private static final String APK_NAME = "yjxchuan.apk";
	// 与老人关联的文件名字
	private static final String FACE_FILE_NAME = "face.png";
	/**
	 * Used both locally by getFamilyPath and on the server by getFamilyPathNet.
	 */
	private static final String FAMILY_FILE_NAME = "family.jpg";
	private static final String OTHER_FILE_DIR_NAME = "other";
	/**
	 * Temporary files sit in a tmp subfolder with fixed names, so each tmp getter returns the same
	 * path on every call and a new write replaces the previous file.
	 */
	private static final String TMP_FILE_DIR_NAME = "tmp";
	private static final String TMP_FACE_FILE_NAME = "face_tmp.png";
	private static final String TMP_FAMILY_FILE_NAME = "family_tmp.jpg";
	private static final String TMP_IMAGE_FILE_NAME = "image_tmp.png";

	/**
	 * Server paths always use "/" regardless of File.separator, since they are built as plain
	 * strings and never resolved against the local file system here.
	 */
	public static final String NET_SPLITOR = "/";
	/**
	 * Root of every network path, "/apps/yjx_chuan/", with leading and trailing slashes so
	 * segments are appended directly.
	 */
	public static final String APP_DIR = NET_SPLITOR + "apps" + NET_SPLITOR
			+ "yjx_chuan" + NET_SPLITOR;

	/**
	 * Returns null when the storage state is anything but MEDIA_MOUNTED, e.g. unmounted or mounted
	 * read-only; that null is the only failure signal the local getters pass up.
	 */
	private static String getSDCardPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir == null ? null : sdDir.getAbsolutePath();
	}

	/**
	 * 获取SD卡应用程序目录 如果不存在，则直接创建
	 */
	private static String getAppPath() {
		String sdPath = getSDCardPath();
		if (sdPath == null) {
			return null;
		} else {
			// The result always ends with a separator, e.g. "<sd>/belretro/yjxchuan/", so callers
			// append names without adding one.
			StringBuilder path = new StringBuilder(sdPath);
			path.append(File.separator);
			path.append(COMPANY_NAME);
			path.append(File.separator);
			path.append(PROJECT_NAME);
			path.append(File.separator);

			File desDir = new File(path.toString());
			// The .nomedia mark is added only when this call creates the folder; an existing
			// folder is not checked for one, mkdirs creates both levels at once but only the
			// innermost gets marked, and a failed mkdirs goes unreported.
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(path.toString());
			}
			return path.toString();
		}
	}

	/**
	 * Start image sits directly in the app folder, which getAppPath creates; the image file itself
	 * is not created.
	 */
	public static String getStartPicPath() {
		String appDir = getAppPath();
		if (appDir == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appDir);
			sbPath.append(START_PIC);
			return sbPath.toString();
		}
	}

	public static String getBgImagePathDir() {
		String appDir = getAppPath();
		if (appDir == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appDir);
			sbPath.append(File.separator).append(BG_IMAGE)
					.append(File.separator);
			File bgImageDir = new File(sbPath.toString());
			if (!bgImageDir.exists()) {
				bgImageDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			// The returned folder path ends with a separator, so getBgImagePath appends the bare
			// image name.
			return sbPath.toString();
		}
	}

	/**
	 * bgImageName is appended as given, extension included, e.g. "a.png" gives <bgImage
	 * folder>a.png.
	 */
	public static String getBgImagePath(String bgImageName) {
		String appDir = getBgImagePathDir();
		if (appDir == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appDir);
			sbPath.append(bgImageName);
			return sbPath.toString();
		}
	}

	/**
	 * Only the app folder is created here, not the APK file.
	 */
	public static String getApkPath() {
		String appDir = getAppPath();
		if (appDir == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appDir);
			sbPath.append(File.separator).append(APK_NAME);
			return sbPath.toString();
		}
	}

	/**
	 * Per-user folder <app>/<username>/, created on demand; username is used verbatim as a folder
	 * name, so a value containing a separator adds further folder levels.
	 */
	private static String getUserPath(String username) {
		String appPath = FilePathUtils.getAppPath();
		if (appPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appPath);
			sbPath.append(username);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			return sbPath.toString();
		}
	}

	/**
	 * Builds <app>/<username>/<elderName>/ straight from the app folder; when both levels are new,
	 * mkdirs makes them together and only the elder folder receives .nomedia.
	 */
	public static String getUserElderPath(String username, String elderName) {
		String appPath = FilePathUtils.getAppPath();
		if (appPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(appPath);
			sbPath.append(username);
			sbPath.append(File.separator);
			sbPath.append(elderName);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			return sbPath.toString();
		}
	}

	/**
	 * Fixed name myface.png inside the user folder, e.g. user "u1" gives <app>/u1/myface.png.
	 */
	public static String getMyFacePath(String username) {
		String dirPath = getUserPath(username);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append("myface.png");
			return sbPath.toString();
		}
	}

	/**
	 * userId and elderId fill the same username and elderName folder levels as getUserElderPath.
	 */
	public static String getTextPath(String userId, String elderId) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(TEXT_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			// The file is named by the current time in milliseconds, so successive calls usually
			// get distinct names, but two calls within one millisecond get the same path.
			sbPath.append(System.currentTimeMillis());
			sbPath.append(".msg");
			return sbPath.toString();
		}
	}

	/**
	 * extensionName is appended right after imgName with no dot added, e.g. "a" and ".jpg" give
	 * <app>/<user>/<elder>/pic/a.jpg.
	 */
	public static String getImageSharePath(String userId, String elderId,
			String imgName, String extensionName) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(IMAGE_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(imgName).append(extensionName);
			return sbPath.toString();
		}
	}

	/**
	 * The description file sits beside the shared image in the same pic folder, named imgName plus
	 * ".descri", e.g. pic/a.descri next to pic/a.jpg.
	 */
	public static String getImageDescriPath(String userId, String elderId,
			String imgName) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(IMAGE_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(imgName).append(".descri");
			return sbPath.toString();
		}
	}

	/**
	 * Always ends in .amr; an audioName that already ends in .amr gives name.amr.amr.
	 */
	public static String getAudioSharePath(String userId, String elderId,
			String audioName) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(AUDIO_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(audioName).append(RECORD_FORM);
			return sbPath.toString();
		}
	}

	// 获得音频的描述，即语音转换成文字
	public static String getAudioDescriPath(String userId, String elderId,
			String audioName) {
		// Same audio folder as getAudioSharePath, so a recording and its text version differ only
		// by suffix: name.amr and name.descri.
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(AUDIO_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(audioName).append(".descri");
			return sbPath.toString();
		}
	}

	/**
	 * Creates the local video folder, but only description files are named in it; no local getter
	 * here returns a video media path.
	 */
	public static String getVideoDescriPath(String userId, String elderId,
			String videoName) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(VIDEO_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(videoName).append(".descri");
			return sbPath.toString();
		}
	}

	/**
	 * leaveWordsName is taken as the full file name, with no extension added.
	 */
	public static String getLeaveWordsPath(String userId, String elderId,
			String leaveWordsName) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(LEAVEWORDS_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(leaveWordsName);
			return sbPath.toString();
		}
	}

	/**
	 * Fixed name image_tmp.png in the elder's tmp folder, so every call for the same user and
	 * elder returns one path and a later write replaces the earlier image.
	 */
	public static String getImageTmpPath(String userId, String elderId) {
		String dirPath = getUserElderPath(userId, elderId);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPtah = new StringBuilder(dirPath);
			sbPtah.append(TMP_FILE_DIR_NAME);
			sbPtah.append(File.separator);
			File desDir = new File(sbPtah.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPtah.toString());
			}
			sbPtah.append(TMP_IMAGE_FILE_NAME);
			return sbPtah.toString();
		}

	}

	/**
	 * The file name embeds the password argument: "apply_" + password + ".png" in the user folder,
	 * e.g. password "p" gives <app>/<user>/apply_p.png.
	 */
	public static String getApplyTdcImagePath(String username, String password) {
		String userDir = getUserPath(username);
		if (userDir == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(userDir);
			sb.append("apply_").append(password).append(".png");
			return sb.toString();
		}
	}

	/**
	 * Same pattern as getApplyTdcImagePath with prefix elderLoginTdc_, so the two images for one
	 * user and password do not collide.
	 */
	public static String getElderLoginTdcImagePath(String username,
			String password) {
		String userDir = getUserPath(username);
		if (userDir == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(userDir);
			sb.append("elderLoginTdc_").append(password).append(".png");
			return sb.toString();
		}
	}

	/**
	 * Temporary face image lives in the user folder's tmp subfolder, unlike getImageTmpPath, which
	 * uses the elder-level tmp folder.
	 */
	public static String getFaceTmpPath(String username) {
		String dirPath = getUserPath(username);
		if (dirPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(dirPath);
			sbPath.append(TMP_FILE_DIR_NAME);
			sbPath.append(File.separator);
			File desDir = new File(sbPath.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(sbPath.toString());
			}
			sbPath.append(TMP_FACE_FILE_NAME);
			return sbPath.toString();
		}

	}

	/**
	 * Network getters only join strings, with no null check and no I/O, so a null argument becomes
	 * the text "null" in the path; e.g. "p1" gives /apps/yjx_chuan/p1/family.jpg.
	 */
	public static String getFamilyPathNet(String elderPwd) {
		return APP_DIR + elderPwd + NET_SPLITOR + FAMILY_FILE_NAME;
	}

	/**
	 * E.g. ("p1", "u1") gives /apps/yjx_chuan/p1/u1/face.png; locally the same face is stored
	 * under other/<elder>/<user>/ by getJuniorFacePath.
	 */
	public static String getJuniorFacePathNet(String elderPwd, String username) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ FACE_FILE_NAME;
	}

	/**
	 * Unlike getTextPath, the file name comes from the caller rather than the clock.
	 */
	public static String getTextPathNet(String elderPwd, String username,
			String textName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ TEXT_DIR_NAME + NET_SPLITOR + textName;
	}

	/**
	 * The server puts the elder segment before the user segment, while local paths from
	 * getUserElderPath put the user first.
	 */
	public static String getImageSharePathNet(String elderPwd, String username,
			String imgName, String extensionName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ IMAGE_DIR_NAME + NET_SPLITOR + imgName + extensionName;
	}

	/**
	 * descriName is the whole file name, so the caller supplies the .descri suffix that the local
	 * getters add themselves.
	 */
	public static String getImageDescriPathNet(String elderPwd,
			String username, String descriName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ IMAGE_DIR_NAME + NET_SPLITOR + descriName;
	}

	/**
	 * Takes an explicit extensionName, where the local getAudioSharePath always uses .amr.
	 */
	public static String getAudioSharePathNet(String elderPwd, String username,
			String audioName, String extensionName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ AUDIO_DIR_NAME + NET_SPLITOR + audioName + extensionName;
	}

	public static String getAudioDescriPathNet(String elderPwd,
			String username, String descriName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ AUDIO_DIR_NAME + NET_SPLITOR + descriName;
	}

	public static String getVideoSharePathNet(String elderPwd, String username,
			String videoName, String extensionName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ VIDEO_DIR_NAME + NET_SPLITOR + videoName + extensionName;
	}

	public static String getVideoDescriPathNet(String elderPwd,
			String username, String descriName) {
		return APP_DIR + elderPwd + NET_SPLITOR + username + NET_SPLITOR
				+ VIDEO_DIR_NAME + NET_SPLITOR + descriName;
	}

	/**
	 * Returns a folder path ending in "/" so a file name can be appended; getLeaveWordsDirNetOld
	 * gives the same kind of folder without the elder level.
	 */
	public static String getLeaveWordsDirNet(String elderName, String userName) {
		return APP_DIR + elderName + NET_SPLITOR + userName + NET_SPLITOR
				+ LEAVEWORDS_DIR_NAME + NET_SPLITOR;
	}

	public static String getLeaveWordsDirNetOld(String userName) {
		return APP_DIR + userName + NET_SPLITOR + LEAVEWORDS_DIR_NAME
				+ NET_SPLITOR;
	}

	/**
	 * 获得老人其他小孩的目录 若不存在，则创建
	 */
	private static String getOtherJuniorDir(String elderUserId, String mineName) {
		// Builds <app>/other/<elderUserId>/<mineName>/, apart from the user/elder tree; when
		// several levels are created at once, only the innermost is marked.
		String sdPath = getAppPath();
		if (sdPath == null) {
			return null;
		} else {
			StringBuilder path = new StringBuilder(sdPath);
			path.append(OTHER_FILE_DIR_NAME);
			path.append(File.separator);
			path.append(elderUserId);
			path.append(File.separator);
			path.append(mineName);
			path.append(File.separator);

			File desDir = new File(path.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(path.toString());
			}
			return path.toString();
		}
	}

	/**
	 * Local face image of a junior, e.g. ("e1", "u1") gives <app>/other/e1/u1/face.png.
	 */
	public static String getJuniorFacePath(String elderUserId, String username) {
		String childPath = getOtherJuniorDir(elderUserId, username);
		if (childPath == null) {
			return null;
		} else {
			StringBuilder sbPath = new StringBuilder(childPath);
			sbPath.append(FACE_FILE_NAME);
			return sbPath.toString();
		}
	}

	/**
	 * elderUserId sits directly under the app folder, at the same level as the username folder
	 * from getUserPath, so an id equal to a username shares that folder.
	 */
	public static String getFamilyPath(String elderUserId) {
		String sdPath = getAppPath();
		if (sdPath == null) {
			return null;
		} else {
			StringBuilder path = new StringBuilder(sdPath);
			path.append(elderUserId);
			path.append(File.separator);

			File desDir = new File(path.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(path.toString());
			}
			path.append(FAMILY_FILE_NAME);
			return path.toString();
		}
	}

	/**
	 * The temporary copy goes in <app>/<elderUserId>/tmp/, so it never shares a folder with the
	 * final family.jpg.
	 */
	public static String getFamilyTmpPath(String elderUserId) {
		String sdPath = getAppPath();
		if (sdPath == null) {
			return null;
		} else {
			StringBuilder path = new StringBuilder(sdPath);
			path.append(elderUserId);
			path.append(File.separator);
			path.append(TMP_FILE_DIR_NAME);
			path.append(File.separator);

			File desDir = new File(path.toString());
			if (!desDir.exists()) {
				desDir.mkdirs();
				signAsNoMedia(path.toString());
			}
			path.append(TMP_FAMILY_FILE_NAME);
			return path.toString();
		}

	}

	/**
	 * 将文件夹声明为非多媒体
	 */
	public static void signAsNoMedia(String path) {
		// The marker is built as path + ".nomedia", so path must end with a separator, as every
		// caller's does; otherwise the check would target a sibling file named <dir>.nomedia.
		try {
			File file = new File(path);
			// Does nothing when the folder is missing, e.g. after mkdirs failed, and leaves an
			// existing marker alone.
			if (file.exists() && file.isDirectory()) {
				File nomedia = new File(path + ".nomedia");
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
			}
		} catch (Exception e) {
			// Any I/O or permission failure is printed and swallowed, so callers still get their
			// path without a marker.
			e.printStackTrace();
		}

	}

}
