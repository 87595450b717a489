/*
 * Confirms that a join request was sent, lets the user notify the elder through WeChat, and tells
 * the caller what to do next. initData reads applyId and elderAccount from the Intent. It then
 * labels otherBtn by whether AppContext holds any elders: with none, the button goes back with
 * result type TYPE_FINISH_APPLY; otherwise it reads "其他家信圈" and returns TYPE_OTHER_JXQ.
 * weixinNotice calls wxApply, which packs applyId into a WeChat app message sent to a chat
 * session, and shows a toast if the send is refused or throws.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 提示用户加入家信圈的申请已经发送，同时提供通过微信通知家人的方式
 */
public class ApplyToJxqSuccessActivity extends BaseActivity {

    private static final String TAG = ApplyToJxqSuccessActivity.class.getName();

    /**用来记录是哪个类型返回数据需要的*/
    public static final int TYPE_OTHER_JXQ=1;
    public static final int TYPE_FINISH_APPLY=2;


    /**
     * Taken from the launching Intent without a check, so it can be null.
     */
    private String applyId;

    private String elderAccount;

    private Button otherBtn;

    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_to_jxq_success);
        initView();
        initData();
    }

    private void initView() {
        otherBtn = (Button) findViewById(R.id.other_btn);
    }

    private void initData() {
        applyId = getIntent().getStringExtra("applyId");
        elderAccount = getIntent().getStringExtra("elderAccount");
        // A null list and an empty list both take the go-back branch.
        if (AppContext.getElders() == null || AppContext.getElders().size() <= 0) {
            otherBtn.setText(R.string.goback_with_space);
            otherBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data=new Intent();
                    data.putExtra("type",TYPE_FINISH_APPLY);
                    setResult(RESULT_OK,data);
                    finish();
                }
            });
        } else {
            otherBtn.setText("其他家信圈");
            otherBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data=new Intent();
                    data.putExtra("type",TYPE_OTHER_JXQ);
                    setResult(RESULT_OK,data);
                    finish();
                }
            });
        }
    }


    /**
     * Finishes without setResult, so the caller gets Android's default RESULT_CANCELED and no
     * "type" extra.
     */
    public void onClickBack(View view){
        this.finish();
    }

    /**
     * 发送微信通知
     * @param view
     */
    public void weixinNotice(View view){
        boolean result=false;
        try {
            // An exception leaves result false, so it gets the same toast as sendReq returning
            // false.
            result=wxApply(applyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!result){
            Toast.makeText(this,"请求微信失败",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 利用微信进行通知
     * @param applyId
     * @return 返回是否可以调用微信
     * @throws Exception
     */
    private boolean wxApply(String applyId) throws Exception{
        // 构造json数据
        JSONObject wxMsgJsonObject = new JSONObject();
        wxMsgJsonObject.put("applyId", applyId);
        // The JSON holds two keys: the request id and the command name that marks this message as
        // a join request.
        wxMsgJsonObject.put("wx_cmd", "apply_to_jxq");  // 加入家信圈
        LogUtil.i(TAG,"ApplyToJoinJxqTask_onPostExecute","JSON数据："+wxMsgJsonObject.toString());

        // The WeChat client is created on the first tap and reused on later taps.
        if(wxapi == null){
            wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), ConstantValues.WX_APP_ID,true);
        }

        WXAppExtendObject appData = new WXAppExtendObject();
        appData.extInfo = wxMsgJsonObject.toString();
        // 发送数据准备
        WXMediaMessage msg = new WXMediaMessage();
        // 添加缩略图
        String myFacePath = FilePathUtils.getMyFacePath(AppContext.getId());
        // A blank path or a missing file falls back to the launcher icon with no fileData.
        // Otherwise the avatar bytes are attached and a 120x90 thumbnail is cut from the same
        // file.
        if (StringUtils.isTrimedEmpty(myFacePath) || !new File(myFacePath).exists()) {
            // 如果图片不存在的话，就使用默认图标
            msg.setThumbImage(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher));
        } else {
            appData.fileData = Util.readFromFile(myFacePath, 0, -1);
            msg.setThumbImage(Util.extractThumbNail(myFacePath, 120, 90, true));
        }
        // 标题
        msg.title = getString(R.string.join_jxq);
        // 描述
        msg.description = getString(R.string.activity_apply_to_jxq_descri, AppContext.getNickname(),elderAccount);

        msg.mediaObject = appData;
        // 发送数据
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // The transaction string is the current time in milliseconds. It is recorded with the
        // "apply_to_jxq_return" tag in AppContext.WXTransactions before sending, keyed by that
        // same string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        AppContext.WXTransactions.put(req.transaction, "apply_to_jxq_return");
        // WXSceneSession sends the message to a chat chosen by the user, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Returns whether the WeChat SDK accepted the request.
        return wxapi.sendReq(req);
    }
}
