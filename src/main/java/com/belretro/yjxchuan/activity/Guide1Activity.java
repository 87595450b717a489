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
public class Guide1Activity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {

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
		mGestureDetector = new GestureDetector(this, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStep = false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A leftward drag of at least 100 px moves forward, as on page two.
		if(!isStep && (e1.getX() - e2.getX() >= 100)) {
			isStep = true;
			stepToNext();
			return true;
		}
		return false;
	}

	private void stepToNext() {
		startActivity(new Intent(this, Guide2Activity.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(!isStep && velocityX < -1000) {
			isStep = true;
			stepToNext();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

}
