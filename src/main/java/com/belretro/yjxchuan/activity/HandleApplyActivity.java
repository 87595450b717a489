/*
 * Shows a request to join, with the applicant's nickname, target account and reason, and lets the
 * user agree or refuse. The request comes from the "applyInfo" extra or, failing that, is fetched
 * from the server by the "applyId" extra. The reply is saved as a local message and broadcast.
 * Fetches and answers are queued as MainService tasks, and both replies return through refresh,
 * which dispatches by task type. A progress bar is shown while a task is pending.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.ApplyInfo;
import com.belretro.yjxchuan.bean.YJXMessage;
import com.belretro.yjxchuan.dao.YJXMessageDao;
import com.belretro.yjxchuan.service.MainService;

import java.util.Date;

import org.json.JSONObject;

/**
 * 处理申请加入家信圈的Activity
 * 
 *
 */
public class HandleApplyActivity extends BaseActivity {

	/** 申请信息的描述 */
	private TextView descriTextView;
	/** 申请的原因 */
	private TextView reasonTextView;
	/** 返回按钮 */
	private ImageButton goBackBtn;
	/** 同意按钮 */
	private Button agreeBtn;
	/** 拒绝按钮 */
	private Button refuseBtn;
	/** 刷新的进度条 */
	private ProgressBar progressBar;
	/** 是否同意了申请  */
	private boolean isAgree = false;
 	/** 申请对象  */
	private ApplyInfo applyInfo = null;
	/** 申请信息的Id   */
	private String applyId= null;
	/** 关联的通知的Id */
	private int notificationId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handle_apply);
		// initView must come first, because initData shows the progress bar and showData fills the
		// text views.
		initView();
		initData();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		descriTextView = (TextView)findViewById(R.id.activity_handle_apply_descri);
		reasonTextView = (TextView)findViewById(R.id.activity_handle_apply_reason_content);
		progressBar = (ProgressBar)findViewById(R.id.activity_handle_apply_progressBar);
		agreeBtn = (Button)findViewById(R.id.activity_handle_apply_agree);
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleApply(true);
			}
		});
		refuseBtn = (Button)findViewById(R.id.activity_handle_apply_refuse);
		refuseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleApply(false);
			}
		});
		goBackBtn = (ImageButton)findViewById(R.id.activity_handle_apply_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 处理申请
	 * @param isAgree 是否同意
	 */
	protected void handleApply(boolean isAgree) {
		// Does nothing until applyInfo holds an id, so the buttons have no effect while the
		// request is still being fetched.
		if(applyInfo != null && !StringUtils.isTrimedEmpty(applyInfo.getId())) {
			Bundle bundle = new Bundle();
			// "1" means agree and "0" means refuse; "cordId" carries the request's id.
			bundle.putString("isSuccess", isAgree ? "1" : "0");
			bundle.putString("cordId", applyInfo.getId());
			
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_HANDLE_APPLY;
			task.obj = bundle;
			task.arg1 = 5;
			// Remembered so the reply handler can choose the toast text; a later click overwrites
			// it.
			this.isAgree = isAgree;
			
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		if(intent == null) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			applyInfo = (ApplyInfo) intent.getSerializableExtra("applyInfo");
			if(applyInfo == null) {
				// Without a full ApplyInfo, the id alone is enough to fetch the details from the
				// server.
				applyId = intent.getStringExtra("applyId");
				if(StringUtils.isTrimedEmpty(applyId)) {
					Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
					this.finish();
					// Returns here, so notificationId and showData are skipped for an activity
					// that is closing.
					return;
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("cordId", applyId);
					
					Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_GET_APPLY_INFO;
					task.obj = bundle;
					task.arg1 = 5;
					
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			
			// Defaults to 1 when the extra is absent.
			notificationId = intent.getIntExtra("id", 1);
			// In the fetch path applyInfo is still null here, so nothing is shown until
			// showApplyInfo runs after the server reply.
			showData();
		}
		
	}

	/**
	 * 显示applyInfo的数据
	 */
	private void showData() {
		if(applyInfo != null) {
			descriTextView.setText(applyInfo.getApplicantNickname() + " 申请加入您所在的家信圈："+applyInfo.getAccount());
			reasonTextView.setText(applyInfo.getReason());
		}
	}
	
	@Override
	public void refresh(int type, JSONObject resultOfJson) {
		// Hidden for every reply, whether it succeeded or not.
		progressBar.setVisibility(View.INVISIBLE);
		switch(type) {
		case MainService.TASK_TYPE_GET_APPLY_INFO:
			showApplyInfo(resultOfJson);
			break;
		case MainService.TASK_TYPE_HANDLE_APPLY:
			handleApply(resultOfJson);
			break;
		}
	}

	/**
	 * 显示applyInfo的数据
	 * @param resultOfJson 服务端返回的数据
	 */
	private void showApplyInfo(JSONObject resultOfJson) {
		// A missing "errorCode" counts as success; any other code goes to the BaseActivity default
		// handling and applyInfo stays null.
		int errorCode = resultOfJson.optInt("errorCode", 0);
		if(errorCode != 0) {
			defaultRefresh(errorCode, resultOfJson);
			return;
		}
		applyInfo = new ApplyInfo();
		String account = resultOfJson.optString("account", null);
		String nickname = resultOfJson.optString("applicantNickname", null);
		String reason = resultOfJson.optString("reason", null);
		// The id comes from applyId, because only account, nickname and reason are read from the
		// reply.
		applyInfo.setId(applyId);
		applyInfo.setAccount(account);
		applyInfo.setApplicantNickname(nickname);
		applyInfo.setNotificationId(1);
		applyInfo.setReason(reason);
		
		//查找本地是否已有该消息
		YJXMessageDao ymDao = new YJXMessageDao(this);
		// Reuses any stored message with this id, so an existing record keeps its type, result and
		// date, and only nickname, account and reason are overwritten.
		YJXMessage ym = ymDao.getYJXMessageByMessageId(applyId);
		if(ym == null) {
			ym = new YJXMessage();
			ym.setToId(AppContext.getId());
			ym.setType(4);
			ym.setResult(0);
			ym.setDate(new Date().getTime());
			ym.setMessageId(applyId);
		}
		ym.setNickname(nickname);
		ym.setJxqAccount(account);
		ym.setReason(reason);
		// Saved and broadcast only when the record has a non-blank recipient id, which for a new
		// record comes from AppContext.getId().
		if(ym.getToId() != null && !ym.getToId().trim().equals("")) {
			ymDao.create(ym);//记录至数据库
			// Sent with this action so registered receivers can reload their message lists.
			sendBroadcast(new Intent("com.belretro.yjxchuan.ACTION_RECEIVE_MESSAGE"));
		}
		// The DAO is released on every path after the lookup, whether or not anything was saved.
		ymDao.release();
		//显示数据
		showData();
	}
	
	/**
	 * 处理申请
	 * @param resultOfJson
	 */
	private void handleApply(JSONObject resultOfJson) {
		int errorCode = resultOfJson.optInt("errorCode", 0);
		switch(errorCode) {
		case 0:
			// The text follows the choice stored in isAgree by the last button click.
			Toast.makeText(this, isAgree ? "您同意了他（她）的申请" : "您拒绝了他（她）的申请" , Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			// On failure the screen stays open, so the user can press agree or refuse again.
			defaultRefresh(errorCode,resultOfJson);
			break;
		}
	}
}
