/*
 * An immutable record for one media-store entry: path, display name, size in bytes and
 * modification time in milliseconds. MediaProvider builds it and FileListAdapter displays it.
 */
package com.belretro.androidcore.media;

/**
 * 媒体库中的一个文件
 */
public class MediaFile {
	private final String path;
	private final String displayName;
	private final long size;
	/** 修改时间（毫秒） */
	private final long dateModified;

	public MediaFile(String path, String displayName, long size, long dateModified) {
		this.path = path;
		this.displayName = displayName;
		this.size = size;
		this.dateModified = dateModified;
	}

	public String getPath() {
		return path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getSize() {
		return size;
	}

	public long getDateModified() {
		return dateModified;
	}
}
