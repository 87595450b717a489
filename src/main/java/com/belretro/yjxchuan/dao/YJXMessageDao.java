/*
 * Wraps an ORMLite Dao for YJXMessage with String ids, taken from DatabaseHelper. The helper comes
 * either through OpenHelperManager, in the Context constructor, or as a given argument. Every
 * operation catches its exception, prints it and returns null or -1 instead of throwing. An object
 * built from a Context should be released with release when finished.
 */
package com.belretro.yjxchuan.dao;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.belretro.yjxchuan.bean.YJXMessage;

import java.sql.SQLException;
import java.util.List;

public class YJXMessageDao {

	private Dao<YJXMessage, String> messageDaoHelper = null;
	private DatabaseHelper databaseHelper = null;

	public YJXMessageDao(Context mContext) {

		// Always true here, since the field starts as null.
		if (this.messageDaoHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(mContext,
					DatabaseHelper.class);
			try {
				this.messageDaoHelper = databaseHelper.getDao(YJXMessage.class);
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
		}

	}

	public YJXMessageDao( DatabaseHelper databaseHelper ) {

		try {
			// databaseHelper stays null here, so release will not call releaseHelper for this
			// object.
			this.messageDaoHelper = databaseHelper.getDao(YJXMessage.class);
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
	}

	// 新增
	public Dao.CreateOrUpdateStatus create(YJXMessage message) {
		Dao.CreateOrUpdateStatus ret = null;
		try {
			// createOrUpdate inserts the message, or updates it if its id already exists; null
			// means it failed.
			ret = messageDaoHelper.createOrUpdate(message);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return ret;
	}

	// 查询
	public YJXMessage SelectById( String id ) {
		YJXMessage ret = null;
		try {
			ret = messageDaoHelper.queryForId(id);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return ret;
	}
	
	
	// 查询
		public YJXMessage getYJXMessageByMessageId( String messageId ) {
			YJXMessage ret = null;
			try {
				List<YJXMessage> list = messageDaoHelper.query(messageDaoHelper.queryBuilder().where()
						.eq("messageId", messageId).prepare());
				// An empty result throws here, and the throw is caught, so null is returned when
				// nothing matches. With several matches, the first is returned.
				ret = list.get(0);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			return ret;
		}
	
	// 更新
	public int update(YJXMessage message) {
		int ret = -1;
		try {
			// Returns -1 only on an exception; otherwise it gives the count from the ORMLite
			// update call.
			ret = messageDaoHelper.update(message);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return ret;
	}

	// 删除
	public int delete(YJXMessage message) {
		int ret = -1;
		try {
			ret = messageDaoHelper.delete(message);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return ret;
	}

	// 根据toId获取list
	public List<YJXMessage> getList(String toId) {
		// Failure yields null rather than an empty list.
		List<YJXMessage> ret = null;
		try {
			ret = messageDaoHelper.query(messageDaoHelper.queryBuilder()
					.where().eq("toId", toId).prepare());
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Releases the manager reference only if this object took one, that is, if it was built with
	 * the Context constructor.
	 */
	public void release(){
		if(this.databaseHelper != null){
			OpenHelperManager.releaseHelper();
		}
		this.databaseHelper = null;
		this.messageDaoHelper = null;
	}
}
