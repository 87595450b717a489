/*
 * Logs the user in against the server on a background task, copies the returned profile, linked
 * accounts and family circles into AppContext and preferences, then routes the UI and fetches or
 * uploads the avatar. YJXLogin.doInBackground fills static and instance state. onPostExecute then
 * reads that state on the main thread to choose the next screen, start downloadFaceFileAfterOauth
 * and perfectJxqFace, and raise one notification per new apply request. The static mActivity,
 * faceLargeUrl and faceUrl are shared by every method here, so each new YJXLogin or
 * downloadFaceFileAfterOauth call overwrites them for threads that read them later. autoLogin
 * rebuilds the login bundle from saved preferences and starts a YJXLogin.
 */
package com.belretro.yjxchuan.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.net.HttpFileDownload;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.Guide1Activity;
import com.belretro.yjxchuan.activity.HandleApplyActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.bean.ApplyInfo;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.ThirdPart;
import com.belretro.yjxchuan.net.HttpClient;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.receiver.Utils;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.OauthPlatform;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login {

	private static final String TAG = "Login";
	/**
	 * Set from the login bundle in doInBackground and by downloadFaceFileAfterOauth when given a
	 * non-null value; downloadFaceFromOauthUrl tries this first and faceUrl second.
	 */
	private static String faceLargeUrl;
	private static String faceUrl;
	
	/**
	 * Replaced by every YJXLogin constructor and by downloadFaceFileAfterOauth with a non-null
	 * activity; background threads use whichever activity is current when they run, not the one
	 * current when they started.
	 */
	static BaseActivity mActivity;
	/**
	 * Reset to null in every constructor, so a login from StartActivity never shows or dismisses a
	 * dialog left from an earlier login.
	 */
	private static LoadingDialog mLoadingDialog = null;
	
	/**
	 * YJXLogin任务，与服务器核对用户身份
	 */
	public static class YJXLogin extends AsyncTask<Bundle, Void, Integer>{

		private String mailAddress;
		private int isVerified;
		private String uId;
		private String username;
		private String nickname;
		private int oauthType;
		private int yFaceVersion;
		private String password;
		private JSONArray applyInfoArray = null;
		/**
		 * Starting id, incremented once per apply entry in onPostExecute, so three entries in one
		 * response get 20130909, 20130910 and 20130911; each new task starts again at the same
		 * value.
		 */
		private int notificationId = 20130909;
		
		/**
		 * Stays -1 when the bundle has no loginType, and then the saved loginType preference is
		 * left as it was.
		 */
		int loginType = -1;
		/**
		 * Only set when the server returns a nonzero errorCode; may still be null if the response
		 * has no errorMsg.
		 */
		private String errorMsg = null;
		
		/**
		 * 初始化
		 * 
		 * @param activity 当前界面
		 * @param message 对话框文字
		 * @param cancelable 对话框是否可以取消
		 */
		public YJXLogin(BaseActivity activity, String message, boolean cancelable){
			mActivity = activity;
			mLoadingDialog = null;
			if(!(mActivity instanceof StartActivity)){ //StartActivity 中自动登录不显示对话框
				mLoadingDialog = new LoadingDialog(mActivity, message);
				mLoadingDialog.setCancelable(cancelable);
			}
		}
		
		@Override
		protected void onPreExecute() {
			
			// The dialog exists only outside StartActivity, and it is not shown on an activity
			// that is already finishing, because a window cannot be added to an activity being
			// torn down.
			if(mLoadingDialog != null && !mActivity.isFinishing()){
				mLoadingDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Bundle... params) {
			// ret stays -1 when params are missing, the uid is blank, or anything throws (network,
			// JSON parsing, an interrupted sleep); onPostExecute treats all of these as a generic
			// failure.
			Integer ret = -1;
			try {
				if(params != null && params.length >= 1){
					username = params[0].getString("account");
					password = params[0].getString("password");
					
					faceLargeUrl = params[0].getString("faceLargeUrl");
					faceUrl = params[0].getString("faceUrl");
					loginType  = params[0].getInt("loginType",-1);
					
					SharedPreferences spPrivate = LoginUserInfo.getPreferences(mActivity);
					int setVersion = spPrivate.getInt("setVersion", 0);
					Bundle pstParamBundle = new Bundle();
					pstParamBundle.putString("account", username);
					pstParamBundle.putString("password", password);
					pstParamBundle.putString("setVersion", String.valueOf(setVersion));
					
					//每次启动后，这个值需要等待
					int count = 0;
					// Polls at most 10 times at 300 ms, about 3 seconds in all; if the channel id
					// is still null, the request is sent without deviceToken.
					while(Utils.getChannelId(mActivity) == null && count < 10){
						Thread.sleep(300);
						count++;
					}
					//登录请求参数中的终端类型
					int deviceType = 4;
					pstParamBundle.putInt("platform",deviceType);
					
					String channelId = Utils.getChannelId(mActivity);
					String userId = Utils.getUserId(mActivity);
					if(!StringUtils.isTrimedEmpty(channelId)){
						pstParamBundle.putString("deviceToken", channelId);
					}
					if(!StringUtils.isTrimedEmpty(userId)){
						pstParamBundle.putString("userId", userId);
					}
					String responseStr = AppContext.getInstance(mActivity).
							getDataFromUrl(URLs.getUserLoginUrl(mActivity), pstParamBundle);
					JSONObject jsonObject = new JSONObject(responseStr);
					// A missing errorCode counts as 0, so such a response is treated as success if
					// it carries a uid.
					int errorCode = jsonObject.optInt("errorCode", 0);
					if(errorCode == 0){
						uId = jsonObject.optString("uid", null);
						// Success needs a non-blank uid; with errorCode 0 but a blank uid nothing
						// is stored and ret stays -1.
						if(!StringUtils.isTrimedEmpty(uId)){
							AppContext.setId(uId);
							username = jsonObject.optString("username", null);
							if(username != null){
								AppContext.setUsername(username);
							}
							nickname = jsonObject.optString("nickname", null);
							if(!StringUtils.isTrimedEmpty(nickname)){
								AppContext.setNickname(nickname);
							}
							
							mailAddress = jsonObject.optString("mailAddress", null);
							// Stored even when null, whereas a blank nickname keeps the previous
							// AppContext value.
							AppContext.setMailAddress(mailAddress);
							
							isVerified = jsonObject.optInt("isVerified", -1);
							AppContext.setIsVerified(isVerified);
							
							yFaceVersion = jsonObject.optInt("yfaceVersion", 0);
							
							// Defaults to 1 when the server omits oauthType.
							oauthType = jsonObject.optInt("oauthType", 1);
							AppContext.setOauthType(OauthPlatform.parse(oauthType));
							
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
							//仅对部分登录平台保存上次登录的账号
							if (username != null && 
									(oauthType == 0 || oauthType == 6)) {
								sp.edit().putString("lastLoginAccount", username).commit();
							} else {
								sp.edit().putString("lastLoginAccount", null).commit();
							}
							
							//获取多个审批消息列表
							applyInfoArray = jsonObject.optJSONArray("applyInfos");
							
							//获取多个绑定账号信息
							JSONArray bindListArray = jsonObject.optJSONArray("bindList");
							// The list is replaced before parsing, so entries from an earlier
							// login never carry over; bind entries without a non-blank nickname
							// are dropped.
							AppContext.setThirdParts(new ArrayList<ThirdPart>());
							if (bindListArray != null) {
								for (int i = 0; i < bindListArray.length(); i++) {
									ThirdPart thirdPart = new ThirdPart();
									JSONObject bindTmp = bindListArray.optJSONObject(i);
									if (bindTmp != null) {
										String bindNickname = bindTmp.optString("nickname", null);
										if(!StringUtils.isTrimedEmpty(bindNickname)){
											thirdPart.setNickname(bindNickname);
											int bindOauthType = bindTmp.optInt("oauthType", 0);
											thirdPart.setOauthType(bindOauthType);
											AppContext.getThirdParts().add(thirdPart);
										}
									}
								}
							}
							
							//获取多个家信圈
							JSONArray elderyoungsArray = jsonObject.optJSONArray("elderyoungs");
							// Replaced before parsing; an elder is added only when accessToken,
							// elderId, enickname, account and ynickname are all non-blank, while
							// pcsName and picVersion are optional. Any positive isAdmin counts as
							// admin.
							AppContext.setElders(new ArrayList<Elder>());
							if (elderyoungsArray != null) {
								for(int i = 0; i < elderyoungsArray.length(); i++){
									Elder elder = new Elder();
									JSONObject jsonObjectTmp = elderyoungsArray.optJSONObject(i);
									if (jsonObjectTmp != null) {
										String accesToken = jsonObjectTmp.optString("accessToken",null);
										if(!StringUtils.isTrimedEmpty(accesToken)){
											elder.setAccessToken(accesToken);
											String elderId = jsonObjectTmp.optString("elderId", null);
											if(!StringUtils.isTrimedEmpty(elderId)){
												elder.setId(elderId);
												String enickname = jsonObjectTmp.optString("enickname", null);
												if(!StringUtils.isTrimedEmpty(enickname)){
													elder.setEnickname(enickname);
													String account = jsonObjectTmp.optString("account", null);
													if(!StringUtils.isTrimedEmpty(account)){
														elder.setAccountNumber(account);
														//isAdmin用来判断子女是否管理员
														int isAdmin = jsonObjectTmp.optInt("isAdmin",0);
														if(isAdmin > 0){
															elder.setAdmin(true);
														}else{
															elder.setAdmin(false);
														}
														String ynickname = jsonObjectTmp.optString("ynickname", null);
														if(!StringUtils.isTrimedEmpty(ynickname)){
															elder.setJuniorCall(ynickname);
															
															int pcsType = jsonObjectTmp.optInt("platform", PcsApiFactory.Platform.DEFAULT.getValue());
															elder.setPlatform(pcsType);
															
															String pcsName = jsonObjectTmp.optString("pcsName", null);
															if (!StringUtils.isTrimedEmpty(pcsName)) {
																elder.setPcsName(pcsName);
															}
															int elderPicVersion = jsonObjectTmp.optInt("picVersion", 0);
															elder.setPicVersion(elderPicVersion);
															
															//只有这些数据都获取正常，此家信圈数据才有效
															AppContext.getElders().add(elder);
														}
													}
												}
											}
										}
									}
								}
							}
							
							// The server's settings version and music flag overwrite the local
							// ones, and the stored setVersion is what the next login sends.
							JSONObject jsonObjectSetting = jsonObject.optJSONObject("setting");
							if(jsonObjectSetting != null){
								int isOpenMusicNotifi = jsonObjectSetting.optInt("isOpenMusicNotifi",1);
								int setVersionNet = jsonObjectSetting.optInt("version", 0);
								SharedPreferences.Editor linkEditor = spPrivate.edit();
								linkEditor.putInt("setVersion", setVersionNet);
								linkEditor.putInt("isOpenMusicNotifi", isOpenMusicNotifi);
								linkEditor.commit();
							}
							
							// username and psw are the keys autoLogin reads back; missing arrays
							// are stored as empty strings.
							SharedPreferences.Editor editor = LoginUserInfo.getPreferences(mActivity).edit();
							editor.putString("id", uId);
							editor.putString("username", username);
							editor.putString("psw", password);
							if(bindListArray != null){
								editor.putString("bindList", bindListArray.toString());
							}else{
								editor.putString("bindList", "");
							}
							if(elderyoungsArray != null){
								editor.putString("elderyoungs", elderyoungsArray.toString());
							}else{
								editor.putString("elderyoungs", "");
							}
							editor.putString("faceLargeUrl", faceLargeUrl);
							editor.putString("faceUrl", faceUrl);
							editor.putInt("oauthType", oauthType);
							editor.putString("nickname", nickname);
							editor.putString("mailAddress", mailAddress);
							editor.putInt("isVerified", isVerified);
							// autoLogin never puts loginType, so an automatic login keeps the
							// value saved by the last manual one.
							if(loginType != -1){
								editor.putInt("loginType", loginType);
							}
							editor.commit();
							
							ret = 0; //0表示成功登录
						}
					}else{
						// The nonzero code becomes the result, so onPostExecute can tell 104 and
						// 108 apart from other failures.
						errorMsg = jsonObject.optString("errorMsg",null);
						ret = errorCode;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Dismissed before any navigation, whatever the result.
			if(mLoadingDialog != null && mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
			
			if(result == 0){
				try {
					//登陆成功后，检测是否保存有头像
					Login.downloadFaceFileAfterOauth(mActivity, null, null, yFaceVersion);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// StartActivity handles its own transition. Other screens start MainService and
				// open Guide1Activity until the guideTime preference is positive, then
				// MainActivity.
				if(mActivity instanceof StartActivity){
					((StartActivity) mActivity).toMain();
				}else{
					//开启MainService服务
					Intent serviceIntent = new Intent(mActivity, MainService.class);
					mActivity.startService(serviceIntent);
					SharedPreferences guidePreferences = AppConfig.getPreferences(mActivity);
					int guide = guidePreferences.getInt("guideTime", 0);
					Intent intent;
					if(guide<=0){
						intent = new Intent(mActivity, Guide1Activity.class);
					}else{
						intent = new Intent(mActivity, MainActivity.class);
					}
					mActivity.startActivity(intent);
				}
				
				//跳出登录界面，进行自动同步家信圈
				try {
					Log.d(TAG, "perfectJxqFace");
					Login.perfectJxqFace();
					//通知有多条申请等待处理
					if(applyInfoArray != null && applyInfoArray.length() > 0){
						for(int i = 0; i < applyInfoArray.length(); i++){
							JSONObject applyInfo = applyInfoArray.getJSONObject(i);
							String applicantNickname = applyInfo.optString("applicantNickname", null);
							String account = applyInfo.optString("account", null);
							String reason = applyInfo.optString("reason",null);
							String id = applyInfo.optString("cordId",null);
							ApplyInfo applyInfoTmp = new ApplyInfo();
							applyInfoTmp.setId(id);
							applyInfoTmp.setNotificationId(notificationId++);
							applyInfoTmp.setAccount(account);
							applyInfoTmp.setApplicantNickname(applicantNickname);
							applyInfoTmp.setReason(reason);
							//如果已经保存该申请信息，本条不进行再次通知处理
							boolean exists = false;
							// Matching on cordId against AppContext.applyInfos keeps a repeated
							// login from notifying the same request twice.
							if(AppContext.applyInfos != null && AppContext.applyInfos.size() != 0){
								for(ApplyInfo applyInfoTmp2 : AppContext.applyInfos){
									if(applyInfoTmp.getId().equals(applyInfoTmp2.getId())){
										exists = true;
										break;
									}
								}
							}
							if(!exists){
								AppContext.applyInfos.add(applyInfoTmp);
								//弹出Notification进行通知
								Intent intentTmp = new Intent(mActivity,HandleApplyActivity.class);
								intentTmp.putExtra("applyInfo",applyInfoTmp);
								intentTmp.putExtra("id", applyInfoTmp.getNotificationId());
								notifyApply(mActivity, applyInfoTmp.getNotificationId(), intentTmp, applicantNickname, account);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(result == 104  || result == 108 ){
				if(!StringUtils.isTrimedEmpty(errorMsg)){
					Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
				}
				if(mActivity instanceof StartActivity){
					((StartActivity) mActivity).redirectToLogin();
				}
			}else{
				// Other failures on StartActivity first try offLineLogin; only if it returns false
				// is the user redirected, with the generic toast only for -1, so other server
				// codes redirect silently.
				if(mActivity instanceof StartActivity){
					if(!((StartActivity) mActivity).offLineLogin()){
						if(-1 == result){
							Toast.makeText(mActivity, R.string.toast_login_fail, Toast.LENGTH_LONG).show();
						}
						((StartActivity) mActivity).redirectToLogin();
					}
				}else{
					if(-1 == result){
						Toast.makeText(mActivity, R.string.toast_login_fail, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Non-null arguments replace the shared static state and null keeps the values from the last
	 * login. A background thread downloads again when the stored yfaceVersion is lower than the
	 * given one, or the file is missing or under 1024 bytes; for example a stored 2 and a given 3
	 * force a download even of a good file. The cloud disk is tried first, then the OAuth URLs,
	 * and the version is saved only on success, so a failed attempt is retried next time.
	 */
	public static void downloadFaceFileAfterOauth(final BaseActivity activity, final String faceLargeUrl, final String faceUrl, final int yFaceVersion){
		if(activity != null){
			mActivity = activity;
		}
		if(faceLargeUrl != null){
			Login.faceLargeUrl = faceLargeUrl;
		}
		if(faceUrl != null){
			Login.faceUrl = faceUrl;
		}
		
		new Thread(){
			@Override
			public void run() {
				String facePath = FilePathUtils.getMyFacePath(AppContext.getId());
				// A blank path means no storage is available, so nothing is downloaded or saved.
				if(StringUtils.isTrimedEmpty(facePath)){
					LogUtil.i(TAG, "downloadFaceFileAfterOauth", "储存卡已拔出，无法获取或者保存头像");
				}else{
					File faceFile = null;
					try {
						faceFile = new File(facePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Read through the static mActivity as it is when the thread runs.
					SharedPreferences spPrivate = LoginUserInfo.getPreferences(mActivity);
					int faceVesion = spPrivate.getInt("yfaceVersion", 0);
					if(faceVesion < yFaceVersion || faceFile == null || !faceFile.exists() || faceFile.length() < 1024){
						boolean saved;
						if(!downloadFaceFromCloudDisk(activity, facePath)){
							saved = downloadFaceFromOauthUrl(facePath);
						}else{
							saved = true;
						}
						if(saved){
							SharedPreferences.Editor spEditor = spPrivate.edit();
							spEditor.putInt("yfaceVersion", yFaceVersion);
							spEditor.commit();
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * For each family circle, asks the PCS meta API whether the user's face exists at that
	 * circle's path, and when it does not, posts an upload of the local face. Returns early when
	 * there are no elders, no storage path or no local face file. Each elder's failure is caught
	 * separately, so one bad circle does not stop the rest.
	 */
	public static void perfectJxqFace(){
		if(AppContext.getElders() == null || AppContext.getElders().size() < 1){
			return;
		}
		final String myFacePath = FilePathUtils.getMyFacePath(AppContext.getId());
		if(StringUtils.isTrimedEmpty(myFacePath)){
			LogUtil.i(TAG, "perfectJxqFace", "储存卡已拔出，无法获取或者保存头像");
			return;
		}
		if(!new File(myFacePath).exists()){
			return;
		}
		new Thread(){

			@Override
			public void run() {
				
				for(final Elder elder : AppContext.getElders()){
					try{
						final String juniorFace = FilePathUtils.getJuniorFacePathNet(elder.getId(), AppContext.getId());
						StringBuilder builder = new StringBuilder();
						builder.append(URLs.getPcsFileUrl(mActivity))
							.append("?method=meta")
							.append("&access_token=").append(URLEncoder.encode(elder.getAccessToken(),"UTF-8"))
							.append("&path=").append(URLEncoder.encode(juniorFace,"UTF-8"));
						final String url = builder.toString();
						LogUtil.i(TAG, "perfectJxqFace", "path = " + juniorFace);
						String jsonString = HttpClient.httpsGet(url);
						LogUtil.i(TAG, "perfectJxqFace", "json = " + jsonString);
						int error_code;
						// An empty response is treated like 31066, so an unreachable server also
						// leads to an upload attempt.
						if(StringUtils.isTrimedEmpty(jsonString)){
							error_code = 31066;
						}else{
							JSONObject jsonObject = new JSONObject(jsonString);
							error_code = jsonObject.optInt("error_code",0);
						}
						if(error_code == 31066 && mActivity != null){
							//网盘上没有该头像时，上传本地头像
							mActivity.getHandler().post(new Runnable() {
								
								@Override
								public void run() {
									MainService.uploadFaceFileUI(elder, myFacePath, juniorFace); 
								}
							});
						}	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			
			}
			
		}.start();
		
	}
	
	/**
	 * 从网盘下载头像文件
	 * @param activity 用于发送下载成功的广播
	 * @param facePath 头像保存路径
	 * @return 下载成功与否，true 成功false 失败
	 */
	private static boolean downloadFaceFromCloudDisk(Activity activity, String facePath){
		// Elders are tried in order and the first download returning 0 wins and broadcasts
		// ACTION_DOWNLOAD_FACE_SUCCESS; an exception stops the loop and gives false.
		try {
			HttpFileDownload hfd = HttpFileDownload.getInstance();
			if(AppContext.getElders() == null || AppContext.getElders().size() < 1){
				return false;
			}
			for(Elder elder : AppContext.getElders()){
				String accessToken = URLEncoder.encode(elder.getAccessToken(),"UTF-8");
				String picPath = URLEncoder.encode(FilePathUtils.getJuniorFacePathNet(elder.getId(), AppContext.getId()),"UTF-8");				
				if(0 == hfd.downFileHTTPs
						(URLs.getPcsFileUrl(activity) + "?method=download&access_token=" + accessToken
								+ "&path=" + picPath, facePath, true)){
					LogUtil.i(TAG, "downloadFaceFromCloudDisk", "下载成功：facePath = " + facePath);
					activity.sendBroadcast(new Intent("com.belretro.yjxchuan.ACTION_DOWNLOAD_FACE_SUCCESS"));
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 通过第三方平台url下载头像文件
	 * @param facePath 头像保存路径
	 * @return 下载成功与否
	 */
	@SuppressLint("DefaultLocale") 
	private static boolean downloadFaceFromOauthUrl(String facePath) {
		try {
			int respCode = -1;
			if(!StringUtils.isTrimedEmpty(faceLargeUrl)){
				if(faceLargeUrl.toLowerCase().startsWith("https")){
					respCode = HttpFileDownload.getInstance().downFileHTTPs(faceLargeUrl, facePath, true);
				}else{
					respCode = HttpFileDownload.getInstance().downFileHttp(faceLargeUrl, facePath, true);
				}
			}
			if(respCode == 0){
				LogUtil.i(TAG, "downloadFaceFromOauthUrl_faceLargeUrl", "facePath = " + facePath);
				return true;
			}
			if(!StringUtils.isTrimedEmpty(faceUrl)){
				if(faceUrl.toLowerCase().startsWith("https")){
					respCode = HttpFileDownload.getInstance().downFileHTTPs(faceUrl, facePath, true);
				}else{
					respCode = HttpFileDownload.getInstance().downFileHttp(faceUrl, facePath, true);
				}
			}
			if(respCode == 0){
				LogUtil.i(TAG, "downloadFaceFromOauthUrl_faceUrl", "facePath = " + facePath);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 弹出加入家信圈申请的Notification，点击后打开intent
	 */
	public static void notifyApply(Context context, int notificationId, Intent intent, String applicantNickname, String account) {
		// Using notificationId as the request code gives each apply request its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras if that id is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager mNotificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		//设置自定义消息提示的信息
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setTicker(applicantNickname + " 申请加入家信圈").setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle("申请").setContentText(applicantNickname + " 申请加入您所在的家信圈：" + account)
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		// Posting with an id already shown replaces that notification rather than adding another.
		mNotificationManager.notify(notificationId, notification);
	}

	/**
	 * 自动登录
	 * @return 是否已启动登录任务
	 */
	public static boolean autoLogin(BaseActivity activity, String message, boolean cancelable, Bundle bundle){
		// Both username and psw must be non-blank. The bundle argument is always replaced, so
		// whatever the caller passes is ignored, and no loginType is put.
		SharedPreferences sp = LoginUserInfo.getPreferences(activity);
		String account = sp.getString("username", null);
		if(!StringUtils.isTrimedEmpty(account)){
			String password = sp.getString("psw", null);
			if(!StringUtils.isTrimedEmpty(password)){
				//用保存的账号信息启动YJXLogin任务进行自动登录
				String faceLargeUrl = sp.getString("faceLargeUrl", null);
				
				String faceUrl = sp.getString("faceUrl", null);
				bundle = new Bundle();
				bundle.putString("account", account);
				bundle.putString("password", password);
				bundle.putString("faceLargeUrl", faceLargeUrl);
				bundle.putString("faceUrl", faceUrl);
				YJXLogin yjxLogin = new YJXLogin(activity, message, cancelable);
				yjxLogin.execute(bundle);
				return true;
			}
		}
		return false;
	}
}
