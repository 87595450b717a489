/*
 * Runs as an Android background service that drains a shared task queue on one worker thread and
 * carries out each task against the server or the cloud disk, sending UI effects back through a
 * static main-thread handler. On creation it starts a push test that is retried a few times. On
 * success with Utils reporting status 2, it schedules a ten-minute unread-message pull; otherwise
 * it falls back to polling each elder's cloud folder. Listings and message pages become database
 * rows plus queued download tasks. Producers everywhere queue work through the synchronized static
 * handleTask.
 */
package com.belretro.yjxchuan.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PCSUploadStatusListener;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.AppManager;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.assist.AssistChatPageLayout;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.HandleLog;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.bean.TaskManager;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.net.HttpClient;
import com.belretro.yjxchuan.net.HttpUtil;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.receiver.Utils;
import com.belretro.yjxchuan.thread.AutoLoginTask;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.HandleType;
import com.belretro.yjxchuan.utils.BelreTroError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监听程序，用于处理同步到服务器的操作日志
 * <p>
 */
public class MainService extends Service {

	private static final String TAG = "MainService";

	/**
	 * 最大日志条数
	 */
	private static final int MAX_LOGS_SIZE = 100;

	/**
	 * Set in onCreate to the newest created service. The handler uses it as the Context for toasts
	 * and auto login, and msgStatus posts through it, so both need a created service. The worker
	 * loop compares against it to end the loop of an older service.
	 */
	private static MainService instance = null;

	/**
	 * Set true in onCreate and false in onDestroy; the worker loop keeps running only while it is
	 * true.
	 */
	public static boolean canDoTask = false;

	/**
	 * 最后一次处理事件 单位毫秒
	 */
	public static long lastHandleTime = System.currentTimeMillis();

	/**
	 * Holds the entry most recently built by addHandleLog; every entry is also appended to
	 * handleLogs, which is the list that gets queued.
	 */
	private static HandleLog handleLog;

	/**
	 * Pending batch of operation logs. addHandleLog swaps in a new list once this reaches
	 * MAX_LOGS_SIZE, so the list handed to the queue is not appended to again from here.
	 */
	private static ArrayList<HandleLog> handleLogs = new ArrayList<HandleLog>();

	/**
	 * 服务器时间与客户端时间的差值，即加上这个差值就是服务器当前时间 单位是毫秒
	 */
	public static long intervalBetweenServerAndLocal = 0L;

	/**
	 * 通知音播放间隔最短不少于60s
	 */
	private static long notificationTime = 0L;
	
	/**
	 * Push-test attempt counter, reset to 0 in onCreate and incremented at the start of each run.
	 * Retries happen while it is at most 3, so there are at most four runs before polling takes
	 * over.
	 */
	private static int pushTestTime = 0;

	// 一些通用的参数，
	private static final int UITYPE_SHOWTOAST = 1;
	/**
	 * The message's obj must be the original task Message; the handler passes it to AutoLoginTask.
	 */
	public static final int UITYPE_AUTO_LOGIN = 2;

	/**
	 * 通过uiType意图进行刷新
	 */
	public static final int UITYPE_REFRESH = 3;

	// 一些常用的事件类型
	public static final int HANDLE_TASK_TYPE_ADD = 1;
	/**
	 * Selector for handleTask: ADD queues the given message, GET takes one from TaskManager and
	 * returns it, and any other value does nothing and returns null.
	 */
	public static final int HANDLE_TASK_TYPE_GET = 2;

	
	/**
	 * Posts an elder's diff cursor to the server; pcsBaidu queues it after a sync that saved new
	 * files.
	 */
	public static final int TASK_TYPE_UPDATE_CURSOR = 1;

	/**
	 * 下载put0文件
	 */
	public static final int TASK_TYPE_DOWNLOAD_FILE = 2;

	/**
	 * 上传操作日志
	 */
	public static final int TASK_TYPE_UPLOAD_HANDLE_LOGS = 4;

	/**
	 * 上传头像
	 */
	public static final int TASK_TYPE_UPLOAD_MY_FACE = 5;

	/**
	 * 更新头像版本
	 */
	public static final int TASK_TYPE_UPDATE_FACE_VERSION = 6;

	/**
	 * 更新远程控制开关
	 */
	public static final int TASK_TYPE_UPDATE_REMOTE_SETTING = 7;

	/**
	 * 更新一般设置
	 */
	public static final int TASK_TYPE_UPDATE_NORMAL_SETTING = 8;

	/**
	 * 获得某个信息的详情
	 */
	public static final int TASK_TYPE_GET_APPLY_INFO = 9;
	
	/**
	 * 处理申请信息
	 */
	public static final int TASK_TYPE_HANDLE_APPLY = 10;

	/**
	 * 添加小信链账户
	 */
	public static final int TASK_TYPE_SEARCH_JXQ_ACCOUNT=11;
	
	/**
	 * 修改小信链头像，名称，性别，生日
	 */
	public static final int TASK_TYPE_UPDATE_JUNIOR_INFO=12;
	
	/**
	 * 获得小信链远程控制信息
	 */
	public static final int TASK_TYPE_GET_REMOTE_SETTING=13;
	
	/**
	 * 获得小信链远程指导列表
	 */
	public static final int TASK_TYPE_GET_JUNIOR_LIST=14;
	
	/**
	 * 退出信链
	 */
	public static final int TASK_TYPE_QUIT_JXQ=15;
	
	/**
	 * 申请加入信链
	 */
	public static final int TASK_TYPE_APPLY_TO_JXQ=16;
	
	/**
	 * 获得用户菜单设置
	 */
	public static final int TASK_TYPE_GET_NORMAL_SETTING=17;
	
	/**
	 * 切换小信链服务器，获得小信链token
	 */
	public static final int TASK_TYPE_GET_TOKEN_OF_TDC=18;
	
	/**
	 * 小信链信链更改登录密码
	 */
	public static final int TASK_TYPE_JXQ_CHANGE_PSW=19;
	
	/**
	 * 创建小信链
	 */
	public static final int TASK_TYPE_CREATE_JXQ=20;
	/**
	 * 小信链移除用户
	 */
	public static final int TASK_TYPE_REMOVE_JUNIOR=21;
	
	/**
	 * 用户修改密码
	 */
	public static final int TASK_TYPE_USER_CHANGE_PSW=24;
	
	/**
	 * 获得百度的oauth认证
	 */
	public static final int TASK_TYPE_BAIDU_OAUTH=25;
	
	/**
	 * 获得云盘信息
	 */
	public static final int TASK_TYPE_GET_QUOTA_INFO=26;
	
	/**
	 * 获取一条新消息
	 */
	public static final int TASK_TYPE_NEW_MSG=27;
	
	/**
	 * 获得小信链信息，小信链最大数目和头像情况，名称，创建时间
	 */
	public static final int TASK_TYPE_GET_JXQ_INFO=28;
	
	/**
	 * 退出登录
	 */
	public static final int TASK_TYPE_LOGOUT=29;
	
	/**
	 * 读信
	 */
	public static final int TASK_TYPE_MSG_READ=30;
	/**
	 * 绑定邮箱
	 */
	public static final int TASK_TYPE_BIND_MAIL=31;
	
	/**
	 * doTask sends this as a plain POST of the task's bundle, like the other bind and unbind
	 * types.
	 */
	public static final int TASK_TYPE_BIND_SINA_WEIBO=32;
	
	public static final int TASK_TYPE_BIND_QQ=33;
	
	/**
	 * 解绑
	 */
	public static final int TASK_TYPE_UNBIND=34;
	
	/**
	 * 更新推送相关信息
	 */
	public static final int TASK_TYPE_UPDATE_ELDER_MSG=35;
	/**
	 * Type tag used only for the request that pushTest builds itself; doTask has no case for it.
	 */
	public static final int TASK_TYPE_PUSH_TEST=36;
	
	/**
	 * 获取未读消息
	 */
	public static final int TASK_TYPE_GET_UNREAD_MSG_LIST=37;
	
	/**
	 * 获取已读消息
	 */
	public static final int TASK_TYPE_GET_READ_MSG_LIST=38;
	
	/**
	 * 删除消息
	 */
	public static final int TASK_TYPE_MSG_DELETE=39;

	/**
	 * 用户新统计消息发送过程
	 */
	public static final int TASK_TYPE_MSG_STATISTICS=23;

	/**
	 * Runs up to five uploads at once, off the worker thread, so a long upload does not hold up
	 * the task queue.
	 */
	ExecutorService executorServiceUploadFile = Executors.newFixedThreadPool(5);

	/**
	 * 与后台通信使用同一个处理器,在使用之前初始化。在整个应用中均可以调用
	 */
	public static Handler HANDLER = new Handler() {
		// Runs on the thread whose Looper the handler was bound to. Because the handler is a
		// static field built with the no-argument constructor, that is the thread that first
		// initialises MainService, and that thread must have a Looper. Any exception from a UI
		// action is caught and printed, so one bad message does not stop later ones.
		@Override
		public void handleMessage(Message msg) {
			try {
				// what picks the action: 1 shows obj as a toast with arg1 as its duration, 2
				// starts auto login, and 3 refreshes the top activity. Other values are ignored.
				switch (msg.what) {
				// 现在一旦有任何返回到activity的信息，全部都封装成Json，然后进行相关处理
				case UITYPE_SHOWTOAST:
					// instance is used as the Context here, so a toast message that arrives before
					// any service is created has no Context.
					Toast.makeText(instance, (String) msg.obj, msg.arg1).show();
					break;
				case UITYPE_AUTO_LOGIN:
					new AutoLoginTask(instance).execute((Message) msg.obj);
					break;
				case UITYPE_REFRESH:
					// 刷新当前处于栈顶的activity
					Activity activity = AppManager.getInstance()
							.currentActivity();
					// Only BaseActivity subclasses receive the refresh. arg1 carries the task type
					// that produced the data, for example TASK_TYPE_NEW_MSG after a download or
					// TASK_TYPE_GET_QUOTA_INFO, and obj carries its JSON.
					if (activity instanceof BaseActivity)
						((BaseActivity) activity).refresh(msg.arg1,
								(JSONObject) msg.obj);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * 定时获取未读消息
	 */
	ScheduledThreadPoolExecutor newMsgScheduled = null;
	
	/**
	 * A single thread runs each push-test attempt. Failed attempts resubmit pushTest here, so
	 * attempts run one after another, and shutdownNow in onDestroy drops any pending retry.
	 */
	ExecutorService executorServicePushTest  = Executors.newFixedThreadPool(1);
	/**
	 * Created lazily by polling with three threads; it runs the repeating cloud-folder poll over
	 * all elders.
	 */
	ScheduledThreadPoolExecutor newFileInfosScheduled = null;
	/**
	 * Delay in milliseconds before the first run of both scheduled jobs.
	 */
	private static final long INITIAL_DELAY = 100;
	
	//推送消息测试使用
	private Thread pushTest = new Thread() {
		// Each run sends one push-test request carrying this device's push channel id, user id and
		// push message. The callback then decides whether to retry, to start the ten-minute unread
		// pull, or to fall back to polling.
		@Override
		public void run() {
			// Counted before sending, so the checks below see 1 on the first run. Runs 1 to 3 may
			// retry, and the fourth run always ends by calling polling.
			pushTestTime++;
			Bundle bundle = new Bundle();
			bundle.putString("deviceToken", Utils.getChannelId(MainService.this));
			bundle.putString("userId", Utils.getUserId(MainService.this));
			bundle.putString("pushMsg", Utils.getPushMsg(MainService.this));
			bundle.putInt("platform", 4);
			try {
				// HttpUtil calls defaultCase with the server's result code; 0 is the success
				// branch.
				HttpUtil.postDataToUrl(MainService.this, URLs.get(
						MainService.this, "pushTest"), TaskManager.makeTask(
						TASK_TYPE_PUSH_TEST, bundle, 5),
						new HttpUtil.Custom() {
							@Override
							public void defaultCase(int result,
									JSONObject resultJson, Message task) {
								if (result == 0) {
									// 推送测试成功
									try {
										// Sleeps five seconds on the push-test thread before
										// reading the status from Utils.
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Example: success on run 2 with status 2 schedules the unread
									// pull, and with any other status the test runs again. Success
									// on run 4 starts polling whatever the status.
									if(pushTestTime<=3){
										if (2 != Utils
												.getStatus(MainService.this)) {
											executorServicePushTest.submit(pushTest);
										} else {
											// The pull is created at most once per service, even
											// if several runs reach this branch. It fires 100 ms
											// after scheduling, then 600000 ms (ten minutes) after
											// each run finishes.
											if (newMsgScheduled == null) {
												newMsgScheduled = new ScheduledThreadPoolExecutor(
														1);
												newMsgScheduled
														.scheduleWithFixedDelay(
																new Runnable() {
																	@Override
																	public void run() {
																		// Only queues the task; the worker thread performs
																		// the request later.
																		handleTask(
																				HANDLE_TASK_TYPE_ADD,
																				TaskManager
																						.makeTask(
																								TASK_TYPE_GET_UNREAD_MSG_LIST,
																								null,
																								5));
																	}
																},
																INITIAL_DELAY,
																600000L,
																TimeUnit.MILLISECONDS);
											}
										}
									}else{
										//改用原来的pull策略
										polling();
									}
								} else {
									// A non-zero result follows the same retry-or-poll rule as a
									// failure to build the request.
									if(pushTestTime<=3){
										executorServicePushTest.submit(pushTest);
									}else{
										//改用原来的pull策略
										polling();
									}
								}
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error while building the request counts as a failed attempt.
				if(pushTestTime<=3){
					executorServicePushTest.submit(pushTest);
				}else{
					//改用原来的pull策略
					polling();
				}
			}
		}
	};
	/**
	 * Marks tasks as runnable and publishes this instance before any thread starts, because the
	 * push test and the worker both read instance and canDoTask. Resetting the counter gives each
	 * created service its own set of push-test attempts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		canDoTask = true;
		instance = this;
		Utils.setStatusInit(instance, 1, StringUtils.getCommondId());
		pushTestTime = 0;
		// The push test and the queue worker start together, so tasks queued by either side are
		// picked up within about 300 ms of an idle worker's next check.
		executorServicePushTest.submit(pushTest);
		startDoTaskThread();
	}

	/**
	 * Fallback pull path: every refreshRate seconds it walks AppContext's elders and syncs each
	 * one's cloud folder according to its platform. Each call adds one more repeating job to the
	 * same executor.
	 */
	private void polling() {
		// The preference is in seconds and is turned into milliseconds. For example, a stored 30
		// gives 30000 ms between the end of one pass and the start of the next, and the default 60
		// gives 60000.
		long refreshRate = AppConfig.getPreferences(getApplicationContext()).getInt(
				"refreshRate", 60) * 1000;
		if (newFileInfosScheduled == null) {
			newFileInfosScheduled = new ScheduledThreadPoolExecutor(3);
		}
		newFileInfosScheduled.scheduleWithFixedDelay(
				new Thread() {
					// Passed as a Runnable, so the executor calls run on its own threads; this
					// Thread object is never started.
					@Override
					public void run() {
						LogUtil.i(TAG, "startDoTaskThread",
								"AppContext.elders = "
										+ AppContext.getElders());
						// 获取所有有信链权限的老人的信息
						if (AppContext.getElders() != null
								&& AppContext.getElders().size() > 0) {
							// Elders are handled one at a time. An exception for one elder is
							// printed and the next elder still runs, which also keeps the
							// exception from escaping, since an escaping exception would stop
							// later runs of a fixed-delay job.
							for (Elder elder : AppContext.getElders()) {
								try {
									// Elders on any other platform value are skipped.
									if (elder.getPlatform() == PcsApiFactory.Platform.BAIDU
											.getValue()) {
										// 如果platform是百度，use baidu
										pcsBaidu(elder);
									} else if (elder.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK
											.getValue()) {
										// 如果platform是小云，use bigcloud
										pcsBigCloudDisk(elder);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							LogUtil.i(TAG, "startDoTaskThread",
									"AppContext.children == null");
						}
					}
				}, INITIAL_DELAY, refreshRate,
				TimeUnit.MILLISECONDS);
	}

	private void startDoTaskThread() {
		new Thread() {
			@Override
			public void run() {
				// onDestroy clears canDoTask, which ends this loop after the current iteration; a
				// service created after this one ends it too, as this one's pools are shut down. An
				// exception from a task is caught so the loop keeps running, but that round skips
				// the 300 ms sleep.
				while (canDoTask && instance == MainService.this) {
					try {
						// size is checked first, so an empty queue costs only the sleep. The take
						// goes through the synchronized handleTask and can still return null.
						if (TaskManager.size() > 0) {
							Message task = handleTask(HANDLE_TASK_TYPE_GET, null);
							if (task != null) {
								doTask(task);
							}
						}
						// This 300 ms pause bounds how long a newly queued task waits while the
						// worker is idle.
						Thread.sleep(300);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * Pulls the next page of an elder's files, ordered by ascending time, from the cloud-disk list
	 * API. It uses an offset stored in preferences for each elder and user pair, and hands new
	 * entries to saveToDB.
	 */
	protected void pcsBigCloudDisk(Elder elder) throws Exception {
		if (elder != null) {
			// 本地记录已经获得的微语的序号，每次增长100
			String key = "leaveWordsNum" + elder.getId()
					+ AppContext.getId();
			// The key joins the elder id and the current user id, so each pair keeps its own
			// offset; the default of 0 starts at the first entry.
			int leaveWordsNum = AppConfig.getPreferences(
					getApplicationContext()).getInt(key, 0);
			// Requests entries from leaveWordsNum to leaveWordsNum+100. For example, a stored
			// offset of 200 gives limit=200-300.
			StringBuilder url = new StringBuilder(
					URLs.getPcsFileUrl(this) + "?method=list&by=time&order=asc");
			url.append("&access_token=");
			url.append(elder.getAccessToken());
			url.append("&path=");
			// 云盘路径
			url.append(FilePathUtils.getLeaveWordsDirNet(elder.getId(), AppContext.getId()));
			// 开始序号
			url.append("&limit=");
			url.append(leaveWordsNum);
			// 结束序号
			url.append("-");
			url.append(leaveWordsNum + 100);
			LogUtil.i(TAG, "pcsBigCloudDisk", "url = " + url.toString());
			String result = HttpClient.httpsGet(url.toString());
			JSONObject jsonInfo = null;
			int errorCode;
			// An empty or blank reply is given a fixed non-zero code, so it takes the same path as
			// a server error: nothing is saved and the offset stays where it was.
			if (StringUtils.isTrimedEmpty(result)) {
				errorCode = 31066;
			} else {
				jsonInfo = new JSONObject(result);
				// A reply without error_code counts as success.
				errorCode = jsonInfo.optInt("error_code", 0);
			}
			if (errorCode == 0) {
				// 云盘将这些信息放在一个list中
				JSONArray arr = jsonInfo.optJSONArray("list");
				List<CommonFileInfo> commonFileInfos = new ArrayList<CommonFileInfo>();
				// Each entry becomes a CommonFileInfo marked as not deleted; isdir 0 means a file
				// and any other value means a directory.
				for (int index = 0; index < arr.length(); index++) {
					JSONObject info = arr.optJSONObject(index);
					CommonFileInfo cfi = new CommonFileInfo();
					cfi.isdelete = false;
					cfi.path = info.optString("path");
					cfi.cTime = info.optLong("ctime");
					cfi.mTime = info.optLong("mtime");
					cfi.size = info.optLong("size");
					cfi.isDir = info.optInt("isdir") == 0 ? false : true;
					commonFileInfos.add(cfi);
				}
				if (commonFileInfos.size() > 0) {
					// The offset advances by the number of entries returned, not by 100. For
					// example, offset 200 with 37 entries becomes 237. It is committed before
					// saveToDB runs, so a failure while saving does not fetch the same page again.
					leaveWordsNum = leaveWordsNum + commonFileInfos.size();
					AppConfig.getPreferences(
							getApplicationContext()).edit().putInt(key,
							leaveWordsNum).commit();
					saveToDB(commonFileInfos, elder);
				}
			}
		}
	}

	/**
	 * Follows the PCS diff cursor until the API reports no more changes, saving each batch as it
	 * goes. The elder object's cursor is updated in memory along the way, and a cursor update to
	 * the server is queued if any batch had files.
	 */
	protected void pcsBaidu(Elder elder) throws Exception {
		if (elder != null) {
			// A blank cursor is replaced with null, so the request carries null rather than a
			// blank string.
			if (StringUtils.isTrimedEmpty(elder.getCursor())) {
				elder.setCursor(null);
			}
			boolean start = false;
			boolean hasNewFile = false;
			IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(),
					elder.getAccessToken());
			Map<String, Object> params = new HashMap<String, Object>();
			while (true) {
				start = false;
				params.put("diff_cursor", elder.getCursor());
				Map<String, Object> result = pcsApi.diff(params);
				// An error reply leaves start false, so the loop ends after the first failed call.
				// Only replies without err_code update the cursor or save files.
				if (result.get("err_code") == null) {
					// diff_has_more must be present as a Boolean whenever err_code is absent;
					// unboxing a missing value throws out of this method.
					start = (Boolean) result.get("diff_has_more");
					String cursor = (String) result.get("diff_cursor");
					// A blank returned cursor keeps the previous one, so the next pass resumes
					// from the last good position.
					if (!StringUtils.isTrimedEmpty(cursor)) {
						elder.setCursor(cursor);
					}
					@SuppressWarnings("unchecked")
					List<CommonFileInfo> commonFileInfos = (List<CommonFileInfo>) result
							.get("list");
					if (commonFileInfos != null && commonFileInfos.size() > 0) {
						saveToDB(commonFileInfos, elder);
						hasNewFile = true;
					}
					LogUtil.i(TAG, "startDoTaskThread_run",
							"commonFileInfos = " + commonFileInfos);
				}
				if (!start) {
					break;
				}
			}
			// The server cursor is sent only when at least one batch contained files, and it is
			// the last cursor the loop reached.
			if (hasNewFile && !StringUtils.isTrimedEmpty(elder.getCursor())) {
				// 将本次的游标更新到服务器上去
				Bundle bundle = new Bundle();
				bundle.putString("cursor", elder.getCursor());
				bundle.putString("elderId", elder.getId());
				Message task = Message.obtain();
				task.what = TASK_TYPE_UPDATE_CURSOR;
				task.obj = bundle;
				task.arg1 = 5;
				handleTask(HANDLE_TASK_TYPE_ADD, task);
			}
		}
	}

	/**
	 * Runs one queued task chosen by its what value. Most types are a plain GET or POST of the
	 * task to a single server URL with a SimpleCustom callback, and the rest go to the helpers
	 * below. An unknown type is printed to stderr and the task is dropped. Exceptions propagate to
	 * the worker loop, which prints them.
	 */
	private void doTask(Message task) throws Exception {
		switch (task.what) {
		case TASK_TYPE_UPDATE_CURSOR:
			HttpUtil.postDataToUrl(this, URLs.getUpdateEYCursorUrl(this), task,
					new HttpUtil.SimpleCustom());
			break;
		// obj is a Bundle holding a PutyFile and, optionally, an elder.
		case TASK_TYPE_DOWNLOAD_FILE:
			downloadPutyFile((Bundle) task.obj);
			break;
		// obj here is the local temporary image path, as a String.
		case TASK_TYPE_UPLOAD_MY_FACE:
			uploadMyFace(task);
			break;
		case TASK_TYPE_UPDATE_FACE_VERSION:
			 HttpUtil.postDataToUrl(this, URLs.getUpdateUserInfoUrl(this), task, new HttpUtil.SimpleCustom());
			 break;
		case TASK_TYPE_UPDATE_REMOTE_SETTING:
			HttpUtil.postDataToUrl(this, URLs.getUpdateESetUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_UPDATE_NORMAL_SETTING:
			HttpUtil.postDataToUrl(this, URLs.getUpdateUserSetUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_APPLY_INFO:
			HttpUtil.getDataFromUrl(this, URLs.getApplyInfoUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_HANDLE_APPLY:
			HttpUtil.postDataToUrl(this, URLs.getOpeAgreeUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_SEARCH_JXQ_ACCOUNT:
			HttpUtil.getDataFromUrl(this, URLs.getSearchJxqAccountUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_UPDATE_JUNIOR_INFO:
			HttpUtil.postDataToUrl(this, URLs.getUpdateElderYoungUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_REMOTE_SETTING:
			HttpUtil.getDataFromUrl(this, URLs.getElderSettingUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_JUNIOR_LIST:
			HttpUtil.getDataFromUrl(this, URLs.getUsersByElderIdUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_QUIT_JXQ:
			HttpUtil.postDataToUrl(this, URLs.getExitElderIdUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_APPLY_TO_JXQ:
			HttpUtil.postDataToUrl(this, URLs.getApplyToJoinJxqUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_NORMAL_SETTING:
			HttpUtil.getDataFromUrl(this, URLs.getUserSetUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_TOKEN_OF_TDC:
			HttpUtil.postDataToUrl(this, URLs.getTokenOfTdcLoginUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_JXQ_CHANGE_PSW:
			HttpUtil.postDataToUrl(this, URLs.getUpdateElderPswUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_CREATE_JXQ:
			HttpUtil.postDataToUrl(this, URLs.getCreateJxqUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_REMOVE_JUNIOR:
			HttpUtil.postDataToUrl(this, URLs.getRemoveJuniorUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_USER_CHANGE_PSW:
			HttpUtil.postDataToUrl(this, URLs.getUserChangePswUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_BAIDU_OAUTH:
			HttpUtil.getDataFromUrl(this, URLs.getBaiduOauthUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_QUOTA_INFO:
			// obj here is an Elder, not a Bundle.
			getQuotaInfo(task);
			break;
		case TASK_TYPE_NEW_MSG:
			newMsg(task);
			break;
		case TASK_TYPE_MSG_STATISTICS:
			msgSend(task);
			break;
		case TASK_TYPE_GET_JXQ_INFO:
			HttpUtil.getDataFromUrl(this, URLs.getJxqInfoUrl(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_LOGOUT:
			HttpUtil.postDataToUrl(this, URLs.logout(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_MSG_READ:
			msgRead(task);
			break;
		case TASK_TYPE_BIND_MAIL:
			HttpUtil.postDataToUrl(this, URLs.bindMail(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_BIND_SINA_WEIBO:
			HttpUtil.postDataToUrl(this, URLs.bindWeibo(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_BIND_QQ:
			HttpUtil.postDataToUrl(this, URLs.bindQQ(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_UNBIND:
			HttpUtil.postDataToUrl(this, URLs.unbind(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_UPDATE_ELDER_MSG:
			HttpUtil.postDataToUrl(this, URLs.updateElderMsg(this), task, new HttpUtil.SimpleCustom());
			break;
		case TASK_TYPE_GET_UNREAD_MSG_LIST:
			getMsgListUnRead(task);
			break;
		case TASK_TYPE_GET_READ_MSG_LIST:
			getMsgListRead(task);
			break;
		case TASK_TYPE_MSG_DELETE:
			HttpUtil.postDataToUrl(this, URLs.get(this, "msgDelete"), task, null);
			break;
		default:
			System.err.println("还没有处理这个任务类型：" + task.what);
		}
	}

	/**
	 * Pages through already-read messages. Each page's rows are stored as read, and rows new to
	 * the database get download tasks. When hasMore is set, the request is queued again with the
	 * oldest sendTime seen, which is also saved in preferences for the current user.
	 */
	private void getMsgListRead(Message task) throws Exception {
		HttpUtil.getDataFromUrl(this, URLs.get(this, "msgListRead"), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int result,
					JSONObject jsonObject,
					Message task) {
				if(result == 0){
					boolean hasMore = jsonObject.optBoolean("hasMore", false);
					long oldestSendTime = 0L;
					JSONArray msgListArr = jsonObject.optJSONArray("msgList");
					if (msgListArr != null) {
						for (int i = 0; i < msgListArr.length(); i++) {
							JSONObject info = msgListArr
									.optJSONObject(i);
							long sendTime = info.optLong("sendTime", 0);
							// Keeps the minimum sendTime, with the == 0 test seeding it from the
							// first row. For example, rows with 500, 300 and 400 give 300.
							if (sendTime < oldestSendTime || oldestSendTime == 0) {
								oldestSendTime = sendTime;
							}
							PutyFile f = PutyFile.parseServerJson(info);
							f.setIsRead(1);
							PutyFileDAOImpl dbHandler = PutyFileDAOImpl
									.getInstance(MainService.this);
							PutyFile fileInfoInDb = dbHandler
									.getByNetPath(f.getNetPath());
							// A row already stored with the same net path gets the server's ids
							// and is marked read in place. A text row also takes the server's text
							// and is marked downloaded.
							if (fileInfoInDb != null) {
								fileInfoInDb.setMsgId(f.getMsgId());
								fileInfoInDb.setFromId(f.getFromId());
								fileInfoInDb.setToId(f.getToId());
								fileInfoInDb.setIsRead(1);
								if (PutyFile.TYPE_TEXT == fileInfoInDb.getType()) {
									fileInfoInDb.setText(f.getText());
									fileInfoInDb
											.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
								}
								dbHandler.save(fileInfoInDb);
							} else {
								// A download task is queued only when save returned a real id,
								// since -1 means nothing was stored. The id is set on the object
								// so the download updates this same row.
								long id = dbHandler.save(f);
								if (id != -1L) {
									f.setId(id);
									Bundle bundle = new Bundle();
									bundle.putSerializable("PutyFile", f);
									handleTask(
											HANDLE_TASK_TYPE_ADD,
											TaskManager.makeTask(
													TASK_TYPE_DOWNLOAD_FILE,
													bundle, 5));
								}
							}
						}
						// The oldest time is saved even when hasMore is false; a further page is
						// queued only when it is true.
						if (oldestSendTime > 0L) {
							String key = "oldestSendTime"
									+ AppContext.getId();
							AppConfig.getPreferences(MainService.this)
									.edit().putLong(key, oldestSendTime)
									.commit();
							//如果还有信息通过任务获取
							if (hasMore) {
								Bundle bundle = new Bundle();
								bundle.putLong("sendTime", oldestSendTime);
								handleTask(
										HANDLE_TASK_TYPE_ADD,
										TaskManager.makeTask(
												TASK_TYPE_GET_READ_MSG_LIST,
												bundle, 5));
							}
						}
					}
				}
			}
		});
		
	}

	/**
	 * Pages through unread messages. When hasMore is set, the largest sendTime on the page becomes
	 * the next request's parameter. An empty page while this user has no stored messages triggers
	 * the read-message import instead.
	 */
	private void getMsgListUnRead(Message task) throws Exception {
		HttpUtil.getDataFromUrl(this, URLs.get(this, "msgListUnRead"), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int result,
					JSONObject jsonObject,
					Message task) {
				if(result == 0){
					boolean hasMore = jsonObject.optBoolean("hasMore", false);
					long newestSendTime = 0L;
					JSONArray msgListArr = jsonObject.optJSONArray("msgList");
					if (msgListArr != null && msgListArr.length() != 0) {
						for (int i = 0; i < msgListArr.length(); i++) {
							JSONObject info = msgListArr
									.optJSONObject(i);
							long sendTime = info.optLong("sendTime", 0);
							// The maximum is tracked only when hasMore is set, because it is used
							// only to request the next page. For example, times 100, 300 and 200
							// give 300.
							if (hasMore) {
								// 找到最大的sendTime，作为网络请求的参数
								if (sendTime > newestSendTime) {
									newestSendTime = sendTime;
								}
							}
							PutyFile f = PutyFile.parseServerJson(info);
							PutyFileDAOImpl dbHandler = PutyFileDAOImpl
									.getInstance(MainService.this);
							PutyFile fileInfoInDb = dbHandler
									.getByNetPath(f.getNetPath());
							if (fileInfoInDb != null) {
								fileInfoInDb.setMsgId(f.getMsgId());
								fileInfoInDb.setFromId(f.getFromId());
								fileInfoInDb.setToId(f.getToId());
								if (PutyFile.TYPE_TEXT == fileInfoInDb.getType()) {
									fileInfoInDb.setText(f.getText());
									fileInfoInDb
											.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
								}
								dbHandler.save(fileInfoInDb);
								// 消息已经存在,原来已读过的就不用再点下载了,如果是未读的，说明这个消息多次到达
								if (fileInfoInDb.getIsRead() == 1) {
									// A row that is already marked read locally but arrives again
									// as unread triggers a read report, so the server is told
									// about it too.
									Bundle bundle = new Bundle();
									// The report identifies the message by msgId when one exists,
									// and otherwise by net path; with neither, continue skips this
									// row.
									if (!StringUtils.isTrimedEmpty(f.getMsgId())) {
										bundle.putString(
												ConstantValues.KEY_MSGID,
												f.getMsgId());
									} else if (!StringUtils.isTrimedEmpty(f
											.getNetPath())) {
										bundle.putString("netPath",
												f.getNetPath());
									} else {
										continue;
									}
									handleTask(
											HANDLE_TASK_TYPE_ADD,
											TaskManager.makeTask(
													TASK_TYPE_MSG_READ, bundle,
													5));
								}
							} else {
								// 消息并不存在，存到数据库里
								long id = dbHandler.save(f);
								// Messages new to the database are queued for download with 3 as
								// makeTask's third argument, while the read-list path uses 5.
								if (id != -1L) {
									f.setId(id);
									Bundle bundle = new Bundle();
									bundle.putSerializable("PutyFile", f);
									handleTask(
											HANDLE_TASK_TYPE_ADD,
											TaskManager.makeTask(
													TASK_TYPE_DOWNLOAD_FILE,
													bundle, 3));
								}
							}
						}
						// 如果还有信息通过任务获取
						if (hasMore && newestSendTime > 0L) {
							// Queued only when hasMore is set and a positive maximum sendTime was
							// found.
							Bundle bundle = new Bundle();
							bundle.putLong("sendTime", newestSendTime);
							handleTask(
									HANDLE_TASK_TYPE_ADD,
									TaskManager.makeTask(
											TASK_TYPE_GET_UNREAD_MSG_LIST,
											bundle, 5));
						}
					} else {
						// An empty page: if this user has no stored messages, the read list is
						// fetched starting from a null bundle.
						PutyFileDAOImpl dbHandler = PutyFileDAOImpl
								.getInstance(MainService.this);
						if (dbHandler.getMsgSize(AppContext.getId()) == 0) {
							handleTask(
									HANDLE_TASK_TYPE_ADD,
									TaskManager.makeTask(
											TASK_TYPE_GET_READ_MSG_LIST, null,
											5));
						}
					}
				}
			}
		});
		
	}

	/**
	 * Reports a message as read. When the report was made by net path, the server's reply supplies
	 * the msgId, which is written to the row with that net path so later reports can use the id.
	 */
	private void msgRead(Message task) throws Exception {
		HttpUtil.postDataToUrl(this, URLs.msgRead(this), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int result,
					JSONObject jsonObject,
					Message task) {
				if(result == 0){
					Bundle paramBundle = (Bundle) task.obj;
					if (paramBundle != null
							&& paramBundle.containsKey("netPath")) {
						String netPath = paramBundle.getString("netPath");
						String msgId = jsonObject.optString(
								ConstantValues.KEY_MSGID, null);
						if (!StringUtils.isTrimedEmpty(netPath)
								&& !StringUtils.isTrimedEmpty(msgId)) {
							PutyFileDAOImpl dbHandler = PutyFileDAOImpl
									.getInstance(MainService.this);
							dbHandler.updateMsgIdByNetPath(msgId, netPath);
						}
					}
				}
			}
		});
		
	}

	/**
	 * Fetches one new message. Unless isMsgExist reports its content (the net path) already
	 * stored, it saves a row with a local path derived from that net path and turns the same
	 * Message into a download task.
	 */
	private void newMsg(Message task) throws Exception {
		HttpUtil.getDataFromUrl(this, URLs.getNewMsgUrl(this), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int result,
					JSONObject jsonObject,
					Message task) {
				if(result == 0){
					String msgId = jsonObject.optString("id", null);
					String fromId = jsonObject.optString("fromId", null);
					String toId = jsonObject.optString("toId", null);
					String content = jsonObject.optString("content", null);
					int msgType = jsonObject.optInt("type", 0);
					long sendTime = jsonObject.optLong("sendTime", 0);
					String descri = jsonObject.optString("descri", null);
					PutyFileDAOImpl dbHandler = PutyFileDAOImpl
							.getInstance(MainService.this);
					if (!dbHandler.isMsgExist(content)) {
						PutyFile putyFile = new PutyFile();
						putyFile.setMsgId(msgId);
						// The sender's id is stored as the elder id, and downloadPutyFile later
						// uses it to find the elder whose token it needs.
						putyFile.setElderId(fromId);
						putyFile.setFromId(fromId);
						putyFile.setToId(toId);
						// The local path uses the net path with the sender's folder prefix
						// removed; for example, content equal to prefix + "a.amr" leaves "a.amr".
						String prefix = FilePathUtils.getLeaveWordsDirNet(fromId,
								AppContext.getId());
						putyFile.setLocalPath(FilePathUtils.getLeaveWordsPath(toId,
								fromId, content.replace(prefix, "")));
						putyFile.setmTime(sendTime);
						putyFile.setNetPath(content);
						putyFile.setSendTime(sendTime);
						putyFile.setStatus(PutyFile.STATUS_DOWNLOAD_INIT);
						putyFile.setType(msgType);
						putyFile.setDescri(descri);
						long id = dbHandler.save(putyFile);
						if (id != -1L) {
							putyFile.setId(id);
							Bundle bundle = new Bundle();
							bundle.putSerializable("PutyFile", putyFile);
							// The callback's Message is rewritten here into a download task
							// and queued.
							task.what = MainService.TASK_TYPE_DOWNLOAD_FILE;
							task.obj = bundle;
							task.arg1 = 3;
							handleTask(HANDLE_TASK_TYPE_ADD, task);
						}
					}
				}
			}
		});
		
	}

	/**
	 * Reads one elder's storage quota only while the network is connected, then sends errorCode,
	 * plus quota and used on success, to the top activity. With no network or a null result, no
	 * refresh is sent.
	 */
	private void getQuotaInfo(Message task) throws Exception {
		Map<String, Object> result;
		Elder elder = (Elder) task.obj;
		IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(),
				elder.getAccessToken());
		if(BaseHttpClient.isNetworkConnected(this)){
			Map<String, Object> params = new HashMap<String, Object>();
			// The big cloud disk variant needs the app context and an info URL carrying the elder
			// id; any other platform gets an empty params map.
			if (elder.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK
					.getValue()) {
				StringBuilder uri = new StringBuilder(
						URLs.getCloudDiskInfoUrl(this));
				uri.append("?elderId=");
				uri.append(elder.getId());
				params.put("appContext", AppContext.getInstance(this));
				params.put("url", uri.toString());
			}
			result = pcsApi.getQuotaInfo(params);
			if (result != null) {
				// err_code must be present as an Integer in every non-null result.
				int errorCode = (Integer) result.get("err_code");
				LogUtil.i(TAG, "getQuotaInfo", "errorCode = " + errorCode);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("errorCode", errorCode);
				if (errorCode == 0) {
					jsonObject.put("quota", (Long) result.get("quota"));
					jsonObject.put("used", (Long) result.get("used"));
				}
				Message refreshTask = Message.obtain();
				refreshTask.what = UITYPE_REFRESH;
				refreshTask.obj = jsonObject;
				// arg1 tells the activity which request produced this data.
				refreshTask.arg1 = task.what;
				MainService.HANDLER.sendMessage(refreshTask);
			} else {
				LogUtil.e(TAG, "getQuotaInfo", "无法获取云盘信息");
			}
		}
	}

	/**
	 * First step of sending a message: it registers the message with the server and, on success,
	 * starts the file upload on the upload pool. The upload uses the same bundle, which now also
	 * carries the msgId the server returned.
	 */
	private void msgSend(Message task) throws JSONException {
		Bundle paramBundle = (Bundle) task.obj;
		final PutyFile putyFile = (PutyFile) paramBundle.getSerializable("PutyFile");
		Elder elder = (Elder) paramBundle.getSerializable("elder");
		Bundle msgBundle = new Bundle();
		msgBundle.putLong("size", putyFile.getSize());
		msgBundle.putString(ConstantValues.KEY_TOID, elder.getId());
		msgBundle.putInt("type", putyFile.getType());
		msgBundle.putString(ConstantValues.KEY_CONTENT, putyFile.getNetPath());
		if(putyFile.getType() == PutyFile.TYPE_TEXT){
			//文字信息，将text放到这里，作为话题或者摘要
			msgBundle.putString(ConstantValues.KEY_DESCRI, putyFile.getText());
		}else{
			msgBundle.putString(ConstantValues.KEY_DESCRI, putyFile.getDescri());
		}
		// This post runs on the worker thread and blocks the queue until the server answers.
		String result = AppContext.getInstance(this)
				.postDataToUrl(URLs.msgSend(this), msgBundle);
		JSONObject jsonObject = null;
		// A missing or unparsable reply becomes errorCode 2 with a network-error message, which
		// falls into the failure branch below.
		try {
			jsonObject = new JSONObject(result);
		} catch (Exception e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
			jsonObject.put("errorCode", 2);
			jsonObject.put("errorMsg", "网络错误");
		}
		// A reply without errorCode counts as success.
		final int errorCode = jsonObject.optInt("errorCode", 0);
		final String msgId = jsonObject.optString(ConstantValues.KEY_MSGID,
				null);

		// 要将msgid放到task中，继续传递到uploadfile中,用于更新消息状态
		paramBundle.putString(ConstantValues.KEY_MSGID, msgId);
		// Example: a reply of {"errorCode":0} starts the upload, CODE_NOT_LOGIN hands the task to
		// auto login, and any other code marks the row failed and shows a toast.
		switch (errorCode) {
		case 0:
			// 发送分享成功，进行文件的上传
			executorServiceUploadFile.submit(new Runnable() {
				@Override
				public void run() {
					uploadFile(paramBundle);
				}
			});
			break;
		// CODE_NOT_LOGIN hands the original task to AutoLoginTask on the handler thread.
		case BelreTroError.CODE_NOT_LOGIN:
			Message reloginTask = Message.obtain();
			reloginTask.what = UITYPE_AUTO_LOGIN;
			reloginTask.obj = task;
			MainService.HANDLER.sendMessage(reloginTask);
			break;
		default:
			// The failure is recorded as STATUS_SEND_FAIL both on the chat page and in the
			// database. The toast goes through HANDLER because this code runs on the worker
			// thread.
			PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
			putyFile.setStatus(PutyFile.STATUS_SEND_FAIL);
			AssistChatPageLayout.updateShareStatus(putyFile);
			dao.save(putyFile);
			Message toast = Message.obtain();
			toast.what = MainService.UITYPE_SHOWTOAST;
			toast.obj = "发送失败";
			toast.arg1 = Toast.LENGTH_LONG;
			MainService.HANDLER.sendMessage(toast);
		}
	}
	/**
	 * 
	 * @param task 
	 * 不仅要记录ui层和service层的msg发送量，还要记录类型和大小，方便服务器计算服务流量
	 * @throws JSONException
	 */
	private void msgStatisticsOld(Message task) throws JSONException {
		// Follows the same flow as msgSend, but posts the type, platform, size and elder id to the
		// statistics URL, and does not add a msgId to the bundle before uploading.
		Bundle paramBundle = (Bundle) task.obj;
		final PutyFile putyFile = (PutyFile) paramBundle.getSerializable("PutyFile");
		Elder elder = (Elder) paramBundle.getSerializable("elder");
		Bundle msgBundle = new Bundle();
		msgBundle.putInt("type", putyFile.getType());
		msgBundle.putInt("platform", elder.getPlatform());
		msgBundle.putLong("size", putyFile.getSize());
		msgBundle.putString("elderId", elder.getId());
		
		String result = AppContext.getInstance(this)
				.postDataToUrl(URLs.getMsgTJUrl(this), msgBundle);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (Exception e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
			jsonObject.put("errorCode", 2);
			jsonObject.put("errorMsg", "网络错误");
		}
		// Success, relogin and failure are handled the same way as in msgSend.
		final int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			// 发送分享成功，进行文件的上传
			executorServiceUploadFile.submit(new Runnable() {
				@Override
				public void run() {
					uploadFile(paramBundle);
				}
			});
			break;
		case BelreTroError.CODE_NOT_LOGIN:
			Message reloginTask = Message.obtain();
			reloginTask.what = UITYPE_AUTO_LOGIN;
			reloginTask.obj = task;
			MainService.HANDLER.sendMessage(reloginTask);
			break;
		default:
			PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
			putyFile.setStatus(PutyFile.STATUS_SEND_FAIL);
			AssistChatPageLayout.updateShareStatus(putyFile);
			dao.save(putyFile);
			Message toast = Message.obtain();
			toast.what = MainService.UITYPE_SHOWTOAST;
			toast.obj = "发送失败";
			toast.arg1 = Toast.LENGTH_LONG;
			MainService.HANDLER.sendMessage(toast);
		}
	}

	/**
	 * 新统计算法下的上传文件
	 * @param paramBundle
	 */
	private void uploadFile(Bundle paramBundle) {
		// Runs on the upload pool. It uploads the optional description file first, then the main
		// file with progress shown on the chat page. It records success or failure on the row and
		// in a toast, deletes the local description file, and reports status 1 or 2 for the msgId.
		// An exception ends the upload with no status report.
		try {
			File descriPicFile = null;
			PutyFile putyFile = (PutyFile) paramBundle.getSerializable("PutyFile");
			Elder elder = (Elder) paramBundle.getSerializable("elder");
			String localPath = putyFile.getLocalPath();
			String netPath = putyFile.getNetPath();
			String localDescriFilePath = putyFile.getDescriPath();
			String descriFilePathNet = (String) paramBundle
					.get("descriFilePathNet");
			// An elderIndex of -1 (absent) means no success toast; displayName is used only in
			// that toast.
			int position = paramBundle.getInt("elderIndex", -1);
			String nickname = (String) paramBundle.get("displayName");

			// A missing token or path ends the upload before any network call and without a status
			// report.
			if (StringUtils.isTrimedEmpty(elder.getAccessToken())
					|| StringUtils.isTrimedEmpty(localPath)
					|| StringUtils.isTrimedEmpty(netPath) || putyFile == null) {
				LogUtil.e(TAG, "uploadFile", "参数不合法", new Throwable(
						"参数不合法"));
				return;
			}
			IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(),
					elder.getAccessToken());
			Map<String, Object> params = new HashMap<String, Object>();
			// The description file is uploaded only when its local file exists and a net path was
			// given; the result of that upload is not checked.
			if (!StringUtils.isTrimedEmpty(localDescriFilePath)
					&& new File(localDescriFilePath).exists()
					&& !StringUtils.isTrimedEmpty(descriFilePathNet)) {
				// 先上传描述文件
				descriPicFile = new File(localDescriFilePath);
				params.put("source", localDescriFilePath);
				params.put("target", descriFilePathNet);
				pcsApi.uploadSimpleFile(params);
			}
			params = new HashMap<String, Object>();
			params.put("source", localPath);
			params.put("target", netPath);
			params.put("share_id", putyFile.getId());
			Map<String, Object> resultRet = pcsApi.uploadSimpleFile(params,
					new PCSUploadStatusListener() {
						@Override
						public long progressInterval() {
							return 500;
						}

						@Override
						public void onProgress(long progress, long total) {
							// The percentage comes from progress over total; for example, 256 of
							// 1024 gives 25. Only rows with a positive id update the chat page.
							int percent = (int) ((double) progress
									* 100.0 / (double) total);
							LogUtil
									.i(TAG, "uploadFile", "shareId = "
											+ putyFile.getId()
											+ " 上传文件的百分比: " + percent + "%");
							if(putyFile.getId() > 0){
								AssistChatPageLayout.setShareProgressById(putyFile.getId(), percent);
							}
						}
					});
			PutyFileDAOImpl putyFileDao = PutyFileDAOImpl
					.getInstance(this);
			// 消息的id
			String msgId = (String) paramBundle.get(ConstantValues.KEY_MSGID);
			int errorCode;
			// status stays 2 unless err_code is 0, in which case it becomes 1; msgStatus sends it
			// to the server.
			int status = 2;
			if (resultRet != null) {
				// err_code is read through toString, so both numeric and string values parse; a
				// missing key throws, and the catch below ends the upload.
				errorCode = Integer.parseInt(resultRet.get(
						"err_code").toString());
				if (errorCode == 0) {
					putyFile.setStatus(PutyFile.STATUS_SEND_SUCCESS);
					AssistChatPageLayout.updateShareStatus(putyFile);
					putyFileDao.save(putyFile);
					if (position != -1) {
						Message toast = Message.obtain();
						toast.what = UITYPE_SHOWTOAST;
						toast.obj = getString(R.string.app_name) + " 提示：" + nickname
								+ "发送成功!";
						toast.arg1 = Toast.LENGTH_LONG;
						MainService.HANDLER.sendMessage(toast);
					}
					// The first-use hint is shown only while the static flag is true, and the flag
					// is cleared before the toast is sent.
					if (AppContext.isFirstTimeUsed) {
						AppContext.isFirstTimeUsed = false;
						Message toast2 = Message.obtain();
						toast2.what = UITYPE_SHOWTOAST;
						toast2.obj = "您的信息已发送，记得帮长辈安装云家信·阅来查看哦！";
						toast2.arg1 = Toast.LENGTH_LONG;
						MainService.HANDLER.sendMessage(toast2);
					}
					status = 1;
				} else {
					putyFile.setStatus(PutyFile.STATUS_SEND_FAIL);
					AssistChatPageLayout.updateShareStatus(putyFile);
					putyFileDao.save(putyFile);
					Message toast = Message.obtain();
					toast.what = MainService.UITYPE_SHOWTOAST;
					toast.obj = "发送失败，请查看网络设置";
					// 专门针对未授权的情况
					if (111 == errorCode || 110 == errorCode) {
						toast.obj = "该家信圈的云盘授权已过期，暂不能发送信息";
					}
					toast.arg1 = Toast.LENGTH_LONG;
					MainService.HANDLER.sendMessage(toast);
				}
			} else {
				putyFile.setStatus(PutyFile.STATUS_SEND_FAIL);
				AssistChatPageLayout.updateShareStatus(putyFile);
				putyFileDao.save(putyFile);
				Message toast = Message.obtain();
				toast.what = MainService.UITYPE_SHOWTOAST;
				toast.obj = "发送失败";
				toast.arg1 = Toast.LENGTH_LONG;
				MainService.HANDLER.sendMessage(toast);
			}
			// The description file is deleted after the attempt whatever the result, but only when
			// it was the file uploaded above.
			if (descriPicFile != null && descriPicFile.exists()) {
				descriPicFile.delete();
			}
			// Reported even on failure, with status 2 and whatever msgId msgSend stored, which is
			// null if the server sent none.
			msgStatus(msgId, status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the msgId and status straight away through instance instead of queueing them; errors
	 * are printed and not retried.
	 */
	private void msgStatus(String msgId, int status) {
		Bundle statusBundle = new Bundle();
		statusBundle.putString(ConstantValues.KEY_MSGID, msgId);
		statusBundle.putInt(ConstantValues.KEY_STATUS, status);
		Message task = Message.obtain();
		task.obj = statusBundle;
		task.arg1 = 5;
		try {
			HttpUtil.postDataToUrl(
					instance,
					URLs.msgStatus(instance), task,
					new HttpUtil.SimpleCustom());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the new face image from a temporary path into this user's folder for every elder,
	 * each success queuing a face-version update. It then copies the image to the local face path
	 * whatever the upload results. It runs on the worker thread, so the uploads happen one after
	 * another.
	 */
	protected void uploadMyFace(Message task) {
		String localTmpPath = (String) task.obj;
		String localPath = FilePathUtils.getMyFacePath(AppContext.getId());
		List<Elder> elders = AppContext.getElders();
		//将同一个头像上传到用户管理的所有老人的家信链内
		for(Elder elder : elders){
			String netPath = FilePathUtils.getJuniorFacePathNet(elder.getId(), AppContext.getId());
			uploadFaceFile(elder, localTmpPath, netPath);
		}
		//将新头像复制到本地头像路径
		FileUtils.copyFile(localTmpPath, localPath);
	}
	
	/**
	 * Runs uploadFaceFile on a new thread so that a UI caller is not blocked.
	 */
	public static void uploadFaceFileUI(final Elder elder, final String localTmpPath, final String netPath){
		new Thread(){
			public void run() {
				uploadFaceFile(elder, localTmpPath, netPath);
			};
		}.start();
	}
	
	/**
	 * Uploads one face image. On err_code 0 it queues TASK_TYPE_UPDATE_FACE_VERSION with the elder
	 * id and isFaceChange "1". Non-zero codes are ignored and exceptions are printed, with no
	 * retry.
	 */
	public static void uploadFaceFile(Elder elder, String localTmpPath,
			String netPath) {
		try {
			IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(),
					elder.getAccessToken());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("source", localTmpPath);
			params.put("target", netPath);
			Map<String, Object> resultRet = pcsApi.uploadFile(params);
			// A null result or a missing err_code throws, and the catch below handles it.
			int errorCode = (Integer) resultRet.get("err_code");
			if (errorCode == 0) {
				LogUtil.i(TAG, "uploadFaceFile", "上传成功! 本地临时路径：" + localTmpPath
						+ ", 网盘路径: " + netPath);
				Bundle bundle = new Bundle();
				bundle.putString("elderId", elder.getId());
				bundle.putString("isFaceChange", "1");
				Message faceVersionTask = Message.obtain();
				faceVersionTask.what = TASK_TYPE_UPDATE_FACE_VERSION;
				faceVersionTask.obj = bundle;
				faceVersionTask.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD,
						faceVersionTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a cloud listing into TYPE_LEAVEWORDS rows for one elder, and queues a download for
	 * each row that has a positive id and is still at STATUS_DOWNLOAD_INIT. Paths must lie under
	 * the current or the older folder layout; all others are skipped.
	 */
	protected void saveToDB(List<CommonFileInfo> commonFileInfos, Elder elder) {
		String prefix = FilePathUtils.getLeaveWordsDirNet(elder.getId(), AppContext.getId());
		String prefixOld = FilePathUtils.getLeaveWordsDirNetOld(AppContext.getId());
		for (CommonFileInfo commonFileInfo : commonFileInfos) {
			// 进行判断，如果不是删除的并且是文件，加入到下载列表当中
			if (!commonFileInfo.isDir && !commonFileInfo.isdelete
					&& !StringUtils.isTrimedEmpty(commonFileInfo.path)) {
				LogUtil.i(TAG, "saveToDB", "这是长辈发过来的留言："
						+ commonFileInfo.path);
				String cloudDiskFolderRoot = null;
				// The current prefix is tried before the old one, and the matching root is removed
				// to get the relative path; for example, prefix + "x.jpg" gives "x.jpg".
				if (commonFileInfo.path.startsWith(prefix)) {
					cloudDiskFolderRoot = prefix;
				} else if (commonFileInfo.path.startsWith(prefixOld)) {
					cloudDiskFolderRoot = prefixOld;
				} 
				if(!StringUtils.isTrimedEmpty(cloudDiskFolderRoot)){
					PutyFile putyFile = PutyFile.parse(commonFileInfo,
							elder.getId(),
							AppContext.getId(),
							commonFileInfo.path.replace(cloudDiskFolderRoot, ""));
					putyFile.setElderId(elder.getId());
					putyFile.setType(PutyFile.TYPE_LEAVEWORDS);
					putyFile.setStatus(PutyFile.STATUS_DOWNLOAD_INIT);
					PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
					// An existing row for the same elder and net path is reused with its stored
					// status, so a file already downloaded is not queued again. A new row is saved
					// and takes the id that save returns.
					PutyFile putyFileTmp = dao.loadByElderIdAndNetPath(putyFile);
					if (putyFileTmp == null) {
						long shareId = dao.save(putyFile);
						if(shareId > 0){
							putyFile.setId(shareId);
						}
					} else if(putyFileTmp.getId() > 0){
						putyFile = putyFileTmp;
					}
					// Rows without a positive id are never queued.
					if (putyFile.getId() > 0
							&& putyFile.getStatus() == PutyFile.STATUS_DOWNLOAD_INIT) {
						// 文件尚未处理，从网端下载文件到本地
						Bundle bundle = new Bundle();
						bundle.putSerializable("PutyFile", putyFile);
						// The elder goes into the bundle so downloadPutyFile does not need to look
						// it up.
						bundle.putSerializable("elder", elder);
						handleTask(
								HANDLE_TASK_TYPE_ADD,
								TaskManager.makeTask(TASK_TYPE_DOWNLOAD_FILE,
										bundle, 3));
					}
				}
			}
		}
	}

	/**
	 * Returning null means clients cannot bind, so the service is used only in started form.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.i(TAG, "onBind", "onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets the worker loop exit after its current iteration. The timers and
		// pools are shut down, which cancels their repeating jobs.
		canDoTask = false;
		// shutdown lets already-submitted uploads finish, while the push-test and scheduled
		// executors use shutdownNow, which also interrupts work that is running.
		executorServiceUploadFile.shutdown();
		executorServicePushTest.shutdownNow();
		if (newMsgScheduled != null) {
			newMsgScheduled.shutdownNow();
		}
		if (newFileInfosScheduled != null) {
			newFileInfosScheduled.shutdownNow();
		}
		super.onDestroy();
	}

	/**
	 * 记录操作日志
	 */
	public static synchronized void addHandleLog(HandleType logType) {
		// Every call updates lastHandleTime, including the stop and resume states that are not
		// logged.
		lastHandleTime = System.currentTimeMillis();
		if (logType == HandleType.ON_STOP_STATE
				|| logType == HandleType.ON_RESUME_STATE) {
			// 停留这种操作不保存
			return;
		}
		// The stored time follows the server's clock. For example, local 1000000 with an offset of
		// -2500 gives 997500.
		long opetime = lastHandleTime + intervalBetweenServerAndLocal;
		handleLog = new HandleLog(logType.getValue(), opetime);
		handleLogs.add(handleLog);
		// 当有handleLogs达到允许的最大值的时候，上传到服务器
		if (handleLogs.size() >= MAX_LOGS_SIZE) {
			// 把这些记录统统发送至服务器，然后置空
			ArrayList<HandleLog> handleLogsToServer = handleLogs;
			// The full list is queued as obj with arg1 3, then replaced by a new list, so the
			// queued batch is no longer shared. The method is synchronized so two callers cannot
			// add and swap at the same time. For example, the 100th logged call queues 100
			// entries.
			Message task = Message.obtain();
			task.what = TASK_TYPE_UPLOAD_HANDLE_LOGS;
			task.obj = handleLogsToServer;
			task.arg1 = 3;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			handleLogs = new ArrayList<HandleLog>();
		}
	}

	/**
	 * 返回的任务可能是空的
	 */
	public static synchronized Message handleTask(int handleType, Message task) {
		// The worker and all producers take from and add to TaskManager through this synchronized
		// method, so those calls never overlap. handleTask(HANDLE_TASK_TYPE_GET, null) returns the
		// next task or null, and an ADD call always returns null.
		Message needDoTask = null;
		switch (handleType) {
		case HANDLE_TASK_TYPE_ADD:
			TaskManager.add(task);
			break;
		case HANDLE_TASK_TYPE_GET:
			needDoTask = TaskManager.get();
			break;
		}
		return needDoTask;
	}

	/**
	 * 从云盘下载文件到本地，成功后通知界面刷新
	 */
	private void downloadPutyFile(Bundle paramBundle) {
		// A PutyFile is required in the bundle; the elder is optional.
		PutyFile putyFile = (PutyFile) paramBundle.getSerializable("PutyFile");
		Elder elder = (Elder) paramBundle.getSerializable("elder");
		// Without an elder in the bundle, the matching elder is looked up by id in AppContext. If
		// none matches, the download is dropped and the row is left unchanged.
		if(elder == null){
			if(AppContext.getElders() != null && AppContext.getElders().size() > 0){
				for(Elder elderInList : AppContext.getElders()){
					if(elderInList.getId().equals(putyFile.getElderId())){
						elder = elderInList;
					}
				}
			}
			if(elder == null){
				return;
			}
		}
		// A local path with a ".." segment is refused before any network call, so nothing is
		// written for such a path.
		if (hasParentSegment(putyFile.getLocalPath())) {
			LogUtil.e(TAG, "downloadPutyFile", "本地路径不合法：" + putyFile.getLocalPath());
			return;
		}
		try {
			Map<String, Object> result;
			IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(),
					elder.getAccessToken());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("source", putyFile.getNetPath());
			params.put("target", putyFile.getLocalPath());
			result = pcsApi.downloadFile(params);
			if (result != null) {
				// Only err_code 0 counts as success; any other code leaves the row unchanged and
				// sends no refresh.
				int errorCode = (Integer) result.get("err_code");
				if (errorCode == 0) {
					updatePutyFile(putyFile);
					// The sound plays only when enabled (the preference defaults to 1, meaning on)
					// and at least 60 s have passed since the last one. For example, three
					// downloads finishing within one minute give a single sound.
					boolean isOpenMusicNotifi = LoginUserInfo
							.getPreferences(getApplicationContext()).getInt(
									"isOpenMusicNotifi", 1) > 0;
					if (isOpenMusicNotifi &&
							System.currentTimeMillis() - notificationTime > 60*1000){
						playNoticationSound(this);
						notificationTime = System.currentTimeMillis();
					}
					// The top activity receives a refresh tagged TASK_TYPE_NEW_MSG that carries
					// the elder id and the row id.
					JSONObject jsonData = new JSONObject();
					jsonData.put("elderId", elder.getId());
					jsonData.put("id", putyFile.getId());
					Message task = Message.obtain();
					task.what = UITYPE_REFRESH;
					task.arg1 = MainService.TASK_TYPE_NEW_MSG;
					task.obj = jsonData;
					MainService.HANDLER.sendMessage(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only if some segment, splitting on / or \, is exactly "..". For example,
	 * "a/../b" and "a\..\b" give true, while "a/..b" and null give false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the row as downloaded and saves it; downloadPutyFile calls it only after a successful
	 * download.
	 */
	private void updatePutyFile(PutyFile putyFile) {
		PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
		putyFile.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
		dao.save(putyFile);
	}

	/**
	 * 播放提示声
	 */
	private static MediaPlayer mediaPlayer = null;

	/**
	 * 播放提示声
	 * 
	 * @param context
	 */
	public static void playNoticationSound(Context context) {
		// Each call creates a new player in the shared static field, and the completion listener
		// releases whichever player that field holds when playback ends.
		try {
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, uri);
			// The notification volume is read first, so a muted device skips prepare and start
			// entirely.
			int soundSize = ((AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE))
					.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			// No sound plays when the notification volume is zero, and the player is released at
			// once. Otherwise it is released when playback completes, or when it fails.
			if (soundSize != 0) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.release();
					}
				});
			} else {
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
	}

}
