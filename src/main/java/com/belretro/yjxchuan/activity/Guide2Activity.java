/*
 * Guide page that turns horizontal gestures on its image into navigation. A leftward drag or fling
 * opens MainActivity if AppContext already has elders, marking the guide done in preferences, and
 * opens Guide3Activity otherwise. A rightward drag or fling opens Guide1Activity. The isStep and
 * isBack flags allow one launch per direction while the page is visible; they are cleared in
 * onStop.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;

public class Guide2Activity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private ImageView imageView;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * Set when a launch in that direction is made. onScroll and onFling can both fire for one
	 * gesture, and onScroll fires repeatedly, so these flags stop duplicate launches.
	 */
	private boolean isStep = false;
	private boolean isBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide2);
		initView();
		initData();
	}

	private void initView() {
		imageView = (ImageView)findViewById(R.id.image_view);
		imageView.setOnTouchListener(this);
	}

	private void initData() {
		mGestureDetector = new GestureDetector(this, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared when the page is no longer visible. Neither step finishes this activity, so
		// returning to it must allow swiping again.
		isStep = false;
		isBack = false;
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
		// Compares the current point with the gesture's start. For example, starting at x=300 and
		// reaching x=180 gives 120, which is at least 100, so the next page opens.
		if(!isStep && (e1.getX() - e2.getX() >= 100)) {
			isStep = true;
			stepToNext();
			return true;
		} else if(!isBack && (e2.getX() - e1.getX() >= 100)) {
			isBack = true;
			stepToPrevious();
			return true;
		} 
		return false;
	}

	private void stepToNext() {
		Intent intent;
		if(AppContext.getElders() != null && AppContext.getElders().size() > 0) {
			// Only this branch writes guideTime 1; in the other branch Guide3Activity writes it
			// when one of its buttons is pressed.
			AppConfig.getPreferences(this).edit().putInt("guideTime", 1).commit();
			intent = new Intent(this,MainActivity.class);
		} else {
			intent = new Intent(this,Guide3Activity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	private void stepToPrevious() {
		Intent intent = new Intent(this,Guide1Activity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Velocity is in pixels per second, and negative means leftward, so a fast left fling
		// steps forward even if the drag was shorter than 100 pixels.
		if(!isStep && velocityX < -1000) {
			isStep = true;
			stepToNext();
			return true;
		} else if(!isBack && velocityX > 1000) {
			isBack = true;
			stepToPrevious();
			return true;
		}  
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

}
