/*
 * Package-private base for every share type. It holds text, descriptions, local and network paths,
 * read state, timing, progress and identifiers, while each subclass supplies only getType. Every
 * field is a plain get/set with no validation, so callers are responsible for keeping related
 * fields consistent.
 */
package com.belretro.yjxchuan.bean;

/**
 * 各类分享的公共数据，子类只需给出类型
 */
abstract class BaseShare implements IShare {

	private String text;
	private String descri;
	private String imagePath;		//仅图片分享使用
	private String descriPath;
	private String filePath;		//语音、视频、留言使用
	private String netPath;
	private Object obj;
	/**
	 * Kept as an int rather than a boolean; no range is checked here.
	 */
	private int isRead;
	private long sendTime;
	private int duration;
	/**
	 * Starts at IShare.INIT_PROGRESS rather than 0. A TextProgressBar given a negative value shows
	 * no percentage text.
	 */
	private int progress = INIT_PROGRESS;
	/**
	 * A boxed Long, so null can stand for no id. It is kept separately from msgId.
	 */
	private Long id;
	private String msgId;
	private int status;
	private String elderId;

	public String getText() {
		return text;
	}

	public void setText(String mText) {
		text = mText;
	}

	public String getDescri() {
		return descri;
	}

	public void setDescri(String mDescri) {
		descri = mDescri;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String mImagePath) {
		imagePath = mImagePath;
	}

	public String getDescriPath() {
		return descriPath;
	}

	public void setDescriPath(String mDescriPath) {
		descriPath = mDescriPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String mFilePath) {
		filePath = mFilePath;
	}

	public String getNetPath() {
		return netPath;
	}

	public void setNetPath(String mNetPath) {
		netPath = mNetPath;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object mObj) {
		obj = mObj;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getElderId() {
		return elderId;
	}

	public void setElderId(String elderId) {
		this.elderId = elderId;
	}

	@Override
	public String toString() {
		// Uses the runtime subclass name, for example "ImageShare [id=3, msgId=null, netPath=null,
		// status=0]". Text and every path other than netPath are left out.
		return getClass().getSimpleName() + " [id=" + id + ", msgId=" + msgId + ", netPath=" + netPath + ", status=" + status + "]";
	}
}
