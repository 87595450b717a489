/*
 * Shows a pending request to join an elder's guardian circle and lets the user accept or reject
 * it. initData reads the apply id, description and applicant face path from the Bundle and queues
 * a fetch of the apply details through MainService. refresh routes each reply by task type: the
 * details reply fills the text views and stores elderId and applicantId, and the handle reply
 * shows a result toast. A button click queues the accept or reject task; on accept with a known
 * elderId, UploadFaceTask uploads the applicant's face file and then finishes the activity,
 * otherwise the activity finishes at once. elderId is set only by a successful details reply, so
 * accepting before it arrives skips the upload.
 */
package com.belretro.yjxchuan.wxapi.assist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.assist.AssistLayout;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加入监护圈申请Assistant
 * 
 * 
 */
public class AssistHandleApplyLayout extends AssistLayout {

	private TextView mainContentTextView;// 主要座位说明文字
	private TextView reasonTextView;// 申请人申请原因
	private Button agreeBtn;// 同意按钮
	private Button refuseBtn;// 拒绝按钮

	/** 申请人头像文件位置 */
	private String applyFacePath;
	/** 申请说明文字 */
	private String applyDescri;
	/** 申请Id */
	private String applyId;
	/** 老人的ID，用于同意申请的时候上传申请人头像 */
	private String elderId;
	/** 申请人ID，用于同意申请的时候上传申请人头像 */
	private String applicantId;

	public AssistHandleApplyLayout(Activity activity) {
		super(activity);
		mResourceId = R.layout.wxmsg_handle_apply;
	}

	@Override
	public void initView() {
		// Views are looked up only once the layout exists; both buttons go to handleApply,
		// differing only in the decision flag.
		if (mLayout != null) {
			mainContentTextView = (TextView) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_descri);
			reasonTextView = (TextView) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_reason_content);
			agreeBtn = (Button) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_agree);
			agreeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleApply(true);
				}
			});
			refuseBtn = (Button) mLayout.findViewById(R.id.wxmsg_apply_to_jxq_refuse);
			refuseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleApply(false);
				}
			});
		}
	}

	@Override
	public void initData(Bundle bundle) {
		applyFacePath = bundle.getString("applyToJxqFilePath");// 申请人头像，如果同意则更新该老人对应的申请人头像
		applyDescri = bundle.getString("apply_descri");
		applyId = bundle.getString("applyId");
		/** 从网络获取申请信息 */
		try {
			Bundle data = new Bundle();
			// The server names the apply record "cordId"; the same id is sent again when the
			// request is accepted or rejected.
			data.putString("cordId", applyId);
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_GET_APPLY_INFO;
			task.obj = data;
			task.arg1 = 5;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同意/拒绝申请，并在进行异步操作后退出当前Activity
	 * 
	 * @param isAgree
	 *            {@boolean true}:同意{@boolean false}:拒绝
	 */
	protected void handleApply(boolean isAgree) {
		// A blank applyId makes a click do nothing, and the activity stays open.
		if (!StringUtils.isTrimedEmpty(applyId)) {
			/** 同意/拒绝申请 */
			Bundle bundle = new Bundle();
			bundle.putString("isSuccess", isAgree ? "1" : "0");
			bundle.putString("cordId", applyId);
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_HANDLE_APPLY;
			task.obj = bundle;
			task.arg1 = 5;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			// The handle task is only queued here, so finishing or uploading does not wait for its
			// reply.
			if (isAgree && !StringUtils.isTrimedEmpty(elderId)) {// 只有同意以后才上传申请人头像
				UploadFaceTask uploadFaceTask = new UploadFaceTask();
				uploadFaceTask.init(mActivity, "正在上传申请人的头像...", false).execute(elderId, applicantId);
			} else {
				mActivity.finish();
			}
		}
	}

	/**
	 * Task types other than these two are ignored.
	 */
	public void refresh(int type, JSONObject jsonObject) {
		switch (type) {
		case MainService.TASK_TYPE_GET_APPLY_INFO:
			showApplyInfo(jsonObject);
			break;
		case MainService.TASK_TYPE_HANDLE_APPLY:
			handleApply(jsonObject);
			break;
		}
	}

	/**
	 * 同意/拒绝加入监护圈申请的回调函数处理方法
	 * 
	 * @param jsonObject
	 */
	private void handleApply(JSONObject jsonObject) {
		// A reply with no errorCode counts as success because the default is 0; any other code
		// goes to the activity's shared handler when it is a BaseActivity.
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:// 操作成功
			Toast.makeText(mActivity, "操作成功", Toast.LENGTH_LONG).show();
			break;
		default:
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).defaultRefresh(errorCode, jsonObject);
			}
			break;
		}
	}

	/**
	 * 申请的回调函数处理方法
	 * 
	 * @param jsonObject
	 */
	private void showApplyInfo(JSONObject jsonObject) {
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			String reason = jsonObject.optString("reason", null);
			// These ids are kept for the face upload that runs after an accept.
			elderId = jsonObject.optString("elderId", null);
			applicantId = jsonObject.optString("applicantId", null);
			mainContentTextView.setText(applyDescri);
			reasonTextView.setText(reason);
			break;
		default:
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).defaultRefresh(errorCode, jsonObject);
			}
			break;
		}
	}

	@Override
	public void onPause() {

	}

	/**
	 * Takes elderId and then applicantId as its parameters, finds that elder among the cached
	 * elders, and uploads the applicant's face through the storage API for the elder's platform
	 * and token.
	 */
	private class UploadFaceTask extends SimpleNetAsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String elderId = params[0];
			String applicantId = params[1];
			Elder elder = null;
			Iterator<Elder> iterator = AppContext.getElders().iterator();
			while (iterator.hasNext()) {
				Elder elderTmp = iterator.next();
				// The first elder with a matching id is used; with no match the task returns
				// false, and the activity still finishes in onPostExecute.
				if (elderTmp.getId().equals(elderId)) {
					elder = elderTmp;
					break;
				}
			}
			if (elder == null) {
				System.out.println("找不到Elder！");
				return false;
			}
			String netPath = FilePathUtils.getJuniorFacePathNet(elder.getId(), applicantId);
			IPcsApi api;
			try {
				api = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("source", applyFacePath);
				// The local face path from the Bundle is the source, and the remote path is
				// URL-encoded as UTF-8 before use as the target.
				paramsMap.put("target", URLEncoder.encode(netPath, "UTF-8"));
				System.out.println("localFile = " + applyFacePath + ", netPath = " + netPath);
				Map<String, Object> uploadFaceJson = api.uploadFile(paramsMap);
				// An err_code of 0 means success; any exception on the way also ends in false.
				int errorCode = (Integer) uploadFaceJson.get("err_code");
				if (errorCode == 0) {// 上传成功
					return true;
				} else {// 上传失败
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(context, "申请人头像上传成功！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "申请人头像上传失败！", Toast.LENGTH_SHORT).show();
			}
			// The activity finishes whether or not the upload succeeded.
			mActivity.finish();
		}

		@Override
		protected void onNetError() {
		}

		@Override
		protected void onError() {
		}
	}

}
