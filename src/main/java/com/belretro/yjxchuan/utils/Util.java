/*
 * Static file and bitmap helpers. They cover a ranged file read; thumbnail decoding that reads the
 * bounds first, picks a sample size, then scales and optionally centre-crops; resizing an
 * ImageView to a bitmap's aspect ratio; and cutting a circle from a bitmap's centre square. The
 * file and bitmap helpers return null on failure.
 */
package com.belretro.yjxchuan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.RandomAccessFile;

/**
 * 图片及文件的辅助方法
 */
public class Util {

	/**
	 * 读取文件的一部分
	 * @param len 读取的长度，-1 表示读到文件末尾
	 * @return 读取失败时返回null
	 */
	public static byte[] readFromFile(String fileName, int offset, int len) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(fileName, "r");
			if (len == -1) {
				// With len -1 the read runs from offset to the end: a 1000-byte file with offset
				// 200 reads 800 bytes. The int cast limits this to files under 2 GB.
				len = (int) in.length() - offset;
			}
			// Rejects negative offsets, empty ranges and ranges past the end, including an offset
			// beyond the file, which makes the computed len negative.
			if (offset < 0 || len <= 0 || offset + len > in.length()) {
				return null;
			}
			byte[] b = new byte[len];
			in.seek(offset);
			in.readFully(b);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// A close failure is ignored, because the result is already decided.
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 生成缩略图
	 * @param crop 为true时铺满width×height并裁去多余部分，否则按比例缩放到框内
	 */
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes only the header, getting the size without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int srcWidth = options.outWidth;
			int srcHeight = options.outHeight;
			double wRatio = srcWidth / (double) width;
			double hRatio = srcHeight / (double) height;
			// Crop uses the smaller ratio, so the image covers the box and the overflow is
			// trimmed; fit uses the larger ratio, so the image lies inside the box. Example:
			// 1200×800 into 300×300 gives ratios 4 and about 2.67. Crop uses 2.67 and yields
			// 450×300, while fit uses 4 and yields 300×200.
			double ratio = crop ? Math.min(wRatio, hRatio) : Math.max(wRatio, hRatio);
			options.inJustDecodeBounds = false;
			// Sampling by the whole part of the ratio keeps the decoded bitmap at least as large
			// as the target; the decoder may round this down to a power of two.
			options.inSampleSize = Math.max(1, (int) ratio);
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			if (bm == null) {
				return null;
			}
			// The target size is computed from the original dimensions, not the sampled bitmap, so
			// the final size does not depend on the sample size used.
			int newWidth = (int) (srcWidth / ratio);
			int newHeight = (int) (srcHeight / ratio);
			Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, newWidth), Math.max(1, newHeight), true);
			if (crop && (scaled.getWidth() > width || scaled.getHeight() > height)) {
				int x = Math.max(0, (scaled.getWidth() - width) / 2);
				int y = Math.max(0, (scaled.getHeight() - height) / 2);
				// Takes the centred width×height window; in the 450×300 crop example, x is 75 and
				// y is 0.
				scaled = Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
			}
			return scaled;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按图片的宽高比设置ImageView的大小，较长的一边为size
	 */
	public static void matchImageView(ImageView imageView, Bitmap bitmap, int size) {
		if (imageView == null || bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(size, size);
		}
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			params.width = size;
			// The shorter side keeps the aspect ratio through integer division: size 200 with a
			// 400×300 bitmap gives 200×150. When the view has no layout params, new ones are
			// created.
			params.height = size * bitmap.getHeight() / bitmap.getWidth();
		} else {
			params.height = size;
			params.width = size * bitmap.getWidth() / bitmap.getHeight();
		}
		imageView.setLayoutParams(params);
	}

	/**
	 * 取图片中间的正方形，裁成圆形
	 * @return bitmap为null时返回null
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The side of the largest centred square: a 300×200 bitmap gives 200, taken from x 50.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The circle is drawn first. SRC_IN then keeps bitmap pixels only where the circle is
		// opaque, leaving the corners transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
