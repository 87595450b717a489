/*
 * Base for hand-mapped database rows. Subclasses turn their columns into ContentValues for writing
 * and rebuild an instance of their own type T from a Cursor.
 */
package com.belretro.yjxchuan.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * 本地数据库中一行记录的实体基类，id 为表的主键，null 表示尚未保存
 */
public abstract class Entity<T extends Entity> implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/** 除 id 外的各列的值 */
	public abstract ContentValues getContentValues();

	/**
	 * Returns T, so callers get the concrete subclass without a cast.
	 */
	public abstract T parse(Cursor cursor);
}
