/*
 * Checks the push channel end to end against the in-process stub server, with Robolectric running
 * the app. Each test seeds `AppHost.server.model` under its lock, signs in through the UI, then
 * polls with `AppHost.until` until the app catches up. Along the way it checks the bound channel
 * sent at login, unread messages fetched in push mode and shown as chat rows, and the service's
 * executors shut down on quit. Applications from other users are also checked, from the
 * notification through to the message centre. The helpers `circle` and `voice` build a circle and
 * a cloud voice file. `as` plays a second phone through raw HTTP calls to the stub server.
 */
package com.belretro.yjxchuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.HandleApplyActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.MessageCenterActivity;
import com.belretro.yjxchuan.receiver.Utils;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** The push channel (registration at start-up, push test and unread messages, applications and results, task 27). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() {
        AppHost.configure();
    }

    /** The login sends the channel the app was bound to at start-up. */
    @Test
    public void loginSendsTheChannel() {
        AppHost.signIn("push_login", "pw1234");
        synchronized (AppHost.server.model) {
            Model.User u = AppHost.server.model.user("push_login");
            // The token must be set at all before it is compared with the channel the app stored
            // locally at start-up.
            assertNotNull(u.deviceToken);
            assertEquals(Utils.getChannelId(AppHost.app()), u.deviceToken);
            assertEquals(Utils.getUserId(AppHost.app()), u.pushUserId);
        }
    }

    /** The push test comes back, and the service fetches the elder's unread message from the server. */
    @Test
    public void pushModeFetchesTheUnreadMessage() throws Exception {
        String[] ids = circle("push_b2");
        synchronized (AppHost.server.model) {
            // The message sits unread on the server before sign-in, so it can only reach the chat
            // list through the push mode's fetch.
            AppHost.server.model.addElderMessage(ids[0], ids[1], 11, voice(ids), null);
        }
        MainActivity main = AppHost.signIn("push_b2", "pw1234");
        assertTrue(AppHost.until(() -> chat(main).getCount() == 1, 20000));
        assertEquals(2, Utils.getStatus(AppHost.app()));
    }

    /** Task 27: a message the elder's device sends is pushed, fetched and shown on the chat page. */
    @Test
    public void pushedMessageBecomesAChatRow() throws Exception {
        String[] ids = circle("push_27");
        MainActivity main = AppHost.signIn("push_27", "pw1234");
        assertTrue(AppHost.until(() -> Utils.getStatus(AppHost.app()) == 2));
        AppHost.until(() -> false, 7000); // push mode's first unread fetch (5 s after the push test) is over
        // The chat is still empty after that wait, so the row counted next can only come from the
        // message sent below.
        assertEquals(0, chat(main).getCount());
        synchronized (AppHost.server.model) {
            AppHost.server.model.sendElderMessage(ids[0], ids[1], 11, voice(ids), null);
        }
        assertTrue(AppHost.until(() -> chat(main).getCount() == 1));
    }

    /** Quitting the app stops the service, and with it the push mode's timer for unread messages and its pools. */
    @Test
    public void quitStopsTheServiceTimers() {
        MainActivity main = AppHost.signIn("push_quit", "pw1234");
        // The running service is captured once, and the same object is used for every later field
        // read, so the checks after quitting see the pools this service created.
        MainService service = ReflectionHelpers.getStaticField(MainService.class, "instance");
        // `newMsgScheduled` stays null until push mode starts its unread timer, so this waits up
        // to 20 s for that point.
        assertTrue(AppHost.until(() -> ReflectionHelpers.getField(service, "newMsgScheduled") != null, 20000));
        // Back is sent twice in a row, and the test relies on the pair to quit the app.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.follow();
        assertTrue(((ExecutorService) ReflectionHelpers.getField(service, "newMsgScheduled")).isShutdown());
        assertTrue(((ExecutorService) ReflectionHelpers.getField(service, "executorServiceUploadFile")).isShutdown());
    }

    /** Another user's application is notified and opened by its id; it and a result are in the message centre. */
    @Test
    public void applicationAndResultInTheMessageCentre() throws Exception {
        // push_a administers pushHomeA, and push_b ("小明") will apply to it. push_a's own pending
        // application push_c1 to push_c's circle lets push_c answer it later.
        synchronized (AppHost.server.model) {
            Model m = AppHost.server.model;
            Model.User a = m.addUser("push_a", "pw1234", "push_a", 0);
            m.addElder("pushHomeA", "pw1234", a, "儿子");
            m.addUser("push_b", "pw1234", "小明", 0);
            Model.Apply mine = new Model.Apply();
            mine.id = "push_c1";
            mine.elderId = m.addElder("pushHomeC", "pw1234", m.addUser("push_c", "pw1234", "push_c", 0), "女儿").id;
            mine.applicantId = a.id;
            mine.reason = "";
            m.applies.put(mine.id, mine);
        }
        AppHost.signIn("push_a", "pw1234");
        // The reason is URL-encoded because it is sent raw in the query string. push_b's nickname
        // "小明" is what the notification text quotes.
        as("push_b", "userApplyElder?account=pushHomeA&reason=" + URLEncoder.encode("我是小明", "UTF-8"));
        String text = "小明 申请加入您所在的家信圈：pushHomeA";
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the application from push_b should post a notification, so exactly one is waited
        // for.
        assertTrue(AppHost.until(() -> shadowOf(nm).size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's saved intent is launched as-is, so the handle screen has to find the
        // application from the extras that intent carries.
        HandleApplyActivity handle = AppHost.launch(shadowOf(n.contentIntent).getSavedIntent());
        TextView descri = handle.findViewById(R.id.activity_handle_apply_descri);
        assertTrue(AppHost.until(() -> text.equals(descri.getText().toString())));

        // push_c turns down push_a's application (`isSuccess=0`), which the refuse string checked
        // at the end confirms.
        as("push_c", "opeAgree?cordId=push_c1&isSuccess=0");
        MessageCenterActivity centre = AppHost.launch(MessageCenterActivity.class);
        ListView list = centre.findViewById(R.id.lv_message);
        // Two rows are expected: push_b's application to push_a's circle, and the result of
        // push_a's own application.
        assertTrue(AppHost.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each row is built fresh with a null convertView, and all its texts are gathered so
            // that order between the two rows does not matter.
            rows.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        assertTrue(rows.toString().contains("我是小明"));
        assertTrue(rows.contains(centre.getString(R.string.message_center_content_apply_result_refuse, "pushHomeC")));
    }

    /** A user with a circle of his own; returns the circle's and the user's ids. */
    private static String[] circle(String account) {
        synchronized (AppHost.server.model) {
            Model.User u = AppHost.server.model.addUser(account, "pw1234", account, 0);
            return new String[] {AppHost.server.model.addElder(account + "家", "pw1234", u, "孙子").id, u.id};
        }
    }

    /** A voice file the elder's device put on the circle's cloud disk for the user; its cloud path. */
    private static String voice(String[] ids) throws Exception {
        // The file name is a fixed millisecond-style stamp with an `.amr` suffix, placed in the
        // leave-words directory for this circle and user.
        String path = FilePathUtils.getLeaveWordsDirNet(ids[0], ids[1]) + "1400000000000.amr";
        File f = BaiduPcsApi.cloudFile(path);
        // The directory is created first because `Files.write` fails when the parent of the local
        // cloud file does not exist.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "elder-voice".getBytes(StandardCharsets.UTF_8));
        return path;
    }

    /**
     * The chat's data adapter, returned so tests can count its rows.
     */
    private static BaseAdapter chat(MainActivity main) {
        ListView list = main.findViewById(R.id.chat_page_layout_list);
        // The ListView wraps its adapter in a `HeaderViewListAdapter` (it has headers or footers),
        // so the inner adapter is unwrapped to count chat rows only.
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A request of another user's phone: he signs in, then calls the server. */
    private static void as(String account, String call) throws Exception {
        // The password sent at login is produced by the model from the MD5 of the shared test
        // password "pw1234".
        String password = AppHost.server.model.issuePassword(Model.md5("pw1234"));
        HttpURLConnection login = (HttpURLConnection) new URL(AppHost.server.url() + "userLogin?account=" + account
                + "&password=" + password).openConnection();
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server.url() + call).openConnection();
        // The login request only goes out here, when its header is read, so it happens before the
        // call below. Only the `name=value` part before the first ';' of the cookie is passed on.
        c.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        // The test requires `errorCode` 0 in the JSON reply, and any other value fails it at once.
        assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("errorCode"));
    }
}
