/*
 * Common contract for a shared item of any kind (text, image, audio, video or globe voice
 * message), so callers can handle all of them through one type. PutyFile.toShare builds the
 * implementation that matches a type code and fills these fields.
 */
package com.belretro.yjxchuan.bean;

public interface IShare {

	/**
	 * Same numbers as PutyFile's TYPE constants, which lets PutyFile.toShare switch on its stored
	 * type using these names; 11 does not follow on from 1–4.
	 */
	int TYPE_TEXT = 1;// 文字留言
	int TYPE_IMAGE = 2;// 照片留言
	int TYPE_AUDIO = 3;// 语音留言
	int TYPE_VIDEO = 4;// 视频留言
	int TYPE_LEAVEWORDS = 11;// 地球仪输入语音留言

	int INIT_PROGRESS = -1;

	public abstract int getType();

	public abstract String getText();

	public abstract void setText(String mText);

	public abstract String getDescri();

	public abstract void setDescri(String mDescri);

	public abstract String getImagePath();

	public abstract void setImagePath(String mImagePath);

	public abstract String getDescriPath();

	public abstract void setDescriPath(String mDescriPath);

	public String getFilePath();

	public void setFilePath(String mFilePath);

	public abstract String getNetPath();

	public abstract Object getObj();

	public abstract void setObj(Object mObj);

	public abstract void setNetPath(String mNetPath);

	public abstract int getIsRead();

	public abstract void setIsRead(int isRead);

	public abstract long getSendTime();

	public abstract void setSendTime(long sendTime);

	public abstract int getDuration();

	public abstract void setDuration(int duration);

	public abstract String toString();

	public abstract int getProgress();

	public abstract void setProgress(int progress);

	public abstract Long getId();

	public abstract void setId(Long id);

	public abstract String getMsgId();

	public abstract void setMsgId(String msgId);

	public abstract int getStatus();

	public abstract void setStatus(int status);

	public abstract String getElderId();

	public abstract void setElderId(String elderId);

}
