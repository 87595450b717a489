/*
 * Lets the user change the password of the account passed in the intent and sends the change to
 * the server. Input is checked first. The old and new passwords are each MD5-hashed, RSA-encrypted
 * with the public key kept in AppConfig preferences (or the built-in key when none is stored) and
 * turned into hex. The account and both hex values then go to MainService as a queued
 * change-password task. The reply comes back through refresh, and on errorCode 0 the encrypted new
 * password is saved as "psw" with loginType 2. The "showOldPwd" extra decides whether the user
 * types the old password or the stored "psw" value is sent instead.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.service.MainService;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 按账号修改密码
 */
public class ChangePswATRActivity extends BaseActivity {

    private EditText oldPswEditText;
    private EditText newPswEditText;
    private EditText newPswRepeatEditText;
    private Button changPswBtn;
    private ImageButton goBackBtn;
    private ProgressBar progressBar;
    private TextView tv_old_pwd;
    private TextView accountTextView;
    private String account;
    /**
     * oldPassword and newPassword are fields rather than locals because userChangePsw reads
     * newPassword after the asynchronous reply so it can store it.
     */
    private String oldPassword = "";
    private String newPassword = "";


    /**
     * When false, the old-password views keep their layout visibility and the old password is not
     * typed; it is read from LoginUserInfo preferences instead.
     */
    private boolean showOldPwd = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw_atr);
        initView();
        initData();
    }

    private void initView() {
        goBackBtn = (ImageButton) findViewById(R.id.activity_change_psw_atr_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        accountTextView = (TextView) findViewById(R.id.activity_change_psw_atr_account);
        tv_old_pwd = (TextView) findViewById(R.id.activity_change_psw_atr_old_psw_text);
        oldPswEditText = (EditText) findViewById(R.id.activity_change_psw_atr_old_psw);
        newPswEditText = (EditText) findViewById(R.id.activity_change_psw_atr_new_psw);
        newPswRepeatEditText = (EditText) findViewById(R.id.activity_change_psw_atr_new_psw_repeat);
        changPswBtn = (Button) findViewById(R.id.activity_change_psw_atr_change_btn);
        changPswBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changPswBtnOnClick();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.activity_change_psw_atr_progressBar);
    }

    private void initData() {
        Intent intent = getIntent();

        if (intent == null) {
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // This only ever makes the old-password views visible; it never hides them, so when
            // the flag is false the layout's own visibility applies.
            showOldPwd = intent.getBooleanExtra("showOldPwd", false);
            if (showOldPwd) {
                tv_old_pwd.setVisibility(View.VISIBLE);
                oldPswEditText.setVisibility(View.VISIBLE);
            }
            account = intent.getStringExtra("account");
            // The account is required because it is the identifier sent in the task. A null or
            // whitespace-only value closes the screen.
            if (StringUtils.isTrimedEmpty(account)) {
                Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
                finish();
            } else {
                accountTextView.setText(account);
            }
        }
    }

    protected void changPswBtnOnClick() {
        String oldPsw = oldPswEditText.getText().toString();
        // The old password is required only when its field is shown. With showOldPwd false, a
        // blank field passes and is never used.
        if (StringUtils.isTrimedEmpty(oldPsw) && showOldPwd) {
            oldPswEditText.setText("");
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String newPsw = newPswEditText.getText().toString();
        if (StringUtils.isTrimedEmpty(newPsw)) {
            newPswEditText.setText("");
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String newPswRepeat = newPswRepeatEditText.getText().toString();
        if (StringUtils.isTrimedEmpty(newPswRepeat)) {
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The emptiness checks only reject blank input, so this comparison is exact and includes
        // any leading or trailing spaces.
        if (!newPswRepeat.equals(newPsw)) {
            newPswEditText.setText("");
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "请确保两次输入的新密码一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // This check is only made when the old password is typed, since otherwise oldPsw is just
        // whatever the hidden field holds.
        if (newPsw.equals(oldPsw) && showOldPwd) {
            oldPswEditText.setText("");
            newPswEditText.setText("");
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "新密码不能与旧密码一样", Toast.LENGTH_SHORT).show();
            return;
        }
        // This runs after the equality checks, so their messages win. For example, "abc12" fails
        // (5 characters), "abc_123" fails (underscore) and "Abc123" passes.
        Pattern jxqPswPattern = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
        if (!jxqPswPattern.matcher(newPsw).matches()) {
            newPswEditText.setText("");
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "密码由6-16个字母或者数字组成", Toast.LENGTH_LONG).show();
            return;
        }

        // These are reset on each submit so a failed attempt cannot leave values from an earlier
        // one that userChangePsw might later store.
        oldPassword = "";
        newPassword = "";
        try {
            // A missing or blank stored key falls back to the key built into the code.
            String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
            if (StringUtils.isTrimedEmpty(publicKey)) {
                publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEY" +
                        "UfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz2" +
                        "6dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDA" +
                        "QAB";
            }
            if (showOldPwd) {
                // The MD5 hash string is what gets encrypted, not the raw password, and the result
                // is hex-encoded by rsa.
                oldPassword = rsa(MD5Coder.getMD5(oldPsw.getBytes()), publicKey);
            } else {
                // userChangePsw stores the already encrypted hex new password under this key, so
                // the value is sent as it is, without re-encrypting. It can be null if nothing was
                // ever stored.
                oldPassword = LoginUserInfo.getPreferences(this).getString("psw", null);
            }
            newPassword = rsa(MD5Coder.getMD5(newPsw.getBytes()), publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "数据加密时出错", Toast.LENGTH_SHORT).show();
            return;
        }

        // This catches a null or blank stored "psw" as well as an empty encryption result.
        if (StringUtils.isTrimedEmpty(oldPassword) || StringUtils.isTrimedEmpty(newPassword)) {
            Toast.makeText(this, "数据加密时出错", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        bundle.putString("oldPwd", oldPassword);
        bundle.putString("newPwd", newPassword);
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_USER_CHANGE_PSW;
        task.obj = bundle;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        task.arg1 = 5;
        // The progress bar stays visible until refresh hides it when the reply arrives.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * rsa加密，结果转为十六进制字符串
     */
    private static String rsa(String md5Pass, String publicKey) throws Exception {
        // Each ciphertext byte becomes two lowercase hex digits, high nibble first. The byte is
        // promoted to a sign-extended int, and the 0xf mask drops the extra bits. For example,
        // byte -1 (0xFF) gives "ff" and 0x0A gives "0a", so the output is twice as long as the
        // ciphertext.
        byte[] encryptedData = RSACoder.encryptByPublicKey(md5Pass.getBytes(), publicKey);
        StringBuilder sb = new StringBuilder();
        for (byte enData : encryptedData) {
            sb.append(Integer.toString((enData >>> 4) & 0xf, 16)).append(Integer.toString(enData & 0xf, 16));
        }
        return sb.toString();
    }

    @Override
    public void refresh(int what, JSONObject jsonObject) {
        // The progress bar is hidden for every reply, including task types this screen does not
        // handle.
        progressBar.setVisibility(View.INVISIBLE);
        switch (what) {
            case MainService.TASK_TYPE_USER_CHANGE_PSW:
                userChangePsw(jsonObject);
                break;
            default:
                break;
        }
    }

    private void userChangePsw(JSONObject jsonObject) {
        // optInt returns 0 when "errorCode" is missing, so a reply without it takes the success
        // branch.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
                SharedPreferences.Editor editor = LoginUserInfo.getPreferences(this).edit();
                // Storing the encrypted hex form keeps "psw" in the format changPswBtnOnClick
                // sends when showOldPwd is false.
                editor.putString("psw", newPassword);
                editor.putInt("loginType", 2);
                editor.commit();
                Toast.makeText(this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                finish();
                break;
            default:
                // On any failure code, all three fields are cleared, and BaseActivity's
                // defaultRefresh handles the code.
                oldPswEditText.setText("");
                newPswEditText.setText("");
                newPswRepeatEditText.setText("");
                defaultRefresh(errorCode, jsonObject);
                break;
        }
    }
}
