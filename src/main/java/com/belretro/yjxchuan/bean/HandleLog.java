/*
 * Serializable log entry that pairs an event id with an operation time; the only constructor takes
 * both, so every instance starts with both set.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;

/**
 * 操作的日志
 */
public class HandleLog implements Serializable {

	private static final long serialVersionUID = -3003740497433939848L;
	private int eventId;
	private long opetime;

	public HandleLog(int eventId, long opetime) {
		super();
		this.eventId = eventId;
		this.opetime = opetime;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public long getOpetime() {
		return opetime;
	}

	public void setOpetime(long opetime) {
		this.opetime = opetime;
	}

}
