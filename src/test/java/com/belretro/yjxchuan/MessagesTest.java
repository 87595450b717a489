/*
 * Robolectric tests of the family chat. A signed-in user sends text, photos, voice and video to an
 * elder's circle, shares files in from other apps, browses history, plays, retries or deletes
 * messages, and receives the elder's voice through the background service. Each test drives real
 * activities and checks the result in two places: the stub server's model, read only while holding
 * that model's lock, and the files that BaiduPcsApi.cloudFile maps cloud paths to. Background work
 * is awaited by polling with AppHost.until. The helpers newUser, signIn, child and back must run
 * in that order, because each reads what the one before it left in the user and elder fields or in
 * the shadow's record of started activities.
 */
package com.belretro.yjxchuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.AudioShareActivity;
import com.belretro.yjxchuan.activity.CloudDiskActivity;
import com.belretro.yjxchuan.activity.ImageShareActivity;
import com.belretro.yjxchuan.activity.ImageShowActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.bean.IShare;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Messages with the elder, sent and received through the cloud disk. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Account created by newUser; its id goes into every expected cloud path.
     */
    private Model.User user;
    /**
     * The one circle newUser creates for user; its id is the toId every sent message must carry.
     */
    private Model.Elder elder;

    @Before
    public void setUp() {
        AppHost.configure();
        // Every media source reports a 2000 ms duration, which the voice row later shows as 2
        // seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The media authority is served by MediaLibrary, so the file pickers list exactly the
        // files a test adds.
        ShadowContentResolver.registerProviderInternal("media", new MediaLibrary());
        // The list is static and survives from one test to the next, so it is emptied here to keep
        // one test's files out of the next.
        MediaLibrary.files.clear();
    }

    // ---- helpers ----

    private void newUser(String account) {
        AppHost.configure();
        // The server model is also used by the server while it handles requests, so every read or
        // write of it in this class holds its lock.
        synchronized (AppHost.server.model) {
            user = AppHost.server.model.addUser(account, "pw1234", account, 0);
            // The elder is linked to the user under the relation label given, so the user has
            // exactly one circle unless a test adds another.
            elder = AppHost.server.model.addElder(account + "家", "pw1234", user, "孙子");
        }
    }

    /** Signs in a new user who has one circle; the main screen shows its chat page, loaded. */
    private MainActivity chat(String account) {
        newUser(account);
        return signIn();
    }

    private MainActivity signIn() {
        MainActivity main = AppHost.signIn(user.account, "pw1234");
        // The condition is never true, so this wait is used only for its 1000 ms timeout, which
        // lets the chat page finish its first load before a test reads the list.
        AppHost.until(() -> false, 1000);
        return main;
    }

    /** The message the circle got, once its upload is reported (msgStatus 1). */
    private Model.Msg sent(String elderId, int type) {
        // A one-slot array because the lambda can't assign a local; when several messages match,
        // the last one scanned wins.
        Model.Msg[] found = new Model.Msg[1];
        AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                for (Model.Msg x : AppHost.server.model.messages.values()) {
                    // Only messages to this circle, of the wanted type and with status 1, count,
                    // so a record still in another status is ignored until it is reported.
                    if (elderId.equals(x.toId) && x.type == type && x.status == 1) {
                        found[0] = x;
                    }
                }
            }
            return found[0] != null;
        });
        // If the wait gives up, the slot is still null and null is returned.
        return found[0];
    }

    private static String cloudText(String path) throws Exception {
        // Reads the file that the cloud path maps to, decoded as UTF-8 to match how sdFile and the
        // tests write content.
        return new String(Files.readAllBytes(BaiduPcsApi.cloudFile(path).toPath()), StandardCharsets.UTF_8);
    }

    private static File sdFile(String name, String content) throws Exception {
        // Placed in external storage; an existing file of the same name is overwritten.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static ListView list(Activity main) {
        return main.findViewById(R.id.chat_page_layout_list);
    }

    private static BaseAdapter adapter(Activity main) {
        // The list wraps the chat adapter in a HeaderViewListAdapter because of its pull header,
        // so the inner adapter is unwrapped to index messages from 0 without counting the header.
        return (BaseAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
    }

    /** A row of the chat page as the list draws it. */
    private static View row(Activity main, int i) {
        // Builds a fresh view with no recycled one, so the row reflects the adapter's current data
        // even if the list has not laid that row out.
        return adapter(main).getView(i, null, list(main));
    }

    private static List<String> rows(Activity main) {
        List<String> out = new ArrayList<>();
        // Collects every text of every row in adapter order; the tests only check whether a text
        // is among them.
        for (int i = 0; i < adapter(main).getCount(); i++) {
            out.addAll(AppHost.texts(row(main, i)));
        }
        return out;
    }

    /** Starts the screen the activity asked for with a result. */
    private static <T extends Activity> T child(Activity parent, ShadowActivity.IntentForResult[] request) {
        // Takes the request for a result and stores it for back; the matching entry in the
        // application's queue is popped too, so later getNextStartedActivity calls don't see this
        // start.
        request[0] = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(AppHost.app()).getNextStartedActivity();
        // The child is launched from the requested intent itself, so it gets exactly the extras
        // the parent sent.
        return AppHost.launch(request[0].intent);
    }

    /** Hands the finished child's result back to the activity that asked for it. */
    private static void back(Activity parent, ShadowActivity.IntentForResult request, Activity child) {
        // The child must have finished itself before its result code and data are delivered to the
        // parent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void moreItem(MainActivity main, int pos) {
        GridView grid = main.findViewById(R.id.gv_expand);
        // Clicks an item of the expandable grid; in these tests 0 opens the gallery, 1 the audio
        // file list and 2 the video file list.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    // ---- sending ----

    @Test
    public void sendText() throws Exception {
        MainActivity main = chat("msg_text");
        main.findViewById(R.id.chat_page_layout_text).performClick();
        EditText input = main.findViewById(R.id.chat_page_layout_extra_edittext);
        // Whitespace only: nothing is added to the chat and the box is cleared.
        input.setText("   ");
        main.findViewById(R.id.chat_page_layout_extra_sendbtn).performClick();
        assertEquals(0, adapter(main).getCount());
        assertEquals("", input.getText().toString());

        input.setText("奶奶好");
        main.findViewById(R.id.chat_page_layout_extra_sendbtn).performClick();
        // Type 1 is the text message; the wait ends when the server record reaches status 1.
        Model.Msg msg = sent(elder.id, 1);
        assertEquals("奶奶好", msg.descri);
        // The text is stored under the msg folder for this circle and user, and the message's
        // descri holds the text itself.
        assertTrue(msg.content.startsWith("/apps/yjx_chuan/" + elder.id + "/" + user.id + "/msg/"));
        assertEquals("奶奶好", cloudText(msg.content));
        // The local row reaching status 2 marks the send as finished on the phone, and the list
        // then holds just this one message.
        assertTrue(AppHost.until(() -> ((IShare) adapter(main).getItem(0)).getStatus() == 2));
        assertEquals(1, adapter(main).getCount());
        assertTrue(rows(main).contains("奶奶好"));
    }

    @Test
    public void sendPhotoFromCamera() throws Exception {
        MainActivity main = chat("msg_photo");
        main.findViewById(R.id.chat_page_layout_photograph).performClick();
        // The camera intent names an output Uri, and the test writes the photo bytes there itself
        // because no camera runs.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        // RESULT_OK with no data: the app has to take the photo from the output Uri it chose.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The main screen then opens ImageShareActivity for a result, where the caption is typed.
        ImageShareActivity share = child(main, request);
        ((EditText) share.findViewById(R.id.activity_image_share_textdescri)).setText("全家福");
        share.findViewById(R.id.activity_image_share_send).performClick();
        back(main, request[0], share);

        Model.Msg msg = sent(elder.id, 2);
        assertEquals("全家福", msg.descri);
        // Photos are stored as .png under pic, named with digits only, whatever the source format.
        assertTrue(msg.content.matches("/apps/yjx_chuan/" + elder.id + "/" + user.id + "/pic/\\d+\\.png"));
        assertEquals("photo", cloudText(msg.content));
        // The caption is uploaded as a separate file next to the photo, with .descri in place of
        // .png.
        assertEquals("全家福", cloudText(msg.content.replace(".png", ".descri")));
        assertTrue(rows(main).contains("全家福"));
    }

    @Test
    public void sendVoiceRecording() throws Exception {
        MainActivity main = chat("msg_voice");
        main.findViewById(R.id.chat_page_layout_record).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AudioShareActivity record = child(main, request);
        // Sending before any recording is refused with a toast.
        record.findViewById(R.id.activity_audio_share_send).performClick();
        assertTrue(AppHost.toast("请先开始录音"));

        // The stop button starts recording when the screen is idle; the 500 ms pause gives the
        // recorder time to begin.
        record.findViewById(R.id.activity_audio_share_stop_button).performClick();
        AppHost.until(() -> false, 500);
        // The shadow recorder produces no audio, so the test reads the private filePath and writes
        // the voice bytes there itself.
        String path = ReflectionHelpers.getField(record, "filePath");
        Files.write(new File(path).toPath(), "amr-voice".getBytes(StandardCharsets.UTF_8));
        // Sending while still recording is refused.
        record.findViewById(R.id.activity_audio_share_send).performClick();
        assertTrue(AppHost.toast("当前正在录音，请停止录音再发送"));
        // The second press stops recording, and the status text then turns to the completed
        // string.
        record.findViewById(R.id.activity_audio_share_stop_button).performClick();
        TextView status = record.findViewById(R.id.activity_audio_share_capture_status);
        String done = record.getString(R.string.activity_audio_share_capture_status_text_complete);
        assertTrue(AppHost.until(() -> done.equals(status.getText().toString())));
        record.findViewById(R.id.activity_audio_share_send).performClick();
        back(main, request[0], record);

        Model.Msg msg = sent(elder.id, 3);
        // Voice goes under audio as an .amr named with digits, and its chat row has type 3.
        assertTrue(msg.content.matches("/apps/yjx_chuan/" + elder.id + "/" + user.id + "/audio/\\d+\\.amr"));
        assertEquals("amr-voice", cloudText(msg.content));
        assertEquals(3, ((IShare) adapter(main).getItem(0)).getType());
    }

    /** A microphone another app holds: the recorder can't start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Replaces MediaRecorder.start in tests that enable this shadow, so any attempt to record
         * throws as it would on a device whose microphone is in use.
         */
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /**
     * Config installs BusyMicrophone for this test alone.
     */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void voiceRecordingThatCannotStart() {
        MainActivity main = chat("msg_voice_busy");
        main.findViewById(R.id.chat_page_layout_record).performClick();
        // The request is not needed afterwards, so a throwaway array is passed.
        AudioShareActivity record = child(main, new ShadowActivity.IntentForResult[1]);
        // The start fails and a toast reports it; the screen does not count as recording, so send
        // still asks the user to start first.
        record.findViewById(R.id.activity_audio_share_stop_button).performClick();
        assertTrue(AppHost.toast("录音失败"));
        record.findViewById(R.id.activity_audio_share_send).performClick();
        assertTrue(AppHost.toast("请先开始录音"));
    }

    @Test
    public void sendVideoFile() throws Exception {
        MainActivity main = chat("msg_video");
        File video = sdFile("walk.mp4", "mp4-video");
        // The picker lists MediaLibrary's files, so this file is row 0.
        MediaLibrary.files.add(video);
        moreItem(main, 2);
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        Activity files = child(main, pick);
        ListView fileList = files.findViewById(R.id.activity_file_list_listview);
        // Clicking row 0 with a null view picks walk.mp4, and the file list returns it to the main
        // screen.
        fileList.performItemClick(null, 0, 0);
        back(main, pick[0], files);

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The main screen then opens the video share screen, which shows the picked file's name.
        Activity share = child(main, request);
        assertTrue(AppHost.texts(share.getWindow().getDecorView()).contains("walk.mp4"));
        ((EditText) share.findViewById(R.id.activity_video_share_descri_edittext)).setText("公园散步");
        share.findViewById(R.id.activity_video_share_send).performClick();
        back(main, request[0], share);

        Model.Msg msg = sent(elder.id, 4);
        assertEquals("公园散步", msg.descri);
        // Videos go under video as .mp4 files named with digits, with the caption beside them as
        // .descri.
        assertTrue(msg.content.matches("/apps/yjx_chuan/" + elder.id + "/" + user.id + "/video/\\d+\\.mp4"));
        assertEquals("mp4-video", cloudText(msg.content));
        assertEquals("公园散步", cloudText(msg.content.replace(".mp4", ".descri")));
        assertTrue(rows(main).contains("公园散步"));
    }

    @Test
    public void unsupportedFormatsAndMissingCard() throws Exception {
        MainActivity main = chat("msg_formats");
        // An .ogg file is listed by the picker, but the audio share screen refuses it.
        MediaLibrary.files.add(sdFile("song.ogg", "ogg"));
        moreItem(main, 1);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity files = child(main, request);
        ((ListView) files.findViewById(R.id.activity_file_list_listview)).performItemClick(null, 0, 0);
        back(main, request[0], files);
        // The refusing share screen shows a toast and finishes at once, without sending.
        Activity audio = child(main, request);
        assertTrue(AppHost.toast("抱歉，暂不支持此格式的音频"));
        assertTrue(audio.isFinishing());

        // Replaces the single entry, so row 0 of the video picker is the .mkv file; the request
        // array is reused because each child call overwrites it.
        MediaLibrary.files.set(0, sdFile("movie.mkv", "mkv"));
        moreItem(main, 2);
        files = child(main, request);
        ((ListView) files.findViewById(R.id.activity_file_list_listview)).performItemClick(null, 0, 0);
        back(main, request[0], files);
        Activity video = child(main, request);
        assertTrue(AppHost.toast("抱歉，暂不支持此格式的视频"));
        assertTrue(video.isFinishing());

        // A GIF from the gallery is refused in the same way; it comes back as a file Uri in the
        // pick result's data.
        File gif = sdFile("funny.gif", "gif");
        moreItem(main, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        Activity image = child(main, request);
        assertTrue(AppHost.toast("抱歉，暂不支持此格式的图片"));
        assertTrue(image.isFinishing());

        // With external storage removed, the camera button is refused with a toast and no camera
        // intent is checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main.findViewById(R.id.chat_page_layout_photograph).performClick();
        assertTrue(AppHost.toast("储存卡已拔出，图片功能暂时不可用"));
    }

    // ---- share from another app ----

    private Activity shareIn(Intent send) {
        // Routes the share through StartActivity, as a share from another app would arrive, and
        // returns the MainActivity that follows it.
        send.setClass(AppHost.app(), StartActivity.class);
        AppHost.launch(send);
        return AppHost.next(MainActivity.class);
    }

    @Test
    public void shareOneFileToAPickedCircle() throws Exception {
        newUser("msg_share1");
        Model.Elder second;
        synchronized (AppHost.server.model) {
            // A second circle for the same user, so a share has to ask which circle to send to.
            second = AppHost.server.model.addElder("msg_share1二家", "pw1234", user, "外孙");
        }
        // Signs in once, then finishes the main screen so that the share starts from
        // StartActivity.
        signIn().finish();
        File photo = sdFile("trip.jpg", "jpeg");
        shareIn(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        ImageShareActivity share = AppHost.next(ImageShareActivity.class);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Two circles give two items, and item 1 is the second circle, as the later check on
        // second.id shows.
        assertEquals(2, shadowOf(pick).getItems().length);
        shadowOf(pick).clickOnItem(1);
        share.findViewById(R.id.activity_image_share_send).performClick();

        Model.Msg msg = sent(second.id, 2);
        assertEquals("jpeg", cloudText(msg.content));
        // After the upload a toast names the app and the file.
        assertTrue(AppHost.toast(share.getString(R.string.app_name) + " 提示：trip.jpg发送成功!"));

        // A PDF is not a supported share type: the main screen shows a toast and finishes.
        Activity main = shareIn(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdFile("bill.pdf", "pdf"))));
        assertTrue(AppHost.toast("抱歉，" + main.getString(R.string.app_name) + "暂不支持分享该格式的文件"));
        assertTrue(main.isFinishing());
    }

    /** The cloud paths of the circle's messages reported with this status, once there are n of them. */
    private List<String> reported(int status, int n) {
        List<String> got = new ArrayList<>();
        AppHost.until(() -> {
            // Rebuilt on each poll so that no message is counted twice; the wait ends when exactly
            // n messages match.
            got.clear();
            synchronized (AppHost.server.model) {
                for (Model.Msg x : AppHost.server.model.messages.values()) {
                    // Matches this circle only, whatever the message type.
                    if (elder.id.equals(x.toId) && x.status == status) {
                        got.add(x.content);
                    }
                }
            }
            return got.size() == n;
        });
        // If the count never reaches n, whatever the last poll found is returned.
        return got;
    }

    @Test
    public void shareSeveralFilesWhileCloudAuthExpiredThenRetry() throws Exception {
        // Signs in once to set up the account on the phone, then closes the screen before sharing.
        chat("msg_shareN").finish();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(sdFile("a.jpg", "first")));
        uris.add(Uri.fromFile(sdFile("b.jpg", "second")));
        // Marks the circle's token as expired so every upload fails; the set is static, so finally
        // removes the token even when an assertion fails.
        BaiduPcsApi.EXPIRED_TOKENS.add(elder.accessToken);
        try {
            Activity main = shareIn(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
            // A multi-file share shows the sharing toast and closes the main screen, while the
            // uploads go on in the background.
            assertTrue(AppHost.until(() -> ShadowToast.showedToast(main.getString(R.string.pd_sharing))));
            assertTrue(main.isFinishing());
            // Both failed sends reach the server with status 2, and a toast reports that the cloud
            // authorization expired.
            assertEquals(2, reported(2, 2).size());
            assertTrue(ShadowToast.showedToast("该家信圈的云盘授权已过期，暂不能发送信息"));
        } finally {
            BaiduPcsApi.EXPIRED_TOKENS.remove(elder.accessToken);
        }

        // Reopens the app with a working token; the two failed rows are loaded from the phone's
        // store and shown as failed.
        AppHost.launch(StartActivity.class);
        MainActivity main = AppHost.next(MainActivity.class);
        AppHost.until(() -> adapter(main).getCount() == 2);
        assertTrue(rows(main).contains("发送失败"));
        // Each row is retried through its long-press popup.
        longPress(main, 0, R.id.btn_retry);
        longPress(main, 1, R.id.btn_retry);
        List<String> contents = new ArrayList<>();
        // Retried sends end with status 1; contents are checked by membership, not by order.
        for (String path : reported(1, 2)) {
            assertTrue(path.contains("/video/"));
            contents.add(cloudText(path));
        }
        assertTrue(contents.contains("first") && contents.contains("second"));
    }

    // ---- history, playing, retry and delete ----

    private PutyFile row(int type, String text, long sendTime, String localPath, String netPath) {
        // Saves a chat row straight into the phone's store, as if it had been sent or received
        // earlier; the next sign-in loads it.
        PutyFile f = new PutyFile();
        f.setType(type);
        f.setText(text);
        f.setDescri(text);
        f.setElderId(elder.id);
        f.setLocalPath(localPath);
        f.setNetPath(netPath);
        f.setSendTime(sendTime);
        // Type 11 rows get status 5 and all others status 2, matching what the receive and send
        // tests see for a received elder voice and a finished send.
        f.setStatus(type == 11 ? 5 : 2);
        // The returned id is kept, so saving the same object again updates this row; the later
        // count of 3 in the playback test relies on that.
        f.setId(PutyFileDAOImpl.getInstance(AppHost.app()).save(f));
        return f;
    }

    /** Drags the list down with the finger: it scrolls to its top, then the header is pulled out. */
    private static void pull(ListView list) {
        // All events share one down time, and move times grow with y.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Fifty moves of 60 px take the finger from y 10 to 3000, far enough to scroll the list to
        // its top and then pull the header out.
        for (int y = 60; y <= 3000; y += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, 3000, 0));
    }

    @Test
    public void historyTenRowsAPull() {
        newUser("msg_history");
        // Twenty-five text rows with send times 1,000,000 ms apart, so their order follows i.
        for (int i = 1; i <= 25; i++) {
            row(1, "第" + i + "条", 1000000L * i, null, FilePathUtils.getTextPathNet(elder.id, user.id, i + ".msg"));
        }
        MainActivity main = signIn();
        // The first load shows only the newest 10, rows 16 to 25, oldest at index 0.
        assertEquals(10, adapter(main).getCount());
        assertEquals("第16条", ((IShare) adapter(main).getItem(0)).getText());
        // Each pull loads up to 10 older rows: 10 + 10 = 20, then the last 5 make 25, and a third
        // pull finds nothing and leaves 25.
        int[] expected = {20, 25, 25};
        for (int n : expected) {
            pull(list(main));
            assertTrue(AppHost.until(() -> adapter(main).getCount() == n));
            // Gives the list time to finish before the next pull starts.
            AppHost.until(() -> false, 300);
        }
        // After the pulls, index 0 is row 1 and index 24 is row 25.
        assertEquals("第1条", ((IShare) adapter(main).getItem(0)).getText());
        assertEquals("第25条", ((IShare) adapter(main).getItem(24)).getText());
    }

    @Test
    public void openPhotoAndPlayElderVoice() throws Exception {
        newUser("msg_play");
        Model.Msg voiceMsg;
        String net = FilePathUtils.getLeaveWordsDirNet(elder.id, user.id);
        synchronized (AppHost.server.model) {
            // A server record for an elder voice message, type 11, so that playing the voice has a
            // read mark to update.
            voiceMsg = AppHost.server.model.addElderMessage(elder.id, user.id, 11, net + "hello.amr", null);
        }
        File photo = sdFile("show.jpg", "jpeg");
        File voice = sdFile("hello.amr", "amr");
        row(2, "照片", 1000L, photo.getPath(), FilePathUtils.getImageSharePathNet(elder.id, user.id, "1", ".jpg"));
        PutyFile v = row(11, null, 2000L, voice.getPath(), net + "hello.amr");
        // The voice row is linked to that server message by msgId and then saved again under the
        // same id.
        v.setMsgId(voiceMsg.id);
        PutyFileDAOImpl.getInstance(AppHost.app()).save(v);
        // A third voice row whose local file never exists, for the missing-file case.
        row(11, null, 3000L, new File(voice.getParent(), "gone.amr").getPath(), net + "gone.amr");
        MainActivity main = signIn();
        assertEquals(3, adapter(main).getCount());

        // Tapping the photo opens ImageShowActivity and passes its local path.
        row(main, 0).findViewById(R.id.share_item_image_imageview).performClick();
        Intent show = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(photo.getPath(), show.getStringExtra("imagePath"));

        View voiceRow = row(main, 1);
        // The 2000 ms duration set in setUp shows as 2 followed by a double prime.
        assertTrue(AppHost.texts(voiceRow).contains("2\u2033"));
        assertEquals(View.VISIBLE, voiceRow.findViewById(R.id.share_item_leavewords_isread).getVisibility());
        // Playing the voice hides the unread mark at once; the server record and the local store
        // both then record it as read.
        voiceRow.findViewById(R.id.share_item_leavewords_voice).performClick();
        assertEquals(View.INVISIBLE, voiceRow.findViewById(R.id.share_item_leavewords_isread).getVisibility());
        assertTrue(AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                return voiceMsg.isRead == 1;
            }
        }));
        assertEquals(1, PutyFileDAOImpl.getInstance(AppHost.app()).getByNetPath(net + "hello.amr").getIsRead());

        // A missing local file plays nothing and shows a toast instead.
        row(main, 2).findViewById(R.id.share_item_leavewords_voice).performClick();
        assertTrue(AppHost.toast("抱歉，该音频文件不存在"));
    }

    private static void longPress(MainActivity main, int i, int button) {
        // Long-pressing the row content opens a popup, and the button is looked up inside that
        // popup's own view.
        row(main, i).findViewById(R.id.share_item_content).performLongClick();
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(button).performClick();
    }

    @Test
    public void longPressOnPhotoOpensOnlyThePopup() throws Exception {
        newUser("msg_press");
        File photo = sdFile("press.jpg", "jpeg");
        row(2, "照片", 1000L, photo.getPath(), FilePathUtils.getImageSharePathNet(elder.id, user.id, "1", ".jpg"));
        MainActivity main = signIn();
        View image = null;
        // Scans the laid-out children until one holds the image view, since child indexes need not
        // match adapter positions.
        for (int i = 0; image == null; i++) {
            image = list(main).getChildAt(i).findViewById(R.id.share_item_image_imageview);
        }
        // Drains the activity starts queued so far, so the final check sees only starts caused by
        // the press.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
        }
        long t = SystemClock.uptimeMillis();
        // A real down event at the image, followed later by an up at the same point, makes a long
        // press rather than a tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for one second on the main looper lets the long-press timeout fire before the up
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(AppHost.app()).getLatestPopupWindow().isShowing());
        // The popup shows and the image screen that a tap opens does not start.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void retryFailedThenDeleteFromCloud() throws Exception {
        MainActivity main = chat("msg_retry");
        main.findViewById(R.id.chat_page_layout_text).performClick();
        ((EditText) main.findViewById(R.id.chat_page_layout_extra_edittext)).setText("再试一次");
        // The expired token makes the first send fail; finally restores the shared set.
        BaiduPcsApi.EXPIRED_TOKENS.add(elder.accessToken);
        try {
            main.findViewById(R.id.chat_page_layout_extra_sendbtn).performClick();
            assertEquals(1, reported(2, 1).size());
        } finally {
            BaiduPcsApi.EXPIRED_TOKENS.remove(elder.accessToken);
        }
        IShare share = (IShare) adapter(main).getItem(0);
        // The local status 3 is what the chat page shows as a failed send.
        assertEquals(3, share.getStatus());
        assertTrue(rows(main).contains("发送失败"));

        longPress(main, 0, R.id.btn_retry);
        Model.Msg msg = sent(elder.id, 1);
        assertEquals("再试一次", cloudText(msg.content));
        // The same share object is updated in place to status 2 after the retry.
        assertTrue(AppHost.until(() -> share.getStatus() == 2));

        longPress(main, 0, R.id.btn_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the dialog's first option and confirms; afterwards the row leaves the list and the
        // local store, the cloud file disappears, and the server marks the message deleted for
        // this user.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> adapter(main).getCount() == 0));
        assertNull(PutyFileDAOImpl.getInstance(AppHost.app()).getByNetPath(msg.content));
        assertTrue(AppHost.until(() -> !BaiduPcsApi.cloudFile(msg.content).exists()));
        assertTrue(AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                return AppHost.server.model.messages.values().stream()
                        .allMatch(x -> !msg.content.equals(x.content) || x.deletedFor.contains(user.id));
            }
        }));
    }

    // ---- cloud-disk banners ----

    @Test
    public void cloudDiskFullAndExpiredBanners() throws Exception {
        // Sums the bytes of every file already under the cloud root, so the quota leaves 50 ×
        // 1048576 = 52,428,800 bytes free whatever earlier tests stored.
        long used = Files.walk(BaiduPcsApi.root().toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        // A system property, cleared in finally so later tests see the default quota.
        System.setProperty("pcs.quota", String.valueOf(used + 50L * 1048576));
        try {
            MainActivity main = chat("msg_quota");
            TextView banner = main.findViewById(R.id.layout_toast_descri);
            // Either figure is accepted, since files written after the sum can move the reported
            // number by one.
            String full = main.getString(R.string.cloud_disk_is_full_manager, "49");
            String full2 = main.getString(R.string.cloud_disk_is_full_manager, "50");
            assertTrue(AppHost.until(() -> banner.isShown()
                    && (full.equals(banner.getText().toString()) || full2.equals(banner.getText().toString()))));
            // Tapping the banner opens CloudDiskActivity for a result.
            main.findViewById(R.id.layout_toast).performClick();
            assertEquals(CloudDiskActivity.class.getName(),
                    shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

            BaiduPcsApi.EXPIRED_TOKENS.add(elder.accessToken);
            // A connectivity broadcast makes the app check the disk again, and with the token
            // expired the banner switches to the expired text.
            AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            String expired = main.getString(R.string.access_token_invalid_manager);
            assertTrue(AppHost.until(() -> expired.equals(banner.getText().toString())));
        } finally {
            System.clearProperty("pcs.quota");
            BaiduPcsApi.EXPIRED_TOKENS.remove(elder.accessToken);
        }
    }

    // ---- the service ----

    /** The elder's device drops a voice message into my leaveWords folder on the circle's disk; the service polls every 2 s. */
    private void elderLeavesWord() throws Exception {
        // Stored with commit, which returns only after the value is saved, so the service reads
        // the 2 s rate.
        AppConfig.getPreferences(AppHost.app()).edit().putInt("refreshRate", 2).commit();
        // Writes the voice file straight into this circle and user's leaveWords folder on the
        // disk, creating its folders first.
        File dropped = BaiduPcsApi.cloudFile(FilePathUtils.getLeaveWordsDirNet(elder.id, user.id) + "1400000000000.amr");
        dropped.getParentFile().mkdirs();
        Files.write(dropped.toPath(), "elder-voice".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void receiveElderVoiceByPolling() throws Exception {
        PushManager.stopWork(AppHost.app()); // no push reaches the phone: the service polls the disk
        MainActivity main = chat("msg_receive");
        elderLeavesWord();

        // Polling can take a while, so this wait allows up to 60 seconds.
        assertTrue(AppHost.until(() -> adapter(main).getCount() == 1, 60000));
        IShare share = (IShare) adapter(main).getItem(0);
        assertEquals(11, share.getType());
        // The received row is an elder voice, type 11 with status 5, and its local file holds the
        // downloaded bytes.
        assertEquals(5, share.getStatus());
        assertEquals("elder-voice", new String(Files.readAllBytes(new File(share.getFilePath()).toPath()), StandardCharsets.UTF_8));
        assertEquals(1, com.belretro.yjxchuan.receiver.Utils.getStatus(AppHost.app()));
        // The service records a non-zero notificationTime once it has notified about the new
        // message.
        assertTrue((long) ReflectionHelpers.getStaticField(MainService.class, "notificationTime") > 0);
        // The server's member record for this circle and user gets a non-null cursor after the
        // fetch.
        assertTrue(AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                return AppHost.server.model.member(elder.id, user.id).cursor != null;
            }
        }));
    }

    @Test
    public void receiveElderVoiceFromTheBigCloudDisk() throws Exception {
        PushManager.stopWork(AppHost.app()); // the disk is polled only without push
        newUser("msg_receive_big");
        // Set before signing in, so the phone sees the circle on that platform from the start; the
        // received row is still an elder voice.
        elder.platform = Model.PLATFORM_BIG_CLOUD_DISK;
        MainActivity main = signIn();
        elderLeavesWord();
        assertTrue(AppHost.until(() -> adapter(main).getCount() == 1, 60000));
        assertEquals(11, ((IShare) adapter(main).getItem(0)).getType());
    }

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheTask() throws Exception {
        MainActivity main = chat("msg_relogin");
        synchronized (AppHost.server.model) {
            // Clearing all server sessions makes the next request find no session; the send must
            // still arrive, and a new session must exist afterwards.
            AppHost.server.model.sessions.clear();
        }
        main.findViewById(R.id.chat_page_layout_text).performClick();
        ((EditText) main.findViewById(R.id.chat_page_layout_extra_edittext)).setText("会话过期后");
        main.findViewById(R.id.chat_page_layout_extra_sendbtn).performClick();
        Model.Msg msg = sent(elder.id, 1);
        assertNotNull(msg);
        assertEquals("会话过期后", cloudText(msg.content));
        synchronized (AppHost.server.model) {
            assertFalse(AppHost.server.model.sessions.isEmpty());
        }
    }

    @Test
    public void myFaceIsPutIntoTheCircleAfterLogin() throws Exception {
        newUser("msg_face");
        // A 2048-byte local face; after sign-in it appears on the circle's disk and the member's
        // faceVersion becomes 1.
        Files.write(new File(FilePathUtils.getMyFacePath(user.id)).toPath(), new byte[2048]);
        signIn();
        File cloudFace = BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(elder.id, user.id));
        assertTrue(AppHost.until(() -> cloudFace.exists()));
        assertTrue(AppHost.until(() -> {
            synchronized (AppHost.server.model) {
                return AppHost.server.model.member(elder.id, user.id).faceVersion == 1;
            }
        }));
    }

    /** My face as the circle's disk holds it. */
    private File cloudFace(int size) throws Exception {
        File f = BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(elder.id, user.id));
        // Creates the folders the disk path needs before writing size bytes.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void myFaceOnTheDiskIsNotPutAgain() throws Exception {
        newUser("msg_face_kept");
        Files.write(new File(FilePathUtils.getMyFacePath(user.id)).toPath(), new byte[2048]);
        // A 3000-byte face already on the disk differs in size from the 2048-byte local one, yet
        // after three seconds it is unchanged and faceVersion stays 0.
        File cloudFace = cloudFace(3000);
        signIn();
        AppHost.until(() -> false, 3000);
        assertEquals(3000, cloudFace.length());
        synchronized (AppHost.server.model) {
            assertEquals(0, AppHost.server.model.member(elder.id, user.id).faceVersion);
        }
    }

    @Test
    public void aFreshDeviceGetsMyFaceFromTheDisk() throws Exception {
        newUser("msg_face_new");
        // With no local face, the disk's 3000-byte face is downloaded, so the local file reaching
        // 3000 bytes shows the copy was made.
        cloudFace(3000);
        signIn();
        assertTrue(AppHost.until(() -> new File(FilePathUtils.getMyFacePath(user.id)).length() == 3000));
    }

    /** The phone's media library, as FileListActivity reads it. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Static so that the provider instance registered in setUp and the tests share one list;
         * setUp empties it.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Without a projection, an empty cursor with only the DATA column is returned.
            if (projection == null) {
                return new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                // Values go in by position, so the projection must list exactly four columns in
                // this order: path, name, size in bytes, and last-modified time in seconds.
                cursor.addRow(new Object[] {f.getPath(), f.getName(), f.length(), f.lastModified() / 1000});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
