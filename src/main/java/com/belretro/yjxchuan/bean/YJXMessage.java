/*
 * An ORMLite-mapped row of the yjx_message table. messageId is the primary key, so each message id
 * is stored once. The public no-argument constructor lets ORMLite build instances when reading
 * rows back.
 */
package com.belretro.yjxchuan.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 消息中心的消息：type 3、4 为加入家信圈的申请，5、6 为申请的结果（result 0 待处理，1 同意，2 拒绝）
 */
@DatabaseTable(tableName = "yjx_message")
public class YJXMessage {

	@DatabaseField(id = true)
	private String messageId;
	@DatabaseField
	private String toId;
	@DatabaseField
	private int type;
	@DatabaseField
	private int result;
	/**
	 * Milliseconds since the epoch; PushReceiver fills it from new Date().getTime() at the moment
	 * the push arrives.
	 */
	@DatabaseField
	private long date;
	@DatabaseField
	private String nickname;
	/**
	 * PushReceiver fills this from the push's "account" field.
	 */
	@DatabaseField
	private String jxqAccount;
	@DatabaseField
	private String reason;

	public YJXMessage() {
	}

	/**
	 * messageId has only a setter in this class, so it is written here but not read back through a
	 * getter.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getJxqAccount() {
		return jxqAccount;
	}

	public void setJxqAccount(String jxqAccount) {
		this.jxqAccount = jxqAccount;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
