/*
 * Changes the password of the Elder passed in the intent. The user must type the old password and
 * the new one twice. Both are MD5-hashed, RSA-encrypted with the AppConfig public key (or the
 * built-in key when none is stored) and hex-encoded, then queued on MainService as a
 * TASK_TYPE_JXQ_CHANGE_PSW task keyed by the elder's id. The reply arrives through refresh:
 * errorCode 0 shows a toast and closes the screen, and any other code goes to defaultRefresh.
 * Unlike ChangePswATRActivity, the new password has no length or character rule and nothing is
 * saved locally.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;

import org.json.JSONObject;

/**
 * 更改密码
 */
public class ChangePswActivity extends BaseActivity {

    private EditText oldPswEditText;
    private EditText newPswEditText;
    private EditText newPswRepeatEditText;
    private Button changePswBtn;
    private ImageButton goBackBtn;
    /**
     * This is set from the "elder" serializable extra, and only its id is sent with the task.
     */
    private Elder elder;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);
        initView();
        initData();
    }

    private void initView() {
        goBackBtn = (ImageButton) findViewById(R.id.activity_change_psw_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        oldPswEditText = (EditText) findViewById(R.id.activity_change_psw_old_psw);
        newPswEditText = (EditText) findViewById(R.id.activity_change_psw_new_psw);
        newPswRepeatEditText = (EditText) findViewById(R.id.activity_change_psw_new_psw_repeat);
        changePswBtn = (Button) findViewById(R.id.activity_change_psw_change_btn);
        changePswBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePswBtnOnClick();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.activity_change_psw_progressBar);
    }

    private void initData() {
        Intent intent = getIntent();

        if (intent == null) {
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            elder = (Elder) intent.getSerializableExtra("elder");

            // finish only asks for the screen to close; onCreate still returns normally, and elder
            // stays null.
            if (elder == null) {
                Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    protected void changePswBtnOnClick() {
        String oldPsw = oldPswEditText.getText().toString();
        // Whitespace-only input counts as empty, and the field is cleared so the spaces do not
        // remain.
        if (StringUtils.isTrimedEmpty(oldPsw)) {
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

        // The blank checks do not trim the stored value, so this comparison is exact, spaces
        // included.
        if (!newPswRepeat.equals(newPsw)) {
            newPswEditText.setText("");
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "请确保两次输入的新密码一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the new-password fields are cleared here, so the typed old password stays for the
        // next attempt.
        if (newPsw.equals(oldPsw)) {
            newPswEditText.setText("");
            newPswRepeatEditText.setText("");
            Toast.makeText(this, "新密码不能与旧密码一样", Toast.LENGTH_SHORT).show();
            return;
        }

        // These are locals because nothing after the reply needs the encrypted values.
        String oldPassword;
        String newPassword;
        try {
            // A missing or blank stored key falls back to the built-in key.
            String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
            if (StringUtils.isTrimedEmpty(publicKey)) {
                publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEY" +
                        "UfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz2" +
                        "6dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDA" +
                        "QAB";
            }
            // The MD5 hash string is encrypted, not the raw password.
            oldPassword = rsa(MD5Coder.getMD5(oldPsw.getBytes()), publicKey);
            newPassword = rsa(MD5Coder.getMD5(newPsw.getBytes()), publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "数据加密时出错", Toast.LENGTH_SHORT).show();
            return;
        }

        // This guards against an encryption result that is empty even though no exception was
        // thrown.
        if (StringUtils.isTrimedEmpty(oldPassword) || StringUtils.isTrimedEmpty(newPassword)) {
            Toast.makeText(this, "数据加密时出错", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("elderId", elder.getId());
        bundle.putString("oldPwd", oldPassword);
        bundle.putString("newPwd", newPassword);
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_JXQ_CHANGE_PSW;
        task.obj = bundle;
        // arg1 is set before the task is queued, so MainService sees it when it takes the message.
        task.arg1 = 5;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * rsa加密，结果转为十六进制字符串
     */
    private static String rsa(String md5Pass, String publicKey) throws Exception {
        // Each ciphertext byte becomes two lowercase hex digits, high nibble first. For example,
        // byte -1 gives "ff" and 0x0A gives "0a", doubling the length.
        byte[] encryptedData = RSACoder.encryptByPublicKey(md5Pass.getBytes(), publicKey);
        StringBuilder sb = new StringBuilder();
        for (byte enData : encryptedData) {
            sb.append(Integer.toString((enData >>> 4) & 0xf, 16)).append(Integer.toString(enData & 0xf, 16));
        }
        return sb.toString();
    }

    @Override
    public void refresh(int what, JSONObject jsonObject) {
        // Replies for other task types are ignored and leave the progress bar as it is.
        switch (what) {
            case MainService.TASK_TYPE_JXQ_CHANGE_PSW:
                changePsw(jsonObject);
                break;
            default:
                break;
        }
    }

    private void changePsw(JSONObject jsonObject) {
        // The progress bar is hidden only for this task's reply, before the outcome is checked.
        progressBar.setVisibility(View.INVISIBLE);
        // optInt returns 0 when "errorCode" is absent, so such a reply counts as success and
        // closes the screen.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
                Toast.makeText(this, "修改成功！", Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                defaultRefresh(errorCode, jsonObject);
                break;
        }
    }
}
