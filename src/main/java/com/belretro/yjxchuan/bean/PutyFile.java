/*
 * One leave-word message, read from three sources and turned into two outputs.
 * parse(CommonFileInfo) maps a file-listing entry, parseServerJson maps a server message and
 * chooses a local download path, and parse(Cursor) rebuilds a row written by getContentValues.
 * toShare converts the record into the IShare implementation for its type. Text items start at
 * STATUS_DOWNLOAD_SUCCESS because they have no file; other server items start at
 * STATUS_DOWNLOAD_INIT.
 */
package com.belretro.yjxchuan.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.yjxchuan.utils.FilePathUtils;

import org.json.JSONObject;

public class PutyFile extends Entity<PutyFile> {

	private static final long serialVersionUID = 5010708654809304444L;

	/**
	 * Stored as plain ints in the status column, so changing a value makes rows that are already
	 * saved read differently.
	 */
	public static final int STATUS_INIT = 0X01;// 初始状态
	public static final int STATUS_SEND_SUCCESS = 0X02;// 发送成功
	public static final int STATUS_SEND_FAIL = 0X03;// 发送失败
	public static final int STATUS_DOWNLOAD_INIT = 0X04;// 语音接收后下载初始状态
	public static final int STATUS_DOWNLOAD_SUCCESS = 0X05;// 语音下载成功状态

	/**
	 * Duplicates the IShare type codes; toShare switches on IShare's names, so both sets must keep
	 * the same numbers.
	 */
	public static final int TYPE_TEXT = 1;// 文字留言
	public static final int TYPE_IMAGE = 2;// 照片留言
	public static final int TYPE_AUDIO = 3;// 语音留言
	public static final int TYPE_VIDEO = 4;// 视频留言
	public static final int TYPE_LEAVEWORDS = 11;// 地球仪输入语音留言

	private String msgId;
	private String fromId;
	private String toId;
	private String localPath;
	private String netPath;
	private String elderId;
	private long mTime;
	private long size;
	private int type;
	private String text;// 内容
	private String descri;// 介绍
	private String descriPath;
	/**
	 * Every new instance starts at STATUS_INIT, including those from parse(CommonFileInfo), which
	 * does not set it.
	 */
	private int status = STATUS_INIT;// 这个状态是接收方看的,发送方是不用看的.
	private long sendTime;
	private int duration;
	private int isRead;
	private int isCollected;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getNetPath() {
		return netPath;
	}

	public void setNetPath(String netPath) {
		this.netPath = netPath;
	}

	public String getElderId() {
		return elderId;
	}

	public void setElderId(String elderId) {
		this.elderId = elderId;
	}

	public long getmTime() {
		return mTime;
	}

	public void setmTime(long mTime) {
		this.mTime = mTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescri() {
		return descri;
	}

	public void setDescri(String descri) {
		this.descri = descri;
	}

	public String getDescriPath() {
		return descriPath;
	}

	public void setDescriPath(String descriPath) {
		this.descriPath = descriPath;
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

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public int getIsCollected() {
		return isCollected;
	}

	public void setIsCollected(int isCollected) {
		this.isCollected = isCollected;
	}

	/**
	 * 把从服务器读取的CommonFileInfo转换成PutyFile
	 * 
	 * @param file
	 * @param belongElder
	 * @param userId
	 * @param leavewordsDirName
	 * @return
	 */
	public static PutyFile parse(CommonFileInfo file, String belongElder, String userId, String leavewordsDirName) {
		// Only path, time, size and owner come from the listing. type, msgId, text and status keep
		// their defaults, so toShare returns null for such a record until a type is set.
		PutyFile puty = new PutyFile();
		puty.localPath = FilePathUtils.getLeaveWordsPath(userId, belongElder, leavewordsDirName);
		puty.netPath = file.path;
		puty.mTime = file.mTime;
		// sendTime is mTime times 1000; for example, 1500000000 becomes 1500000000000. This is the
		// same scaling parseServerJson applies to second-level values.
		puty.sendTime = file.mTime * 1000;
		puty.size = file.size;
		puty.elderId = belongElder;
		return puty;
	}

	@Override
	public ContentValues getContentValues() {
		// Writes the column names that parse(Cursor) reads, except id. fromId, toId, duration and
		// isCollected are not stored, so they come back as defaults after a save and reload.
		ContentValues cv = new ContentValues();
		cv.put("msgId", msgId);
		cv.put("localPath", localPath);
		cv.put("netPath", netPath);
		cv.put("elderId", elderId);
		cv.put("mTime", mTime);
		cv.put("size", size);
		cv.put("type", type);
		cv.put("text", text);
		cv.put("descri", descri);
		cv.put("descriPath", descriPath);
		cv.put("status", status);
		cv.put("sendTime", sendTime);
		cv.put("isRead", isRead);
		return cv;
	}

	@Override
	public PutyFile parse(Cursor cursor) {
		PutyFile puty = new PutyFile();
		puty.setId(cursor.getLong(cursor.getColumnIndex("id")));
		puty.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
		puty.setLocalPath(cursor.getString(cursor.getColumnIndex("localPath")));
		puty.setElderId(cursor.getString(cursor.getColumnIndex("elderId")));
		puty.setNetPath(cursor.getString(cursor.getColumnIndex("netPath")));
		puty.setmTime(cursor.getLong(cursor.getColumnIndex("mTime")));
		puty.setSize(cursor.getLong(cursor.getColumnIndex("size")));
		puty.setType(cursor.getInt(cursor.getColumnIndex("type")));
		puty.setText(cursor.getString(cursor.getColumnIndex("text")));
		puty.setDescri(cursor.getString(cursor.getColumnIndex("descri")));
		puty.setDescriPath(cursor.getString(cursor.getColumnIndex("descriPath")));
		puty.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		puty.setSendTime(cursor.getLong(cursor.getColumnIndex("sendTime")));
		puty.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
		return puty;
	}

	public static PutyFile parseServerJson(JSONObject json) {
		PutyFile puty = new PutyFile();
		puty.setMsgId(json.optString("id", null));
		String toId = json.optString("toId", null);
		puty.setToId(toId);
		String fromId = json.optString("fromId", null);
		// The sender becomes elderId, so a received message is filed under whoever sent it.
		puty.setElderId(fromId);
		puty.setFromId(fromId);
		long sendTime = json.optLong("sendTime", 0);
		// The cutoff separates units. 1500000000 is below it and becomes 1500000000000, while a
		// value above it is kept as is; a missing key gives 0, which stays 0.
		if (sendTime > 1000000000000L) {// 已是毫秒级
			// do nothing
		} else {// 秒级,转换为毫秒
			sendTime = sendTime * 1000;
		}
		puty.setSendTime(sendTime);
		int mType = json.optInt("type", 0);
		String netPath = json.optString("content", null);
		puty.setNetPath(netPath);
		String descri = json.optString("descri", null);
		puty.setType(mType);
		// Text messages carry their text in descri and have no file, so they go straight to
		// STATUS_DOWNLOAD_SUCCESS and get no local path.
		if (mType == PutyFile.TYPE_TEXT) {
			puty.setText(descri);
			puty.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
		} else {
			// 文件的本地路径
			String dir = FilePathUtils.getLeaveWordsDirNet(fromId, toId);
			String dirOld = FilePathUtils.getLeaveWordsDirNetOld(toId);
			String matchedDir = null;
			// The current layout, keyed by sender and receiver, is tried before the older layout
			// keyed by receiver only. When neither prefix matches, matchedDir stays null.
			if (netPath.startsWith(dir)) {
				matchedDir = dir;
			} else if (netPath.startsWith(dirOld)) {
				matchedDir = dirOld;
			}
			String voiceName = null;
			if (!StringUtils.isTrimedEmpty(matchedDir)) {
				// replace removes every occurrence of the prefix, not only the leading one; for a
				// netPath of dir + "a.mp3" the name is "a.mp3".
				voiceName = netPath.replace(matchedDir, "");
			}
			// A timestamp name is used instead when no prefix matched, or when the remainder is
			// blank, ".", "..", or contains a slash or backslash.
			if (!isPlainFileName(voiceName)) {
				voiceName = System.currentTimeMillis() + ".mp3";
			}
			// The receiver goes first and the sender second, the same order as userId and
			// belongElder in parse(CommonFileInfo).
			puty.setLocalPath(FilePathUtils.getLeaveWordsPath(toId, fromId, voiceName));
			puty.setDescri(descri);
			puty.setStatus(PutyFile.STATUS_DOWNLOAD_INIT);
		}
		return puty;
	}

	private static boolean isPlainFileName(String name) {
		// A name passes only if it is non-blank, has no separator of either kind and is not a dot
		// entry, so it cannot point to a parent or a nested path.
		return !StringUtils.isTrimedEmpty(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * 把PutyFile 转化为 IShare
	 * 
	 * @return
	 */
	public IShare toShare() {
		IShare share = null;
		// An unknown type, including the default 0, matches no case, leaves share null, and the
		// method returns null.
		switch (type) {
		case IShare.TYPE_TEXT:
			share = new TextShare();
			share.setText(text);
			break;
		case IShare.TYPE_IMAGE:
			share = new ImageShare();
			share.setDescri(descri);
			share.setDescriPath(descriPath);
			share.setImagePath(localPath);
			break;
		case IShare.TYPE_AUDIO:
			share = new SoundShare();
			share.setDescri(descri);
			share.setDescriPath(descriPath);
			share.setFilePath(localPath);
			break;
		case IShare.TYPE_VIDEO:
			share = new VideoShare();
			share.setDescri(descri);
			share.setDescriPath(descriPath);
			share.setFilePath(localPath);
			break;
		// Only the globe voice type copies duration, elderId and isRead; the other types leave
		// those at the implementation's defaults.
		case IShare.TYPE_LEAVEWORDS:
			share = new LeaveWordsShare();
			share.setDuration(duration);
			share.setFilePath(localPath);
			share.setNetPath(netPath);
			share.setElderId(elderId);
			share.setIsRead(isRead);
			break;
		}
		// Fields shared by all types are set after the switch, so the netPath already set in the
		// LEAVEWORDS case is written again with the same value.
		if (share != null) {
			share.setNetPath(netPath);
			share.setSendTime(sendTime);
			share.setId(getId());
			share.setStatus(status);
			share.setMsgId(msgId);
		}
		return share;

	}

	@Override
	public String toString() {
		return "PutyFile [msgId=" + msgId + ", fromId=" + fromId + ", toId=" + toId + ", localPath=" + localPath
				+ ", netPath=" + netPath + ", elderId=" + elderId + ", mTime=" + mTime + ", size=" + size + ", type="
				+ type + ", text=" + text + ", descri=" + descri + ", descriPath=" + descriPath + ", status=" + status
				+ ", sendTime=" + sendTime + ", duration=" + duration + ", isRead=" + isRead + ", isCollected="
				+ isCollected + "]";
	}

}
