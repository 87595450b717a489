/*
 * Lets the user look up an elder's jxq by account and start an application to join it. The join
 * button trims the input, stops if the account already belongs to one of AppContext's elders, and
 * otherwise queues a search task with MainService. refresh hands the reply to showSearchInfo,
 * which opens ApplyToJxqActivity only when the reply carries both an account and an id. A
 * successful apply result opens ApplyToJxqSuccessActivity, and the type that screen returns
 * decides whether this activity finishes and whether it reports RESULT_OK to its own caller.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;

import org.json.JSONObject;

/**
 * 搜索家信圈
 */
public class SearchJxqActivity extends BaseActivity {
    private static final String TAG = "SearchJxqActivity";

    private ImageButton goBackBtn;
    private Button joinBtn;
    private EditText jxqAccountEditText;
    private ProgressBar progressBar;

    private static final int REQUEST_CODE_APPLY_TO_JXQ = 1;
    private static final int REQUEST_CODE_APPLY_TO_JXQ_SUCCESS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_jxq);
        initView();
        initData();
    }

    private void initView() {
        jxqAccountEditText = (EditText) findViewById(R.id.activity_search_jxq_edittext);
        progressBar = (ProgressBar) findViewById(R.id.activity_search_jxq_progressBar);
        goBackBtn = (ImageButton) findViewById(R.id.activity_search_jxq_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        joinBtn = (Button) findViewById(R.id.activity_search_jxq_join_btn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String elderAccount = jxqAccountEditText.getText().toString().trim();
                // Blank input only clears the field and sends nothing.
                if (StringUtils.isTrimedEmpty(elderAccount)) {
                    jxqAccountEditText.setText("");
                } else {
                    if (AppContext.getElders() != null && AppContext.getElders().size() > 0) {
                        for (Elder elder : AppContext.getElders()) {
                            // Exact, case-sensitive match against each known elder's account. A
                            // match shows a toast and returns before any request is queued.
                            if (elder.getAccountNumber().equals(elderAccount)) {
                                Toast.makeText(SearchJxqActivity.this, "您已在该家信圈中，无须重复申请", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("account", elderAccount);
                    // 按账号搜索家信圈，结果由 refresh(11, ...) 返回
                    Message task = Message.obtain();
                    task.what = MainService.TASK_TYPE_SEARCH_JXQ_ACCOUNT;
                    task.obj = bundle;
                    task.arg1 = 5;
                    MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
                    // showSearchInfo hides the bar again when the reply arrives.
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void initData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    private void goback() {
        finish();
    }

    @Override
    public void refresh(int what, JSONObject jsonObject) {
        switch (what) {
            case MainService.TASK_TYPE_SEARCH_JXQ_ACCOUNT:
                showSearchInfo(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * 显示家信圈
     * @param jsonObject
     */
    private void showSearchInfo(JSONObject jsonObject) {
        progressBar.setVisibility(View.INVISIBLE);
        // A missing errorCode counts as success, and non-zero codes go to defaultRefresh.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
                String elderAccount = jsonObject.optString("account", null);
                LogUtil.i(TAG, "showSearchInfo", "account = " + elderAccount);
                // A success reply with a blank account, or with an account but a blank id, is
                // shown as no such jxq, and nothing is opened.
                if (StringUtils.isTrimedEmpty(elderAccount)) {
                    Toast.makeText(this, R.string.no_such_jxq, Toast.LENGTH_LONG).show();
                } else {
                    String elderId = jsonObject.optString("id", null);
                    LogUtil.i(TAG, "showSearchInfo", "elderId = " + elderId);
                    if (StringUtils.isTrimedEmpty(elderId)) {
                        Toast.makeText(this, R.string.no_such_jxq, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, ApplyToJxqActivity.class);
                    intent.putExtra("account", elderAccount);
                    intent.putExtra("elderId", elderId);
                    // Started for a result so onActivityResult can chain on to the success screen.
                    startActivityForResult(intent, REQUEST_CODE_APPLY_TO_JXQ);
                }
                break;
            default:
                defaultRefresh(errorCode, jsonObject);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but RESULT_OK is ignored, including a cancelled apply or success screen.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_APPLY_TO_JXQ:
                // Forwards the apply id and account from the apply screen to the success screen,
                // which is also started for a result.
                String applyId = data.getStringExtra("applyId");
                String elderAccount = data.getStringExtra("elderAccount");
                Intent intent = new Intent(this, ApplyToJxqSuccessActivity.class);
                intent.putExtra("applyId", applyId);
                intent.putExtra("elderAccount", elderAccount);
                startActivityForResult(intent, REQUEST_CODE_APPLY_TO_JXQ_SUCCESS);
                break;
            case REQUEST_CODE_APPLY_TO_JXQ_SUCCESS:
                if (data == null) {
                    return;
                }
                // A type of -1 means the extra was absent and changes nothing. TYPE_OTHER_JXQ
                // finishes with RESULT_OK so this activity's caller gets a result.
                // TYPE_FINISH_APPLY finishes without setting one.
                int type = data.getIntExtra("type", -1);
                switch (type) {
                    case -1:
                        break;
                    case ApplyToJxqSuccessActivity.TYPE_OTHER_JXQ:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case ApplyToJxqSuccessActivity.TYPE_FINISH_APPLY:
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
