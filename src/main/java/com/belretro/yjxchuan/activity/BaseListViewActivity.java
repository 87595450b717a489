/*
 * Base activity for image-bearing lists. onCreate builds shared Universal Image Loader display
 * options: a placeholder face while loading and on failure, plus memory caching. List adapters
 * reach the loader singleton, these options and a fade-in listener through this activity's public
 * members. options stays null until onCreate has run, so adapters need to be created after it.
 */
package com.belretro.yjxchuan.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 带图片列表的界面的基类，列表的适配器通过它加载图片
 */
public class BaseListViewActivity extends BaseActivity {

	public DisplayImageOptions options;
	public ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_person_face)
				.showImageOnFail(R.drawable.default_person_face)
				.cacheInMemory(true).build();
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * 每张图片第一次显示时淡入
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Because it is static, the record of already-shown URIs is shared by every activity and
		 * lasts for the process. It is a synchronized set, so concurrent additions are guarded.
		 */
		private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// add returns false for a URI already in the set. So only the first successful load of
			// each URI fades in over 500 ms, and later displays of it appear at once.
			if (loadedImage != null && displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
