/*
 * Shows one image full screen in a FlexibleImageView built in code. initView reads the display
 * size, and after the first layout it measures the status bar from the visible frame. It then
 * gives the view the width and the height left below the status bar. initData decodes the
 * "imagePath" extra scaled to the screen, or a default face drawable when the path is blank or
 * missing. It falls back to a background image if decoding throws. The bitmap is recycled on
 * destroy.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.FlexibleImageView;
import com.belretro.yjxchuan.R;

import java.io.File;

/** 全屏浏览图片 */
public class ImageShowActivity extends BaseActivity {
	private static final String TAG = "ImageShow";
	private int windowHeight;
	private int windowWidth;

	// 状态栏高度
	private int stateHeight = 0;

	private ViewTreeObserver viewTreeObserver;

	private FlexibleImageView mImageView;


	private Bitmap mBitmap = null;

	private String imagePath = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view is created in code, so it must exist before setContentView uses it.
		initView();
		setContentView(mImageView);
		initData();
	}

	private void initView() {
		mImageView = new FlexibleImageView(this, true);
		mImageView.setBackgroundColor(getResources().getColor(R.color.black));
		WindowManager wm = ImageShowActivity.this.getWindowManager();
		windowWidth = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();
		mImageView.setmActivity(ImageShowActivity.this);
		viewTreeObserver = mImageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed on the first call, so the measurement runs once.
						mImageView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						Rect frame = new Rect();
						ImageShowActivity.this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						// frame.top is the status bar height in pixels. For example, a 1920-high
						// display with top 72 gives setScreenWH(width, 1848).
						stateHeight = frame.top;
						int stateHeightB = frame.bottom;
						mImageView.setScreenWH(windowWidth, windowHeight
								- stateHeight);
						LogUtil.i(
								TAG,
								"initView",

								"获得状态栏高度：stateHeight = " + stateHeight + ", 宽度："
										+ "Width = " + windowWidth + ", 高度："
										+ "Height = "
										+ (windowHeight - stateHeight)
										+ ", stateHeightB = " + stateHeightB);
					}
				});

	}
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			LogUtil.i(TAG, "initData", "宽度：" + "Width = " + windowWidth
					+ ", 高度：" + "Height = " + windowHeight + ", 横竖屏："
					+ ImageShowActivity.this.getRequestedOrientation());
			imagePath = intent.getStringExtra("imagePath");

			int screenWith = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			
			LogUtil.d(TAG, "", "screenWith = "+screenWith+", screenHeight = "+screenHeight);
			// A blank path or a file that does not exist falls to the default face drawable.
			if( !StringUtils.isTrimedEmpty(imagePath) && new File(imagePath).exists()){
				try {
					mBitmap = BitmapUtils.getSelfAdaptionBitmap(imagePath, screenWith, screenHeight);
					mImageView.setImageBitmap(mBitmap);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i(TAG, "initData", "没有找到相应的图片");
					mImageView.setBackgroundResource(R.drawable.default_image);
				}
			}else {
				try {
					mBitmap = BitmapUtils.getSelfAdaptionBitmap(this,
							R.drawable.default_person_face,
							screenWith, screenHeight);
					mImageView.setImageBitmap(mBitmap);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i(TAG, "initData", "没有找到相应的图片");
					mImageView.setBackgroundResource(R.drawable.default_image);
				}
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check stops a second recycle of the same bitmap.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
	}

}
