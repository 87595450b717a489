/*
 * Reads and writes file records in one database table, keyed by a netPath column and often also an
 * elderId column. It builds on BaseDAO's helper, db and tableName fields, and callers share one
 * instance from getInstance. Every query and update holds BaseDAO.LOCK, opens a writable database
 * from helper and passes its values as bound parameters. Most methods close the helper in a
 * finally block, so the next call reopens it. The two paged list methods also fill in each voice
 * record's duration from the MediaStore audio table, matched by its local path.
 */
package com.belretro.yjxchuan.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.MediaStore;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.bean.PutyFile;

import java.util.ArrayList;
import java.util.List;

public class PutyFileDAOImpl extends BaseDAO<PutyFile> {
	
	private static final String TAG = "PutyFileDAOImpl";
	/**
	 * Shared instance, created by the first getInstance call with the Context passed then.
	 */
	private static PutyFileDAOImpl instance = null;
	/**
	 * Used only by the paged list methods to reach the ContentResolver for MediaStore lookups.
	 */
	private Context mContext; 
	
	private PutyFileDAOImpl(Context context) {
		super(context);
		mContext = context;
		
		// init BaseDAO params
		DBOpenHelper.Assist assist = new MyDatabaseAssist();
		setAssist(assist);
		// Points tableName at the TN_INDEX_FILES table, which every query and update below uses.
		super.tableName = assist.getTableName(MyDatabaseAssist.TN_INDEX_FILES);
		
	}

	/**
	 * 获取 单例
	 * @param context
	 * @return
	 */
	public static PutyFileDAOImpl getInstance(Context context) {
		// Only the first call's context is kept; the context argument of later calls is ignored.
		if (instance == null) {
			instance = new PutyFileDAOImpl(context);
		}
		return instance;
	}
	
	/**
	 * get elderId's msg size
	 * @param elderId
	 * @return msg size
	 */
	public long getMsgSize(String elderId) {
		Cursor cursor = null;
		synchronized (BaseDAO.LOCK) {
			try {
				db = helper.getWritableDatabase();
				// Counts rows whose netPath has elderId as a whole folder name. For example, "12"
				// matches "/apps/yjx_chuan/12/..." but not ".../123/...". Returns 0 when there is
				// no cursor or on SQLException.
				cursor = db.rawQuery("SELECT COUNT(1) AS msgSize FROM " + super.tableName
						+ " where netPath LIKE ?", new String[]{"%/" + elderId + "/%"});
				if (null == cursor) {
					return 0;
				}
				// COUNT returns exactly one row, so the loop returns its value on the first pass.
				while (cursor.moveToNext()) {
					return cursor.getLong(cursor.getColumnIndex("msgSize"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
			// Reached when the query threw SQLException.
			return 0;
		}

	}
	
	/**
	 * get putyFile by netPath
	 * @param netPath
	 * @return
	 */
	public PutyFile getByNetPath(String netPath) {
		Cursor cursor = null;
		PutyFile putyFile = null;
		synchronized (BaseDAO.LOCK) {
			try {
				db = helper.getWritableDatabase();
				cursor = db.rawQuery("select * from " + super.tableName
						+ " where netPath = ?", new String[]{netPath});
				if (null == cursor) {
					return null;
				}
				// Only the first matching row is parsed. Null is returned when no row matches or
				// on SQLException.
				while (cursor.moveToNext()) {
					putyFile = new PutyFile();
					putyFile = putyFile.parse(cursor);
					break;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
			return putyFile;
		}
	}
	
	/**
	 * isMsgExist
	 * @param msgPath
	 * @return
	 */
	public boolean isMsgExist(String msgPath) {
		Cursor cursor = null;
		boolean isExisted = true;
		synchronized (BaseDAO.LOCK) {
			try {
				// Fetches a helper from the assist when none is set; the other methods that do
				// this follow the same pattern.
				if (helper == null) {
					helper = getAssist().getHelper();
				}
				db = helper.getWritableDatabase();
				cursor = db.rawQuery("select * from " + super.tableName
						+ " where netPath = ?", new String[]{msgPath});
				if (null == cursor) {
					return false;
				}
				// True as soon as one row has this netPath; false on no row, a null cursor or
				// SQLException.
				if (cursor.moveToNext()) {
					return isExisted;
				} else {
					return false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
		}
	}
	
	/**
	 * isPutyFileExist
	 * @param putyFile
	 * @return
	 */
	public boolean isPutyFileExist(PutyFile putyFile) {
		Cursor cursor = null;
		boolean isExisted = true;
		synchronized (BaseDAO.LOCK) {
			try {
				if (helper == null) {
					helper = getAssist().getHelper();
				}
				db = helper.getWritableDatabase();
				// Both netPath and elderId must match, so the same path stored under another
				// elderId counts as absent.
				cursor = db.rawQuery("select * from " + super.tableName
						+ " where netPath = ? and elderId = ?", new String[]{putyFile.getNetPath(), putyFile.getElderId()});
				if (null == cursor) {
					return false;
				}
				if (cursor.moveToNext()) {
					return isExisted;
				} else {
					return false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
		}
	}
	
	/**
	 * Returns one page of records for elderId, newest sendTime first. Each record sits in the
	 * folder named whereValue and has status 2, 3 or 5. For example, limit 20 with offset 40 skips
	 * 40 rows and gives rows 41 to 60. An empty list comes back when limit is 0 or less, offset is
	 * negative, or whereValue is blank.
	 */
	public List<PutyFile> getPutyFiles(int limit, int offset, String whereValue, String elderId) {
		List<PutyFile> putyFiles = new ArrayList<PutyFile>();
		if (limit > 0 && offset >= 0 && !StringUtils.isTrimedEmpty(whereValue)) {
			synchronized (BaseDAO.LOCK) {
				PutyFile putyFile = new PutyFile();
				try {
					if (helper == null) {
						helper = getAssist().getHelper();
						if (helper == null) {
							return putyFiles;
						}
					}
					db = helper.getWritableDatabase();
					StringBuilder builderSql = new StringBuilder();
					// limit and offset are ints already checked above, so they are concatenated
					// into the SQL rather than bound.
					builderSql.append("select * from " + super.tableName
							+ " where netPath LIKE ?"
							+ " and elderId = ?" + " and (status = 2"
							+ " or status = 3"
							+ " or status = 5)"
							+ " ORDER BY sendTime DESC "
							+ " limit " + limit + " offset " + offset);
					LogUtil.i(TAG, "getPutyFiles", "sql = " + builderSql.toString());
					// Re-enters the monitor this thread already holds, so it adds no waiting.
					synchronized (BaseDAO.LOCK) {
						Cursor cursor = db.rawQuery(builderSql.toString(),
								new String[]{"%/" + whereValue + "/%", String.valueOf(elderId)});
						ContentResolver mContentResolver = mContext.getContentResolver();
						while (cursor.moveToNext()) {
							putyFile = putyFile.parse(cursor);
							// For voice records, the duration comes from the MediaStore row whose
							// _data equals localPath. Any exception there is caught, so the record
							// is still added.
							if (putyFile.getType() == PutyFile.TYPE_LEAVEWORDS) {
								//需要获取语音文件时长
								try {
									Cursor cur = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
												"_data = ?", new String[] { putyFile.getLocalPath() }, null);
									
										LogUtil.i(TAG, "getPutyFiles", "localPath = " + putyFile.getLocalPath());
									// Without a matching MediaStore row, the duration from parse
									// is left as is.
									if (cur.moveToNext()) {
										putyFile.setDuration(cur.getInt(cur
												.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
									}
									cur.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								LogUtil.i(TAG, "getPutyFiles", "putyFile = " + putyFile);
							}
							putyFiles.add(putyFile);
						}
						LogUtil.i(TAG, "getPutyFiles", "putyFiles.size = " + putyFiles.size());
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		return putyFiles;
	}
	
	/**
	 * Works like the paged method but pages by time instead of offset. It returns up to limit rows
	 * sent strictly before time, newest first. Passing the sendTime of the oldest row already
	 * loaded yields the next older rows. An empty list comes back for limit 0 or less, or for a
	 * blank whereValue.
	 */
	public List<PutyFile> getPrePutyFiles(int limit, long time, String whereValue, String elderId) {
		List<PutyFile> putyFiles = new ArrayList<PutyFile>();
		if (limit > 0 && !StringUtils.isTrimedEmpty(whereValue)) {
			synchronized (BaseDAO.LOCK) {
				PutyFile putyFile = new PutyFile();
				try {
					if (helper == null) {
						helper = getAssist().getHelper();
						if (helper == null) {
							return putyFiles;
						}
					}
					db = helper.getWritableDatabase();
					StringBuilder builderSql = new StringBuilder();
					// time is a long, concatenated directly; only the LIKE pattern and elderId are
					// bound.
					builderSql.append("select * from " + super.tableName
							+ " where netPath LIKE ?"
							+ " and elderId = ?"
							+ " and sendTime < " + time
							+ " and (status = 2"
							+ " or status = 3"
							+ " or status = 5)"
							+ " ORDER BY sendTime DESC "
							+ " limit " + limit);
					LogUtil.i(TAG, "getPutyFiles", "sql = " + builderSql.toString());
					synchronized (BaseDAO.LOCK) {
						Cursor cursor = db.rawQuery(builderSql.toString(),
								new String[]{"%/" + whereValue + "/%", String.valueOf(elderId)});
						ContentResolver mContentResolver = mContext.getContentResolver();
						while (cursor.moveToNext()) {
							putyFile = putyFile.parse(cursor);
							if (putyFile.getType() == PutyFile.TYPE_LEAVEWORDS) {
								//需要获取语音文件时长
								try {
									Cursor cur = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
												"_data = ?", new String[] { putyFile.getLocalPath() }, null);
									// If MediaStore has no matching entry, the parsed duration
									// is kept.
									if (cur.moveToNext()) {
										putyFile.setDuration(cur.getInt(cur
												.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
									}
									cur.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								LogUtil.i(TAG, "getPutyFiles", "putyFile = " + putyFile);
							}
							putyFiles.add(putyFile);
						}
						LogUtil.i(TAG, "getPutyFiles", "putyFiles.size = " + putyFiles.size());
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		return putyFiles;
	}

	/**
	 * 通过 elderId + netPath 获取文件信息
	 * @param putyFile
	 * @return
	 */
	public PutyFile loadByElderIdAndNetPath(PutyFile putyFile) {
		
		// Returns the first row matching both netPath and elderId of the given record, or null
		// when none matches or on SQLException.
		PutyFile pf = null;
        Cursor cursor = null;
        synchronized (LOCK) {
			try {
				if (helper == null) {
					helper = getAssist().getHelper();
				}
				db = helper.getWritableDatabase();

				final String selectStr = "select * from " + tableName
						+ " where netPath = ? and elderId = ?";

				cursor = db.rawQuery(selectStr, new String[] {
						putyFile.getNetPath(), putyFile.getElderId()});

				if (cursor != null && cursor.moveToNext()) {
					pf = new PutyFile();
					pf = pf.parse(cursor);
				}
				// Returning here still runs the finally block, so the cursor and helper are
				// closed.
				return pf;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (helper != null) {
					helper.close();
				}
			}
		}
        return pf;
	}

	/**
	 * Stores isRead in the isRead column. Returns true only if at least one row changed.
	 * Unlike the query methods, this one leaves the helper open.
	 */
	public boolean updateIsRead(String netPath, String elderId, int isRead){
		synchronized(LOCK){
			try{
				int count = 0;
				if(helper == null){
					helper = getAssist().getHelper();
				}
				db = helper.getWritableDatabase();
				
				ContentValues values = new ContentValues();
				values.put("isRead", isRead);

				String whereStr = "netPath = ? and elderId = ?";
				// The count is the number of rows matching both netPath and elderId.
				count = db.update(tableName, values, whereStr, new String[]{netPath, elderId});
				if(count > 0){
					return true;
				}else{
					return false;
				}
			}catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns every row whose netPath is whereValue or has it as a whole folder name, with no
	 * status filter and no ordering. Returns an empty list for blank input.
	 */
	public List<PutyFile> getPutyFiles(String whereValue) {
		List<PutyFile> putyFiles = new ArrayList<PutyFile>();
		if (!StringUtils.isTrimedEmpty(whereValue)) {
			synchronized (BaseDAO.LOCK) {
				PutyFile putyFile = new PutyFile();
				try {
					if (helper == null) {
						helper = getAssist().getHelper();
						if (helper == null) {
							return putyFiles;
						}
					}
					db = helper.getWritableDatabase();
					StringBuilder builderSql = new StringBuilder();
					builderSql.append("select * from " + super.tableName
							+ " where netPath = ? or netPath LIKE ?"
							);
					LogUtil.i(TAG, "getPutyFiles", "sql = " + builderSql.toString());
					synchronized (BaseDAO.LOCK) {
						// The first argument matches a record whose path equals whereValue. The
						// second matches records inside a folder of that name.
						Cursor cursor = db.rawQuery(builderSql.toString(), new String[]{whereValue, "%/" + whereValue + "/%"});
						while (cursor.moveToNext()) {
							putyFile = putyFile.parse(cursor);
							putyFiles.add(putyFile);
						}
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		return putyFiles;
	}

	/**
	 * 移除 putyID 下的所有文件
	 * @param whereValue
	 * @return
	 */
	public boolean deletePutyFiles(String whereValue) {
		int count = 0;
		if(!StringUtils.isTrimedEmpty(whereValue)){
			synchronized (BaseDAO.LOCK) {
				try {
					if (helper == null) {
						helper = getAssist().getHelper();
						if (helper == null) {
							return false;
						}
					}
					db = helper.getWritableDatabase();
					// The row of this net path, or the rows with this id as a whole folder name.
					count = db.delete(super.tableName,
							"netPath = ? or netPath LIKE ?", new String[]{whereValue, "%/" + whereValue + "/%"});
					if (count > 0) {
						return true;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}
		}
		return false;
	}

	/**
	 * 更新 消息 id 通过文件路径
	 * 
	 */
	public boolean updateMsgIdByNetPath(String relId, String netPath) {
		synchronized(LOCK){
			try{
				int count = 0;
				if(helper == null){
					helper = getAssist().getHelper();
				}
				db = helper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("msgId", relId);

				String whereStr = "netPath = ?";
				count = db.update(tableName, values, whereStr, new String[]{netPath});
				if(count > 0){
					return true;
				}else{
					return false;
				}
			}catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}
