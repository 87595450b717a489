/*
 * A ListView that can be pulled down at its top to refresh, with its refresh header as the list's
 * one header view. onTouchEvent moves a small state machine from DONE to PULL_TO_REFRESH, then
 * RELEASE_TO_REFRESH, then REFRESHING. changeHeaderView turns the current state into the header's
 * arrow, progress bar, text and top padding. A negative top padding of headHeight hides the
 * header. After onRefresh has run, the caller must call onRefreshComplete to return to DONE and
 * hide the header again.
 */
package com.belretro.yjxchuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belretro.yjxchuan.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的ListView：在列表顶部下拉超过头部高度后松开，调用 OnRefreshListener.onRefresh()，
 * 加载完成后由调用者调用 onRefreshComplete() 收起头部。头部是列表唯一的 HeaderView。
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Called once for each gesture that is released past the threshold, from onTouchEvent on the
	 * thread that delivers touches.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * The states only change in onTouchEvent and onRefreshComplete, and only changeHeaderView
	 * turns them into visuals.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部下拉距离之比 */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * The header's natural height, measured once in the constructor. A top padding of -headHeight
	 * hides the header and a padding of 0 shows all of it.
	 */
	private int headHeight;
	private int state = DONE;
	private float startY = -1;	//-1 表示本次触摸不是从列表顶部开始的
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header is inflated against this list but not attached, so it gets list layout params
		// and can be added as a header below.
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// An UNSPECIFIED measure gives the header's natural height before any layout pass has run.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// The false argument makes the header row unselectable.
		addHeaderView(headView, null, false);
		// The state is still DONE here, so this sets the padding to -headHeight and the list
		// starts with its header hidden.
		changeHeaderView();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Stamps the last-update text with the current time and sets the state back to DONE, which
	 * collapses the header.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.pull_to_refresh_update)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can only be measured from a touch that begins while the first row is visible.
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// If the list reaches its top during a drag, the pull is measured from that point on.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// Finger travel is divided by RATIO. With headHeight 60, a 240 px drag gives 80,
				// which is at least 60, so the state is RELEASE_TO_REFRESH. A 120 px drag gives
				// 40, so the state is PULL_TO_REFRESH and the padding is -20.
				int distance = (int) ((event.getY() - startY) / RATIO);
				if (distance > 0) {
					state = distance >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					changeHeaderView();
					// The padding grows with the pull. Past headHeight it turns positive and adds
					// space above the header.
					headView.setPadding(0, distance - headHeight, 0, 0);
				} else if (state != DONE) {
					state = DONE;
					changeHeaderView();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Both up and cancel end the gesture. A release past the threshold starts a refresh,
			// and a shorter one collapses the header.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderView();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			}
			// Cleared so the next gesture decides again whether it began at the top.
			startY = -1;
			break;
		}
		// Every event still goes to ListView, so normal scrolling works during and after a pull.
		return super.onTouchEvent(event);
	}

	/**
	 * 按当前状态更新头部的提示文字、箭头和进度条
	 */
	private void changeHeaderView() {
		// The arrow shows only while the user is pulling, and it is turned 180 degrees once
		// releasing would refresh.
		arrowImageView.setVisibility(state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			// The header stays fully open while refreshing, whatever the finger last set.
			headView.setPadding(0, 0, 0, 0);
			break;
		default:
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			// In PULL_TO_REFRESH the padding set by onTouchEvent is kept. Only DONE hides the
			// header.
			if (state == DONE) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			break;
		}
	}
}
