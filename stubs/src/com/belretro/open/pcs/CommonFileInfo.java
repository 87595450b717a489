// Stand-in for the cloud-disk client's file entry (times in seconds).
package com.belretro.open.pcs;

public class CommonFileInfo {
	public boolean isdelete;
	public String path;
	public long cTime;
	public long mTime;
	public long size;
	public boolean isDir;
}
