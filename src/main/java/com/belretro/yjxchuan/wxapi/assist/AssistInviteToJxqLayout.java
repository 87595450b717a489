/*
 * Lets a young user apply to join an elder's guardian circle and then notifies the other side with
 * a WeChat app message. initData takes the elder account from the Bundle, queues an account search
 * and shows the current login's nickname and platform logo. refresh sends the search reply to
 * showInviteInfo, which stores elderId and shows the account. Tapping the WeChat layout queues an
 * apply task with the typed reason and elderId. The apply reply goes to applyToJxq, which builds a
 * message carrying the new apply id and sends it to a chat session. elderId stays null until a
 * search reply succeeds.
 */
package com.belretro.yjxchuan.wxapi.assist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.assist.AssistLayout;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.OauthPlatform;
import com.belretro.yjxchuan.utils.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 邀请加入监护圈Assistant
 * 
 * 
 */
public class AssistInviteToJxqLayout extends AssistLayout {

	private static final String TAG = "AssistInviteToJxqLayout";

	private ImageView logoImageView;// 当前登录帐号的平台图标
	private TextView nicknameTextView;// 当前登录帐号的昵称
	private TextView elderAccountTextView;// 老人帐号Text View
	private EditText reasonEditText;// 申请原因EditText
	private RelativeLayout wxApplyLayout;// 微信申请Layout

	/** 年轻人想要申请加入的老人帐号 */
	private String elderAccount;
	/** 年轻人申请加入理由 */
	private String reason;
	/** 微信API */
	private IWXAPI wxapi;
	/** 老人的ID */
	private String elderId;

	public AssistInviteToJxqLayout(Activity activity) {
		super(activity);
		mResourceId = R.layout.wxmsg_apply_to_jxq;
	}

	@Override
	public void initView() {
		// Views and the click listener are set up only once the layout exists.
		if (mLayout != null) {
			elderAccountTextView = (TextView) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_account_textview);
			reasonEditText = (EditText) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_reason_edittext);
			wxApplyLayout = (RelativeLayout) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_wx);
			wxApplyLayout.setOnClickListener(new View.OnClickListener() {
				/**
				 * 点击Layout发送申请
				 */
				@Override
				public void onClick(View v) {
					wxApplyBtnOnClick();
				}
			});
			logoImageView = (ImageView) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_current_account_platform_logo);
			nicknameTextView = (TextView) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_current_account_nickname);
		}
	}

	/**
	 * 从Bundle初始化数据
	 */
	@Override
	public void initData(Bundle bundle) {
		elderAccount = bundle.getString("elderAccount");
		// With a blank account only a toast is shown: no search is queued and the current account
		// area is left unfilled.
		if (StringUtils.isTrimedEmpty(elderAccount)) {
			LogUtil.i(TAG, "initData", "StringUtils.isTrimedEmpty(elderAccount)");
			Toast.makeText(mActivity, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
		} else {
			LogUtil.i(TAG, "initData", "elderAccount = " + elderAccount);
			// 从网络获取信息
			try {
				Bundle data = new Bundle();
				data.putString("account", elderAccount);
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_SEARCH_JXQ_ACCOUNT;
				task.obj = data;
				task.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 初始化当前账号信息到屏幕的一块小的Layout上
			SharedPreferences sharedPreferences = LoginUserInfo.getPreferences(mActivity);
			// If nothing is stored, the literal "nickname" is shown and the platform type defaults
			// to 1.
			String nickname = sharedPreferences.getString("nickname", "nickname");
			int oauthType = sharedPreferences.getInt("oauthType", 1);
			// Only QQ gets the QQ logo; every other platform value shows the Weibo logo.
			if (OauthPlatform.parse(oauthType) == OauthPlatform.QQ) {
				logoImageView.setImageResource(R.drawable.activity_login_connect_qq);
			} else {
				logoImageView.setImageResource(R.drawable.activity_login_connect_weibo);
			}
			nicknameTextView.setText(nickname);
		}
	}

	/**
	 * 点击微信图标触发该方法，获取用户添加申请理由，并向服务器发送请求申请信息，如果成功，则进入微信申请
	 */
	private void wxApplyBtnOnClick() {
		// The reason is trimmed, and an empty reason is still sent as an empty string.
		reason = reasonEditText.getText().toString().trim();
		/** 申请数据 */
		Bundle bundle = new Bundle();
		bundle.putString("reason", reason);
		bundle.putString("elderId", elderId);
		Message task = Message.obtain();
		task.what = MainService.TASK_TYPE_APPLY_TO_JXQ;
		task.obj = bundle;
		task.arg1 = 5;
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
	}

	/**
	 * Task types other than these two are ignored.
	 */
	public void refresh(int type, JSONObject jsonObject) {
		switch (type) {
		case MainService.TASK_TYPE_SEARCH_JXQ_ACCOUNT:
			showInviteInfo(jsonObject);
			break;
		case MainService.TASK_TYPE_APPLY_TO_JXQ:
			applyToJxq(jsonObject);
			break;
		}
	}

	/**
	 * 发送加入监护圈申请服务器端的返回数据处理
	 * 
	 * @param jsonObject
	 */
	private void applyToJxq(JSONObject jsonObject) {
		// A missing errorCode counts as success because the default is 0.
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:// 申请成功
			// The new apply record id comes back as "cordId" and goes into the message as
			// "applyId", the key the handle-apply assistant reads from its Bundle.
			String applyId = jsonObject.optString("cordId", null);
			/** 发送微信消息，传递申请数据 */
			try {
				JSONObject wxMsgJsonObject = new JSONObject();
				wxMsgJsonObject.put("applyId", applyId);
				wxMsgJsonObject.put("wx_cmd", "apply_to_jxq");
				LogUtil.i(TAG, "ApplyToJoinJxqTask_onPostExecute", "JSON数据：" + wxMsgJsonObject.toString());
				// The API object is created on first use and reused for later sends.
				if (wxapi == null) {
					wxapi = WXAPIFactory.createWXAPI(mActivity.getApplicationContext(), ConstantValues.WX_APP_ID, true);
				}
				WXAppExtendObject appData = new WXAppExtendObject();
				appData.extInfo = wxMsgJsonObject.toString();
				WXMediaMessage msg = new WXMediaMessage();
				String myFacePath = FilePathUtils.getMyFacePath(AppContext.getId());
				// If the user's own face file exists, its bytes go in as file data with a 120 by
				// 90 thumbnail; otherwise the launcher icon is the thumbnail and no file data is
				// attached.
				if (!StringUtils.isTrimedEmpty(myFacePath) && (new File(myFacePath)).exists()) {
					appData.fileData = Util.readFromFile(myFacePath, 0, -1);
					msg.setThumbImage(Util.extractThumbNail(myFacePath, 120, 90, true));
				} else {
					msg.setThumbImage(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher));
				}
				msg.title = mActivity.getString(R.string.join_jxq);
				msg.description = mActivity.getString(R.string.activity_apply_to_jxq_descri, AppContext.getNickname(), elderAccount);
				msg.mediaObject = appData;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.message = msg;
				// The send time in milliseconds is the transaction id, and it is recorded in
				// AppContext.WXTransactions under the "apply_to_jxq_return" tag.
				req.transaction = String.valueOf(System.currentTimeMillis());
				AppContext.WXTransactions.put(req.transaction, "apply_to_jxq_return");
				// The session scene sends the message to a single chat rather than to the
				// timeline.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				wxapi.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default: {
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).defaultRefresh(errorCode, jsonObject);
			}
			break;
		}
		}
	}

	/**
	 * 获取邀请信息的网络请求返回处理
	 * 
	 * @param jsonObject
	 */
	private void showInviteInfo(JSONObject jsonObject) {
		// Success needs both a non-blank account and a non-blank id. elderId is assigned before
		// its check, so a blank id is still stored, and either failure shows the same toast.
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			String account = jsonObject.optString("account", null);
			LogUtil.i(TAG, "refresh", "account = " + account);
			if (StringUtils.isTrimedEmpty(account)) {
				Toast.makeText(mActivity, "获取邀请信息失败", Toast.LENGTH_LONG).show();
			} else {
				elderId = jsonObject.optString("id", null);
				LogUtil.i(TAG, "refresh", "elderId = " + elderId);
				if (StringUtils.isTrimedEmpty(elderId)) {
					Toast.makeText(mActivity, "获取邀请信息失败", Toast.LENGTH_LONG).show();
				} else {
					// This shows the account returned by the server, not the one passed in the
					// Bundle.
					elderAccountTextView.setText(account);
				}
			}
			break;
		default:
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).defaultRefresh(errorCode, jsonObject);
			}
			break;
		}
	}

	/**
	 * 覆写的空方法，有需要时才覆写
	 */
	@Override
	public void onPause() {

	}

}
