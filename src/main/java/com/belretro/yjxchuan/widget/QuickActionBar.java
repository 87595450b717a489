/*
 * A focusable popup that adds one TextView per QuickAction side by side, each showing its icon
 * above its title, and closes on an outside touch.
 */
package com.belretro.yjxchuan.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 横向排列若干 QuickAction 的弹出框
 */
public class QuickActionBar extends PopupWindow {

	/**
	 * Content view of the popup. Items are appended in the order addQuickAction is called.
	 */
	private LinearLayout rack;

	public QuickActionBar(Context context) {
		super(context);
		rack = new LinearLayout(context);
		setContentView(rack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置背景后，点击外部或返回键可以关闭
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addQuickAction(QuickAction action) {
		TextView item = new TextView(rack.getContext());
		item.setText(action.mTitle);
		item.setGravity(Gravity.CENTER);
		// The icon is placed above the text at its own intrinsic size.
		item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
		rack.addView(item);
	}
}
