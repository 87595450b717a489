/*
 * Logs in again in the background with the account and password saved in LoginUserInfo
 * preferences. On success it fills AppContext with the user id, nickname, username, OAuth type and
 * the list of linked elders. It returns true only if every step succeeds; any exception or server
 * error code gives false. If login succeeded and a Message was passed to execute, onPostExecute
 * gives that message to MainService as a task to add. If it failed, a toast asks the user to try
 * again.
 */
package com.belretro.yjxchuan.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.OauthPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc   自动登录
 * */
public class AutoLoginTask  extends AsyncTask<Message, Void, Boolean> {
	private Context mContext;
	private String nickname, uId;
	private String username, password;
	private int oauthType;
	
	/**
	 * This stays null when execute is called without a Message. A successful login then has no
	 * visible effect.
	 */
	private Message task = null;
	
	
	public AutoLoginTask(Context context) {
		super();
		
		mContext = context;
	}
	
	@Override
	protected Boolean doInBackground(Message... params) {
		if(params != null && params.length > 0){
			task = params[0];
		}
		
		boolean success = false;
		try {
			SharedPreferences sp = LoginUserInfo.getPreferences(mContext);
			username = sp.getString("username", null);
			// Without a saved username or a non-blank password, no request is sent and the failure
			// toast is shown.
			if(username == null){
				return success;
			}
			
			password = sp.getString("psw", null);
			if(StringUtils.isTrimedEmpty(password)){
				return success;
			}
			
			String loginUrl = URLs.getUserLoginUrl(mContext);
			
			Bundle args = new Bundle();
			args.putString("account", username);
			args.putString("password", password);
			
			String data = AppContext.getInstance(mContext).getDataFromUrl(loginUrl, args);
			
			JSONObject json = new JSONObject(data);
			// A missing "errorCode" is read as 0, which counts as success.
			int errorcode = json.optInt("errorCode", 0);
			if(errorcode != 0){
				return success;
			}
			
			nickname = json.optString("nickname", null);
			if (!StringUtils.isTrimedEmpty(nickname)) {
				AppContext.setNickname(nickname);
			}
			
			uId = json.optString("uid", null);
			// The uid is required, and a blank uid fails the login. The nickname is optional, and
			// a blank one leaves the stored nickname unchanged.
			if (StringUtils.isTrimedEmpty(uId)) {
				return success;
			} else {
				AppContext.setId(uId);
			}
			
			username = sp.getString("username", null);
			if(username != null){
				AppContext.setUsername(username);
			}
			
			// A missing "oauthType" defaults to 1 before OauthPlatform.parse is called.
			oauthType = json.optInt("oauthType", 1);
			AppContext.setOauthType(OauthPlatform.parse(oauthType));
			
			JSONArray elderYoungArray = json.optJSONArray("elderyoungs");
			
			ArrayList<Elder> elders = new ArrayList<Elder>();
			
			// A fresh empty list replaces the old one before parsing. Old elders are cleared even
			// if "elderyoungs" is missing, and kept entries are added through getElders().
			AppContext.setElders(elders);
			if (elderYoungArray != null) {
				for (int i = 0; i < elderYoungArray.length(); i++) {
					Elder elder = new Elder();
					
					JSONObject item = elderYoungArray.optJSONObject(i);
					if (item == null) {
						continue;
					}
					
					// An entry is skipped whole if accessToken, elderId, enickname, account or
					// ynickname is blank. isAdmin is optional, and any value above 0 means admin.
					String accessToken = item.optString("accessToken", null);
					if(!StringUtils.isTrimedEmpty(accessToken)){
						elder.setAccessToken(accessToken);
					}else{
						continue;
					}
					
					String elderId = item.optString("elderId", null);
					if (!StringUtils.isTrimedEmpty(elderId)) {
						elder.setId(elderId);
					} else {
						continue;
					}
					
					String elderName = item.optString("enickname", null);
					if (!StringUtils.isTrimedEmpty(elderName)) {
						elder.setEnickname(elderName);
					} else {
						continue;
					}
					
					String elderAccount = item.optString("account", null);
					if (!StringUtils.isTrimedEmpty(elderAccount)) {
						elder.setAccountNumber(elderAccount);
					} else {
						continue;
					}
					
					int isAdmin = item.optInt("isAdmin", 0);
					elder.setAdmin((isAdmin > 0 ? true : false));
					
					String juniorCall = item.optString("ynickname", null);
					if (!StringUtils.isTrimedEmpty(juniorCall)) {
						elder.setJuniorCall(juniorCall);
					} else {
						continue;
					}
					
					AppContext.getElders().add(elder);
				}
			} 
			
			// This point is reached even when no elder entries were kept.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			if(task != null){
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			}
		}else{
			Toast.makeText(mContext, "加载失败，请重新操作", Toast.LENGTH_LONG).show();
		}
		
		
		super.onPostExecute(result);
	}

}
