// Stand-in for the cloud-disk client's upload progress callback.
package com.belretro.open.pcs;

public interface PCSUploadStatusListener {
	long progressInterval();

	void onProgress(long progress, long total);
}
