/*
 * Handles push callbacks. On binding, the channel and user ids are stored through Utils. Each
 * message is checked in turn: first against the stored test message, then for a new-message id,
 * and otherwise treated as an apply record. A msgId becomes a MainService task. Anything else is
 * saved as a YJXMessage and announced by broadcast. Type 3 records also raise a notification that
 * opens HandleApplyActivity.
 */
package com.belretro.yjxchuan.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.activity.HandleApplyActivity;
import com.belretro.yjxchuan.bean.TaskManager;
import com.belretro.yjxchuan.bean.YJXMessage;
import com.belretro.yjxchuan.dao.YJXMessageDao;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.thread.Login;
import com.belretro.yjxchuan.utils.ConstantValues;

import java.util.Date;

import org.json.JSONObject;

/**
 * 推送的接收者：绑定后保存通道id和用户id；推送的消息为推送测试的回传、加入家信圈的申请（type 3）、
 * 申请的结果（type 5 同意、6 拒绝）或长辈发来的新消息（msgId）。
 */
public class PushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, String userId, String channelId) {
		Utils.setChannel(context, channelId, userId);
	}

	@Override
	public void onMessage(Context context, String message) {
		//推送测试的消息已收到
		if (message.equals(Utils.getPushMsg(context))) {
			// Sets status 2 and stores the same message again, then stops, so the test payload is
			// never parsed as JSON.
			Utils.setStatusInit(context, 2, message);
			return;
		}
		try {
			JSONObject json = new JSONObject(message);
			String msgId = json.optString(ConstantValues.KEY_MSGID, null);
			if (msgId != null) {
				//获取这条新消息
				Bundle bundle = new Bundle();
				bundle.putString(ConstantValues.KEY_MSGID, msgId);
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD,
						TaskManager.makeTask(MainService.TASK_TYPE_NEW_MSG, bundle, 5));
				return;
			}
			String applyId = json.optString("cordId", null);
			String nickname = json.optString("applicantNickname", null);
			String account = json.optString("account", null);
			YJXMessage ym = new YJXMessage();
			ym.setMessageId(applyId);
			ym.setToId(AppContext.getId());
			ym.setType(json.optInt("type"));
			// result falls back to 0 when absent. type also falls back to 0 through optInt.
			ym.setResult(json.optInt("result", 0));
			ym.setDate(new Date().getTime());
			ym.setNickname(nickname);
			ym.setJxqAccount(account);
			ym.setReason(json.optString("reason", null));
			YJXMessageDao ymDao = new YJXMessageDao(context);
			ymDao.create(ym);//记录至数据库
			// The DAO is released right after the single insert. The broadcast is sent after it,
			// so listeners find the row already stored.
			ymDao.release();
			context.sendBroadcast(new Intent("com.belretro.yjxchuan.ACTION_RECEIVE_MESSAGE"));
			if (ym.getType() == 3) {
				//弹出Notification进行通知
				int notificationId = applyId.hashCode();
				Intent intentTmp = new Intent(context, HandleApplyActivity.class);
				intentTmp.putExtra("applyId", applyId);
				intentTmp.putExtra("id", notificationId);
				// Needed because the receiver's Context is not an Activity.
				intentTmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Login.notifyApply(context, notificationId, intentTmp, nickname, account);
			}
		} catch (Exception e) {
			// A parse or storage failure is logged and the message is dropped.
			e.printStackTrace();
		}
	}
}
