/*
 * Shows MediaFile items as two-line rows built in code: the name in larger text, then the
 * modification time and a readable size. Rows are recycled through convertView and their children
 * are found by index, so getView relies on the layout it builds itself.
 */
package com.belretro.androidcore.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretro.androidcore.media.MediaFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 媒体文件列表，每行显示文件名、修改时间和大小
 */
public class FileListAdapter extends BaseAdapter {
	private final Context context;
	private final List<MediaFile> files;

	public FileListAdapter(Context context, List<MediaFile> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem and getView still need a non-null list.
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any recycled view is assumed to be a row built below, with the name at child 0 and the
		// details at child 1.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			// 10 dp in pixels, e.g. density 2.0 gives 20 px.
			int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			TextView name = new TextView(context);
			name.setTextSize(18);
			row.addView(name);
			row.addView(new TextView(context));
		}
		MediaFile file = files.get(position);
		((TextView) row.getChildAt(0)).setText(file.getDisplayName());
		((TextView) row.getChildAt(1)).setText(
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(file.getDateModified()))
						+ "    " + Formatter.formatFileSize(context, file.getSize()));
		return row;
	}
}
