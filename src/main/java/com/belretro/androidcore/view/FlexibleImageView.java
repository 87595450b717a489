/*
 * Image view driven by one Matrix. fit() scales the drawable to the given screen size and centres
 * it, pinches scale between one and four times that fit, drags translate, and a double tap refits.
 * setScreenWH and setImageBitmap both call fit, which does nothing until both a size and a
 * drawable exist.
 */
package com.belretro.androidcore.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 全屏浏览图片：图片适应屏幕居中，可双指缩放、拖动，双击还原；closeOnTap 为 true 时单击关闭界面
 */
public class FlexibleImageView extends ImageView {
	private final boolean closeOnTap;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private Activity mActivity;
	private int screenWidth, screenHeight;
	private float fitScale = 1, scale = 1;

	public FlexibleImageView(Context context, boolean closeOnTap) {
		super(context);
		this.closeOnTap = closeOnTap;
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the total scale, then turns it back into a step. With fit 0.5, scale 1.9
				// and a 1.2 pinch, the result is min(2.0, 2.28)=2.0, so the step is 2.0/1.9.
				float factor = Math.max(fitScale, Math.min(fitScale * 4, scale * detector.getScaleFactor())) / scale;
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Scroll deltas point against the finger, so they are negated to move the image
				// with it.
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Does nothing until setmActivity has been called.
				if (closeOnTap && mActivity != null) {
					mActivity.finish();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fit();
				return true;
			}
		});
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	/** 可显示区域的大小，用于适应与居中 */
	public void setScreenWH(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		fit();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		if (d == null || screenWidth <= 0 || screenHeight <= 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		// The largest scale that fits both sides: 2000x1000 in 1000x1000 gives 0.5, then offsets 0
		// and 250 centre it.
		fitScale = scale = Math.min((float) screenWidth / w, (float) screenHeight / h);
		matrix.setScale(scale, scale);
		matrix.postTranslate((screenWidth - w * scale) / 2, (screenHeight - h * scale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Scrolls and taps are ignored during a pinch, so the two gestures never both move the
		// image.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
