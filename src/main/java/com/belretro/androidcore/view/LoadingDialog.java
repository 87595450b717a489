/*
 * Shows a dialog with a spinning progress bar beside a message. The views are built in code inside
 * onCreate, which Dialog runs on the first show(), so the message fixed at construction is what
 * appears.
 */
package com.belretro.androidcore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框（转圈 + 文字），需要调用 show() 显示
 */
public class LoadingDialog extends Dialog {
	private final String message;

	public LoadingDialog(Context context, String message) {
		super(context);
		this.message = message;
	}

	public LoadingDialog(Context context, int messageResId) {
		this(context, context.getString(messageResId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before setContentView, because window features must be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(getContext());
		// Converts 16 dp to pixels. At density 2.0 this gives 32 px, used for the outer padding
		// and for the gap between the spinner and the text.
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
		layout.addView(new ProgressBar(getContext()));
		TextView text = new TextView(getContext());
		text.setText(message);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}
}
