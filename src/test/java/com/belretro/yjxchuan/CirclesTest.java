/*
 * End-to-end tests of the family circles. They drive real screens through AppHost, read the shared
 * server model under its lock, and check toasts, notifications and the requests captured in
 * WXAPIFactory.lastReq. The server and its model live for the whole JVM, so every test uses its
 * own account and circle names to keep its data apart from the others. The helpers circle and
 * pendingApply put data on the server directly. apply, weChat, returnTo and openMenu repeat the
 * taps a user would make and hand results between activities.
 */
package com.belretro.yjxchuan;

import static com.belretro.yjxchuan.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.ApplyToJxqActivity;
import com.belretro.yjxchuan.activity.ApplyToJxqSuccessActivity;
import com.belretro.yjxchuan.activity.CreateJxqActivity;
import com.belretro.yjxchuan.activity.CreateJxqSuccessActivity;
import com.belretro.yjxchuan.activity.HandleApplyActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.SearchJxqActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.bean.YJXMessage;
import com.belretro.yjxchuan.dao.YJXMessageDao;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The main screen's circles, creating, finding and applying, approving, WeChat notices, quitting. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {

    /**
     * Runs before every test so AppContext and the settings refer to this test's Application, and
     * services left from the previous test are destroyed.
     */
    @Before
    public void setUp() {
        AppHost.configure();
    }

    /** Create a circle from the create/join page; it opens and is in the title list, also when the app is reopened offline. */
    @Test
    public void createCircle() throws Exception {
        MainActivity main = AppHost.signIn("circles_c1", "pass1234");
        assertEquals(main.getString(R.string.create_join_elder_layout_toolbartitle), title(main));
        // A face file of known length is written before the circle is created, so its upload can
        // be recognised on the cloud side.
        File face = new File(FilePathUtils.getMyFacePath(AppContext.getId()));
        Files.write(face.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The 2000 ms margin lets the uploaded file's modification time fall a little before the
        // click and still count.
        long start = System.currentTimeMillis() - 2000;
        main.findViewById(R.id.create_join_elder_layout_create_btn).performClick();
        CreateJxqActivity create = AppHost.next(CreateJxqActivity.class);
        type(create, R.id.activity_create_jxq_account_number_et, "circlesC1home");
        type(create, R.id.activity_create_jxq_pwd_et, "abc123");
        create.findViewById(R.id.activity_create_jxq_ok).performClick();
        assertTrue(AppHost.toast(create.getString(R.string.toast_create_jxq_success)));
        Model.Elder elder;
        // The creator is checked to be a member of the new circle with isAdmin 1.
        synchronized (AppHost.server.model) {
            elder = AppHost.server.model.elder("circlesC1home");
            assertEquals(1, AppHost.server.model.member(elder.id, AppHost.server.model.user("circles_c1").id).isAdmin);
        }
        // The face was uploaded during creation. The cloud copy for this circle and user is newer
        // than start and has the same length.
        File cloudFace = BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(elder.id, AppContext.getId()));
        assertTrue(cloudFace.lastModified() >= start && cloudFace.length() == face.length());
        // The create screen's result goes to main, which then asks for the success screen.
        CreateJxqSuccessActivity success = returnTo(main, create, CreateJxqSuccessActivity.class);
        assertEquals("circlesC1home", ((TextView) success.findViewById(R.id.jxq_name)).getText().toString());
        success.findViewById(R.id.enter_jxq).performClick();
        // With no class given, nothing further is awaited after enter_jxq finishes the success
        // screen.
        returnTo(main, success, null);
        assertEquals("circlesC1home", title(main));
        assertEquals("circlesC1home", AppHost.texts(openMenu(main)).get(0));
        // Clearing the cached circles and taking the server offline makes the reopened main screen
        // rely on what the app stored locally.
        AppContext.setElders(null);
        AppHost.server.offline = true;
        try {
            AppHost.launch(StartActivity.class);
            main = AppHost.next(MainActivity.class);
        } finally {
            // Reset in finally because the server is shared with every later test.
            AppHost.server.offline = false;
        }
        assertEquals("circlesC1home", title(main));
        assertTrue(AppContext.getElders().get(0).isAdmin());
    }

    /** Find a circle and apply; the admin then has the application (notified after signing in). */
    @Test
    public void findAndApply() {
        circle("circles_a14", "circlesHome14");
        ApplyToJxqSuccessActivity success = apply(AppHost.signIn("circles_b14", "pass1234"), "circlesHome14", "我是孙子");
        assertNotNull(success);
        synchronized (AppHost.server.model) {
            assertEquals("我是孙子", applyOf("circles_b14").reason);
        }
        // The admin signs in after the application was made, and the notice is only awaited after
        // that sign-in.
        switchTo("circles_a14");
        assertTrue(AppHost.until(() -> notification("circles_b14 申请加入您所在的家信圈：circlesHome14") != null));
    }

    /** The apply screen applies to the circle it was opened for, with no search in this session. */
    @Test
    public void applyToTheGivenCircle() {
        String elderId = circle("circles_a14g", "circlesHome14g");
        AppHost.signIn("circles_b14g", "pass1234");
        // Opened straight from an intent carrying the circle's account and id, so no search screen
        // exists in this session.
        ApplyToJxqActivity applyScreen = AppHost.launch(new Intent(AppHost.app(), ApplyToJxqActivity.class)
                .putExtra("account", "circlesHome14g").putExtra("elderId", elderId));
        applyScreen.findViewById(R.id.activity_apply_to_jxq_submit).performClick();
        assertTrue(AppHost.until(applyScreen::isFinishing));
        synchronized (AppHost.server.model) {
            assertEquals(elderId, applyOf("circles_b14g").elderId);
        }
    }

    /** The success screen's WeChat button sends the application to WeChat; WeChat's answer is toasted. */
    @Test
    public void tellAdminThroughWeChat() throws Exception {
        circle("circles_a15", "circlesHome15");
        ApplyToJxqSuccessActivity success = apply(AppHost.signIn("circles_b15", "pass1234"), "circlesHome15", "");
        // The request that went to WeChat, captured by WXAPIFactory.
        SendMessageToWX.Req req = weChat(success);
        JSONObject ext = new JSONObject(((WXAppExtendObject) req.message.mediaObject).extInfo);
        assertEquals("apply_to_jxq", ext.getString("wx_cmd"));
        synchronized (AppHost.server.model) {
            assertEquals(applyOf("circles_b15").id, ext.getString("applyId"));
        }
        // Launching the entry activity with error code 0 and the same transaction acts as WeChat's
        // answer to that request.
        WXEntryActivity entry = AppHost.launch(new Intent(AppHost.app(), WXEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_TRANSACTION, req.transaction));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    /** After signing in the admin gets a notification; from it he agrees, and the applicant is then in the circle. */
    @Test
    public void approveFromNotification() {
        circle("circles_a16", "circlesHome16");
        pendingApply("circles_b16", "circlesHome16");
        AppHost.signIn("circles_a16", "pass1234");
        assertTrue(AppHost.until(() -> notification("circles_b16 申请加入您所在的家信圈：circlesHome16") != null));
        // The notification's content intent is launched as a tap on it would launch it.
        Intent open = shadowOf(notification("circles_b16 申请加入您所在的家信圈：circlesHome16").contentIntent).getSavedIntent();
        HandleApplyActivity handle = AppHost.launch(open);
        assertTrue(AppHost.texts(handle.getWindow().getDecorView()).contains("circles_b16 申请加入您所在的家信圈：circlesHome16"));
        handle.findViewById(R.id.activity_handle_apply_agree).performClick();
        assertTrue(AppHost.toast("您同意了他（她）的申请"));
        // The applicant's main screen shows the circle as its title, which shows the approval made
        // him a member.
        assertEquals("circlesHome16", title(switchTo("circles_b16")));
    }

    /** An application waiting at sign-in is notified and kept, and the main screen opens it. */
    @Test
    public void pendingApplicationIsNotifiedAndOpened() {
        circle("circles_a16p", "circlesHome16p");
        pendingApply("circles_b16p", "circlesHome16p");
        AppHost.signIn("circles_a16p", "pass1234");
        // Checked without waiting: the notice is already posted by the time signIn returns.
        assertNotNull(notification("circles_b16p 申请加入您所在的家信圈：circlesHome16p"));
        // The main screen itself asks for the handle screen of the pending application.
        HandleApplyActivity handle = AppHost.next(HandleApplyActivity.class);
        assertTrue(AppHost.texts(handle.getWindow().getDecorView()).contains("circles_b16p 申请加入您所在的家信圈：circlesHome16p"));
    }

    /** Opened with only an "applyId", the details are fetched and stored as a message; refusing keeps the applicant out (an early Agree did nothing). */
    @Test
    public void refuseByApplyId() {
        circle("circles_a16r", "circlesHome16r");
        String applyId = pendingApply("circles_b16r", "circlesHome16r");
        AppHost.signIn("circles_a16r", "pass1234");
        HandleApplyActivity handle;
        // The server locks the model too, so holding it here keeps the details from arriving
        // before Agree is tapped.
        synchronized (AppHost.server.model) {
            // the server can't answer while the model is held: Agree before the details are shown does nothing
            handle = AppHost.launch(new Intent(AppHost.app(), HandleApplyActivity.class).putExtra("applyId", applyId));
            handle.findViewById(R.id.activity_handle_apply_agree).performClick();
        }
        TextView descri = handle.findViewById(R.id.activity_handle_apply_descri);
        // Once the lock is released the details load into the description.
        assertTrue(AppHost.until(() -> descri.getText().toString().equals("circles_b16r 申请加入您所在的家信圈：circlesHome16r")));
        // The fetched details are stored as a message under the apply id.
        YJXMessage stored = new YJXMessageDao(handle).getYJXMessageByMessageId(applyId);
        assertEquals(4, stored.getType());
        assertEquals("circlesHome16r", stored.getJxqAccount());
        handle.findViewById(R.id.activity_handle_apply_refuse).performClick();
        assertTrue(AppHost.toast("您拒绝了他（她）的申请"));
        synchronized (AppHost.server.model) {
            Model m = AppHost.server.model;
            assertNull(m.member(m.elder("circlesHome16r").id, m.user("circles_b16r").id));
            assertEquals(2, m.applies.get(applyId).status);
        }
    }

    /** Details the server refuses show its reason; nothing is stored. */
    @Test
    public void applyDetailsRefused() {
        AppHost.signIn("circles_a16x", "pass1234");
        // No application has this id, because pendingApply ids are "c-" followed by the
        // applicant's account.
        HandleApplyActivity handle = AppHost.launch(new Intent(AppHost.app(), HandleApplyActivity.class).putExtra("applyId", "c-gone"));
        assertTrue(AppHost.toast("申请不存在或无权处理"));
        assertNull(new YJXMessageDao(handle).getYJXMessageByMessageId("c-gone"));
    }

    /** The admin opens the application WeChat brings and agrees; the applicant joins with his face. */
    @Test
    public void approveFromWeChat() throws Exception {
        String elderId = circle("circles_a17", "circlesHome17");
        MainActivity applicant = AppHost.signIn("circles_b17", "pass1234");
        String applicantId = AppContext.getId();
        File face = new File(FilePathUtils.getMyFacePath(applicantId));
        Files.write(face.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6});
        SendMessageToWX.Req req = weChat(apply(applicant, "circlesHome17", "外孙"));
        switchTo("circles_a17");
        // deliver wraps the applicant's message in an intent, as WeChat would pass it on.
        WXEntryActivity entry = AppHost.launch(WXAPIFactory.deliver(new Intent(AppHost.app(), WXEntryActivity.class), req.message));
        TextView reason = entry.findViewById(R.id.wxmsg_apply_to_jxq_reason_content);
        assertTrue(AppHost.until(() -> reason.getText().toString().equals("外孙")));
        entry.findViewById(R.id.wxmsg_apply_to_jxq_agree).performClick();
        assertTrue(AppHost.until(() -> ShadowToast.showedToast("申请人头像上传成功！")));
        assertEquals(face.length(), BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(elderId, applicantId)).length());
        // Membership is polled, because it may be recorded on the server after the upload toast
        // appears.
        assertTrue(AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                return AppHost.server.model.member(elderId, applicantId) != null;
            }
        }));
    }

    /** A WeChat invitation shows the circle; tapping WeChat applies and sends the application back through WeChat. */
    @Test
    public void applyFromInvitation() throws Exception {
        circle("circles_a18", "circlesHome18");
        AppHost.signIn("circles_b18", "pass1234");
        WXEntryActivity entry = AppHost.launch(new Intent(AppHost.app(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, 4)
                .putExtra(WXAPIFactory.EXTRA_EXT_INFO, "{\"wx_cmd\":\"invite_to_join_jxq\",\"elderAccount\":\"circlesHome18\"}"));
        TextView account = entry.findViewById(R.id.wxmsg_apply_to_jxq_account_textview);
        assertTrue(AppHost.until(() -> account.getText().toString().equals("circlesHome18")));
        type(entry, R.id.wxmsg_apply_to_jxq_reason_edittext, "邀请我来的");
        // Cleared so the wait below only sees the request made by this tap.
        WXAPIFactory.lastReq = null;
        entry.findViewById(R.id.wxmsg_apply_to_jxq_wx).performClick();
        assertTrue(AppHost.until(() -> WXAPIFactory.lastReq != null));
        String ext = ((WXAppExtendObject) ((SendMessageToWX.Req) WXAPIFactory.lastReq).message.mediaObject).extInfo;
        synchronized (AppHost.server.model) {
            Model.Apply a = applyOf("circles_b18");
            assertEquals("邀请我来的", a.reason);
            assertEquals(a.id, new JSONObject(ext).getString("applyId"));
        }
    }

    /** The title's menu switches circles and its footer opens the create/join page; the chosen circle is kept after quitting. */
    @Test
    public void switchCircles() {
        circle("circles_c19", "circlesOne19");
        // The same admin owns both circles. circle() reuses the user it made for the first one.
        String second = circle("circles_c19", "circlesTwo19");
        MainActivity main = AppHost.signIn("circles_c19", "pass1234");
        assertEquals("circlesOne19", title(main));
        ListView list = openMenu(main);
        // Taps the second row of the circle menu.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("circlesTwo19", title(main));
        assertTrue(main.findViewById(R.id.chat_page_layout_list).isShown());
        footer(main);
        assertEquals(main.getString(R.string.create_join_elder_layout_toolbartitle), title(main));
        assertTrue(main.findViewById(R.id.create_join_elder_layout_create_btn).isShown());
        list = openMenu(main);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The options menu's first item saves the chosen circle. The relaunch below must then open
        // on it.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        assertEquals(second, AppConfig.getPreferences(main).getString("lastSelectElderId", null));
        AppHost.launch(StartActivity.class);
        assertEquals("circlesTwo19", title(AppHost.next(MainActivity.class)));
    }

    /** A circle quit while the create/join page is shown leaves that page and drops the circle from the menu. */
    @Test
    public void quitCircleFromTheCreateJoinPage() {
        circle("circles_q27", "circlesQuit27");
        MainActivity main = AppHost.signIn("circles_q27", "pass1234");
        footer(main);
        // The quit notice is sent as a broadcast that names the circle to drop.
        AppHost.app().sendBroadcast(new Intent("com.belretro.yjxchuan.ACTION_QUIT_JXQ").putExtra("elder", AppContext.getElders().get(0)));
        assertTrue(AppHost.until(() -> AppContext.getElders().isEmpty()));
        assertTrue(main.findViewById(R.id.create_join_elder_layout_create_btn).isShown());
    }

    /** Back once only warns; back again within 2 s stops MainService and quits. */
    @Test
    public void quitWithBackTwice() {
        MainActivity main = AppHost.signIn("circles_q46", "pass1234");
        back(main);
        assertEquals(main.getString(R.string.toast_exit_application), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        // MainService's stop is recorded by Robolectric and read back here.
        assertEquals(MainService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Rules for creating a circle: a 3-letter name or a short password shows the rule; nothing is created. */
    @Test
    public void createCircleRules() {
        MainActivity main = AppHost.signIn("circles_r13", "pass1234");
        main.findViewById(R.id.create_join_elder_layout_create_btn).performClick();
        CreateJxqActivity create = AppHost.next(CreateJxqActivity.class);
        // A three-letter name is rejected by the local check, which shows its toast at once.
        type(create, R.id.activity_create_jxq_account_number_et, "abc");
        type(create, R.id.activity_create_jxq_pwd_et, "abc123");
        create.findViewById(R.id.activity_create_jxq_ok).performClick();
        assertEquals("家信圈名由4-20个汉字、字母或者数字组成", ShadowToast.getTextOfLatestToast());
        // The name is now long enough, so the three-character password is the rule that fails.
        type(create, R.id.activity_create_jxq_account_number_et, "abcd");
        type(create, R.id.activity_create_jxq_pwd_et, "abc");
        create.findViewById(R.id.activity_create_jxq_ok).performClick();
        assertEquals("家信圈密码由6-16个字母或者数字组成", ShadowToast.getTextOfLatestToast());
        synchronized (AppHost.server.model) {
            // Neither attempt reached the server.
            assertNull(AppHost.server.model.elder("abcd"));
        }
    }

    /** Rules for searching a circle: searching a circle I am in, or one that does not exist, shows why and opens nothing. */
    @Test
    public void searchRules() {
        circle("circles_r14", "circlesMine14");
        MainActivity main = AppHost.signIn("circles_r14", "pass1234");
        footer(main);
        main.findViewById(R.id.create_join_elder_layout_join_btn).performClick();
        SearchJxqActivity search = AppHost.next(SearchJxqActivity.class);
        type(search, R.id.activity_search_jxq_edittext, "circlesMine14");
        search.findViewById(R.id.activity_search_jxq_join_btn).performClick();
        // A circle the user is already in is refused at once, with no wait.
        assertEquals("您已在该家信圈中，无须重复申请", ShadowToast.getTextOfLatestToast());
        type(search, R.id.activity_search_jxq_edittext, "circlesNone14");
        search.findViewById(R.id.activity_search_jxq_join_btn).performClick();
        // An unknown circle is refused only after the server answers, so the toast is awaited.
        assertTrue(AppHost.toast("该家信圈不存在"));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** Rules for WeChat notices: a WeChat message the app can't use is refused; without WeChat the notice can't be sent. */
    @Test
    public void weChatRules() {
        AppHost.configure();
        // A media message with no content is refused.
        AppHost.launch(WXAPIFactory.deliver(new Intent(AppHost.app(), WXEntryActivity.class), new WXMediaMessage()));
        assertEquals("抱歉，无法展示此消息", ShadowToast.getTextOfLatestToast());
        // An apply_to_jxq command without an applyId is refused.
        AppHost.launch(new Intent(AppHost.app(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_TYPE, 4)
                .putExtra(WXAPIFactory.EXTRA_EXT_INFO, "{\"wx_cmd\":\"apply_to_jxq\"}"));
        assertEquals("抱歉，无法展示此消息", ShadowToast.getTextOfLatestToast());
        // sendResult false makes the send to WeChat fail. The finally block restores it because it
        // is static and shared.
        WXAPIFactory.sendResult = false;
        try {
            weChat(AppHost.launch(new Intent(AppHost.app(), ApplyToJxqSuccessActivity.class)
                    .putExtra("applyId", "c1").putExtra("elderAccount", "circlesX")));
            assertEquals("请求微信失败", ShadowToast.getTextOfLatestToast());
        } finally {
            WXAPIFactory.sendResult = true;
        }
    }

    /** A circle on the server with its admin (made if absent); returns the circle's id. */
    private static String circle(String admin, String account) {
        // configure() runs first because circle() may be called before any signIn.
        AppHost.configure();
        synchronized (AppHost.server.model) {
            Model.User u = AppHost.server.model.user(admin);
            if (u == null) {
                u = AppHost.server.model.addUser(admin, "pass1234", admin, 0);
            }
            // Creates the circle with u as its admin and returns the new circle's id.
            return AppHost.server.model.addElder(account, "abc123", u, admin).id;
        }
    }

    /** An application of a (new) user to a circle, waiting on the server; returns its id. */
    private static String pendingApply(String applicant, String circle) {
        // The application is put on the server directly, without going through any screen. The
        // applicant is added by addUser without the lookup circle() does.
        synchronized (AppHost.server.model) {
            Model m = AppHost.server.model;
            Model.Apply a = new Model.Apply();
            a.id = "c-" + applicant;
            a.elderId = m.elder(circle).id;
            a.applicantId = m.addUser(applicant, "pass1234", applicant, 0).id;
            a.reason = "";
            m.applies.put(a.id, a);
            return a.id;
        }
    }

    /**
     * Returns the first application by this applicant, or null. Callers hold the model's lock.
     */
    private static Model.Apply applyOf(String applicant) {
        for (Model.Apply a : AppHost.server.model.applies.values()) {
            if (a.applicantId.equals(AppHost.server.model.user(applicant).id)) {
                return a;
            }
        }
        return null;
    }

    /** From the create/join page: join, search the circle, give the reason, submit; returns the success screen. */
    private static ApplyToJxqSuccessActivity apply(MainActivity main, String circle, String reason) {
        main.findViewById(R.id.create_join_elder_layout_join_btn).performClick();
        SearchJxqActivity search = AppHost.next(SearchJxqActivity.class);
        type(search, R.id.activity_search_jxq_edittext, circle);
        search.findViewById(R.id.activity_search_jxq_join_btn).performClick();
        ApplyToJxqActivity applyScreen = AppHost.next(ApplyToJxqActivity.class);
        // The apply screen must show the circle that was searched.
        assertEquals(circle, ((TextView) applyScreen.findViewById(R.id.activity_apply_to_jxq_account_textview)).getText().toString());
        type(applyScreen, R.id.activity_apply_to_jxq_reason_edittext, reason);
        applyScreen.findViewById(R.id.activity_apply_to_jxq_submit).performClick();
        // The apply screen's result goes back to the search screen, which asks for the success
        // screen.
        return returnTo(search, applyScreen, ApplyToJxqSuccessActivity.class);
    }

    /** Taps the success screen's WeChat button; returns what went to WeChat. */
    private static SendMessageToWX.Req weChat(ApplyToJxqSuccessActivity success) {
        WXAPIFactory.lastReq = null;
        // Every view whose text matches the WeChat button label is clicked. If nothing was sent,
        // null is returned.
        for (View v : views(success.getWindow().getDecorView())) {
            if (v instanceof TextView && success.getString(R.string.activity_apply_to_jxq_wxbtn_text).equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        return (SendMessageToWX.Req) WXAPIFactory.lastReq;
    }

    /**
     * Returns the view and all its descendants in pre-order, visible or not.
     */
    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static Notification notification(String text) {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** Signs out as the settings' logout does (the saved login cleared), then signs in as another user. */
    private static MainActivity switchTo(String account) {
        // Clearing the saved login keeps the launcher from signing the previous user back in.
        LoginUserInfo.getPreferences(AppHost.app()).edit().clear().commit();
        return AppHost.signIn(account, "pass1234");
    }

    /** Opens the title's menu and taps its footer (create/join). */
    private static void footer(MainActivity main) {
        openMenu(main).findViewById(R.id.btn_create_or_join).performClick();
    }

    private static void back(Activity a) {
        // A key down followed by a key up makes one press of Back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.activity_main_toolbar_title)).getText().toString();
    }

    /** Hands the child's result to the parent as Android would; returns the next activity the parent asks for, if a class is given. */
    private static <T extends Activity> T returnTo(Activity parent, Activity child, Class<T> next) {
        // Waits until the child has finished, then passes its request intent, result code and data
        // to the parent.
        assertTrue(AppHost.until(child::isFinishing));
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return next == null ? null : AppHost.next(next);
    }

    /** Taps the title and returns the circle list of the menu it drops down. */
    private static ListView openMenu(MainActivity main) {
        main.findViewById(R.id.activity_main_toolbar_title).performClick();
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listView);
        // The popup's list is measured and laid out at 480 by 800 so that getChildAt returns rows.
        // Without a layout pass, ListView has no child rows yet.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
