/*
 * Activity launched through the WX SDK to handle requests and responses for this app. onCreate
 * builds the views, then initData creates the IWXAPI and passes the launching intent to
 * handleIntent, which calls back onReq or onResp. A show-message request carries a JSON extInfo
 * whose wx_cmd picks one of two assist layouts, shown inside the scroll view. Later MainService
 * results arrive through refresh and are forwarded to whichever layout exists. onResp reports the
 * send outcome and may finish the activity, depending on the command mapped to that transaction.
 */
package com.belretro.yjxchuan.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.wxapi.assist.AssistHandleApplyLayout;
import com.belretro.yjxchuan.wxapi.assist.AssistInviteToJxqLayout;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";
	private IWXAPI api;
	
	/**
	 * Codes 1 and 2 pick a layout in addLayout. Codes 3 and 4 are compared against req.getType()
	 * in onReq.
	 */
	public static final int TYPE_HANDLE_APPLY_LAYOUT = 1;
	public static final int TYPE_INVITE_TO_JXQ_LAYOUT = 2;
	public static final int TYPE_REFRESH_APPLY_TO_JXQ = 3;
	public static final int TYPE_REFRESH_APPLY_RESULT = 4;
	
	private ImageButton goBackBtn;
	private ImageButton gotoMainInterfaceBtn;
	private TextView titleTextView;
	private ScrollView contentLayout;

	private AssistHandleApplyLayout assistHandleApplyLayout;
	private AssistInviteToJxqLayout assistInviteToJXQLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_entry);

		// initView must run first, because the callbacks that handleIntent dispatches use
		// titleTextView and contentLayout.
		initView();
		initData();
	}

	private void initView() {
		goBackBtn = (ImageButton) findViewById(R.id.activity_wx_entry_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gotoMainInterfaceBtn = (ImageButton) findViewById(R.id.activity_wx_entry_goto_main_interface);
		gotoMainInterfaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WXEntryActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		titleTextView = (TextView) findViewById(R.id.activity_wx_entry_title);
		contentLayout = (ScrollView) findViewById(R.id.activity_wx_entry_layout);
	}

	private void initData() {
		// The third argument turns off the SDK's signature check.
		api = WXAPIFactory.createWXAPI(this, ConstantValues.WX_APP_ID, false);

		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts MainService on every resume while canDoTask is false.
		if(!MainService.canDoTask){
			Intent service = new Intent(this,MainService.class);
			startService(service);
		}
	}

	/**
	 * Any type other than the two layout codes is ignored.
	 */
	private void addLayout(int type, Bundle bundle) {

		switch (type) {
			case TYPE_HANDLE_APPLY_LAYOUT:
				this.addHandleApplyLayout(bundle);
				break;
			case TYPE_INVITE_TO_JXQ_LAYOUT:
				this.addInviteToJXQLayout(bundle);
				break;
			default:
				break;
		}
	}

	private void addInviteToJXQLayout(Bundle bundle) {
		// The layout is kept in a field so that refresh can forward service results to it.
		assistInviteToJXQLayout = new AssistInviteToJxqLayout(this);
		RelativeLayout inviteToJxqLayout = assistInviteToJXQLayout.getLayout(bundle);
		// Clears the scroll view first, so only one assist layout is shown at a time.
		contentLayout.removeAllViews();
		contentLayout.addView(inviteToJxqLayout);
		titleTextView.setText(R.string.join_jxq);
	}
	private void addHandleApplyLayout(Bundle bundle) {
		assistHandleApplyLayout = new AssistHandleApplyLayout(this);
		RelativeLayout handleApplyLayout = assistHandleApplyLayout.getLayout(bundle);
		contentLayout.removeAllViews();
		contentLayout.addView(handleApplyLayout);
		titleTextView.setText(R.string.handle_apply);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			case TYPE_REFRESH_APPLY_TO_JXQ:
				goToGetMsg();
				break;
			case TYPE_REFRESH_APPLY_RESULT:
				// A request of type 4 is cast to ShowMessageFromWX.Req in order to read its
				// message.
				goToShowMsg((ShowMessageFromWX.Req) req);
				break;
			default:
				LogUtil.i(TAG, "onReq", "default: req.getType() = " + req.getType());
				break;
		}
	}

	/**
	 * Only logs the launching intent.
	 */
	private void goToGetMsg() {
		LogUtil.i(TAG, "goToGetMsg", "getIntent() = " + getIntent());
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		StringBuffer msg = new StringBuffer();
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);

		LogUtil.i(TAG, "goToShowMsg", "msg = " + msg);

		JSONObject jsonObject = null;
		String cmd = null;

		// If extInfo is invalid JSON, the exception leaves cmd null, so the empty check below
		// shows the error toast.
		try {
			jsonObject = new JSONObject(obj.extInfo);
			cmd = jsonObject.optString("wx_cmd", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Example: extInfo {"wx_cmd":"apply_to_jxq","applyId":"12"} leads to a bundle with applyId
		// "12", the file path and the description, which then shows the handle-apply layout. An
		// unrecognised cmd does nothing.
		if(StringUtils.isTrimedEmpty(cmd)){
			Toast.makeText(this,"抱歉，无法展示此消息",Toast.LENGTH_SHORT).show();
		}else
		if(cmd.equals("apply_to_jxq")){
			if(jsonObject==null){
				Toast.makeText(this,"抱歉，无法展示此消息",Toast.LENGTH_SHORT).show();
			}else{
				String applyId = jsonObject.optString("applyId",null);
				if(StringUtils.isTrimedEmpty(applyId)){
					Toast.makeText(this,"抱歉，无法展示此消息",Toast.LENGTH_SHORT).show();
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("applyToJxqFilePath",obj.filePath);
					bundle.putString("applyId",applyId);
					bundle.putString("apply_descri",wxMsg.description);
					this.addLayout(TYPE_HANDLE_APPLY_LAYOUT, bundle);
				}
			}
		}else
		if(cmd.equals("invite_to_join_jxq")){

			// An invite needs a non-empty elderAccount, which is passed on to the invite layout.
			String elderAccount = jsonObject.optString("elderAccount",null);
			if(StringUtils.isTrimedEmpty(elderAccount)){
				Toast.makeText(this,"抱歉，无法展示此消息",Toast.LENGTH_SHORT).show();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("elderAccount",elderAccount);
				this.addLayout(TYPE_INVITE_TO_JXQ_LAYOUT,bundle);
			}
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result;
		// Maps the SDK error code to the toast text. Codes not listed here get a generic message.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = "发送成功";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "发送取消";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "发送被拒绝";
				break;
			default:
				result = "发送返回";
				break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		// resp.transaction is the key into AppContext.WXTransactions for the command string. If no
		// command is found, an error toast is shown and the activity closes.
		String wxCmd = AppContext.WXTransactions.get(resp.transaction);
		LogUtil.i(TAG,"onResp","wxCmd = "+wxCmd);
		if(StringUtils.isTrimedEmpty(wxCmd)){
			Toast.makeText(this, "响应出错", Toast.LENGTH_LONG).show();
			finish();
		}else{
			// Both known commands close the activity. Any other non-empty command leaves it open.
			if(wxCmd.equals("invite_to_join_jxq_return")){
				finish();
			}else
			if(wxCmd.equals("apply_to_jxq_return")){
				finish();
			}
		}
	}


	@Override
	public void refresh(int type,JSONObject jsonObject){

		// Routes each MainService task type to the layout that issued it. A null field means that
		// layout was never shown, so the result is dropped. Task types not listed are ignored.
		switch (type){
			case MainService.TASK_TYPE_GET_APPLY_INFO:
			case MainService.TASK_TYPE_HANDLE_APPLY:
				if(assistHandleApplyLayout!=null){
					assistHandleApplyLayout.refresh(type,jsonObject);
				}
				break;

			case MainService.TASK_TYPE_SEARCH_JXQ_ACCOUNT:
			case MainService.TASK_TYPE_APPLY_TO_JXQ:
				if(assistInviteToJXQLayout!=null){
					assistInviteToJXQLayout.refresh(type,jsonObject);
				}
				break;
		}
	}

}
