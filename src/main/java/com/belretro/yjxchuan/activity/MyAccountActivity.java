/*
 * Shows the signed-in user's account screen and lets them bind or unbind an email address, a QQ
 * account and a Sina Weibo account. Bind and unbind requests are packed into Message tasks for
 * MainService.handleTask. Their JSON replies come back through refresh, which updates the shared
 * state in AppContext and redraws the panels with resetEmail or resetThirdPart. QQ and Weibo
 * sign-in first run through their SDKs or WeiboOauthActivity, and those callbacks queue the bind
 * task, so onActivityResult must forward results to SsoHandler and Tencent. The progress bar
 * doubles as a busy flag: most click handlers do nothing while it is shown, and the reply and
 * failure paths hide it again.
 */
package com.belretro.yjxchuan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.ThirdPart;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.ConstantValues;

import net.sourceforge.simcpux.uikit.MMAlert;

import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity {
    protected static final String TAG = "MyAccountActivity";

    /**
     * Request code for WeiboOauthActivity, the web bind used when the Weibo app is not installed;
     * onActivityResult parses that activity's "data" extra itself instead of going through
     * AuthListener.
     */
    private static final int REQUEST_CODE_OAUTH_WEIBO = 1;
    /**
     * Request code given to SsoHandler.authorize; onActivityResult hands results with this code
     * back to mSsoHandler, which then invokes AuthListener.
     */
    private static final int REQUEST_CODE_WEIBO_SSO = 2;


    private ProgressBar progressBar;
    private TextView tv_account;
    private TextView tv_account_text;
    private TextView tv_third_part_account;
    private LinearLayout layout_bind_email;
    private LinearLayout layout_unbind_email;
    private TextView tv_email;
    private EditText et_email;
    private Button btn_send_auth_code;
    private Button btn_unbind_email;

    private LinearLayout layout_bind_qq;
    private LinearLayout layout_unbind_qq;
    private TextView tv_qq;
    private TextView tv_qq_name;
    private Button btn_unbind_qq;

    private LinearLayout layout_bind_sina_weibo;
    private LinearLayout layout_unbind_sina_weibo;
    private TextView tv_sina_weibo;
    private TextView tv_sina_weibo_name;
    private Button btn_unbind_sina_weibo;

    /**
     * mWeiboAuth and weiboShareAPI are built once in initThirdPartAPI, while mSsoHandler is
     * recreated on each SSO bind and kept so onActivityResult can reach it.
     */
    private WeiboAuth mWeiboAuth;
    private SsoHandler mSsoHandler;
    private IWeiboShareAPI weiboShareAPI;
    /**
     * Registered in initData and unregistered in onDestroy; the field is nulled afterwards so the
     * receiver is unregistered at most once.
     */
    private BindEmailSuccessReceiver receiver;
    /**
     * Type of the most recently confirmed unbind (1 Weibo, 2 QQ, 3 email); refresh reads this
     * field, not the reply, to decide which account to drop.
     */
    private int unbindType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        tv_account = (TextView)findViewById(R.id.tv_account);
        tv_account_text = (TextView)findViewById(R.id.tv_account_text);
        tv_third_part_account = (TextView)findViewById(R.id.tv_third_part_account);
        layout_bind_email = (LinearLayout)findViewById(R.id.layout_bind_email);
        layout_unbind_email = (LinearLayout)findViewById(R.id.layout_unbind_email);
        tv_email = (TextView)findViewById(R.id.tv_email);
        et_email = (EditText)findViewById(R.id.et_email);
        btn_send_auth_code = (Button)findViewById(R.id.btn_send_auth_code);
        btn_unbind_email = (Button)findViewById(R.id.btn_unbind_email);

        layout_bind_qq = (LinearLayout)findViewById(R.id.layout_bind_qq);
        layout_unbind_qq = (LinearLayout)findViewById(R.id.layout_unbind_qq);
        tv_qq = (TextView)findViewById(R.id.tv_qq);
        tv_qq_name = (TextView)findViewById(R.id.tv_qq_name);
        btn_unbind_qq = (Button)findViewById(R.id.btn_unbind_qq);

        layout_bind_sina_weibo = (LinearLayout)findViewById(R.id.layout_bind_sina_weibo);
        layout_unbind_sina_weibo = (LinearLayout)findViewById(R.id.layout_unbind_sina_weibo);
        tv_sina_weibo = (TextView)findViewById(R.id.tv_sina_weibo);
        tv_sina_weibo_name = (TextView)findViewById(R.id.tv_sina_weibo_name);
        btn_unbind_sina_weibo = (Button)findViewById(R.id.btn_unbind_sina_weibo);
    }

    private void initThirdPartAPI() {
        // 微博
        String weiboAuthAppKey = "YOUR_WEIBO_APP_KEY";
        // The redirect URL built here is the same one passed as redirect_uri to WeiboOauthActivity
        // in onClickBindSinaWeibo.
        mWeiboAuth = new WeiboAuth(this, weiboAuthAppKey,
                URLs.get(this, ""), null);
        // The share API is used only to ask whether the Weibo app is installed, which selects SSO
        // or the web bind.
        weiboShareAPI = WeiboShareSDK.createWeiboAPI(
                this, weiboAuthAppKey);
    }

    private void initData() {
        // The resource string and the username are joined with no separator, so any spacing must
        // come from the resource.
        tv_account.setText(getString(R.string.activity_person_info_account_text)+AppContext.getUsername());
        tv_account_text.getPaint().setFakeBoldText(true);
        tv_third_part_account.getPaint().setFakeBoldText(true);
        tv_qq.getPaint().setFakeBoldText(true);
        tv_sina_weibo.getPaint().setFakeBoldText(true);
        btn_send_auth_code.getPaint().setFakeBoldText(true);
        btn_unbind_email.getPaint().setFakeBoldText(true);
        btn_unbind_qq.getPaint().setFakeBoldText(true);
        btn_unbind_sina_weibo.getPaint().setFakeBoldText(true);
        // The SDK objects are created before the panels are drawn from AppContext, and the
        // receiver is registered last.
        initThirdPartAPI();
        resetEmail();
        resetThirdPart();

        receiver = new BindEmailSuccessReceiver();
        // This action string must match the one checked in BindEmailSuccessReceiver.onReceive, or
        // resetEmail is never re-run.
        registerReceiver(receiver, new IntentFilter("com.belretro.yjxchuan.ACTION_BIND_EMAIL_SUCCESS"));
    }

    /**
     * An empty address or an isVerified value of -1 or 0 shows the bind form with the stored
     * address pre-filled; isVerified values other than -1, 0, 1 and 2 leave the views unchanged.
     */
    private void resetEmail() {
        if(StringUtils.isEmpty(AppContext.getMailAddress()) || AppContext.getIsVerified() == -1 || AppContext.getIsVerified() == 0) {
            // 未绑定邮箱
            layout_bind_email.setVisibility(View.VISIBLE);
            layout_unbind_email.setVisibility(View.GONE);
            tv_email.setText("");
            et_email.setText(AppContext.getMailAddress());
        } else if(AppContext.getIsVerified() == 1) {
            // isVerified 1 with an address shows the bound panel with that address and clears the
            // input.
            layout_bind_email.setVisibility(View.GONE);
            layout_unbind_email.setVisibility(View.VISIBLE);
            tv_email.setText(AppContext.getMailAddress());
            et_email.setText("");
        } else if(AppContext.getIsVerified() == 2) {
            // refresh writes 2 after a successful email unbind, so the bind form returns with the
            // old address ready to resend.
            layout_bind_email.setVisibility(View.VISIBLE);
            layout_unbind_email.setVisibility(View.GONE);
            tv_email.setText("");
            et_email.setText(AppContext.getMailAddress());
        }
    }

    private void resetThirdPart() {
        // Everything starts in the unbound state so an entry removed from
        // AppContext.getThirdParts() falls back to its bind layout on the next redraw.
        layout_bind_sina_weibo.setVisibility(View.VISIBLE);
        layout_unbind_sina_weibo.setVisibility(View.GONE);
        layout_bind_qq.setVisibility(View.VISIBLE);
        layout_unbind_qq.setVisibility(View.GONE);
        tv_sina_weibo_name.setText("");
        tv_qq_name.setText("");

        if(AppContext.getThirdParts() != null && AppContext.getThirdParts().size() > 0) {
            for(ThirdPart part : AppContext.getThirdParts()) {
                // oauthType 1 is Weibo and 2 is QQ, and other values are skipped; with two entries
                // of one type, the later entry's nickname wins.
                if(part.getOauthType() == 1) {
                    layout_bind_sina_weibo.setVisibility(View.GONE);
                    layout_unbind_sina_weibo.setVisibility(View.VISIBLE);
                    tv_sina_weibo_name.setText(part.getNickname());
                } else if(part.getOauthType() == 2) {
                    layout_bind_qq.setVisibility(View.GONE);
                    layout_unbind_qq.setVisibility(View.VISIBLE);
                    tv_qq_name.setText(part.getNickname());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickChangePwd(View view) {
        // Reads the login details saved in LoginUserInfo preferences; loginType is -1 when nothing
        // was stored.
        SharedPreferences sp = LoginUserInfo.getPreferences(getApplicationContext());
        String account = sp.getString("username", null);
        int loginType = sp.getInt("loginType", -1);
        Intent intent = new Intent(this,ChangePswATRActivity.class);
        intent.putExtra("account",account);
        // Only loginType 1 hides the old-password field, so a missing value (-1) still asks for
        // it.
        intent.putExtra("showOldPwd", loginType != 1);
        startActivity(intent);
    }

    public void onClickSendAuthCode(View view) {
        // Busy guard: while a request is pending, further clicks are ignored.
        if(!progressBar.isShown()) {
            String mailAdd=et_email.getText().toString();
            // Only the exact empty string is caught here; whitespace-only input falls through to
            // the pattern, which rejects it.
            if(mailAdd.equals("")) {
                Toast.makeText(this, R.string.toast_input_email, Toast.LENGTH_SHORT).show();
                return;
            }
            // 验证邮箱
            String strPattern="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            if(!mailAdd.matches(strPattern)){
                Toast.makeText(this, R.string.toast_email_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            if(!progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Bundle data = new Bundle();
            data.putString("mailAdd",mailAdd);
            Message task = Message.obtain();
            // The reply is handled under TASK_TYPE_BIND_MAIL in refresh, which only shows a toast;
            // the layout changes later, when BindEmailSuccessReceiver fires.
            task.what = MainService.TASK_TYPE_BIND_MAIL;
            task.obj = data;
            task.arg1 = 5;
            MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        }
    }

    public void onClickUnbindEmail(View view) {
        // 3 selects the email confirmation text and, after success, the isVerified branch in
        // refresh.
        unbind(3);
    }

    // 绑定qq
    Tencent mTencent = null;
    public void onClickBindQq(View view) {
        if(!progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
            // The app id comes from AppConfig preferences and falls back to the default when it is
            // missing or only whitespace.
            String appId = AppConfig.getPreferences(getApplicationContext()).getString(ConstantValues.KEY_QQAPPID, null);
            if(StringUtils.isTrimedEmpty(appId)) {
                appId = ConstantValues.DEFAULT_QQ_APP_ID;
            }
            // A fresh instance is made on each click and kept in mTencent so onActivityResult can
            // pass the login result to it.
            mTencent = Tencent.createInstance(appId, getApplicationContext());
            // An already valid session is logged out first, then logged in again for the bind.
            if (!mTencent.isSessionValid()) {
                LogUtil.d(TAG, "qqConnectLayoutOnClick", "! mTencent.isSessionValid()");
                IUiListener listener = new BaseUiListener();
                // The progress bar stays visible until BaseUiListener either queues the bind task
                // or hides it on failure, cancel or error.
                mTencent.login(this, ConstantValues.QQ_SCOPE, listener);
            } else {
                LogUtil.d(TAG, "qqConnectLayoutOnClick", "mTencent.isSessionValid()");
                mTencent.logout(this);
                mTencent.login(this, ConstantValues.QQ_SCOPE, new BaseUiListener());
            }
        }
    }

    public void onClickUnbindQq(View view) {
        unbind(2);
    }

    // 绑定微博
    public void onClickBindSinaWeibo(View view) {
        if(!progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
            // The installed app allows SSO under REQUEST_CODE_WEIBO_SSO; otherwise the web flow
            // runs under REQUEST_CODE_OAUTH_WEIBO.
            if(weiboShareAPI.isWeiboAppInstalled()) {
                mSsoHandler = new SsoHandler(MyAccountActivity.this, mWeiboAuth);
                mSsoHandler.authorize(REQUEST_CODE_WEIBO_SSO, new AuthListener(), "com.belretro.yjxchuan");
            } else {
                Intent intent = new Intent(this, WeiboOauthActivity.class);
                // AppContext.getId() is appended as the state query value of the bind URL.
                intent.putExtra("url", URLs.toBindWeibo(this)+"?state="+AppContext.getId());
                intent.putExtra("redirect_uri", URLs.get(this, ""));
                startActivityForResult(intent, REQUEST_CODE_OAUTH_WEIBO);
            }
        }
    }
    public void onClickUnbindSinaWeibo(View view) {
        unbind(1);
    }


    /**
     * Type 1 picks the Weibo message, 2 the QQ message, and any other value the email message.
     * Nothing is queued until the user confirms; the negative action is null, and
     * setCanceledOnTouchOutside(false) stops outside touches from dismissing the dialog.
     */
    private void unbind(int type) {
        if(!progressBar.isShown()) {
            int msgId;
            if(type == 1) {
                msgId = R.string.alert_unbind_sina_weibo_msg;
            } else if(type == 2){
                msgId = R.string.alert_unbind_qq_msg;
            } else {
                msgId = R.string.alert_unbind_email_msg;
            }

            MMAlert.showAlert(MyAccountActivity.this, msgId, R.string.warm_prompt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!progressBar.isShown()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    Bundle data = new Bundle();
                    // This is stored before queuing so the reply handled in refresh is matched
                    // against the type just confirmed.
                    unbindType = type;
                    data.putInt("type",type);
                    Message task = Message.obtain();
                    task.what = MainService.TASK_TYPE_UNBIND;
                    task.obj = data;
                    task.arg1 = 5;
                    MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
                }
            }, null).setCanceledOnTouchOutside(false);
        }
    }

    // 数据返回显示
    @Override
    public void refresh(int type, JSONObject data) {
        // Runs for every reply type, including ones the switch ignores.
        if(progressBar.isShown()) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        int errorCode = 0;
        switch (type) {
            case MainService.TASK_TYPE_BIND_MAIL:
                 // A reply without errorCode counts as success (0).
                 errorCode = data.optInt("errorCode", 0);
                switch (errorCode) {
                    case 0:
                        Toast.makeText(this, R.string.toast_bind_email_send_auth_code_success, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        String errorMsg = data.optString("errorMsg", "");
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case MainService.TASK_TYPE_BIND_SINA_WEIBO:
                 errorCode = data.optInt("errorCode", 0);
                switch (errorCode) {
                    case 0:
                        String nickname = data.optString("nickname","");
                        // A successful bind appends a new entry for Weibo (type 1), and
                        // resetThirdPart redraws from the updated list.
                        ThirdPart part = new ThirdPart();
                        part.setNickname(nickname);
                        part.setOauthType(1);
                        AppContext.getThirdParts().add(part);
                        resetThirdPart();
                        break;
                    default:
                        String errorMsg = data.optString("errorMsg", "");
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case MainService.TASK_TYPE_BIND_QQ:
                errorCode = data.optInt("errorCode", 0);
                switch (errorCode) {
                    case 0:
                        String nickname = data.optString("nickname","");
                        // Same as the Weibo branch, with type 2 for QQ.
                        ThirdPart part = new ThirdPart();
                        part.setNickname(nickname);
                        part.setOauthType(2);
                        AppContext.getThirdParts().add(part);
                        resetThirdPart();
                        break;
                    default:
                        String errorMsg = data.optString("errorMsg", "");
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case MainService.TASK_TYPE_UNBIND:
                errorCode = data.optInt("errorCode", 0);
                switch (errorCode) {
                    case 0:
                        if(unbindType == 3) {
                            // Sets isVerified to 2 and saves it to LoginUserInfo preferences so
                            // later reads of the preferences see the unbound email; resetEmail
                            // then shows the bind form.
                            AppContext.setIsVerified(2);
                            LoginUserInfo.getPreferences(getApplicationContext()).edit().putInt("isVerified", AppContext.getIsVerified()).commit();
                            resetEmail();
                        } else {
                            // oauthType and the unbind type share the codes 1 and 2, so plain
                            // equality finds the entry. Only the first match is removed, and the
                            // break right after remove ends the loop before the iterator is
                            // touched again.
                            for(ThirdPart part : AppContext.getThirdParts()) {
                                if(part.getOauthType() == unbindType) {
                                    AppContext.getThirdParts().remove(part);
                                    break;
                                }
                            }
                            resetThirdPart();
                        }
                        break;
                    default:
                        String errorMsg = data.optString("errorMsg", "");
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = "+resultCode+", data = "+data);
        // Hidden for every request code, whatever the result.
        progressBar.setVisibility(View.INVISIBLE);
        JSONObject dataObject = null;
        String dataStr = null;
        int errorCode = 0;
        String errorMsg = "";
        switch (requestCode) {
            case REQUEST_CODE_OAUTH_WEIBO:
                if(data != null) {
                    try {
                     dataStr = data.getStringExtra("data");
                        // the result may carry a password, so only its length is logged
                        LogUtil.d(TAG, "onActivityResult", "dataStr length = "+(dataStr == null ? 0 : dataStr.length()));
                        // If the extra is absent or is not valid JSON, this throws and the catch
                        // below drops the result without updating the UI.
                        dataObject = new JSONObject(dataStr);
                     errorCode = dataObject.optInt("errorCode",0);
                        switch (errorCode) {
                            case 0:
                                // username is only checked and logged; of the parsed fields, only
                                // nickname reaches the stored ThirdPart.
                                int username = dataObject.optInt("username", -1);
                                if(username == -1) {
                                    LogUtil.e(TAG, "WeiboOauth.doInBackground", "获取不了用户名");
                                }
                                String password = dataObject.optString("password", null);
                                String nickname = dataObject.optString("nickname", null);
                                String faceLargeUrl = dataObject.optString("faceLargeUrl", null);
                                String faceUrl = dataObject.optString("faceUrl", null);
                                ThirdPart part = new ThirdPart();
                                part.setNickname(nickname);
                                part.setOauthType(1);
                                AppContext.getThirdParts().add(part);
                                resetThirdPart();
                                break;
                            default:
                                errorMsg = dataObject.optString("errorMsg", "");
                                Toast.makeText(MyAccountActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            case REQUEST_CODE_WEIBO_SSO:
                if (mSsoHandler != null) {
                    // AuthListener is invoked from inside this call.
                    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }


        // Runs after the switch for every request code, so QQ login results reach BaseUiListener
        // through the Tencent instance.
        if(mTencent != null) {
            if(mTencent.onActivityResult(requestCode, resultCode, data)){
                return;
            }
        }
    }

    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            // A valid token queues the bind with the token, uid and getExpiresTime; refresh later
            // hides the progress bar.
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (mAccessToken.isSessionValid()) {
                String accessToken = mAccessToken.getToken();
                String openId = mAccessToken.getUid();
                long expiresIn = mAccessToken.getExpiresTime();
                Bundle data = new Bundle();
                data.putString("accessToken", accessToken);
                data.putString("openId", openId);
                data.putLong("expiresIn", expiresIn);
                Message task = Message.obtain();
                task.what = MainService.TASK_TYPE_BIND_SINA_WEIBO;
                task.obj = data;
                task.arg1 = 5;
                MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);

            } else {
                // For an invalid token, the toast appends the "code" value from the bundle when
                // one is present.
                String code = bundle.getString("code");
                String message = "授权失败，";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(MyAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                if(progressBar.isShown()) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onCancel() {
                // Cancel and exception both clear the busy flag so the bind buttons work again.
                progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(MyAccountActivity.this,
                    "授权取消", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
             progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(MyAccountActivity.this,
                    "授权异常 : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public class BindEmailSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the email state from AppContext and redraws the email panel.
            if(intent.getAction().equals("com.belretro.yjxchuan.ACTION_BIND_EMAIL_SUCCESS")) {
                resetEmail();
            }
        }
    }


    // qq第三方登陆
    private class BaseUiListener implements IUiListener{
        @Override
        public void onComplete(JSONObject jsonObject) {
            // Missing keys become null, which counts as blank in the check below and is reported
            // as a failed authorization.
            String openId = jsonObject.optString("openid", null);
            String accessToken = jsonObject.optString("access_token", null);
            String expiresIn = jsonObject.optString("expires_in", null);
            // the response holds the access token, so only the open id is logged
            LogUtil.i(TAG, "mTencent.login_onComplete", "openId = " + openId);
            if(StringUtils.isTrimedEmpty(openId)||StringUtils.isTrimedEmpty(accessToken)||StringUtils.isTrimedEmpty(expiresIn)) {
                LogUtil.e(TAG, "onComplete", "授权失败");
                Toast.makeText(MyAccountActivity.this, R.string.third_part_oauth_failed, Toast.LENGTH_SHORT).show();
                if(progressBar.isShown()) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                Bundle data = new Bundle();
                data.putString("accessToken", accessToken);
                data.putString("openId", openId);
                // expires_in is already known to be non-blank here; Long.valueOf throws
                // NumberFormatException if it is not a decimal number.
                if(!StringUtils.isEmpty(expiresIn)) {
                    data.putLong("expiresIn", Long.valueOf(expiresIn));
                }
                Message task= Message.obtain();
                task.what = MainService.TASK_TYPE_BIND_QQ;
                task.obj = data;
                task.arg1 = 5;
                MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
            }
        }

        @Override
        public void onCancel() {
            // Cancel and error only hide the bar and log; no toast is shown.
            progressBar.setVisibility(View.INVISIBLE);
            LogUtil.i(TAG, "mTencent.login_onCancel", "onCancel");
        }

        @Override
        public void onError(UiError uiError) {
            progressBar.setVisibility(View.INVISIBLE);
            LogUtil.i(TAG, "onError", "code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }
    }

}
