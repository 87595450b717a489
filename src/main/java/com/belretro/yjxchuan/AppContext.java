/*
 * Application object that starts push, WeChat registration and the image loader when the process
 * starts, and holds the logged-in user's profile in static fields shared across the process.
 * Getters for id, username, nickname, elders and third-party bindings reload the stored profile
 * fields from the userLoginInfo preferences through loadFromLocal when their own value is blank or
 * null, which only works while AppManager reports a current activity. Start-page images and app
 * updates run as background tasks whose settings live in the appConfig preferences. saveObject and
 * readObject persist any Serializable to a private file by name.
 */
package com.belretro.yjxchuan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.belretro.androidcore.BaseAppContext;
import com.belretro.androidcore.thread.DownloadFileTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.bean.ApplyInfo;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.ThirdPart;
import com.belretro.yjxchuan.thread.AppUpdateTask;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.OauthPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppContext extends BaseAppContext {
    private static final String TAG = "AppContext";
    public static final int NOTIFICATION_ID_HANDLE_APPLY = 1;
    private static AppContext instance = null;

	/**
	 * Caches the first application context it is given, cast to AppContext; the cast succeeds only
	 * when this class is the process's Application, and later calls ignore their argument.
	 */
	public static AppContext getInstance(Context context) {
		if (instance == null) {

			instance = (AppContext) context.getApplicationContext();
		}

		return instance;
	}

	/**
	 * Push, WeChat and image loader setup all happen here once per process, using the application
	 * context rather than any activity.
	 */
	@Override
	public void onCreate() {
		super.onCreate();


		FrontiaApplication.initFrontiaApplication(getApplicationContext());
		PushManager.startWork(getApplicationContext());

        regToWx();
        // Loader threads run one step below normal priority, the memory cache keeps one size per
        // image, and the disc cache names files by MD5 and is capped at 100 files and
        // 100*1024*1024 = 104,857,600 bytes; LIFO order serves the most recently queued image
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).discCacheFileCount(100)
                .discCacheSize(100*1024*1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
	}

    /**
     *
     * @param remoteVersion 远程服务器端图片的版本
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param pathBundle 下载任务的参数
     */
    public void downloadStartPic(final int remoteVersion, final String startTime,
            final String endTime, final Bundle pathBundle) {
        // The task takes its parameters from pathBundle; only a completed download moves the
        // stored start-page version, so after a failure the stored version and times stay as they
        // were.
        new DownloadFileTask(pathBundle,new DownloadFileTask.Listener() {

            @Override
            public void onfail() {
                // 如果下载失败，则什么都不做，保持原样

            }

            @Override
            public void onCompleted() {
                LogUtil.i(TAG, "updateStartPic", "\u66f4\u65b0\u5b8c\u542f\u52a8\u9875\u9762\u7684\u56fe\u7247\uff0c\u66f4\u65b0\u672c\u5730\u7684\u542f\u52a8\u56fe\u7247\u7248\u672c\u53f7");
                // 如果下载成功，则更新本地存储的版本号
                AppConfig.getPreferences(getApplicationContext()).edit()
                        .putInt("startPic_localversion", remoteVersion)
                        .putString("startPic_start_time", startTime)
                        .putString("startPic_end_time", endTime).commit();
            }
        }).start();
    }

    /**
     * App更新的过程
     */
    public void appUpdate(Context context) {
        // A bundle prepared earlier in appUpdateBundle wins; otherwise a bundle holding only a url
        // key is built from the appUpdate_url preference, falling back to a built-in address.
        if (appUpdateBundle != null) {
            Log.d(TAG, "AppContext.appUpdateBundle != null");
            new AppUpdateTask(this, context).execute(appUpdateBundle);
        } else {
            Log.d(TAG, "AppContext.appUpdateBundle == null");
            String url = AppConfig.getPreferences(context).getString("appUpdate_url",
                    "http://api.app.example/puty/version");
            Bundle params = new Bundle();
            params.putString("url", url);
            Log.d(TAG, "params.putString(url, " + url + ")");
            new AppUpdateTask(this, context).execute(params);
        }
    }

	/**
	 * @return the id
	 */
	public static String getId() {
		// A null, empty or whitespace-only id triggers a reload of all stored profile fields,
		// which can overwrite values set earlier through the other setters.
		if (StringUtils.isTrimedEmpty(id)) {
			loadFromLocal();
		}
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public static void setId(String id) {
		AppContext.id = id;
	}

	/**
	 * @return the mailAddress
	 */
	public static String getMailAddress() {
		return mailAddress;
	}

	/**
	 * @param mailAddress
	 *            the mailAddress to set
	 */
	public static void setMailAddress(String mailAddress) {
		AppContext.mailAddress = mailAddress;
	}

	/**
	 * @return the isVerified
	 */
	public static int getIsVerified() {
		return isVerified;
	}

	/**
	 * @param isVerified
	 *            the isVerified to set
	 */
	public static void setIsVerified(int isVerified) {
		AppContext.isVerified = isVerified;
	}

	/**
	 * @return the username
	 */
	public static String getUsername() {
		if (StringUtils.isTrimedEmpty(username)) {
			loadFromLocal();
		}
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public static void setUsername(String username) {
		AppContext.username = username;
	}

	/**
	 * @return the nickname
	 */
	public static String getNickname() {
		if (StringUtils.isTrimedEmpty(nickname)) {
			loadFromLocal();
		}
		return nickname;
	}

	/**
	 * @param nickname
	 *            the nickname to set
	 */
	public static void setNickname(String nickname) {
		AppContext.nickname = nickname;
	}

	/**
	 * @return the oauthType
	 */
	public static OauthPlatform getOauthType() {
		// Starts as WEIBO; a load replaces it with OauthPlatform.parse of the stored oauthType
		// int, read with a default of 1.
		return oauthType;
	}

	/**
	 * @param oauthType
	 *            the oauthType to set
	 */
	public static void setOauthType(OauthPlatform oauthType) {
		AppContext.oauthType = oauthType;
	}

	/**
	 * @return the randomPwd
	 */
	public static String getRandomPwd() {
		return randomPwd;
	}

	/**
	 * @param randomPwd
	 *            the randomPwd to set
	 */
	public static void setRandomPwd(String randomPwd) {
		AppContext.randomPwd = randomPwd;
	}

	/**
	 * @return the elders
	 */
	public static ArrayList<Elder> getElders() {
		// Reload depends on null, not emptiness, so an empty list from an earlier load is returned
		// as is without re-reading preferences.
		if (elders == null) {
			loadFromLocal();
		}
		return elders;
	}

	/**
	 * @param elders
	 *            the elders to set
	 */
	public static void setElders(ArrayList<Elder> elders) {
		AppContext.elders = elders;
	}

	/**
	 * @return the thirdParts
	 */
	public static ArrayList<ThirdPart> getThirdParts() {
		if (thirdParts == null) {
			loadFromLocal();
		}
		return thirdParts;
	}

	/**
	 * @param thirdParts
	 *            the thirdParts to set
	 */
	public static void setThirdParts(ArrayList<ThirdPart> thirdParts) {
		AppContext.thirdParts = thirdParts;
	}

	private static void loadFromLocal() {
		// Preferences are read through the current activity; with no activity on record nothing is
		// loaded and every field keeps its previous value.
		Activity currentActivity = AppManager.getInstance().currentActivity();
		if (currentActivity != null) {
			SharedPreferences preferences = LoginUserInfo
					.getPreferences(currentActivity);
			AppContext.id = preferences.getString("id", null);
			AppContext.nickname = preferences.getString("nickname", null);
			AppContext.username = preferences.getString("username", null);
			AppContext.mailAddress = preferences.getString("mailAddress", null);
			// Missing keys fall back to null strings and to -1 for isVerified, the same value the
			// field starts with.
			AppContext.isVerified = preferences.getInt("isVerified", -1);
			AppContext.oauthType = OauthPlatform.parse(preferences.getInt(
					"oauthType", 1));

			String bindListStr = preferences.getString("bindList", null);
			// A fresh list replaces the old one before parsing, so lists returned earlier by
			// getThirdParts keep their old contents.
			AppContext.thirdParts = new ArrayList<ThirdPart>();
			if (!StringUtils.isTrimedEmpty(bindListStr)) {
				try {
					JSONArray bindListArray = new JSONArray(bindListStr);
					JSONObject bindTmp = null;
					ThirdPart thirdPart = null;
					// Entries that are not objects or lack a non-blank nickname are skipped, and
					// oauthType defaults to 0; the try wraps the whole loop, so a parse error
					// keeps whatever was added before it.
					for (int i = 0; i < bindListArray.length(); i++) {
						thirdPart = new ThirdPart();
						bindTmp = bindListArray.optJSONObject(i);
						if (bindTmp != null) {

							String nicknameTmp = bindTmp.optString("nickname",
									null);
							if (!StringUtils.isTrimedEmpty(nicknameTmp)) {
								thirdPart.setNickname(nicknameTmp);
								int oauthTypeTmp = bindTmp.optInt("oauthType",
										0);

								thirdPart.setOauthType(oauthTypeTmp);
								AppContext.thirdParts.add(thirdPart);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// With a blank or missing elderyoungs value, elders ends up as an empty list rather
			// than null.
			String elderstr = preferences.getString("elderyoungs", null);
			AppContext.elders = new ArrayList<Elder>();
			if (!StringUtils.isTrimedEmpty(elderstr)) {
				try {
					JSONArray elderYoungersArray = new JSONArray(elderstr);
					Elder elder = null;
					JSONObject jsonObjectTmp = null;
					for (int i = 0; i < elderYoungersArray.length(); i++) {
						elder = new Elder();
						jsonObjectTmp = elderYoungersArray.optJSONObject(i);
						// The nested checks require non-blank accessToken, elderId, account,
						// enickname and ynickname in that order; an entry with everything but
						// ynickname is dropped even though its earlier fields were already set on
						// the Elder.
						if (jsonObjectTmp != null) {
							String accessToken = jsonObjectTmp.optString(
									"accessToken", null);
							if (!StringUtils.isTrimedEmpty(accessToken)) {
								elder.setAccessToken(accessToken);
								String id = jsonObjectTmp.optString("elderId",
										null);
								if (!StringUtils.isTrimedEmpty(id)) {
									elder.setId(id);
									String account = jsonObjectTmp.optString(
											"account", null);
									if (!StringUtils.isTrimedEmpty(account)) {
										elder.setAccountNumber(account);
										String enickname = jsonObjectTmp
												.optString("enickname", null);
										if (!StringUtils
												.isTrimedEmpty(enickname)) {
											elder.setEnickname(enickname);
											int isAdminInt = jsonObjectTmp
													.optInt("isAdmin", 0);
											elder.setAdmin(isAdminInt > 0);
											String juniorCall = jsonObjectTmp
													.optString("ynickname",
															null);
											if (!StringUtils
													.isTrimedEmpty(juniorCall)) {
												elder.setJuniorCall(juniorCall);
												// platform falls back to
												// PcsApiFactory.Platform.DEFAULT's value and
												// picVersion to 0, so neither can cause an entry to
												// be dropped.
												int platform = jsonObjectTmp
														.optInt(
																"platform",
																PcsApiFactory.Platform.DEFAULT
																		.getValue());
												elder.setPlatform(platform);
												int picVersion = jsonObjectTmp.optInt("picVersion", 0);
												elder.setPicVersion(picVersion);
												elders.add(elder);
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 使用序列化的方法保存对象
	 * 
	 * @param ser
	 * @param file
	 *            要保存的文件名
	 * @return
	 */
	public boolean saveObject(Serializable ser, String file) {
		boolean result = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE without append replaces any earlier file of the same name in the app's
			// private files directory.
			fos = this.openFileOutput(file, MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			// result becomes true only after both write and flush succeed; any exception,
			// including one from opening the file, yields false.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 使用序列化的方式读取对象
	 * 
	 * @param file
	 *            要读取的文件名
	 * @return
	 */
	public Serializable readObject(String file) {
		// 首先判断对应的文件是否存在
		if (!isExistDataCache(file))
			return null;
		// Stays null when the file is missing, unreadable or holds an incompatible class, so
		// callers get null for every failure.
		Serializable serializable = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = this.openFileInput(file);
			ois = new ObjectInputStream(fis);
			serializable = (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// 如果反序列化时类不兼容，则删除原来的数据
			if (e instanceof InvalidClassException) {
				// An InvalidClassException means the stored class no longer matches the current
				// one, so the file is deleted and the next read returns null at the existence
				// check; other errors leave the file in place.
				File data = getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return serializable;
	}

	/**
	 * 判断该文件是否存在
	 * 
	 * @param cachefile
	 *            要判断的文件的文件名
	 * @return
	 */
	private boolean isExistDataCache(String cachefile) {
		boolean result = false;
		File data = getFileStreamPath(cachefile);
		if (data.exists()) {
			result = true;
		}
		return result;
	}

    /**
     * Creates a WeChat API object for ConstantValues.WX_APP_ID, registers the app with it and does
     * not keep the object.
     */
    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), ConstantValues.WX_APP_ID,
                true);

        // 将该app注册到微信
        api.registerApp(ConstantValues.WX_APP_ID);
    }

    /** 对应的用户id */
    private static String id = null;
    /** 用户昵称 */
    private static String nickname = null;
    /** 对应的用户名 */
    private static String username = null;
    /** 自动生成的用户注册密码 */
    private static String randomPwd = null;
    /** 用户的邮箱地址 */
    private static String mailAddress = null;
    /** 是否已经验证 */
    private static int isVerified = -1;
    /** 用户登陆类型 */
    private static OauthPlatform oauthType = OauthPlatform.WEIBO;

    /**
     * Null means not loaded yet and makes the getters call loadFromLocal; after a load with a
     * current activity they are non-null, though possibly empty.
     */
    private static ArrayList<Elder> elders = null;
    private static ArrayList<ThirdPart> thirdParts = null;

    /** 保存所有的申请信息 */
    public static ArrayList<ApplyInfo> applyInfos = new ArrayList<ApplyInfo>();

    /** 用来保存微信交易对应的elder */
    public static Map<String, String> WXTransactions = new HashMap<String, String>();

    /** 用来更新App的一些参数 */
    public static Bundle appUpdateBundle = null;

    /** 用户保存用戶是否是第一次打开应用 */
    public static boolean isFirstTimeUsed = false;

}
