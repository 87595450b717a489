/*
 * Lets the user create a new family circle ("家信圈") from an account name and password, then uploads
 * the user's own face image into its cloud disk. okBtnOnClick validates both fields, hashes the
 * password with MD5, encrypts the hash with an RSA public key into a hex string, and queues a
 * TASK_TYPE_CREATE_JXQ task to MainService while showing the progress bar. The reply arrives
 * through refresh() at createJxq, which merges the returned Elder into AppContext's list and, for
 * a new one, appends it to the "elderyoungs" JSON kept in LoginUserInfo preferences. SendFaceTask
 * then uploads the face file in the background and, when done, returns the Elder as RESULT_OK and
 * closes the screen. On start, initData also clears files in the app cache directory.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 手动新建一个家信圈
 */
public class CreateJxqActivity extends BaseActivity {
    protected static final String TAG = "CreateJxqActivity";
    private Button okButton;
    private EditText accountNumberET;
    private EditText pwdET;
    private ImageButton gobackButton;
    private CheckBox pwdShowCheckBox;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_jxq);
        initView();
        initData();
    }

    /**
     * 初始化视图
     */
    private void initView(){
        accountNumberET = (EditText) this.findViewById(R.id.activity_create_jxq_account_number_et);
        pwdET = (EditText) this.findViewById(R.id.activity_create_jxq_pwd_et);
        pwdShowCheckBox = (CheckBox) this.findViewById(R.id.activity_create_jxq_show_pwd_ornot);
        // The checkbox toggles between plain and masked password display. Only the transformation
        // method changes, not the text.
        pwdShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    pwdET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    pwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        okButton = (Button) this.findViewById(R.id.activity_create_jxq_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okBtnOnClick();
            }
        });
        gobackButton = (ImageButton) this.findViewById(R.id.activity_create_jxq_goback);
        gobackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateJxqActivity.this.finish();
            }
        });
        progressBar = (ProgressBar) this.findViewById(R.id.activity_create_jxq_progressBar);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        /** 始终隐藏软键盘 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 清除相机拍摄的头像缓存
        int deleteFileNum = clearCacheFolder(this.getCacheDir(), System.currentTimeMillis());
        // The cutoff is the time initData runs, so everything in the cache directory modified
        // before opening this screen is a deletion candidate.
        LogUtil.i(TAG, "initData", "成功清除缓存文件数： " + deleteFileNum);
    }

    /**
     * 确认按钮点击事件
     */
    private void okBtnOnClick(){
        String accountNumber = accountNumberET.getText().toString();
        // A blank or whitespace-only name is cleared from the field and rejected before any
        // pattern check. The same applies to the password below.
        if(StringUtils.isTrimedEmpty(accountNumber)){
            accountNumberET.setText("");
            Toast.makeText(CreateJxqActivity.this, "请输入家信圈名", Toast.LENGTH_LONG).show();
            return;
        }
        String pwd = pwdET.getText().toString();
        if(StringUtils.isTrimedEmpty(pwd)){
            pwdET.setText("");
            Toast.makeText(CreateJxqActivity.this, "请输入家信圈密码", Toast.LENGTH_LONG).show();
            return;
        }

        // 验证规则
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{4,20}$"); // 汉字、字母或数字，4-20位
        // Each character must be an ASCII letter, ASCII digit or an ideograph in U+4E00–U+9FA5.
        // matches() is applied to the untrimmed text, so "ab12" passes while "ab1" (too short) and
        // "ab 12" (space) fail.
        boolean isMatch = pattern.matcher(accountNumber).matches();
        if(!isMatch){
            accountNumberET.setText("");
            Toast.makeText(CreateJxqActivity.this, "家信圈名由4-20个汉字、字母或者数字组成", Toast.LENGTH_LONG).show();
            return;
        }

        // 密码规则：6-16位字母或者数字
        pattern = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
        // The password allows ASCII letters and digits only, so "abc123" passes and "abc12" or
        // "abc_123" fail. On failure only the password field is cleared.
        isMatch = pattern.matcher(pwd).matches();
        if(!isMatch){
            pwdET.setText("");
            Toast.makeText(CreateJxqActivity.this, "家信圈密码由6-16个字母或者数字组成", Toast.LENGTH_LONG).show();
            return;
        }

        String newPwd;
        try {
            // The key is read from AppConfig preferences under "publicKey". When that is blank,
            // the built-in base64 key below is used instead.
            String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
            if(StringUtils.isTrimedEmpty(publicKey)){
                // 如果公钥不可用，就使用默认的公钥
                publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
            }
            // 对密码MD5加密
            String md5pwd = MD5Coder.getMD5(pwd.getBytes());
            // 对MD5加密的密码进行RSA加密
            newPwd = rsa(md5pwd, publicKey);
        } catch (Exception e) {
            // Any failure in hashing or encryption stops submission with a toast, so no task is
            // queued with an unencrypted password.
            e.printStackTrace();
            Toast.makeText(CreateJxqActivity.this, "进行数据加密时出错", Toast.LENGTH_SHORT).show();
            return;
        }

        /** 向服务器发送请求 */
        Bundle data = new Bundle();
        // The server receives the hex RSA output, never the typed password, along with the current
        // user's nickname from AppContext.
        data.putString("account", accountNumber);
        data.putString("password", newPwd);
        data.putString("ynickname", AppContext.getNickname());
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_CREATE_JXQ;
        task.obj = data;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        task.arg1 = 5;
        // The progress bar is hidden again at the start of createJxq when the reply arrives.
        progressBar.setVisibility(View.VISIBLE);
    }

    /** rsa加密
     * @param content 内容
     * @param publickey 公钥 ( base64编码 )
     * @return rsa后并按位与转换成16进制的字符串
     */
    private static String rsa(String content, String publickey) throws Exception{
        // The key is the base64 text form, decoded inside RSACoder. The MD5 hex string's bytes are
        // what gets encrypted.
        byte[] data = RSACoder.encryptByPublicKey(content.getBytes(), publickey);
        StringBuilder sb = new StringBuilder();
        for (byte aData : data) {
            // Each byte becomes two lowercase hex digits, high nibble first. Widening a negative
            // byte sign-extends, hence the mask after >>>. For example, byte -1: -1 >>> 4 is
            // 0x0FFFFFFF, & 0x0f gives 15 → "f", then the low nibble gives "f", so "ff". Byte 10
            // gives "0a".
            int temp = aData;
            temp >>>= 4;
            temp &= 0x0f;
            sb.append(Integer.toString(temp, 16));
            temp = aData & 0x0f;
            sb.append(Integer.toString(temp, 16));
        }
        return sb.toString();
    }

    /**
     * 清除从相机中拍摄照片的缓存文件，这些文件存放在context.getCacheDir()中
     * 在每次打开CreateJxqActivity中使用
     * 该方法不能用于清除所有的Cache里面的文件夹
     * @param path
     * @param currentTime
     */
    private int clearCacheFolder(File path, long currentTime){
        // Counts every successful delete, both files and directories, across all recursion levels.
        // Any exception stops the walk and returns the count so far.
        int fileNum = 0;
        try {
            // A null, missing or non-directory path is reported as zero deletions.
            if(path == null || !path.exists() || !path.isDirectory()){
                return 0;
            }

            File[] files = path.listFiles();
            // Subdirectories are emptied first, so the delete() on the directory itself, which
            // only succeeds when empty, can remove it in the same pass.
            for (File file : files) {
                if(file.isDirectory()) {
                    fileNum += clearCacheFolder(file, currentTime);
                }

                long lmt = file.lastModified(); // 获取该缓存文件的最后修改时间
                // Only entries modified strictly before currentTime are removed. A file written at
                // or after that instant survives.
                if(lmt < currentTime){
                    LogUtil.i(TAG, "clearCacheFolder", "清除缓存文件： " + file.getAbsolutePath());
                    // A failed delete is not counted and does not stop the loop.
                    boolean result = file.delete();
                    if(result){
                        fileNum += 1;
                        LogUtil.i(TAG, "clearCacheFolder", "成功清除缓存文件 ");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileNum;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh(int action, JSONObject jsonObject) {
        // Only the create-circle reply is handled here. Any other action code is ignored, and the
        // base class's refresh is not called.
        switch (action){
            case MainService.TASK_TYPE_CREATE_JXQ:
                createJxq(jsonObject);
                break;
        }
    }

    /**
     * 解析服务器自动创建家信圈响应，并向家信圈发送自己的头像
     * @param jsonObject
     */
    private void createJxq(JSONObject jsonObject){
        progressBar.setVisibility(View.INVISIBLE);
        // An absent errorCode counts as success. Non-zero codes go to the base class's
        // defaultRefresh and leave the progress bar hidden without closing the screen.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode){
            case 0:
                // 1.获得响应内容
                String accessToken = jsonObject.optString("accessToken", null);
                String account = jsonObject.optString("account", null);
                String elderId = jsonObject.optString("elderId", null);
                String juniorCall = jsonObject.optString("ynickname", null);
                // A missing platform defaults to Platform.DEFAULT, and SendFaceTask later picks
                // its cloud API by this value.
                int platform = jsonObject.optInt("platform", PcsApiFactory.Platform.DEFAULT.getValue());
                // 2.保存信息
                boolean hasTheSame = false;
                Elder elder = null;
                // If an elder with the returned id already exists in memory, it is updated in
                // place and marked admin. That path does not rewrite the "elderyoungs" preference.
                for(int i = 0; i < AppContext.getElders().size(); i++){
                    Elder e = AppContext.getElders().get(i);
                    if(e.getId().equals(elderId)){
                        hasTheSame = true;
                        elder = e;
                        e.setAccessToken(accessToken);
                        e.setAccountNumber(account);
                        e.setId(elderId);
                        e.setJuniorCall(juniorCall);
                        e.setAdmin(true);
                        e.setPlatform(platform);
                        break;
                    }
                }
                // A new Elder falls back to the account name for enickname when the reply lacks
                // one, and is added to the shared list before being persisted.
                if(!hasTheSame){ // 如果内存中还不存在这样的账号
                    elder = new Elder();
                    elder.setId(elderId);
                    elder.setAccessToken(accessToken);
                    elder.setAccountNumber(account);
                    elder.setAdmin(true);
                    elder.setJuniorCall(juniorCall);
                    elder.setEnickname(jsonObject.optString("enickname", account));
                    elder.setPlatform(platform);
                    AppContext.getElders().add(elder);
                    // 更新持久化数据
                    SharedPreferences preferences = LoginUserInfo.getPreferences(this);
                    // "elderyoungs" holds a JSON array of elders in the server's field names.
                    String old = preferences.getString("elderyoungs", null);
                    String tmp;
                    Gson gson = new Gson();
                    if(old != null && !old.trim().equals("")) {
                        // The Gson output is renamed by plain text replacement to the stored field
                        // names: accountNumber→account, juniorCall→ynickname, id→elderId, and a
                        // true isAdmin→1. replace() acts on every occurrence of the substring
                        // anywhere in the text, not just on keys.
                        tmp = gson.toJson(elder).replace("accountNumber", "account").replace("juniorCall", "ynickname").replace("id", "elderId").replace("\"isAdmin\":true", "\"isAdmin\":1");
                        // The stored text is assumed to end with ']'. Its last character is
                        // dropped and ",{new elder}]" appended, so the array gains one element
                        // without being parsed.
                        StringBuffer strBuffer = new StringBuffer(old.substring(0, old.length() - 1)); // 去掉最后的]
                        strBuffer.append(",");
                        strBuffer.append(tmp);
                        strBuffer.append("]");
                        preferences.edit().putString("elderyoungs", strBuffer.toString()).commit();
                    } else{
                        // With no stored array yet, the whole in-memory list is serialized, with
                        // the same renames, to start the preference.
                        tmp = gson.toJson(AppContext.getElders()).replace("accountNumber", "account").replace("juniorCall", "ynickname").replace("id", "elderId").replace("\"isAdmin\":true", "\"isAdmin\":1");
                        preferences.edit().putString("elderyoungs", tmp).commit();
                    }
                }

                // 3.向家信圈发送自己的头像
                new SendFaceTask().init(CreateJxqActivity.this, R.string.loading_dialog_waiting, false).execute(elder);
                break;
            default:
                this.defaultRefresh(errorCode, jsonObject);
        }
    }

    /** 向家信圈发送自己的头像 */
    private class SendFaceTask extends SimpleNetAsyncTask<Elder, Void, Void>{
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute. It stays null
         * if the upload throws.
         */
        Map<String, Object> resultRet = null;
        private Elder elder;

        @Override
        protected Void doInBackground(Elder... params) {
            // Keeps the Elder so onPostExecute can return it to the caller even when the upload
            // fails.
            elder = params[0];
            // 上传头像
            String source = FilePathUtils.getMyFacePath(AppContext.getId()); // 自己的头像在本机中存放的地址
            String target = FilePathUtils.getJuniorFacePathNet(elder.getId(), AppContext.getId()); // 自己的头像在云盘中的地址
            try {
                // The cloud API is chosen from the elder's platform and access token just returned
                // by the server. Any exception here is printed, and the task still completes
                // normally.
                IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
                Map<String, Object> maps = new HashMap<>();
                maps.put("source", source);
                maps.put("target", target);
                // Only the source and target paths are passed. The second argument is null.
                resultRet = pcsApi.cloudMatchAndUploadFile(maps, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // err_code is parsed only when a result map exists. The success toast and finish below
            // run in every case, so the circle is reported created even if the face upload failed.
            if(resultRet != null){
                Object err_code = resultRet.get("err_code");
                int errCode = Integer.parseInt(err_code.toString());
            }

            Toast.makeText(context, R.string.toast_create_jxq_success, Toast.LENGTH_LONG).show();
            // 返回结果并关闭页面
            Intent data = new Intent();
            data.putExtra("elder", elder);
            CreateJxqActivity.this.setResult(RESULT_OK, data);
            CreateJxqActivity.this.finish();
        }

        @Override
        protected void onError() {
        }

        @Override
        protected void onNetError() {
        }
    }
}
