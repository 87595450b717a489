// Stand-in for the WeChat SDK app-extend message content.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
	public String filePath;
	public byte[] fileData;
}
