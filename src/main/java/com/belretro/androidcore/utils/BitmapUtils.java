/*
 * Decodes images downsampled by a power of two. A bounds-only decode reads the size, sampleSize
 * picks the factor, and a second decode builds the bitmap. Any Throwable, including
 * OutOfMemoryError, is logged and gives null.
 */
package com.belretro.androidcore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 按目标尺寸采样解码图片（自适应），解码失败返回 null
 */
public class BitmapUtils {

	public static Bitmap getSelfAdaptionBitmap(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		} catch (Throwable e) {
			LogUtil.e("BitmapUtils", "getSelfAdaptionBitmap", path, e);
			return null;
		}
	}

	public static Bitmap getSelfAdaptionBitmap(Context context, int resId, int maxWidth, int maxHeight) {
		try {
			Resources res = context.getResources();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, opts);
			opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, opts);
		} catch (Throwable e) {
			LogUtil.e("BitmapUtils", "getSelfAdaptionBitmap", "resId = " + resId, e);
			return null;
		}
	}

	/** 按 ImageView 的大小解码（尚未布局时用布局参数，再不行用屏幕大小），不设置到 view 上 */
	public static Bitmap getSelfAdaptionBitmap(ImageView target, String path) {
		// Each dimension falls back separately: measured size, then a positive layout size, then
		// the screen size. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through.
		DisplayMetrics dm = target.getResources().getDisplayMetrics();
		int width = target.getWidth();
		int height = target.getHeight();
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		if (width <= 0) {
			width = lp != null && lp.width > 0 ? lp.width : dm.widthPixels;
		}
		if (height <= 0) {
			height = lp != null && lp.height > 0 ? lp.height : dm.heightPixels;
		}
		return getSelfAdaptionBitmap(path, width, height);
	}

	private static int sampleSize(BitmapFactory.Options opts, int maxWidth, int maxHeight) {
		int sample = 1;
		// A zero or negative limit turns scaling off and decodes at full size.
		if (maxWidth > 0 && maxHeight > 0) {
			// The factor doubles while one more halving would still stay at or above a limit. For
			// 4000x3000 with 1000x1000 limits, it becomes 2 (2000>=1000), then 4 (1000>=1000),
			// then stops, giving 1000x750.
			while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
		}
		return sample;
	}
}
