/*
 * Drives the account settings screen: initView wires each row to its action, logout and
 * emptyLocalData confirm through dialogs and then start background work, and refresh receives
 * server replies for logout and setting updates. Logout takes one of two paths chosen by the
 * stored loginType. Type 1 only sends the user to a password change screen; any other type clears
 * the login preferences, stops MainService and hands off to LogoutTask, which queues the server
 * request and opens LoginActivity after a fixed pause. Local data clearing runs in DeleteDataTask,
 * which removes the user's cached files and then their database rows, and reports the outcome with
 * a toast.
 */
package com.belretro.yjxchuan.activity.assist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.AppManager;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.BrowserActivity;
import com.belretro.yjxchuan.activity.ChangePswATRActivity;
import com.belretro.yjxchuan.activity.LoginActivity;
import com.belretro.yjxchuan.activity.NormalSettingActivity;
import com.belretro.yjxchuan.activity.PersonInfoActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.bean.NormalSetting;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.receiver.Utils;
import com.belretro.yjxchuan.service.MainService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 本地账户设置界面的处理
 * 
 * 
 */
public class AssistLocalSettingLayout extends AssistLayout
{
    /**
     * Request code for NormalSettingActivity; its result goes to the hosting activity's
     * onActivityResult, not to this class.
     */
    private static final int REQUEST_CODE_NORMAL_SETTING = 1;
    protected static final String TAG = null;
    /**
     * Set false when the logout confirmation starts LogoutTask, and set true once the preferences
     * are cleared and MainService is stopped on the UI thread; LogoutTask reads it from its
     * background thread.
     */
    private boolean logoutClearDataFinish = false;
    private Button logoutBtn;
    private RelativeLayout personalInfoLayout;
    private RelativeLayout normalSettingLayout;
    private ImageButton gobackBtn;
    private RelativeLayout checkForUpdateLayout;
    private RelativeLayout aboutLayout;
    /**
     * Set from outside this class; when non-null, a successful setting update stores its music
     * notification choice.
     */
    public NormalSetting mSetting = null;
    private RelativeLayout helpLayout;
    private RelativeLayout emptyLocalDataLayout;
    /**
     * Reset to false when LogoutTask queues its request, and set true by logoutResult when the
     * server reports error code 0.
     */
    private boolean logoutSuccess = false;
    /**
     * Same object as the inherited mActivity; both come from the constructor argument.
     */
    private Activity activity;

    public AssistLocalSettingLayout(Activity activity)
    {
        super(activity);
        this.activity = activity;
        mResourceId = R.layout.local_setting_layout;
    }

    private void initData()
    {

    }

    private void logout()
    {
        SharedPreferences sh = LoginUserInfo.getPreferences(activity);
        // The value is -1 when no login type was ever stored, which takes the regular logout path
        // below.
        int loginType = sh.getInt("loginType", -1);
        // Declared final so the dialog listener below can pass it to ChangePswATRActivity.
        final String account = sh.getString("username", null);
        sh.getString("psw", null);
        // Type 1 skips the logout itself: the dialog cannot be dismissed with back, and its only
        // button opens ChangePswATRActivity with the stored account.
        if(loginType == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("注意");
            builder.setMessage(R.string.auto_register_logout_toast);
            builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(activity, ChangePswATRActivity.class);
                    intent.putExtra("account", account);
                    activity.startActivity(intent);
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.logout_notice_message);
            builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    logoutClearDataFinish = false;
                    // execute returns at once, so the clearing below runs on the UI thread while
                    // the task's background work proceeds; the task opens LoginActivity only after
                    // its wait of about three seconds.
                    new LogoutTask().init(activity, "正在退出登录...", false).execute();

                    LoginUserInfo.getPreferences(activity).edit().clear().commit();
                    AppManager.getInstance().finishActivity(StartActivity.class);
                    AppManager.getInstance().finishActivity(LoginActivity.class);
                    // 停止服务
                    Intent intent = new Intent(activity, MainService.class);
                    activity.stopService(intent);
                    logoutClearDataFinish = true;
                }
            });

            builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    LogUtil.i(TAG, "onPostExecute", "取消");
                }
            });
            Dialog dialog = builder.create();
            // Unlike the type 1 dialog, this one can be dismissed with back, which leaves the user
            // logged in.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Sends a logout request (TASK_TYPE_LOGOUT) to MainService, then waits a fixed time before
     * onPostExecute opens LoginActivity. The server's reply arrives separately through refresh(TASK_TYPE_LOGOUT,
     * ...).
     */
    private class LogoutTask extends SimpleNetAsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Packs the device token and user id into the Message's obj for MainService; the
            // server's reply comes back later through refresh.
            Bundle bundle = new Bundle();
            bundle.putString("deviceToken", Utils.getChannelId(mActivity));
            bundle.putString("userId", Utils.getUserId(mActivity));
            Message task = Message.obtain();
            task.what = MainService.TASK_TYPE_LOGOUT;
            task.obj = bundle;
            task.arg1 = 5;
            MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
            logoutSuccess = false;
            // Ten sleeps of 300 ms hold the task for about 3000 ms before onPostExecute. An
            // interrupt only cuts short the current sleep, because the exception is caught and the
            // loop goes on.
            for(int i = 0; i < 10; i++)
            {
                try
                {
                    Thread.sleep(300);
                    if(logoutClearDataFinish)
                    {
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            // Finishing the host activity takes the settings screen off the back stack, so
            // pressing back in LoginActivity does not return here.
            activity.finish();
        }

        @Override
        protected void onError()
        {

        }

        @Override
        protected void onNetError()
        {

        }
    }

    private void emptyLocalData()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.emptylocaldata_notice_message);
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // AppContext.getId() becomes params[0] in doInBackground and names the user whose
                // files and rows are removed.
                new DeleteDataTask().execute(AppContext.getId());
            }
        });

        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LogUtil.i(TAG, "onPostExecute", "取消");
            }
        });
        Dialog dialog = builder.create();
        // Tapping outside closes the dialog without clearing anything; only the OK button starts
        // DeleteDataTask.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private class DeleteDataTask extends AsyncTask<String, Void, Boolean>
    {
        private String userId;
        private LoadingDialog mLoadingDialog = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mLoadingDialog = new LoadingDialog(activity, R.string.emptylocaldataing);
            // Not cancelable, so the user cannot close the progress dialog before onPostExecute
            // dismisses it.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            userId = params[0];
            // Starts as an empty list so the finally block can call size() even if the DAO lookup
            // throws before reassigning it.
            List<PutyFile> putyFiles = new ArrayList<PutyFile>();
            PutyFileDAOImpl putyFileDAOImpl = null;
            try
            {
                putyFileDAOImpl = PutyFileDAOImpl.getInstance(activity);
                putyFiles = putyFileDAOImpl.getPutyFiles(userId);
                for (PutyFile putyFile : putyFiles)
                {
                    // 删除文件
                    if(!StringUtils.isTrimedEmpty(putyFile.getLocalPath()) && putyFile.getLocalPath().contains(userId))
                    {
                        File file = new File(putyFile.getLocalPath());
                        if(file.exists())
                        {
                            file.delete();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A null DAO marks the failure, so the finally block returns false instead of
                // deleting rows.
                putyFileDAOImpl = null;
            }
            finally
            {
                // Runs even if the lookup or file deletion threw. It returns the DAO's result when
                // rows exist and true for an empty list. If anything above threw, the DAO is null
                // and it returns false.
                try
                {
                    // 删除数据库数据
                    if(putyFiles.size() > 0 && putyFileDAOImpl != null)
                    {
                        return putyFileDAOImpl.deletePutyFiles(userId);
                    }
                    else if(putyFiles.size() == 0 && putyFileDAOImpl != null)
                    {
                        return true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Reached when deletePutyFiles throws, since that exception is caught inside the
            // finally block.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Checks isShowing so that dismiss is skipped when the dialog is already gone.
            if(mLoadingDialog != null && mLoadingDialog.isShowing())
            {
                mLoadingDialog.dismiss();
            }
            if(result)
            {
                Toast.makeText(activity, "成功清空数据", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(activity, "清空数据失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static final String KEY_ERRORCODE = "errorCode";

    public static final String KEY_ERRORMSG = "errorMsg";

    /**
     * Fallback toast text used when a reply has no message: error code 3 becomes 错误码：3.
     */
    public static final String DEFAULT_ERROR = "错误码：%d";

    /**
     * Dispatches a MainService reply by its task type; types other than the two handled here are
     * ignored.
     */
    public void refresh(int type, JSONObject jsonObject)
    {
        switch (type)
        {
        case MainService.TASK_TYPE_UPDATE_NORMAL_SETTING:
            updateNormalSetting(jsonObject);
            break;
        case MainService.TASK_TYPE_LOGOUT:
            logoutResult(jsonObject);
            break;
        }
    }

    private void logoutResult(JSONObject jsonObject)
    {
        // A reply without errorCode counts as 0 and is therefore treated as success.
        int errorCode = jsonObject.optInt(KEY_ERRORCODE, 0);
        switch (errorCode)
        {
        case 0:
            logoutSuccess = true;
            break;
        default:
            defaultRefresh(errorCode, jsonObject);
            break;
        }
    }

    private void updateNormalSetting(JSONObject jsonObject)
    {
        int errorCode = jsonObject.optInt(KEY_ERRORCODE, 0);
        switch (errorCode)
        {
        case 0:
            if(mSetting != null)
            {
                // Stores the flag as 1 or 0 under isOpenMusicNotifi; when mSetting is null the
                // success is accepted but nothing is written.
                LoginUserInfo.getPreferences(activity).edit().putInt("isOpenMusicNotifi", mSetting.isOpenMusicNotifi() ? 1 : 0).commit();
            }
            break;
        default:
            defaultRefresh(errorCode, jsonObject);
            break;
        }
    }

    public void defaultRefresh(int errorCode, JSONObject jsonObject)
    {
        // optString uses the formatted code only when errorMsg is absent from the reply.
        String errorMsg = jsonObject.optString(KEY_ERRORMSG, String.format(DEFAULT_ERROR, errorCode));
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void initView()
    {
        logoutBtn = (Button)mLayout.findViewById(R.id.activity_setting_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logout();
            }
        });
        gobackBtn = (ImageButton)mLayout.findViewById(R.id.activity_setting_goback);
        gobackBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.finish();
                // overridePendingTransition must follow finish directly to replace the default
                // exit animation; here the screen slides out to the right.
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        personalInfoLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_personal_info);
        personalInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, PersonInfoActivity.class);
                activity.startActivity(intent);
            }
        });

        normalSettingLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_normal);
        normalSettingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, NormalSettingActivity.class);
                activity.startActivityForResult(intent, REQUEST_CODE_NORMAL_SETTING);
            }
        });
        helpLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_help);
        helpLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, BrowserActivity.class);
                intent.putExtra("browser_title", activity.getString(R.string.local_setting_help));
                StringBuilder sb = new StringBuilder("http://www.app.example/puty/");
                // The feedback page receives the user id as a query parameter, so an id of 42 ends
                // the address with feedback.html?userId=42.
                sb.append("feedback.html?userId=").append(AppContext.getId());
                LogUtil.i(TAG, "browser_url = " + sb.toString());
                intent.putExtra("browser_url", sb.toString());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        aboutLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_about);
        aboutLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, BrowserActivity.class);
                intent.putExtra("browser_title", "示例应用 官网");
                intent.putExtra("browser_url", "http://m.app.example/");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        checkForUpdateLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_checkforupdate);
        checkForUpdateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle params = new Bundle();
                // The shared appUpdateBundle is cleared before appUpdate runs the check for this
                // activity.
                AppContext.appUpdateBundle = null;
                String url = AppConfig.getPreferences(activity).getString("appUpdate_url", null);
                params.putString("url", url);
                AppContext.getInstance(activity).appUpdate(activity);
            }
        });

        // Clearing needs confirmation: emptyLocalData only shows the dialog, and DeleteDataTask
        // starts from its OK button.
        emptyLocalDataLayout = (RelativeLayout) mLayout.findViewById(R.id.activity_setting_emptydata);
        emptyLocalDataLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                emptyLocalData();
            }
        });
    }

    @Override
    public void initData(Bundle bundle)
    {
    }

    @Override
    public void onPause()
    {

    }

}
