package com.belretro.yjxchuan.zzscratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.*;
import com.belretro.yjxchuan.activity.*;
import com.belretro.yjxchuan.bean.NormalSetting;
import com.belretro.yjxchuan.widget.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScratchTest {

    private Model.User login(String account, boolean goodPsw, int guide) {
        AppHost.configure();
        Model m = AppHost.server.model;
        Model.User u = m.user(account);
        if (u == null) u = m.addUser(account, "secret1", "Nick" + account, 0);
        LoginUserInfo.getPreferences(AppHost.app()).edit().putString("username", account)
            .putString("psw", goodPsw ? m.issuePassword(Model.md5("secret1")) : m.issuePassword(Model.md5("bad")))
            .putString("id", u.id).commit();
        AppConfig.getPreferences(AppHost.app()).edit().putInt("guideTime", guide).commit();
        return u;
    }

    @Test
    public void autoLoginToMain() {
        Model.User u = login("alice", true, 1);
        Model.Elder e = AppHost.server.model.addElder("family1", "pw1234", u, "son");
        AppHost.launch(StartActivity.class);
        MainActivity main = AppHost.next(MainActivity.class);
        assertNotNull(main);
        assertNotNull(AppConfig.getPreferences(AppHost.app()).getString("publicKey", null));
        assertEquals(60, AppConfig.getPreferences(AppHost.app()).getInt("refreshRate", 0));
        PullToRefreshListView lv = main.findViewById(R.id.chat_page_layout_list);
        System.out.println("scratch list=" + lv + " headers=" + (lv == null ? -1 : lv.getHeaderViewsCount()));
        main.findViewById(R.id.activity_main_toolbar_menu).performClick();
        SettingActivity s = AppHost.next(SettingActivity.class);
        assertNotNull(s);
        s.findViewById(R.id.activity_setting_message_center).performClick();
        assertNotNull(AppHost.next(MessageCenterActivity.class));
    }

    @Test
    public void firstRunGuide() throws Exception {
        login("bob", true, 0);
        AppHost.launch(StartActivity.class);
        Guide1Activity g = AppHost.next(Guide1Activity.class);
        assertNotNull(g);
        View iv = g.findViewById(R.id.image_view);
        long t = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(Guide2Activity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPassword() {
        login("carol", false, 1);
        AppHost.launch(StartActivity.class);
        assertNotNull(AppHost.next(LoginActivity.class));
        System.out.println("scratch toast=" + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offline() {
        login("dave", true, 1);
        AppHost.server.offline = true;
        try {
            AppHost.launch(StartActivity.class);
            assertNotNull(AppHost.next(MainActivity.class));
        } finally {
            AppHost.server.offline = false;
        }
    }

    @Test
    public void shareAndSetting() {
        login("erin", true, 1);
        Intent i = new Intent(Intent.ACTION_SEND).setClass(AppHost.app(), StartActivity.class).setType("application/pdf");
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.pdf"));
        AppHost.launch(i);
        Activity main = AppHost.next(MainActivity.class);
        assertEquals("application/pdf", main.getIntent().getStringExtra("type"));
        assertTrue(AppHost.toast("抱歉，云家信暂不支持分享该格式的文件"));
        SettingActivity s = AppHost.launch(SettingActivity.class);
        Intent data = new Intent().putExtra("setting", new NormalSetting());
        s.findViewById(R.id.activity_setting_normal).performClick();
        Intent started = shadowOf(s).getNextStartedActivity();
        shadowOf(s).receiveResult(started, Activity.RESULT_OK, data);
        s.refresh(8, new JSONObject());
        assertEquals(1, LoginUserInfo.getPreferences(s).getInt("isOpenMusicNotifi", -1));
    }

    @Test
    public void widgets() {
        Activity a = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        View v = android.view.LayoutInflater.from(a).inflate(R.layout.share_item_text, null);
        com.belretro.yjxchuan.activity.assist.TextProgressBar pb = v.findViewById(R.id.share_item_text_progress_bar);
        pb.setProgress(-1); pb.setProgress(40);
        pb.measure(200, 30); pb.layout(0, 0, 200, 30);
        pb.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 30, android.graphics.Bitmap.Config.ARGB_8888)));
        View chat = android.view.LayoutInflater.from(a).inflate(R.layout.chat_page_layout, null);
        PullToRefreshListView lv = chat.findViewById(R.id.chat_page_layout_list);
        final boolean[] called = {false};
        lv.setOnRefreshListener(() -> called[0] = true);
        lv.setAdapter(new android.widget.ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[]{"x"}));
        a.setContentView(chat);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 200, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(called[0]);
        lv.onRefreshComplete();
        new com.belretro.yjxchuan.widget.QuickActionBar(a).addQuickAction(new com.belretro.yjxchuan.widget.QuickAction(a, R.drawable.activity_junior_setface_icon, "删除"));
    }
}
