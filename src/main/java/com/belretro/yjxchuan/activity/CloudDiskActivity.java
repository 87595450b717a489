/*
 * Shows one elder's cloud-disk binding state and storage quota, and lets the user start or redo a
 * personal cloud-disk authorization. The Elder arrives in the "elder" intent extra and drives
 * which layout is visible. Quota and authorization-URL requests are queued as MainService tasks,
 * and their JSON results come back through refresh(), keyed by the same task-type constants. An
 * authorization URL opens BaiduOauthActivity for a result. onActivityResult then updates the
 * Elder, swaps it into AppContext's elder list and redraws the layouts. goBack hands the possibly
 * updated Elder back to the caller as RESULT_OK.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.service.MainService;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 网盘页面
 */

public class CloudDiskActivity extends BaseActivity {
    private static final String TAG = "CloudDiskActivity";

    /**
     * Bytes per gigabyte (2^30 = 1073741824). The product is computed in int and still fits,
     * because 2^30 is below Integer.MAX_VALUE.
     */
    private static final long _1G = 1024 * 1024 * 1024;

    /**
     * Tapping this row starts authorization, the same as oauthAgainBtn.
     */
    private RelativeLayout cloudDiskLayout; // 百度网盘布局
    private ProgressBar progressBar;
    private TextView cloudDiskInfo;

    // 已绑定百度个人云盘视图
    private RelativeLayout bindCloudDiskLayout;
    /**
     * Visible only when the elder's platform is Platform.BAIDU, showing the logo and the bound
     * account name. bindCloudDiskLayout is visible only for Platform.BIG_CLOUD_DISK, and both are
     * hidden for any other platform.
     */
    private RelativeLayout alreadyBindLayout;
    private ImageView pcsLogImageView;
    private Button oauthAgainBtn;
    private TextView usernameTextView;

    /**
     * Set once in initData from the launching intent and mutated by onActivityResult. goBack
     * returns this same object, so the caller sees the new token and platform.
     */
    private Elder elder;

    /**
     * Request code passed to startActivityForResult for BaiduOauthActivity and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_BAIDU_OAUTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clouddisk);

        initView();
        initData();
    }

    private void initView(){
        progressBar = (ProgressBar) this.findViewById(R.id.activity_clouddisk_progressBar);
        cloudDiskInfo = (TextView) this.findViewById(R.id.activity_clouddisk_myclouddiskinfo);
        cloudDiskLayout = (RelativeLayout) this.findViewById(R.id.activity_clouddisk_bind_baidu);
        cloudDiskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduOauth();
            }
        });

        bindCloudDiskLayout = (RelativeLayout) this.findViewById(R.id.activity_clouddisk_bind_rl);
        alreadyBindLayout = (RelativeLayout) this.findViewById(R.id.activity_clouddisk_already_bind_rl);
        oauthAgainBtn = (Button) this.findViewById(R.id.activity_clouddisk_oauth_again_btn);
        oauthAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baiduOauth();
            }
        });
        pcsLogImageView = (ImageView) this.findViewById(R.id.activity_clouddisk_already_bind_logo);
        usernameTextView = (TextView) this.findViewById(R.id.activity_clouddisk_already_bind_username);
    }

    /**
     * A missing intent or a missing "elder" extra shows a toast and finishes the activity, so
     * every later method can assume elder is non-null.
     */
    private void initData(){
        Intent intent = getIntent();
        if(intent == null){
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
            this.finish();
        }else{
            elder = (Elder) intent.getSerializableExtra("elder");
            if(elder == null){
                Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
                this.finish();
            }else{
                // The same three-way platform check is repeated after authorization in
                // onActivityResult, so a change to one must be mirrored in the other.
                if(elder.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK.getValue()){
                    bindCloudDiskLayout.setVisibility(View.VISIBLE);
                    alreadyBindLayout.setVisibility(View.INVISIBLE);
                }else if(elder.getPlatform() == PcsApiFactory.Platform.BAIDU.getValue()){
                    bindCloudDiskLayout.setVisibility(View.INVISIBLE);
                    alreadyBindLayout.setVisibility(View.VISIBLE);
                    pcsLogImageView.setImageResource(R.drawable.baidu_logo);
                    usernameTextView.setText(elder.getPcsName());
                }else{
                    bindCloudDiskLayout.setVisibility(View.INVISIBLE);
                    alreadyBindLayout.setVisibility(View.INVISIBLE);
                }

                // The quota task is queued only when a network is connected. Offline, only a toast
                // is shown and the progress bar and text keep their layout defaults.
                boolean isNetAvailiable = ActivityUtils.isNetworkConnected(this);
                if(isNetAvailiable){
                    // 获取个人网盘容量等信息
                    Message task = Message.obtain();
                    task.what = MainService.TASK_TYPE_GET_QUOTA_INFO;
                    // The task carries the whole Elder, whereas the authorization task below
                    // carries only the elder id in a Bundle.
                    task.obj = elder;
                    task.arg1 = 5;
                    MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
                }else{
                    Toast.makeText(CloudDiskActivity.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyDown", "keyCode = " + keyCode + ", repeatCount = " + event.getRepeatCount());
        // Only the first BACK event triggers goBack, so auto-repeats from a held key do not call
        // finish repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
        }

        // Returns true for every key code, so no key press reaches the base implementation,
        // including non-BACK keys.
        return true;
    }

    /** 返回按钮点击事件 */
    public void onClickBack(View view) {
        goBack();
    }

    /**
     * 返回操作
     */
    protected void goBack(){
        // Both the BACK key and the back button end here, so the caller always gets RESULT_OK with
        // the elder, whether or not authorization happened.
        Intent intent = new Intent();
        intent.putExtra("elder", elder);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /** 百度个人网盘授权 */
    private void baiduOauth(){
        // Offline, the click is answered with a toast and no task is queued.
        if(!ActivityUtils.isNetworkConnected(CloudDiskActivity.this)){
            Toast.makeText(CloudDiskActivity.this, "请连接网络后再进行百度云盘授权", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the elder id is sent. The reply comes back through refresh() as
        // TASK_TYPE_BAIDU_OAUTH and is handled by refreshBaiduOauth.
        Bundle bundle = new Bundle();
        bundle.putString("elderId", elder.getId());
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_BAIDU_OAUTH;
        task.obj = bundle;
        task.arg1 = 5;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_BAIDU_OAUTH: // 百度网盘授权返回
                // A null intent, for example when the authorization screen is left without setting
                // data, is silently ignored.
                if(data != null) {
                    try {
                        // The result is a JSON string in the "data" extra. Any failure, such as a
                        // missing extra or malformed JSON, lands in the catch below and is only
                        // printed.
                        String json = data.getStringExtra("data");
                        JSONObject jsonObject = new JSONObject(json);
                        // An absent errorCode counts as success (default 0).
                        int errorCode = jsonObject.optInt("errorCode", 0);
                        if (errorCode == 0) {
                            Toast.makeText(CloudDiskActivity.this, "绑定百度个人云盘成功！", Toast.LENGTH_LONG).show();
                            // If the reply omits platform, it falls back to BIG_CLOUD_DISK, which
                            // shows the bind layout again rather than the bound one.
                            int platform = jsonObject.optInt("platform", PcsApiFactory.Platform.BIG_CLOUD_DISK.getValue());
                            String accessToken = jsonObject.optString("accessToken", null);
                            String pcsName = jsonObject.optString("pcsName", null);
                            elder.setPlatform(platform);
                            elder.setAccessToken(accessToken);
                            Locale locale = Locale.getDefault();
                            // A blank name, or the literal text "null" in any letter case, is
                            // replaced by a placeholder so the bound view never shows an empty or
                            // "null" user name.
                            if(StringUtils.isTrimedEmpty(pcsName) || "null".equals(pcsName.toLowerCase(locale))){
                                pcsName = "未知用户名";
                            }
                            // The cursor is reset together with the new token, presumably because
                            // a previous cursor does not apply to the newly bound account.
                            elder.setCursor(null);
                            elder.setPcsName(pcsName);

                            // 更新UI
                            if(elder.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK.getValue()){
                                bindCloudDiskLayout.setVisibility(View.VISIBLE);
                                alreadyBindLayout.setVisibility(View.INVISIBLE);
                            }else if(elder.getPlatform() == PcsApiFactory.Platform.BAIDU.getValue()){
                                bindCloudDiskLayout.setVisibility(View.INVISIBLE);
                                alreadyBindLayout.setVisibility(View.VISIBLE);
                                pcsLogImageView.setImageResource(R.drawable.baidu_logo);
                                usernameTextView.setText(elder.getPcsName());
                            }else{
                                bindCloudDiskLayout.setVisibility(View.INVISIBLE);
                                alreadyBindLayout.setVisibility(View.INVISIBLE);
                            }

                            // Each entry in the shared elder list whose id matches is replaced by
                            // this instance, so other screens reading AppContext see the new token
                            // and platform. The loop does not break, so duplicate ids are all
                            // replaced. The local variable shadows the field, which is why the
                            // field is written as this.elder.
                            for(int i = 0; i < AppContext.getElders().size(); i++){
                                Elder elder = AppContext.getElders().get(i);
                                if(elder.getId().equals(this.elder.getId())){
                                    AppContext.getElders().set(i, this.elder);
                                }
                            }
                        } else {
                            // On a non-zero errorCode the server's message is shown, or a generic
                            // text if errorMsg is absent.
                            String errorMsg = jsonObject.optString("errorMsg", "未知错误");
                            Toast.makeText(CloudDiskActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void refresh(int action, JSONObject jsonObject) {
        super.refresh(action, jsonObject);

        switch (action){
            case MainService.TASK_TYPE_BAIDU_OAUTH: // 百度个人网盘授权
                refreshBaiduOauth(jsonObject);
                break;
            case MainService.TASK_TYPE_GET_QUOTA_INFO: // 百度个人云盘配额
                refreshQuotaInfo(jsonObject);
                break;
        }
    }

    /**
     * 刷新百度网盘配额及使用信息
     * @param jsonObject
     */
    private void refreshQuotaInfo(JSONObject jsonObject){
        // A null object, a non-zero err_code or out-of-range numbers all drop to the toast at the
        // end. The early return is the only way to skip it.
        if(jsonObject != null){
            int errorCode = jsonObject.optInt("err_code", 0);
            if(errorCode == 0){
                long total = jsonObject.optLong("quota", 0);
                long used = jsonObject.optLong("used", 0);
                LogUtil.i(TAG, "refreshQuotaInfo", "total = " + total + ", used = " + used);
                // total must be positive (which also rules out division by zero), and used must
                // lie in 0..total, so the percentage stays between 0 and 100.
                if(total > 0
                        && used >= 0 && used <= total) {
                    double totalG = (1.0 * total) / _1G;
                    double usedG = (1.0 * used) / _1G;
                    // The percentage is rounded half up by adding 0.5 before truncation. For
                    // example, total 2147483648 and used 536870912 give 25.0 + 0.5 → 25, and the
                    // text shows 0.50 of 2.00 GB.
                    progressBar.setProgress((int)(100.0 * used / total + 0.5));
                    cloudDiskInfo.setText(getString(R.string.clouddisk_descri
                            , String.format("%.2f", usedG), String.format("%.2f", totalG)));
                    return;
                }
            }
        }
        // 如果出错
        Toast.makeText(CloudDiskActivity.this
                , "无法获取云盘信息，请检查是否联网正常，稍后重试", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * 解析百度个人云盘授权地址，进行授权
     * @param jsonObject
     */
    private void refreshBaiduOauth(JSONObject jsonObject){
        // Reads "errorCode", while the quota reply uses "err_code". Any non-zero code is handed to
        // the base class's defaultRefresh.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode){
            case 0:
                String url = jsonObject.optString("url", null);
                // A success reply with a blank url does nothing, with no toast and no activity
                // started.
                if(!StringUtils.isTrimedEmpty(url)) {
                    Intent intent = new Intent(CloudDiskActivity.this, BaiduOauthActivity.class);
                    intent.putExtra("url", url);
                    // 回调页面在服务器地址下
                    intent.putExtra("redirect_uri", URLs.get(this, ""));
                    startActivityForResult(intent, REQUEST_CODE_BAIDU_OAUTH);
                }
                break;
            default:
                this.defaultRefresh(errorCode, jsonObject);
        }
    }
}
