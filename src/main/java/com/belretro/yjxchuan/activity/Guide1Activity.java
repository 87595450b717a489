/*
 * Every touch on the image is fed to a gesture detector. Either a long enough leftward drag or a
 * fast leftward fling calls stepToNext, which opens the second guide page with a slide-left
 * transition. The isStep flag stops both gestures of the same swipe from launching twice. onStop
 * resets it so the page works again when revisited.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.R;

/**
 * Guide page one. Swiping left moves on to page two; there is no page before it.
 */
public class Guide1Activity extends BaseActivity implements View.OnTouchListener {

	private ImageView imageView;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * Lets one drag (and its fling) step forward only once; onStop clears it so a later return can
	 * swipe again.
	 */
	private boolean isStep = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide1);
		imageView = (ImageView)findViewById(R.id.image_view);
		imageView.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A leftward drag of at least 100 px moves forward, as on page two.
				return e1.getX() - e2.getX() >= 100 && stepToNext();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative velocityX means a leftward fling, and it must exceed 1000 px/s in
				// magnitude. For example, -1200 steps forward and -800 does not.
				return velocityX < -1000 && stepToNext();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStep = false;
	}

	/**
	 * Returns true only on the call that actually launches page two, so the gesture is reported as
	 * consumed. Repeats within the same swipe return false.
	 */
	private boolean stepToNext() {
		if (isStep) {
			return false;
		}
		isStep = true;
		startActivity(new Intent(this, Guide2Activity.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the image goes through the detector, which in turn calls onScroll and
		// onFling above.
		return mGestureDetector.onTouchEvent(event);
	}

}
