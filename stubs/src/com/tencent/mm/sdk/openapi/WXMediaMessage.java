// Stand-in for the WeChat SDK message.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

/**
 * setThumbImage keeps the bitmap itself, unlike WeChat's SDK, which compresses it into bytes.
 */
public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
	public Bitmap thumb;

	public void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}
}
