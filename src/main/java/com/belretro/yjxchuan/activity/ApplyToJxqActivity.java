/*
 * Collects an optional reason from the user and queues a request to join an elder's family circle
 * (家信圈) through MainService, then handles the reply. onCreate binds the views before reading the
 * launching Intent, whose "account" and "elderId" extras must both be present. Tapping submit
 * posts a Message carrying a Bundle of reason and elderId and shows the progress bar. refresh
 * routes the JSON reply for that task type to applyToJxq. On success or already-applied,
 * applyToJxq returns RESULT_OK with applyId and elderAccount to the caller; any other code goes to
 * defaultRefresh.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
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
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.Util;
import com.belretro.yjxchuan.utils.BelreTroError;

import java.io.File;

import org.json.JSONObject;

/**
 * 向亲人发送申请加入家信圈的请求
 */
public class ApplyToJxqActivity extends BaseActivity {
    /**
     * Tag passed to LogUtil.i when logging the WeChat message JSON.
     */
    private static final String TAG = "ApplyToJxqActivity";
    private ImageButton goBackBtn;
    private ProgressBar progressBar;
    private TextView elderAccountTextView;
    private EditText reasonEditText;
    private Button submitBtn;

    private String reason;
    private String elderAccount;
    private String elderId;
    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_to_jxq);
        // initView must run first, because initData writes the account into elderAccountTextView
        // and would hit a null view otherwise.
        initView();
        initData();
    }

    private void initView() {
        elderAccountTextView = (TextView) findViewById(R.id.activity_apply_to_jxq_account_textview);
        reasonEditText = (EditText) findViewById(R.id.activity_apply_to_jxq_reason_edittext);
        /** 发送按钮 */
        submitBtn = (Button) findViewById(R.id.activity_apply_to_jxq_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBtnOnClick();
            }
        });
        goBackBtn = (ImageButton) findViewById(R.id.activity_apply_to_jxq_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.activity_apply_to_jxq_progressBar);
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing Intent ends the screen before any extra is read.
        if (intent == null) {
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        elderAccount = intent.getStringExtra("account");
        elderId = intent.getStringExtra("elderId");
        // Both extras must be non-blank after trimming; otherwise a toast is shown and the
        // activity finishes, so submit can never send a blank elderId.
        if (StringUtils.isTrimedEmpty(elderId) || StringUtils.isTrimedEmpty(elderAccount)) {
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        elderAccountTextView.setText(elderAccount);
    }

    /**
     * 点击提交按钮
     */
    private void submitBtnOnClick() {
        // The reason is trimmed but not checked, so an empty reason is still queued.
        reason = reasonEditText.getText().toString().trim();
        Bundle bundle = new Bundle();
        bundle.putString("reason", reason);
        bundle.putString("elderId", elderId);
        // what tells refresh which task replied; obj carries the Bundle that holds the request
        // data.
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_APPLY_TO_JXQ;
        task.obj = bundle;
        task.arg1 = 5;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        // The bar stays visible until a reply reaches applyToJxq.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh(int type, JSONObject jsonObject) {
        // Only the join task type is handled; replies for any other type are ignored here.
        switch (type) {
            case MainService.TASK_TYPE_APPLY_TO_JXQ:
                applyToJxq(jsonObject);
                break;
        }
    }

    /**
     * 申请加入家信圈
     *
     * @param jsonObject
     */
    private void applyToJxq(JSONObject jsonObject) {
        // Hidden first so both the success path and the defaultRefresh path clear the spinner.
        progressBar.setVisibility(View.INVISIBLE);
        // A reply without errorCode counts as 0 and is treated as success.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
            // An already-applied reply is handled like success, so the caller still receives
            // RESULT_OK and whatever id the reply holds.
            case BelreTroError.CODE_ALREADY_APPLY:
                // The id is read from the "cordId" key; if it is absent, a null "applyId" extra is
                // returned.
                String applyId = jsonObject.optString("cordId", null);
                try {
                    Intent data = new Intent();
                    data.putExtra("applyId", applyId);
                    data.putExtra("elderAccount", elderAccount);
                    setResult(RESULT_OK, data);
                    this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Every other error code is left to defaultRefresh.
                defaultRefresh(errorCode, jsonObject);
        }
    }

    /**
     * 利用微信进行通知
     */
    private boolean wxApply(String applyId) throws Exception {
        // 构造json数据
        JSONObject wxMsgJsonObject = new JSONObject();
        wxMsgJsonObject.put("applyId", applyId);
        wxMsgJsonObject.put("wx_cmd", "apply_to_jxq");
        LogUtil.i(TAG, "ApplyToJoinJxqTask_onPostExecute", "JSON数据：" + wxMsgJsonObject.toString());

        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), ConstantValues.WX_APP_ID, true);
        }

        WXAppExtendObject appData = new WXAppExtendObject();
        appData.extInfo = wxMsgJsonObject.toString();
        // 发送数据准备
        WXMediaMessage msg = new WXMediaMessage();
        // 添加缩略图
        String myFacePath = FilePathUtils.getMyFacePath(AppContext.getId());
        if (StringUtils.isTrimedEmpty(myFacePath) || !new File(myFacePath).exists()) {
            // 如果图片不存在的话，就使用默认图标
            msg.setThumbImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        } else {
            appData.fileData = Util.readFromFile(myFacePath, 0, -1);
            msg.setThumbImage(Util.extractThumbNail(myFacePath, 120, 90, true));
        }
        // 标题
        msg.title = getString(R.string.join_jxq);
        // 描述
        msg.description = getString(R.string.activity_apply_to_jxq_descri, AppContext.getNickname(), elderAccount);

        msg.mediaObject = appData;
        // 发送数据
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // The millisecond timestamp is the transaction key; it is recorded in
        // AppContext.WXTransactions with the tag "apply_to_jxq_return" before the request is sent.
        req.transaction = String.valueOf(System.currentTimeMillis());
        AppContext.WXTransactions.put(req.transaction, "apply_to_jxq_return");
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return wxapi.sendReq(req);
    }
}
