/*
 * Builds the main screen and acts as the entry point for files shared in from other apps. During
 * creation it may hand those files to a share screen or upload queue, may open a create or search
 * screen named by a "requestCode" extra, and then shows one page in the ViewPager. That page is
 * either the chat page of a chosen elder or the create/join page. Every page switch goes through
 * addLayout, which keeps currentElder, currentItemType, the elder pop-up menu and the toolbar in
 * step. All of these rely on the shared list from AppContext.getElders(). Later input arrives
 * through onActivityResult from capture and share screens, through refresh from MainService, and
 * through two broadcast receivers that are registered in onCreate and removed in onDestroy.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.AppManager;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.assist.AssistChatPageLayout;
import com.belretro.yjxchuan.activity.assist.AssistCreateJoinElderLayout;
import com.belretro.yjxchuan.bean.ApplyInfo;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.IShare;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.widget.ElderPopMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 程序入口 -- 主界面
 */
public class MainActivity extends BaseActivity {
    protected static final String TAG= MainActivity.class.getSimpleName();
    private RelativeLayout contentLayout;
    /**
     * Public and static so other code can reach it without an activity reference; initView
     * reassigns it, so it always points at the bar of the most recently created MainActivity.
     */
    public static ProgressBar progressBar;
    private ImageButton toolBarMenuBtn;
    private TextView toolBarTitle;
    private ViewPager viewPager;		//管理多个界面切换
    /**
     * Backing list of MyViewPagerAdapter; addCreateElderLayout and addChatPageLayout clear it and
     * add exactly one view, so the pager only ever holds a single page.
     */
    private List<View> mViews = new ArrayList<View>();
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult;
     * REQUEST_CODE_CREATE_JXQ and REQUEST_CODE_SEARCH_JXQ can also arrive as the "requestCode"
     * extra of the launching intent, so every value must stay distinct.
     */
    public static final int REQUEST_CODE_NONE = 0;
    public static final int REQUEST_CODE_SOUND = 2;
    public static final int REQUEST_CODE_PHOTOGRAPH = 3;	//拍照
    public static final int REQUEST_CODE_PHOTO_ALBUM = 4;		//相册
    public static final int REQUEST_CODE_VIDEO = 6;
    public static final int REQUEST_CODE_VIDEOGRAPH = 7;
    public static final int REQUEST_CODE_REFRESH = 8;
    public static final int REQUEST_CODE_PHOTOGRAPH_VIEWINFO = 10;
    public static final int REQUEST_CODE_PHOTO_ALBUM_VIEWINFO = 11;
    private static final int REQUEST_CODE_PHOTO_CUTOUT_VIEWINFO = 12;	//裁剪界面
    public static final int REQUEST_CODE_CREATE_JXQ = 13;
    public static final int REQUEST_CODE_CLOUD_DISK_OAUTH = 15;		//请求开启云盘的权限
    public static final int REQUEST_CODE_CREATE_JXQ_SUCCESS = 16;	//返回成功创建简信圈后的结果。
    public static final int REQUEST_CODE_SEARCH_JXQ = 17;			//请求搜索简信圈
    /**
     * Page kinds stored in currentItemType; addLayout switches on them, and TYPE_NONE means no
     * page has been built yet.
     */
    private static final int TYPE_CREATE_JOIN_ELDER_LAYOUT = 1;
    private static final int TYPE_CHAT_TO_ELDER_LAYOUT = 2;
    private static final int TYPE_NONE = 0;
    /**
     * Static, so it outlives a single instance; onDestroy sets it back to TYPE_NONE, so a stale
     * value is not carried into the next MainActivity.
     */
    public static int currentItemType = TYPE_NONE;
    public static int menuExpListViewIndex = -1;    //MenuExpListAdapter中展开的简信圈
    /**
     * Starts true and is only changed by ConnectionChangeReceiver, so it reads true until the
     * first connectivity broadcast arrives.
     */
    public static boolean hasNetwork = true;
    private static final int MENU_QUIT = Menu.FIRST;
    private QuitJxqReceiver receiverQuitJxq;		//退圈广播接收者
    /**
     * Elder whose chat page is showing; it is null while the create/join page is up, and
     * shareFiles also sets it to the elder that receives shared files.
     */
    private Elder currentElder = null;
    public static Handler mHandler = new Handler();
    private ElderPopMenu elderPopMenu;	//简信圈选择弹出菜单
    /**
     * Helper objects are rebuilt on every page switch, so these always refer to the page most
     * recently built; the chat helper is not cleared when the create/join page replaces it.
     */
    private AssistCreateJoinElderLayout assistCreateJoinElderLayout = null;
    private RelativeLayout createJoinElderLayout = null;
    private AssistChatPageLayout assistChatPageLayout = null;
    private RelativeLayout chatPageLayout = null;
    private ImageButton ib_jxq;
    /**
     * Position in AppContext.getElders() of the elder to open first; initData fills it from the
     * saved "lastSelectElderId".
     */
    private int elderIndex = 0;     //群组的Index值
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * never exits straight away.
     */
    private static long exitTime = 0;
    /**
     * 剩余空间小于等于100M时需要提示清理空间
     */
    private static final long _100M = 104857600;    //= 100 * 1024 * 1024; 100M总的字节数
    /**
     * Divisor that turns a byte count into whole megabytes for the storage warning text, for
     * example 50331648 / 1048576 = 48.
     */
    private static final long _1M = 1048576;    //= 1 * 1024 * 1024; 1M总的字节数
    /**
     * Registered in onCreate and unregistered in onDestroy; it is set to null there so a second
     * unregister cannot happen.
     */
    private ConnectionChangeReceiver receiverConnectionChange;

    /**
     * initView must run before initData, because initData reaches addLayout and that touches
     * toolBarTitle, ib_jxq and viewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
        this.receiverQuitJxq = new QuitJxqReceiver();
        // Tells this activity when an elder is quit elsewhere; it must be unregistered in
        // onDestroy, which is done there.
        this.registerReceiver(receiverQuitJxq, new IntentFilter("com.belretro.yjxchuan.ACTION_QUIT_JXQ"));
        //注册网络连接的事件
        receiverConnectionChange = new ConnectionChangeReceiver();
        this.registerReceiver(receiverConnectionChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Opens PersonInfoActivity with no extras; nothing else in this class calls it.
     */
    public void onClickEdit(View view) {
        Intent intent = new Intent(this, PersonInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Only looks up views and sets fixed click handlers; the toolbar title's handler is added
     * later by setToolBarTitleEnable.
     */
    private void initView() {
        contentLayout = (RelativeLayout) findViewById(R.id.activity_main_content_relativelayout);
        // Setting even an empty listener makes the layout clickable, so taps on blank space are
        // consumed here and reach nothing behind it.
        contentLayout.setOnClickListener(new OnClickListener() {                //点击空白处界面处理
            @Override
            public void onClick(View view) {

            }
        });
        toolBarMenuBtn = (ImageButton) findViewById(R.id.activity_main_toolbar_menu);
        toolBarMenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        //ActionBar中的简信圈成员信息按钮
        ib_jxq = (ImageButton) findViewById(R.id.ib_jxq);
        ib_jxq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, JXQActivity.class);
                // currentElder is non-null here in practice, because addCreateElderLayout disables
                // this button whenever it clears currentElder.
                intent.putExtra("elder", currentElder);
                startActivity(intent);
            }
        });

        toolBarTitle = (TextView) findViewById(R.id.activity_main_toolbar_title);
        // Written into the static field so code without this activity instance can show or hide
        // the toolbar progress bar.
        progressBar = (ProgressBar) findViewById(R.id.activity_main_toolbar_progressBar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * Runs in four steps: route any shared-in files, follow a forwarded request code, build the
     * first page, then deal with a pending app update and friend requests. Several share branches
     * call finish() and return before the page is built.
     */
    private void initData() {
        //设置软件盘显示的窗口模式
        //SOFT_INPUT_STATE_ALWAYS_HIDDEN:当此窗口获得焦点时，总是隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Closes any guide screens still on the stack, so pressing back from here cannot land on
        // them.
        finishGuideActivity();
        Intent intent = getIntent();
        if(intent != null) {
            //处理外部分享过来的文件
            final Bundle extras = intent.getExtras();
            if(extras != null) {
                final String type = extras.getString("type");
                Uri uri = (Uri)extras.getParcelable("uri");
                final ArrayList<Uri> uriList = extras.getParcelableArrayList("uriList");    //多个文件的分享
                // A blank or missing type skips share handling completely and goes on to the
                // request-code step.
                if(!StringUtils.isTrimedEmpty(type)) {
                    if(type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/") || type.equals("*/*")) {
                        if(uri != null) {
                            String filePath = uri.getPath();
                            // Files inside this app's own data directory are refused, and so are
                            // paths that cannot be resolved, because isAppPrivateFile returns true
                            // on IOException.
                            if(isAppPrivateFile(filePath)) {
                                LogUtil.e(TAG, "initData", "不属于本软件分享的文件路径");
                                finish();
                                return;
                            }
                            // Each branch passes the path to the matching share screen and
                            // finishes this activity, so the main screen does not stay behind the
                            // share screen.
                            if(type.startsWith("image/")) {
                                Intent intentTo = new Intent(this, ImageShareActivity.class);
                                intentTo.putExtra("shareFilePath", filePath);
                                startActivity(intentTo);
                                finish();
                                return;
                            }
                            if(type.startsWith("audio/")) {
                                Intent intentTo = new Intent(this, AudioShareActivity.class);
                                intentTo.putExtra("shareFilePath", filePath);
                                startActivity(intentTo);
                                finish();
                                return;
                            }
                            if(type.startsWith("video/")) {
                                Intent intentTo = new Intent(this, VideoShareActivity.class);
                                intentTo.putExtra("shareFilePath", filePath);
                                startActivity(intentTo);
                                finish();
                                return;
                            }
                            if(!StringUtils.isTrimedEmpty(filePath)) {
                                Locale l = Locale.getDefault();
                                if(filePath.toLowerCase(l).endsWith(".png") || filePath.toLowerCase(l).endsWith(".jpg") ||filePath.toLowerCase(l).endsWith(".jpeg")) {
                                    Intent intentTo = new Intent(this, ImageShareActivity.class);
                                    intentTo.putExtra("shareFilePath", filePath);
                                    startActivity(intentTo);
                                    finish();
                                    return;
                                }
                                if(filePath.toLowerCase(l).endsWith(".mp3") || filePath.toLowerCase(l).endsWith(".amr") ||filePath.toLowerCase(l).endsWith(".wav")) {
                                    Intent intentTo = new Intent(this, AudioShareActivity.class);
                                    intentTo.putExtra("shareFilePath", filePath);
                                    startActivity(intentTo);
                                    finish();
                                    return;
                                }
                                // If no listed extension matches, nothing is started and initData
                                // goes on to build the main page as for a normal launch.
                                if(filePath.toLowerCase(l).endsWith(".mp4") || filePath.toLowerCase(l).endsWith(".3gp") ||filePath.toLowerCase(l).endsWith(".3g2")) {
                                    Intent intentTo = new Intent(this, VideoShareActivity.class);
                                    intentTo.putExtra("shareFilePath", filePath);
                                    startActivity(intentTo);
                                    finish();
                                    return;
                                }
                            }
                        } else if(uriList != null) {
                            if(AppContext.getElders() != null && AppContext.getElders().size() > 0) {
                                //有选项可选，选中
                                //首先判断是否只有一个简信圈，只有一个简信圈的时候就不用弹出对话框了
                                if(AppContext.getElders().size() == 1) {    //仅有一个简信圈，不弹出对话框
                                    // With exactly one elder there is no choice to make, so index
                                    // 0 is used without a dialog.
                                    shareFiles(type, uriList, 0);
                                } else {
                                    // Items are built in list order, so the dialog's "which" is
                                    // directly the index into AppContext.getElders() that
                                    // shareFiles expects.
                                    String[] items = new String[AppContext.getElders().size()];
                                    for(int i = 0; i< AppContext.getElders().size(); i++) {
                                        items[i] = AppContext.getElders().get(i).getAccountNumber();
                                    }
                                    AlertDialog.Builder builder  = new AlertDialog.Builder(this);
                                    builder.setTitle(R.string.select_jxq);
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LogUtil.i(TAG, "initData.radioDialog", "which = " + which);
                                            shareFiles(type, uriList, which);
                                        }
                                    });
                                    Dialog dialog = builder.create();
                                    // Not cancelable, so the only way out is to pick an elder,
                                    // which then runs shareFiles and finishes the activity.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            } else {
                                //提示用户没有可分享的项
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.warm_prompt);
                                builder.setMessage(R.string.no_jxq_select_toast);
                                builder.setPositiveButton(R.string.app_ok, null);
                                Dialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        }
                    } else {
                        //弹出一个Toast提示
                        Toast.makeText(this, "抱歉，" + getString(R.string.app_name) + "暂不支持分享该格式的文件", Toast.LENGTH_LONG).show();
                        LogUtil.e(TAG, "initData", "不属于本软件分享的文件类型");
                        finish();
                    }
                }
            }
            // The default -1 matches no case, so a normal launch starts nothing here.
            int requestCode = intent.getIntExtra("requestCode", -1);
            Intent intentTmp = null;
            switch(requestCode) {
                case REQUEST_CODE_CREATE_JXQ:               //跳转到创建简信
                    intentTmp = new Intent(this, CreateJxqActivity.class);
                    break;
                case REQUEST_CODE_SEARCH_JXQ:   //搜索简信圈
                    intentTmp = new Intent(this, SearchJxqActivity.class);
                    break;
                default:
                    break;
            }
            if(intentTmp != null) {
                // The same value is used as the request code, so the result comes back to the
                // matching branch of onActivityResult.
                startActivityForResult(intentTmp, requestCode);
            }
        }
        //是否激活了至少一个简信圈
        if(AppContext.getElders() != null && AppContext.getElders().size() > 0) {
            //添加简信聊天设置初始聊天界面
            //读取最后一次使用的简信圈
            SharedPreferences preferences = AppConfig.getPreferences(getApplicationContext());
            // Written by exitApp and the quit menu item when the app is closed while an elder is
            // showing.
            String lastElderId = preferences.getString("lastSelectElderId", null);
            // Falls back to the first elder when no id was saved or the saved elder is gone; for
            // example, a saved id that matches the third elder gives elderIndex 2.
            elderIndex = 0;
            if(!StringUtils.isTrimedEmpty(lastElderId)) {
                //查看上一次的简信圈是否依然存在
                for(Elder tmp: AppContext.getElders()) {
                    if(lastElderId.equals(tmp.getId())) {
                        // tmp is taken from the list itself, so indexOf finds its position; the
                        // loop breaks at the first id match.
                        elderIndex = AppContext.getElders().indexOf(tmp);
                        break;
                    }
                }
            }
            addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, elderIndex);
        } else {
            //添加创建/加入简信界面
            addLayout(TYPE_CREATE_JOIN_ELDER_LAYOUT, -1);
        }
        // AppContext.appUpdateBundle is checked only here, so an update waiting at creation time
        // is offered once this screen exists.
        if(AppContext.appUpdateBundle != null) {
            //app升级
            AppContext.getInstance(this).appUpdate(this);
        }
        //处理好友申请
        if(AppContext.applyInfos != null && AppContext.applyInfos.size() > 0) {
            // Each pending request opens its own HandleApplyActivity, carrying the apply info and
            // its notification id.
            for(ApplyInfo applyInfo : AppContext.applyInfos) {
                Intent intentApplyInfo = new Intent(this, HandleApplyActivity.class);
                intentApplyInfo.putExtra("applyInfo", applyInfo);
                intentApplyInfo.putExtra("id", applyInfo.getNotificationId());
                startActivity(intentApplyInfo);
            }
            // The shared list is replaced with an empty one, so the same requests are not opened
            // again the next time this activity is created.
            AppContext.applyInfos = new ArrayList<ApplyInfo>();
        }
    }

    /**
     * 结束引导界面
     */
    private void finishGuideActivity() {
        // Closes the guide screens by class through AppManager; calling this when none are open is
        // what happens on an ordinary launch.
        AppManager.getInstance().finishActivity(Guide1Activity.class);
        AppManager.getInstance().finishActivity(Guide2Activity.class);
        AppManager.getInstance().finishActivity(Guide3Activity.class);
    }

    /**
     * 判断文件是否位于本应用的私有数据目录中
     */
    private boolean isAppPrivateFile(String path) {
        // A null path counts as not private, so callers go on to their own checks.
        if(path == null) return false;
        try {
            // Canonical paths resolve ".." and symbolic links, so a path such as
            // "/sdcard/../data/..." is compared by where it really points.
            String canonicalPath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator is added before the prefix test, so a sibling directory whose name
            // only begins with the data directory's name is not matched; the data directory itself
            // matches through equals.
            return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // An unresolvable path is reported as private, which makes every caller reject it.
            return true;
        }
    }

    /**
     * pos indexes AppContext.getElders() and must be in range. For each existing, non-private file
     * the method saves a PutyFile row, queues an upload task with MainService and adds the item to
     * the chat list. It always ends with a toast and finish().
     */
    private void shareFiles(String type, ArrayList<Uri> uriList, int pos) {
        currentElder = AppContext.getElders().get(pos);
        toolBarTitle.setText(currentElder.getAccountNumber());
        /////上传文件
        if(uriList != null) {
            for(Uri uri : uriList) {
                // The current time in milliseconds becomes the remote file name; the local
                // extension is added separately below.
                String fileName = String.valueOf(System.currentTimeMillis());
                try {
                    File file = new File(uri.getPath());
                    if(file.exists() && !isAppPrivateFile(file.getPath())) {
                        String localPath = file.getAbsolutePath();
                        //没有扩展名的文件，网络路径也不带扩展名
                        String netPath = FilePathUtils.getVideoSharePathNet(currentElder.getId(), AppContext.getId(), fileName, localPath.lastIndexOf(".") < 0 ? "" : localPath.substring(localPath.lastIndexOf(".")));
                        //保存到数据库
                        PutyFile putyFile = new PutyFile();
                        putyFile.setLocalPath(file.getAbsolutePath());
                        putyFile.setmTime(file.lastModified());
                        putyFile.setNetPath(netPath);
                        putyFile.setElderId(currentElder.getId());
                        putyFile.setSize(file.length());
                        if(type.startsWith("image/")) {
                            putyFile.setType(PutyFile.TYPE_IMAGE);
                        }else if(type.startsWith("audio/")) {
                            putyFile.setType(PutyFile.TYPE_AUDIO);
                        }else if(type.startsWith("video/")) {
                            putyFile.setType(PutyFile.TYPE_VIDEO);
                        }
                        putyFile.setSendTime(new Date().getTime());
                        PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(this);
                        // A return of -1 is taken as a failed save and skips the upload; only a
                        // positive id is stored back on the object before it is queued.
                        long id = putyFileDAOImpl.save(putyFile);
                        if(id != -1) {
                            if(id > 0) {
                                putyFile.setId(id);
                            }
                            //上传到网盘
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("PutyFile", putyFile);
                            bundle.putSerializable("elder", currentElder);
                            bundle.putInt("elderIndex", pos);
                            bundle.putString("displayName", file.getName());
                            // The bundle carries everything the service needs for the upload: the
                            // record, the elder, its index and the file name to show.
                            Message task = Message.obtain();
                            task.what = MainService.TASK_TYPE_MSG_STATISTICS;
                            task.obj = bundle;
                            task.arg1 = 5;
                            //交给Service去处理上传事宜
                            MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
                            //通知使用者PutyFile已更新，更新界面
                            IShare share = putyFile.toShare();
                            // Progress 0 makes the new item appear as an upload that has just
                            // started.
                            share.setProgress(0);
                            if(this.assistChatPageLayout != null) {
                                this.assistChatPageLayout.refreshShareList(share);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marks the chosen elder in the pop-up menu when the menu already exists.
            if(this.elderPopMenu != null) {
                //更新选中的简信圈
                elderPopMenu.selectPos = pos;
                elderPopMenu.notifyDataSetChanged();
            }
        }
        // Runs whether or not any file was queued, and the activity then closes.
        Toast.makeText(this, R.string.pd_sharing, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so edits made on other screens show up in the
        // title.
        reloadData();
    }

    /**
     * 重新加载数据列表
     */
    public void reloadData() {
        //刷新toolbar名称，此刻elder名称可能已经被修改
        if(currentItemType == TYPE_CHAT_TO_ELDER_LAYOUT && currentElder != null && !StringUtils.isTrimedEmpty(currentElder.getAccountNumber())) {
            this.toolBarTitle.setText(currentElder.getAccountNumber());
        }
    }

    @Override
    protected void onPause() {
        // Pauses the chat page helper first, before the activity's own onPause runs.
        if(this.assistChatPageLayout != null) {
            this.assistChatPageLayout.onPause();
        }
        super.onPause();
    }

    /**
     * 切换到第index个简信圈的聊天界面；index之后（菜单最后的"创建/加入"）切换到创建/加入界面
     */
    public void chatToElder(int index) {
        // Any index equal to or past the list size opens the create/join page, the footer of the
        // menu; for example, with 3 elders, index 3 selects create/join.
        if(AppContext.getElders() != null && index < AppContext.getElders().size()) {
            addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, index);
        } else {
            addLayout(TYPE_CREATE_JOIN_ELDER_LAYOUT, -1);
        }
    }

    /**
     * The title is disabled first and then re-enabled by the page builder; an unknown type only
     * updates currentItemType and leaves the title disabled.
     */
    private void addLayout(int type, int selectElderIndex) {
        currentItemType = type;
        setToolBarTitleEnable(false);
        switch(type) {
            case TYPE_CHAT_TO_ELDER_LAYOUT:
                addChatPageLayout(selectElderIndex);
                break;
            case TYPE_CREATE_JOIN_ELDER_LAYOUT:
                addCreateElderLayout();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static page type so that a later instance starts from TYPE_NONE.
        currentItemType = TYPE_NONE;
        if(receiverQuitJxq != null) {
            unregisterReceiver(receiverQuitJxq);
            receiverQuitJxq = null;
        }
        if(this.receiverConnectionChange != null) {
            unregisterReceiver(receiverConnectionChange);
            this.receiverConnectionChange = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key, so the event is never reported as handled to the caller.
        super.onKeyDown(keyCode, event);
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // clearExtraLayout returning true means the back press closed an inner layout of the
            // chat page, so the exit check is skipped.
            if(this.assistChatPageLayout != null && this.assistChatPageLayout.clearExtraLayout()) return false;
            exitApp();
        }
        return false;
    }

    private void exitApp() {
        // Two back presses within 2000 ms exit the app. For example, presses at t=10000 and
        // t=11500 are 1500 ms apart, so the app exits; a second press at t=12500 would show the
        // toast again and reset exitTime.
        if(System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, R.string.toast_exit_application, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
           //退出应用程序
            Intent intent = new Intent(this, MainService.class);
            // Stops MainService, saves the elder on show for the next start, then hands over to
            // BaseAppManager to close the app; onOptionsItemSelected repeats these steps.
            stopService(intent);
            if(currentElder != null) {
                SharedPreferences preferences = AppConfig.getPreferences(getApplicationContext());
                //记录当前的最后选择的简信圈
                preferences.edit().putString("lastSelectElderId", currentElder.getId()).commit();
            }
            BaseAppManager.getInstance().AppExit(this);
        }
    }
    //创建和加入简信圈
    private void addCreateElderLayout() {
        if(elderPopMenu == null) {
            initElderPopMenu();
        }
        //跳转到创建/加入界面时不再有当前选中的简信圈
        this.currentElder = null;
        // selectPos -1 leaves no menu item highlighted, since no elder is selected.
        elderPopMenu.selectPos = -1;
        elderPopMenu.notifyDataSetChanged();
        assistCreateJoinElderLayout = new AssistCreateJoinElderLayout(this);
        createJoinElderLayout = assistCreateJoinElderLayout.getLayout(new Bundle());
        // A new adapter is set instead of notifying the old one, so the pager rebuilds from the
        // one-element mViews list.
        mViews.clear();
        mViews.add(createJoinElderLayout);
        viewPager.setAdapter(new MyViewPagerAdapter());
        toolBarTitle.setText(R.string.create_join_elder_layout_toolbartitle);
        ///设置JXQ按钮的样式
        ib_jxq.setImageDrawable(null);
        ib_jxq.setEnabled(false);

        setToolBarTitleEnable(true);

    }

    //添加ChatPageLayout
    private void addChatPageLayout(int elderIndex) {
        if(elderPopMenu == null) {
            initElderPopMenu();
        }
        currentElder = AppContext.getElders().get(elderIndex);
        if(currentElder != null && !StringUtils.isTrimedEmpty(currentElder.getAccountNumber())) {
            toolBarTitle.setText(currentElder.getAccountNumber());
        }
        elderPopMenu.selectPos = elderIndex;
        // The menu list is refreshed on every switch, so elders added since the last switch appear
        // in it.
        elderPopMenu.updateList(AppContext.getElders());
        elderPopMenu.notifyDataSetChanged();

        // A new chat helper is built for each switch and receives the elder through its bundle.
        assistChatPageLayout = new AssistChatPageLayout(this);
        Bundle bundle= new Bundle();
        bundle.putSerializable("elder", currentElder);
        chatPageLayout = assistChatPageLayout.getLayout(bundle);
        mViews.clear();
        mViews.add(chatPageLayout);
        viewPager.setAdapter(new MyViewPagerAdapter());
        ///设置JXQ按钮的样式
        ib_jxq.setImageDrawable(getResources().getDrawable(R.drawable.selector_activity_main_toolbar_people_bg));
        ib_jxq.setEnabled(true);

        setToolBarTitleEnable(true);
    }

    /**
     * Creates the menu once; later switches reuse it and only refresh its list and selection.
     */
    private void initElderPopMenu() {
        elderPopMenu = new ElderPopMenu(this);
        elderPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                //点击了那个简信圈--chatPageLayout
                if(currentItemType != TYPE_CHAT_TO_ELDER_LAYOUT || AppContext.getElders().indexOf(currentElder) != pos) {
                    addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, pos);
                }
                elderPopMenu.dismiss();
            }
        });

        // The footer is the create/join entry; it does nothing if that page is already up.
        elderPopMenu.getFootView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentItemType != TYPE_CREATE_JOIN_ELDER_LAYOUT) {
                    addLayout(TYPE_CREATE_JOIN_ELDER_LAYOUT, -1);
                }
                elderPopMenu.dismiss();
            }
        });
    }
    /**
     * 设置ToolBarTitle为可点击样式
     * @param isEnable
     */
    private void setToolBarTitleEnable(boolean isEnable) {
        // When enabled, the title shows a down arrow and opens the elder menu under the toolbar,
        // matching the toolbar's width. The arrow flips up while the menu is open and back down
        // when it is dismissed.
        if(isEnable) {
            toolBarTitle.setBackgroundResource(R.drawable.selector_main_title);
            toolBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_main_title_arrow_down, 0);
            toolBarTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(elderPopMenu != null) {
                        //点击ToolBarTitle显示简信圈选择菜单
                        elderPopMenu.setWidth(((View) (toolBarTitle.getParent())).getWidth());
                        elderPopMenu.showAsDropDown(((View)toolBarTitle.getParent()));
                        toolBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_main_title_arrow_up, 0);
                    }
                }
            });
            if(this.elderPopMenu != null) {
                this.elderPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        toolBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_main_title_arrow_down, 0);
                    }
                });
            }
        } else {
            // When disabled, the title is transparent and has no arrow or click handler, and the
            // dismiss listener is removed as well.
            toolBarTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
            toolBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            toolBarTitle.setOnClickListener(null);
            if(this.elderPopMenu != null) {
                this.elderPopMenu.setOnDismissListener(null);
            }
        }
    }
    /**
     * Search results are handled first, then cancellations are dropped, then most codes must carry
     * data before the switch handles each one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        //从搜索简信圈请求返回
        if(requestCode == REQUEST_CODE_SEARCH_JXQ) {
            if(resultCode == RESULT_OK && AppContext.getElders() != null && AppContext.getElders().size() > 0) {
                //重新加载当前展示最后一个的简信圈,当做新加入到最后一个简信圈的展示
                addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, AppContext.getElders().size() - 1);
            }
            return;
        }
        if(resultCode == RESULT_CANCELED) {
            return;
        }

        Bundle bundle = null;
        String imagePathTmp = null;
        //处理通用数据信息
        if(requestCode != REQUEST_CODE_PHOTOGRAPH && requestCode != REQUEST_CODE_PHOTOGRAPH_VIEWINFO && requestCode != REQUEST_CODE_CREATE_JXQ && requestCode != REQUEST_CODE_CREATE_JXQ_SUCCESS) {
            if(data == null) {
                LogUtil.i(TAG,"onActivityResult", "data == null");
                return;
            }
            bundle = data.getExtras();
            // Only these three codes read from the bundle, so only they stop when it is missing.
            if(bundle == null && (requestCode == REQUEST_CODE_REFRESH || requestCode == REQUEST_CODE_SOUND || requestCode == REQUEST_CODE_VIDEO)) {
                LogUtil.i(TAG,"onActivityResult", "bundle == null");
                return;
            }
        }

        //用户处理个性化数据
        switch (requestCode) {
            case REQUEST_CODE_PHOTO_ALBUM:
                //相册
                if(data != null) {
                    Uri uri = data.getData();
                    if(uri != null && !StringUtils.isTrimedEmpty(uri.getPath())) {
                        String scheme = uri.getScheme();
                        // For a content URI the file path is read from the media store's DATA
                        // column; for a file URI the path is used as it is; other schemes stop
                        // here.
                        if(scheme.equals("content")) {
                            //由ContentResolver定义的URI，从媒体库中查询文件路径
                            ContentResolver cr = getContentResolver();
                            Cursor c = cr.query(uri, null, null, null, null);
                            c.moveToFirst();
                            imagePathTmp = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            c.close();
                        } else if(scheme.equals("file")) {
                            //文件URI，直接取路径
                            imagePathTmp = uri.getPath();
                        } else {
                            LogUtil.e(TAG, "onActivityResult", "非content的其他情况: uriPath = " + uri.getPath() + ", scheme = " + uri.getScheme());
                            return;
                        }
                        // Rejects paths inside this app's data directory and paths that cannot be
                        // resolved.
                        if(isAppPrivateFile(imagePathTmp)) {
                            Toast.makeText(this, "软件没有获取正确的图片路径(相册)", Toast.LENGTH_LONG).show();
                            return;
                        }
                        LogUtil.i(TAG, "onActivityResult", "imagePath = " + imagePathTmp);
                        Intent intent = new Intent(this, ImageShareActivity.class);
                        intent.putExtra("elder", currentElder);
                        intent.putExtra("imagePath", imagePathTmp);
                        // The share screen's result comes back as REQUEST_CODE_REFRESH, which adds
                        // the new item to the chat list.
                        startActivityForResult(intent, REQUEST_CODE_REFRESH);
                    } else {
                        Toast.makeText(this, "软件没有获取正确的图片路径(相册)", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                break;
            case REQUEST_CODE_SOUND:
                //录音
                String audioPath = null;
                String displayName = null;
                audioPath = bundle.getString("media_path");
                displayName = bundle.getString("display_name");
                LogUtil.i(TAG, "onActivityResult", "audioPath = " + audioPath);

                Intent intent = new Intent(this, AudioShareActivity.class);
                intent.putExtra("elder", currentElder);
                intent.putExtra("filePath", audioPath);
                intent.putExtra("displayName", displayName);
                startActivityForResult(intent, REQUEST_CODE_REFRESH);
                break;
            case REQUEST_CODE_PHOTOGRAPH:
                //拍照
                imagePathTmp = this.assistChatPageLayout.getImageTmpPath();
                if(StringUtils.isTrimedEmpty(imagePathTmp) || !new File(imagePathTmp).exists()) {
                    Toast.makeText(this, "软件没有获取正确的图片路径(拍照)", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intentPhotograph = new Intent(this, ImageShareActivity.class);
                intentPhotograph.putExtra("imagePath", imagePathTmp);
                intentPhotograph.putExtra("elder", currentElder);
                startActivityForResult(intentPhotograph, REQUEST_CODE_REFRESH);
                break;
            case REQUEST_CODE_VIDEO:
                //录像
                String videoPath = null;
                String videoDisplayName = null;
                videoPath = bundle.getString("media_path");
                videoDisplayName = bundle.getString("display_name");
                LogUtil.i(TAG, "onActivityResult", "videoPath = " + videoPath + ", displayName = " + videoDisplayName);

                Intent intentVideo = new Intent(this, VideoShareActivity.class);
                intentVideo.putExtra("filePath", videoPath);
                intentVideo.putExtra("displayName", videoDisplayName);
                intentVideo.putExtra("elder", currentElder);
                startActivityForResult(intentVideo, REQUEST_CODE_REFRESH);
                break;
            case REQUEST_CODE_VIDEOGRAPH:
                // Reads the file path and display name from the first row returned for the URI; if
                // there is no row, nothing is opened.
                Uri uri = data.getData();
                LogUtil.i(TAG, "onActivityResult", "uri.getPath() = " + uri.getPath());

                Cursor cursor = getContentResolver( ). query(uri, null, null, null, null);
                if (cursor . moveToNext()) {
                    String videoGraphPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String videoGraphDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    Intent intentVideoGraph = new Intent(this, VideoShareActivity.class);
                    intentVideoGraph.putExtra("filePath", videoGraphPath);
                    intentVideoGraph.putExtra("displayName", videoGraphDisplayName);
                    intentVideoGraph.putExtra("elder", currentElder);
                    startActivityForResult(intentVideoGraph, REQUEST_CODE_REFRESH);
                }
                cursor.close();
                break;
            case REQUEST_CODE_REFRESH:
                 //分享类别刷新本界面
                PutyFile putyFile = (PutyFile) bundle.getSerializable("PutyFile");
                //去刷新Share列表
                IShare share = putyFile.toShare();
                share.setProgress(0);     //开始进度状态
                if(this.assistChatPageLayout != null) {
                    this.assistChatPageLayout.refreshShareList(share);
                }
                break;
            // After an elder is created, the menu is refreshed and the success screen opens; its
            // OK result, under REQUEST_CODE_CREATE_JXQ_SUCCESS, shows the last elder.
            case REQUEST_CODE_CREATE_JXQ:
                //更新界面，通知ElderPopMenu弹出选择数据已经变化
                if(this.elderPopMenu != null) {
                    this.elderPopMenu.updateList(AppContext.getElders());
                    this.elderPopMenu.notifyDataSetChanged();
                }
                Elder elder = null;
                if(data != null) {
                    elder = (Elder) data.getSerializableExtra("elder");
                }
                Intent intentSuccess = new Intent(this, CreateJxqSuccessActivity.class);
                intentSuccess.putExtra("elder", elder);
                startActivityForResult(intentSuccess, REQUEST_CODE_CREATE_JXQ_SUCCESS);
                break;
            case REQUEST_CODE_CREATE_JXQ_SUCCESS:
                if(resultCode == RESULT_OK && AppContext.getElders() != null && AppContext.getElders().size() > 0) {
                    //重新加载当前展示最后一个的简信圈,当做新加入到最后一个简信圈的展示
                    addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, AppContext.getElders().size() - 1);
                }
                break;
            default:
                break;
        }
        // The base class sees every result that reaches the end of the switch, after this class
        // has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片方法实现
     * @param uri
     */
    public void startPhotoZoom(Uri uri){
        // Asks a crop activity for a square 300 by 300 image; its result code has no case in
        // onActivityResult and falls through to default.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true 是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例, 这里设置正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //outputX,outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        //直接返回裁剪后的图片数据
        intent.putExtra("return-data", true);
        startActivityForResult(intent,REQUEST_CODE_PHOTO_CUTOUT_VIEWINFO);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single quit item with the system close icon.
        menu.add(0, MENU_QUIT, 0, R.string.main_quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            // Goes through the same shutdown as a confirmed double back press: stop the service,
            // save the last elder, exit.
            case MENU_QUIT:
                //退出应用程序
                Intent intent = new Intent(this, MainService.class);
                stopService(intent);
                if(currentElder != null) {
                    SharedPreferences preferences = AppConfig.getPreferences(getApplicationContext());
                    //记录当前的最后选择的简信圈
                    preferences.edit().putString("lastSelectElderId", currentElder.getId()).commit();
                }
                BaseAppManager.getInstance().AppExit(this);
                break;
            default:
                break;
        }
        return true;
    }
    @Override
    public void refresh(int event, JSONObject jsonData) {
        super.refresh(event, jsonData);
        switch (event) {
            case MainService.TASK_TYPE_GET_QUOTA_INFO:
                //空间查询结果通知
                int errorCode = jsonData.optInt("errorCode", 0);
                if(errorCode == 0) {
                    if(this.assistChatPageLayout != null) {
                        long quota = jsonData.optLong("quota", 0);
                        long used = jsonData.optLong("used", 0);
                        // For example, quota 2147483648 and used 2097152000 give a remain of
                        // 50331648 bytes. That is under _100M, so the warning shows 48 MB.
                        long remain = quota - used;
                        if(remain <= _100M) {
                            this.assistChatPageLayout.showToastLayout(true,
                                    getResources().getString(R.string.cloud_disk_is_full_manager, String.valueOf(remain/_1M)),
                                    getResources().getString(R.string.cloud_disk_is_full_normal, String.valueOf(remain/_1M)),
                                    getResources().getString(R.string.notice_manager_about_clouddisk_full, this.currentElder.getAccountNumber(), String.valueOf(remain/_1M))
                                 );
                        } else {
                            // Hides the warning bar when more than 100 MB is left.
                            this.assistChatPageLayout.showToastLayout(false, "", "", "");
                        }
                    }
                } else if(110 == errorCode || 111 == errorCode) {
                    //access_token失效，需要用户重新授权
                    if(this.currentElder == null || this.currentElder.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK.getValue()) break;
                    if(this.assistChatPageLayout != null) {
                        this.assistChatPageLayout.showToastLayout(true,
                                getResources().getString(R.string.access_token_invalid_manager),
                                getResources().getString(R.string.access_token_invalid_normal),
                                getResources().getString(R.string.notice_manager_about_accesstoken_invalid, this.currentElder.getAccountNumber())
                        );
                    }
                }
                break;
            case MainService.TASK_TYPE_NEW_MSG:
                //新消息
                String elderId = jsonData.optString("elderId", null);
                if(!StringUtils.isTrimedEmpty(elderId) && this.currentElder != null && elderId.equals(this.currentElder.getId())) {
                    //仅仅是用户正在查看的简信圈的消息才会去通知
                    long id = jsonData.optLong("id", 0);
                    if(this.assistChatPageLayout != null) {
                        PutyFile putyFile = new PutyFile();
                        putyFile.setId(id);
                        PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(this);
                        putyFile = putyFileDAOImpl.loadById(putyFile);
                        Log.e(TAG, "new msg putyFile = " + putyFile);
                        this.assistChatPageLayout.newMsg(putyFile.toShare());
                    }
                }
                break;
            default:
                break;
        }
    }

    //退出简信圈的广播接收者
    public class QuitJxqReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.belretro.yjxchuan.ACTION_QUIT_JXQ") &&  AppContext.getElders() != null) {
                //我们只关心ELDER参数
                Elder elder = (Elder) intent.getSerializableExtra("elder");
                if(elder != null) {
                    for(Elder tmp : AppContext.getElders()) {
                        if(elder.getId().equals(tmp.getId())) {
                            //从全局的AppContext中删除
                            AppContext.getElders().remove(tmp);
                            //如果当前展示的就是这个简信圈，则切换到第一个简信圈或创建/加入界面
                            //创建/加入界面上没有当前简信圈，留在该界面
                            if(currentElder != null && elder.getId().equals(currentElder.getId())) {
                                if(AppContext.getElders().size() > 0) {
                                    //跳转到第一个简信圈
                                    addLayout(TYPE_CHAT_TO_ELDER_LAYOUT, 0);
                                } else {
                                    //跳转到创建/加入简信圈界面
                                    addLayout(TYPE_CREATE_JOIN_ELDER_LAYOUT, -1);
                                }
                            }
                            // elderPopMenu is non-null here, because initData always builds a page
                            // and both page builders create the menu.
                            elderPopMenu.updateList(AppContext.getElders());
                            elderPopMenu.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves the one view held in mViews; a new adapter instance is set on every page switch.
     */
    private class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that every page has changed, so cached views are never
            // reused.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's view is its own key, so the key returned by instantiateItem can be
            // compared directly.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mViews.get(position));
            return mViews.get(position);
        }

    }

    /**
     * Keeps hasNetwork and the chat page's offline bar in step with connectivity, and asks for
     * fresh storage figures once a network is back.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.d("mark", "网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // A network counts as present only when one is active and available; otherwise the
                // offline state is set.
                if(activeNetInfo != null && activeNetInfo.isAvailable()) {
                    hasNetwork = true;
                    String name = activeNetInfo.getTypeName();
                    LogUtil.d("mark", "当前网络名称：" + name);
                    if(assistChatPageLayout != null) {
                        assistChatPageLayout.showNetworkFailedLayout(false);
                    }
                    //请求获取网盘云盘容量
                    if(currentElder != null) {
                        // The task carries the elder to check; refresh handles events with this
                        // same constant.
                        Message task = Message.obtain();
                        task.what = MainService.TASK_TYPE_GET_QUOTA_INFO;
                        task.obj = currentElder;
                        task.arg1 = 5;
                        //交给Service去查询容量
                        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
                    }
                } else {
                    // Any broadcast without an available active network marks the app offline and
                    // shows the offline bar.
                    hasNetwork = false;
                    LogUtil.d("mark", "没有可用网络");
                    if(assistChatPageLayout != null) {
                        assistChatPageLayout.showNetworkFailedLayout(true);
                    }
                }
            }
        }
    }
}
