/*
 * Drives the settings and account screens through their real UI against the shared stub server
 * model, checking both screen state and what the model recorded. The helpers chain the same paths
 * a user takes: sign in, open settings from the main menu, then personal info and my account. Each
 * test then steps to the next activity with `AppHost.next`. Model reads and writes happen under
 * the model's own lock. Tests that set server-wide state, such as `offline` or the app version,
 * restore it in `finally` because other tests share that server.
 */
package com.belretro.yjxchuan;

import static com.belretro.yjxchuan.AppHost.type;
import static com.belretro.yjxchuan.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.BrowserActivity;
import com.belretro.yjxchuan.activity.ChangePswATRActivity;
import com.belretro.yjxchuan.activity.HandleApplyActivity;
import com.belretro.yjxchuan.activity.LoginActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.MessageCenterActivity;
import com.belretro.yjxchuan.activity.MyAccountActivity;
import com.belretro.yjxchuan.activity.NormalSettingActivity;
import com.belretro.yjxchuan.activity.PersonInfoActivity;
import com.belretro.yjxchuan.activity.SettingActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.activity.WeiboOauthActivity;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Settings and account: settings screen, log out, password, profile, bindings, sound, clear data, help, update, message centre. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.configure();
    }

    /**
     * Calls `AppHost.configure()` before every read, so helpers and tests reach the shared model
     * through this one call.
     */
    private static Model model() {
        AppHost.configure();
        return AppHost.server.model;
    }

    /**
     * The lookup runs under the model's lock, as every model access in these tests does.
     */
    private static Model.User user(String account) {
        synchronized (model()) {
            return model().user(account);
        }
    }

    /** The main screen's menu button → settings screen. */
    private static SettingActivity settings(MainActivity main) {
        main.findViewById(R.id.activity_main_toolbar_menu).performClick();
        return AppHost.next(SettingActivity.class);
    }

    /** Settings → personal info → account row → my account screen. */
    private static MyAccountActivity myAccount(String account) {
        // Every account in these helpers signs in with "abc123", so the seeded users must use that
        // password.
        settings(AppHost.signIn(account, "abc123")).findViewById(R.id.activity_setting_personal_info).performClick();
        AppHost.next(PersonInfoActivity.class).findViewById(R.id.tv_account).performClick();
        return AppHost.next(MyAccountActivity.class);
    }

    /**
     * Returns the newest AlertDialog; each confirm step reads it right after the click that shows
     * it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches depth first from `v` and returns the first TextView whose text equals `text`, or
     * null if there is none. `contentEquals` compares against any CharSequence, styled text
     * included.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The `instanceof` check sits in the loop condition, so a view that is not a group ends
        // the search of that branch at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void messageCentreShowsTheNoticeThatArrives() {
        Model m = model();
        synchronized (m) {
            Model.User admin = m.addUser("set_mc", "abc123", "set_mc", 0);
            Model.Apply a = new Model.Apply();
            a.id = "set_apply";
            a.elderId = m.addElder("set_mc_jxq", "abc123", admin, "儿子").id;
            a.applicantId = m.addUser("set_mc2", "abc123", "小明", 0).id;
            a.reason = "我是小明";
            m.applies.put(a.id, a);
        }
        SettingActivity setting = settings(AppHost.signIn("set_mc", "abc123"));
        setting.findViewById(R.id.activity_setting_message_center).performClick();
        MessageCenterActivity centre = AppHost.next(MessageCenterActivity.class);
        // Before the application is opened, the centre shows its empty-state view.
        assertEquals(View.VISIBLE, centre.findViewById(R.id.tv_no_data).getVisibility());

        // The centre stays open while the handle screen for `set_apply` is launched. The test then
        // waits for the centre's own list to become visible.
        AppHost.launch(new Intent(AppHost.app(), HandleApplyActivity.class).putExtra("applyId", "set_apply"));
        ListView list = centre.findViewById(R.id.lv_message);
        assertTrue(AppHost.until(() -> list.getVisibility() == View.VISIBLE));
        assertTrue(AppHost.texts(list.getAdapter().getView(0, null, list)).toString().contains("小明"));
    }

    @Test
    public void logoutAfterConfirmShowsTheLoginScreen() {
        SettingActivity setting = settings(AppHost.signIn("set_out", "abc123"));
        setting.findViewById(R.id.activity_setting_logout).performClick();
        // Cancelling keeps the user signed in: the stored username is unchanged.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("set_out", LoginUserInfo.getPreferences(setting).getString("username", null));

        setting.findViewById(R.id.activity_setting_logout).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = AppHost.next(LoginActivity.class);
        assertNotNull(login);
        assertTrue(setting.isFinishing());
        // Confirming clears the stored username, yet the login screen's account field is still
        // filled with "set_out".
        assertNull(LoginUserInfo.getPreferences(setting).getString("username", null));
        assertEquals("set_out", text(login, R.id.activity_login_belretro_login_account));
    }

    @Test
    public void experienceAccountChangesItsPasswordInsteadOfLoggingOut() {
        model();
        // Setting `guideTime` to 1 before launch is what this test relies on to reach the login
        // screen straight from the start screen.
        AppConfig.getPreferences(AppHost.app()).edit().putInt("guideTime", 1).commit();
        AppHost.launch(StartActivity.class);
        AppHost.next(LoginActivity.class).findViewById(R.id.activity_login_belretro_autologin_text).performClick();
        SettingActivity setting = settings(AppHost.next(MainActivity.class));
        String account = LoginUserInfo.getPreferences(setting).getString("username", null);
        setting.findViewById(R.id.activity_setting_logout).performClick();
        // The dialog for this account cannot be dismissed by cancel, and its positive button leads
        // to the change-password screen rather than the login screen.
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChangePswATRActivity change = AppHost.next(ChangePswATRActivity.class);
        // The old-password field is hidden for this account, so only the two new fields are
        // filled.
        assertEquals(View.GONE, change.findViewById(R.id.activity_change_psw_atr_old_psw).getVisibility());

        type(change, R.id.activity_change_psw_atr_new_psw, "abc123");
        type(change, R.id.activity_change_psw_atr_new_psw_repeat, "abc124");
        change.findViewById(R.id.activity_change_psw_atr_change_btn).performClick();
        assertEquals("请确保两次输入的新密码一致", ShadowToast.getTextOfLatestToast());
        // After a mismatch, the first new-password field is emptied.
        assertEquals("", text(change, R.id.activity_change_psw_atr_new_psw));
        type(change, R.id.activity_change_psw_atr_new_psw, "abc");
        type(change, R.id.activity_change_psw_atr_new_psw_repeat, "abc");
        change.findViewById(R.id.activity_change_psw_atr_change_btn).performClick();
        // "abc" matches in both fields but is shorter than 6 characters, so the length rule
        // rejects it.
        assertEquals("密码由6-16个字母或者数字组成", ShadowToast.getTextOfLatestToast());

        type(change, R.id.activity_change_psw_atr_new_psw, "abc123");
        type(change, R.id.activity_change_psw_atr_new_psw_repeat, "abc123");
        change.findViewById(R.id.activity_change_psw_atr_change_btn).performClick();
        assertTrue(AppHost.toast("密码修改成功！"));
        // After the change the stored login type becomes 2, the server holds the MD5 of the new
        // password, and the settings screen stays open.
        assertEquals(2, LoginUserInfo.getPreferences(change).getInt("loginType", -1));
        assertEquals(Model.md5("abc123"), user(account).pwdMd5);
        assertFalse(setting.isFinishing());
    }

    @Test
    public void changePasswordFromMyAccount() {
        MyAccountActivity account = myAccount("set_psw");
        String oldPsw = LoginUserInfo.getPreferences(account).getString("psw", null);
        withText(account.getWindow().getDecorView(), account.getString(R.string.setting_change_psw)).performClick();
        ChangePswATRActivity change = AppHost.next(ChangePswATRActivity.class);
        type(change, R.id.activity_change_psw_atr_old_psw, "abc123");
        type(change, R.id.activity_change_psw_atr_new_psw, "xyz789");
        type(change, R.id.activity_change_psw_atr_new_psw_repeat, "xyz789");
        change.findViewById(R.id.activity_change_psw_atr_change_btn).performClick();
        assertTrue(AppHost.toast("密码修改成功！"));
        assertEquals(Model.md5("xyz789"), user("set_psw").pwdMd5);
        // The locally stored password must change along with the server's, so a later auto-login
        // does not use the old one.
        assertNotEquals(oldPsw, LoginUserInfo.getPreferences(change).getString("psw", null));
    }

    @Test
    public void editProfileUploadsTheFaceToEachCircle() throws Exception {
        Model.Elder elder;
        synchronized (model()) {
            elder = model().addElder("set_face_jxq", "abc123", model().addUser("set_face", "abc123", "set_face", 0), "儿子");
        }
        settings(AppHost.signIn("set_face", "abc123")).findViewById(R.id.activity_setting_personal_info).performClick();
        PersonInfoActivity person = AppHost.next(PersonInfoActivity.class);
        person.findViewById(R.id.activity_person_info_face).performClick();
        // Item 1 of the face dialog is the one that starts a gallery pick (`ACTION_PICK`).
        shadowOf(dialog()).clickOnItem(1);
        Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 300×300 PNG is written so the picked Uri points at a readable image file.
        File photo = new File(AppHost.app().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once the pick result arrives, a crop request follows, and its result carries the cropped
        // bitmap under the "data" extra.
        Intent crop = shadowOf(person).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));

        type(person, R.id.activity_person_info_nickname, "Tom Lee");
        person.findViewById(R.id.ib_save).performClick();
        // "Tom Lee" is refused with the nickname toast, and the field is emptied.
        assertEquals(person.getString(R.string.activity_junior_nickname_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(person, R.id.activity_person_info_nickname));

        type(person, R.id.activity_person_info_nickname, "Tom");
        person.findViewById(R.id.ib_save).performClick();
        assertTrue(AppHost.toast(person.getString(R.string.toast_upload_person_info_success)));
        Model.User u = user("set_face");
        // The face must be uploaded to this circle's junior-face cloud path. Its size must equal
        // that of the local copy of the user's own face.
        File cloud = BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(elder.id, u.id));
        assertTrue(cloud.length() > 0);
        assertEquals(cloud.length(), new File(FilePathUtils.getMyFacePath(u.id)).length());
        assertEquals("Tom", u.nickname);
        // One successful save raises the user's face version from 0 to 1 and updates the nickname
        // both on the server and in `AppContext`.
        assertEquals(1, u.yfaceVersion);
        assertEquals("Tom", AppContext.getNickname());
    }

    @Test
    public void bindAndUnbindEmail() {
        synchronized (model()) {
            Model.User u = model().addUser("set_mail", "abc123", "set_mail", 0);
            u.mailAddress = "old@example.com";
            // The address is marked verified, which is the state in which my account shows it with
            // an unbind button.
            u.isVerified = 1;
        }
        MyAccountActivity account = myAccount("set_mail");
        assertEquals("old@example.com", text(account, R.id.tv_email));
        account.findViewById(R.id.btn_unbind_email).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> account.findViewById(R.id.layout_bind_email).isShown()));
        // After unbinding, the bind form is shown and the server no longer holds any address.
        assertNull(user("set_mail").mailAddress);

        type(account, R.id.et_email, "abc@");
        account.findViewById(R.id.btn_send_auth_code).performClick();
        // "abc@" has no domain and is refused on the client with the wrong-email toast.
        assertEquals(account.getString(R.string.toast_email_wrong), ShadowToast.getTextOfLatestToast());
        type(account, R.id.et_email, "new@example.com");
        account.findViewById(R.id.btn_send_auth_code).performClick();
        assertTrue(AppHost.toast(account.getString(R.string.toast_bind_email_send_auth_code_success)));
        // Asking for the code is enough for the server to record the new address.
        assertEquals("new@example.com", user("set_mail").mailAddress);
    }

    @Test
    public void bindWeiboThroughItsWebPageOrApp() throws Exception {
        MyAccountActivity account = myAccount("set_weibo");
        View bind = ((ViewGroup) account.findViewById(R.id.layout_bind_sina_weibo)).getChildAt(0);
        // The next SSO attempt is queued to be cancelled, so the first click must show the cancel
        // toast and hide the progress bar.
        SsoHandler.queueCancel();
        bind.performClick();
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertFalse(account.findViewById(R.id.progressBar).isShown());

        bind.performClick();
        // With nothing queued, the second click falls back to the web authorisation screen,
        // started for a result.
        Intent request = shadowOf(account).getNextStartedActivityForResult().intent;
        WeiboOauthActivity page = AppHost.launch(request);
        // the web view's part: the page redirects to its callback, which shows the JSON reply in a <pre>
        WebView web = page.findViewById(R.id.activity_browser_webview);
        // The page's last URL is opened without following redirects, so the callback URL can be
        // read from the `Location` header.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, callback);
        client.onPageStarted(web, callback, null);
        client.onPageFinished(web, callback);
        String body;
        try (InputStream in = new URL(callback).openStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object handler = shadowOf(web).getJavascriptInterface("handler");
        Method getData = handler.getClass().getMethod("getData", String.class);
        // `setAccessible` allows the call even when the handler's class is not public.
        getData.setAccessible(true);
        // The callback body is passed to the page's JavaScript interface as the page would pass
        // it. That finishes the page with a result, which is then handed back to my account by
        // hand.
        getData.invoke(handler, body);
        assertTrue(page.isFinishing());
        shadowOf(account).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // `binds` is read by key 1 for Weibo; the QQ tests read key 2.
        String nickname = user("set_weibo").binds.get(1).nickname;
        assertEquals(nickname, text(account, R.id.tv_sina_weibo_name));

        account.findViewById(R.id.btn_unbind_sina_weibo).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> account.findViewById(R.id.layout_bind_sina_weibo).isShown()));
        assertTrue(user("set_weibo").binds.isEmpty());

        // A queued account makes the SSO path succeed this time, so the binding is made without
        // the web page.
        SsoHandler.queueAccount("wb-set-0001", "wbtoken", 86400);
        bind.performClick();
        assertTrue(AppHost.until(() -> account.findViewById(R.id.layout_unbind_sina_weibo).isShown()));
        assertEquals("wb-set-0001", user("set_weibo").binds.get(1).openId);
    }

    @Test
    public void bindQqAfterACancelledAuthorisation() {
        MyAccountActivity account = myAccount("set_qq");
        View bind = ((ViewGroup) account.findViewById(R.id.layout_bind_qq)).getChildAt(0);
        // With no QQ account queued, the first attempt ends without a binding and the progress bar
        // is hidden again.
        bind.performClick();
        assertFalse(account.findViewById(R.id.progressBar).isShown());
        assertTrue(user("set_qq").binds.isEmpty());

        Tencent.queueAccount("qq-set-0001", "qqtoken", 7776000);
        bind.performClick();
        assertTrue(AppHost.until(() -> account.findViewById(R.id.layout_unbind_qq).isShown()));
        assertEquals(user("set_qq").binds.get(2).nickname, text(account, R.id.tv_qq_name));
    }

    @Test
    public void bindQqWhileAnEarlierSessionIsValid() {
        MyAccountActivity account = myAccount("set_qq2");
        // The earlier session is kept valid before the account is queued, so this binding starts
        // from a session that is still open.
        Tencent.keepSession();
        Tencent.queueAccount("qq-set-0002", "qqtoken", 7776000);
        ((ViewGroup) account.findViewById(R.id.layout_bind_qq)).getChildAt(0).performClick();
        assertTrue(AppHost.until(() -> account.findViewById(R.id.layout_unbind_qq).isShown()));
        assertEquals("qq-set-0002", user("set_qq2").binds.get(2).openId);
    }

    @Test
    public void notificationSoundOffIsSentOnceChanged() {
        SettingActivity setting = settings(AppHost.signIn("set_sound", "abc123"));
        setting.findViewById(R.id.activity_setting_normal).performClick();
        NormalSettingActivity normal = AppHost.next(NormalSettingActivity.class);
        CheckBox box = normal.findViewById(R.id.cb_open_music);
        // The test waits until the setting has loaded and the box shows sound on before clicking.
        assertTrue(AppHost.until(() -> box.isChecked() && !normal.findViewById(R.id.activity_normal_setting_progressBar).isShown()));
        box.performClick();
        // Two clicks bring the box back to its first state, so leaving the screen must send
        // nothing. Waiting the full second lets any request arrive before `setVersion` is checked
        // as 0.
        box.performClick();
        normal.findViewById(R.id.activity_normal_setting_goback).performClick();
        AppHost.until(() -> false, 1000);
        assertEquals(0, user("set_sound").setVersion);

        setting.findViewById(R.id.activity_setting_normal).performClick();
        NormalSettingActivity again = AppHost.next(NormalSettingActivity.class);
        CheckBox box2 = again.findViewById(R.id.cb_open_music);
        assertTrue(AppHost.until(() -> box2.isChecked() && !again.findViewById(R.id.activity_normal_setting_progressBar).isShown()));
        box2.performClick();
        again.findViewById(R.id.activity_normal_setting_goback).performClick();
        // The result of the settings screen is delivered to the settings screen by hand. Only a
        // real change then sets sound off locally and on the server.
        shadowOf(setting).receiveResult(new Intent(setting, NormalSettingActivity.class), shadowOf(again).getResultCode(),
                shadowOf(again).getResultIntent());
        // The default of 1 means a missing key fails the check, so it only passes once 0 has been
        // stored.
        assertTrue(AppHost.until(() -> LoginUserInfo.getPreferences(setting).getInt("isOpenMusicNotifi", 1) == 0));
        assertEquals(0, user("set_sound").isOpenMusicNotifi);
    }

    @Test
    public void unreachableServerFallsBackWithItsMessages() {
        SettingActivity setting = settings(AppHost.signIn("set_offline", "abc123"));
        // Sound is stored as off locally before going offline, so the unchecked box below shows
        // the local value when the server cannot be reached.
        LoginUserInfo.getPreferences(setting).edit().putInt("isOpenMusicNotifi", 0).commit();
        AppHost.server.offline = true;
        try {
            setting.findViewById(R.id.activity_setting_checkforupdate).performClick();
            assertTrue(AppHost.toast("获取软件更新信息失败！"));
            setting.findViewById(R.id.activity_setting_normal).performClick();
            NormalSettingActivity normal = AppHost.next(NormalSettingActivity.class);
            assertTrue(AppHost.toast("网络错误"));
            assertFalse(((CheckBox) normal.findViewById(R.id.cb_open_music)).isChecked());
        } finally {
            // The shared server goes back online even when an assertion fails, so later tests are
            // not left offline.
            AppHost.server.offline = false;
        }
    }

    @Test
    public void clearLocalDataDeletesMyFilesAfterConfirm() {
        Model.Elder elder;
        synchronized (model()) {
            elder = model().addElder("set_clear_jxq", "abc123", model().addUser("set_clear", "abc123", "set_clear", 0), "儿子");
        }
        MainActivity main = AppHost.signIn("set_clear", "abc123");
        main.findViewById(R.id.chat_page_layout_text).performClick();
        type(main, R.id.chat_page_layout_extra_edittext, "奶奶好");
        main.findViewById(R.id.chat_page_layout_extra_sendbtn).performClick();
        PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(main);
        String me = AppContext.getId();
        assertTrue(AppHost.until(() -> {
            synchronized (model()) {
                // The wait lasts until the server holds this user's message to the circle with
                // status 1, by which time its local file exists.
                return model().messages.values().stream().anyMatch(x -> elder.id.equals(x.toId) && x.status == 1);
            }
        }));
        List<PutyFile> mine = dao.getPutyFiles(me);
        File local = new File(mine.get(0).getLocalPath());
        assertTrue(local.exists());
        // The other member's id is mine with "0" appended, so clearing must match the whole id and
        // not just a prefix.
        PutyFile others = new PutyFile(); // another member's file, whose id begins with mine
        others.setNetPath(FilePathUtils.getTextPathNet(elder.id, me + "0", "1.msg"));
        dao.save(others);

        SettingActivity setting = settings(main);
        setting.findViewById(R.id.activity_setting_emptydata).performClick();
        // Cancelling keeps the local file.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(local.exists());
        setting.findViewById(R.id.activity_setting_emptydata).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.toast("成功清空数据"));
        assertFalse(local.exists());
        assertTrue(dao.getPutyFiles(me).isEmpty());
        // Only this user's records and files are cleared; the look-alike id keeps its single
        // record.
        assertEquals(1, dao.getPutyFiles(me + "0").size());
    }

    @Test
    public void helpAndAboutOpenInTheBrowser() {
        SettingActivity setting = settings(AppHost.signIn("set_help", "abc123"));
        setting.findViewById(R.id.activity_setting_help).performClick();
        BrowserActivity help = AppHost.next(BrowserActivity.class);
        WebView web = help.findViewById(R.id.activity_browser_webview);
        // The help page URL carries the signed-in user's id as `userId`.
        assertEquals("http://www.app.example/puty/feedback.html?userId=" + AppContext.getId(), shadowOf(web).getLastLoadedUrl());
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A down and an up event for Back are both sent, and together they finish the browser
        // screen.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());

        setting.findViewById(R.id.activity_setting_about).performClick();
        BrowserActivity about = AppHost.next(BrowserActivity.class);
        assertEquals("http://m.app.example/", shadowOf((WebView) about.findViewById(R.id.activity_browser_webview)).getLastLoadedUrl());
    }

    @Test
    public void updateCheckSaysUpToDateOrOffersTheNewVersion() {
        SettingActivity setting = settings(AppHost.signIn("set_update", "abc123"));
        setting.findViewById(R.id.activity_setting_checkforupdate).performClick();
        // With the server's app version at its usual value, the check reports that the app is up
        // to date.
        assertTrue(AppHost.toast("您当前使用的是最新版本，谢谢对本公司产品的一贯支持！"));

        synchronized (model()) {
            model().appVersion = 2;
            model().versionInfo = "1. 新功能";
        }
        try {
            setting.findViewById(R.id.activity_setting_checkforupdate).performClick();
            // Raising the server's version to 2 makes the check offer an update, whose dialog
            // shows the version info text.
            assertTrue(AppHost.until(() -> dialog() != null && dialog().isShowing()
                    && AppHost.texts(dialog().getWindow().getDecorView()).contains("1. 新功能")));
            // The negative button starts the download here. The test then waits for an
            // `ACTION_VIEW` intent and a non-empty APK file.
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(AppHost.until(() -> {
                Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }));
            assertTrue(new File(FilePathUtils.getApkPath()).length() > 0);
        } finally {
            synchronized (model()) {
                // The version is restored even on failure, because the model is shared by later
                // tests.
                model().appVersion = 1;
                model().versionInfo = "";
            }
        }
    }

    @Test
    public void failedUpdateDownloadIsToldAndInstallsNothing() throws Exception {
        SettingActivity setting = settings(AppHost.signIn("set_update_fail", "abc123"));
        // A stale two-byte file is placed at the APK path first, so a leftover file cannot make a
        // failed download look finished.
        try (FileOutputStream old = new FileOutputStream(FilePathUtils.getApkPath())) {
            old.write("PK".getBytes(StandardCharsets.UTF_8));
        }
        synchronized (model()) {
            model().appVersion = 2;
            model().versionInfo = "1. 新功能";
        }
        try {
            setting.findViewById(R.id.activity_setting_checkforupdate).performClick();
            assertTrue(AppHost.until(() -> dialog() != null && dialog().isShowing()));
            // The server is taken offline only after the dialog shows, so the check succeeds and
            // the download fails.
            AppHost.server.offline = true;
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(AppHost.toast("下载新版本失败！"));
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            // Either no activity was started or it was not a view/install intent; both mean
            // nothing was installed.
            assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
        } finally {
            AppHost.server.offline = false;
            synchronized (model()) {
                model().appVersion = 1;
                model().versionInfo = "";
            }
        }
    }
}
