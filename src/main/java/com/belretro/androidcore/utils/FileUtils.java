/*
 * File helpers built on copy, which moves bytes in 4 KB chunks until end of stream and leaves both
 * streams open for the caller.
 */
package com.belretro.androidcore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

	/** 复制文件（覆盖目标），成功返回 true */
	public static boolean copyFile(String src, String dst) {
		if (src == null || dst == null || !new File(src).isFile()) {
			return false;
		}
		try {
			// Canonical paths catch the same file reached through different paths or links.
			// Opening dst without append would otherwise empty the source.
			if (new File(src).getCanonicalPath().equals(new File(dst).getCanonicalPath())) {
				return true; // 同一个文件：不截断它
			}
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst, false);
			copy(in, out);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			LogUtil.e("FileUtils", "copyFile", e.getMessage(), e);
			return false;
		}
	}

	/** 把输入流的全部内容写到输出流（不关闭两者） */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// A missing file gives false without a delete attempt.
		return file.exists() && file.delete();
	}
}
