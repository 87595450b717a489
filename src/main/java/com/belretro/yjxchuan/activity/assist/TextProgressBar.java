/*
 * A progress bar that paints its own percentage label centred over the bar. setProgress computes
 * the label and onDraw draws it on top of the normal bar.
 */
package com.belretro.yjxchuan.activity.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 在进度条中间显示百分比的进度条；进度小于0（IShare.INIT_PROGRESS）时不显示文字
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private Paint paint;

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Integer percentage of max: 37 of 200 gives "18%". max is floored at 1 to avoid dividing
		// by zero. Negative progress clears the text and shows an empty bar.
		text = progress < 0 ? "" : progress * 100 / Math.max(1, getMax()) + "%";
		super.setProgress(progress < 0 ? 0 : progress);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Centres the text's bounding box: x moves left by half the text width, and the baseline
		// sits half the text height below the middle.
		canvas.drawText(text, (getWidth() - rect.width()) / 2f, (getHeight() + rect.height()) / 2f, paint);
	}
}
