/*
 * An icon and a title that QuickActionBar reads directly, through its package-private fields, to
 * build one item.
 */
package com.belretro.yjxchuan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * QuickActionBar 中的一项：图标和文字
 */
public class QuickAction {

	final Drawable mDrawable;
	final CharSequence mTitle;

	public QuickAction(Context context, int drawableId, CharSequence title) {
		mDrawable = context.getResources().getDrawable(drawableId);
		mTitle = title;
	}
}
