/*
 * Reads audio or video entries from the external media store, newest first, into MediaFile lists.
 * Any failure is printed and returns whatever was read so far, possibly an empty list. The cursor
 * is always closed.
 */
package com.belretro.androidcore.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 从系统媒体库读取音频/视频文件列表
 */
public class MediaProvider {
	private final Context context;

	public MediaProvider(Context context) {
		this.context = context;
	}

	public List<MediaFile> getAudioList() {
		return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	public List<MediaFile> getVideoList() {
		return query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}

	private List<MediaFile> query(Uri uri) {
		List<MediaFile> files = new ArrayList<MediaFile>();
		// Column order matters, because the loop reads the columns by index 0 to 3.
		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null,
					MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				files.add(new MediaFile(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
						cursor.getLong(3) * 1000));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return files;
	}
}
