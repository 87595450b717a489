/*
 * Drives the circle page and the screens it opens, end to end under Robolectric, against the
 * server model reached through AppHost. Each test builds a circle in the shared Model, signs in,
 * then walks screens by clicking views. open() takes the next started intent and builds that
 * activity, and back() destroys a finished child and hands its result to the parent, so every
 * click that starts a screen must be followed by open() in that order. Effects are checked
 * directly on Model fields and on files under BaiduPcsApi's cloud paths.
 */
package com.belretro.yjxchuan;

import static com.belretro.yjxchuan.AppHost.type;
import static com.belretro.yjxchuan.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.BaiduOauthActivity;
import com.belretro.yjxchuan.activity.BgImageActivity;
import com.belretro.yjxchuan.activity.ChangePswActivity;
import com.belretro.yjxchuan.activity.CloudDiskActivity;
import com.belretro.yjxchuan.activity.ElderAccountActivity;
import com.belretro.yjxchuan.activity.JXQActivity;
import com.belretro.yjxchuan.activity.JXQLoginOnTVActivity;
import com.belretro.yjxchuan.activity.JuniorActivity;
import com.belretro.yjxchuan.activity.JuniorListActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.RemoteSettingActivity;
import com.belretro.yjxchuan.activity.TdcOfLoginActivity;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Managing a circle from its page (JXQActivity) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ManageCircleTest {
	/**
	 * Bumped by name() on every call and never reset, so it keeps rising across all tests in one
	 * run and two names made with the same clock remainder still differ.
	 */
	private static int seq;
	/**
	 * Maps each activity built by open() to its controller so back() can drive its lifecycle down;
	 * an activity never passed to back() keeps its entry.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void setUp() {
		// Runs before every test; circle() also calls configure itself.
		AppHost.configure();
	}

	/** A user with a circle he administers, plus the named other members; returns the circle. */
	private static Model.Elder circle(String me, String... others) {
		// Configures again before AppHost.server.model is read, so circle() does not depend on
		// setUp having run first.
		AppHost.configure();
		Model m = AppHost.server.model;
		// All model writes happen under the model's monitor, the same lock the tests take when
		// they add members or change fields later.
		synchronized (m) {
			// Reuses an existing user of that name, so calling circle twice with the same me gives
			// one user two circles rather than a second user; quitAndDissolveCircles relies on
			// this.
			Model.User u = m.user(me) != null ? m.user(me) : m.addUser(me, "pass123", me, 0);
			// The account is "mgc" + me + the current elder count, e.g. me "mgx11234" with 5
			// elders gives "mgcmgx112345", so a second circle for the same user gets a distinct
			// account. The circle password "elder123" is the old password typed in the password
			// tests.
			Model.Elder e = m.addElder("mgc" + me + m.elders.size(), "elder123", u, me);
			// Other names always get a fresh user with password "pass123" and a nickname equal to
			// the name; unlike me, an existing user is not looked up.
			for (String o : others) {
				m.addMember(e, m.addUser(o, "pass123", o, 0), o, 0);
			}
			return e;
		}
	}

	private static String name(String base) {
		// Example: base "v", seq going to 1 and nanoTime % 10000 of 4321 give "mgv14321".
		return "mg" + base + (++seq) + System.nanoTime() % 10000;
	}

	/** Signs in and opens the circle page through the main screen's circle button; waits for the member list. */
	private static JXQActivity openJxq(MainActivity main) {
		// Under Robolectric the click only records the start intent; open() must build the screen.
		main.findViewById(R.id.ib_jxq).performClick();
		JXQActivity jxq = open(JXQActivity.class);
		// The hidden progress bar marks the end of the member load, so callers may read the page's
		// texts afterwards.
		assertTrue(AppHost.until(() -> !jxq.findViewById(R.id.progressBar).isShown()));
		return jxq;
	}

	/** Opens the member list from the circle page's member-list link. */
	private static JuniorListActivity openMemberList(JXQActivity jxq) {
		jxq.findViewById(R.id.tv_junior_list).performClick();
		return open(JuniorListActivity.class);
	}

	/** Starts the next screen the app asked for, which must be of this class. */
	private static <T extends Activity> T open(Class<T> cls) {
		// A one-element array lets the polling lambda hand back the intent it found, since a
		// lambda can only capture effectively final locals.
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent from the shadow's queue, so each started
		// screen can be opened only once; the class's simple name is the failure message if
		// nothing was started.
		assertTrue(cls.getSimpleName(), AppHost.until(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null));
		// Comparing the component's class name makes a wrong screen fail here rather than at a
		// later view lookup.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		// setup() takes the built activity through create, start and resume with the captured
		// intent, so extras such as elderId reach it.
		ActivityController<T> c = Robolectric.buildActivity(cls, next[0]).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** The finished screen is destroyed and its result handed to the screen that asked for it with requestCode. */
	private static void back(Activity child, Activity parent, int requestCode) {
		// Waits until the child has called finish before tearing it down.
		assertTrue(AppHost.until(child::isFinishing));
		// The child must have been built by open(), since only those have a controller in the map
		// to pause, stop and destroy.
		controllers.remove(child).pause().stop().destroy();
		if (parent != null) {
			// The parent receives the child's result code and intent under the request code it
			// used: 1 for the member card, 2 for the member list, 3 for the elder account. A null
			// parent skips delivery when no result is expected.
			shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		}
	}

	/** The text the app offered to share through the chooser. */
	private static Intent chooser() {
		Intent[] next = new Intent[1];
		// Sharing goes through a chooser, so the intent to inspect is the one wrapped in its
		// EXTRA_INTENT extra.
		assertTrue(AppHost.until(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
		return next[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Picks "album" in the face/picture menu, answers the album with a file and the crop with a bitmap. */
	private static void pickPicture(Activity a, int albumCode, int cropCode) throws Exception {
		// Item 1 of the latest alert dialog is the album entry the helper picks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Consuming the pick intent here leaves the crop request as the next started activity.
		assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
		File picked = new File(AppHost.app().getCacheDir(), "picked.png");
		// One byte is enough: only the file's existence and its file Uri matter to the album
		// result.
		Files.write(picked.toPath(), new byte[] {1});
		shadowOf(a).callOnActivityResult(albumCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The screen must ask for a crop with the camera crop action after the album result,
		// before the crop result is fed.
		assertEquals("com.android.camera.action.CROP", shadowOf(a).getNextStartedActivity().getAction());
		Bitmap crop = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// The crop comes back as a 300 by 300 bitmap under "data"; callers pass their screen's
		// codes, 2 and 3 for the member card and 5 and 6 for the circle page.
		shadowOf(a).callOnActivityResult(cropCode, Activity.RESULT_OK, new Intent().putExtra("data", crop));
	}

	private static File cloud(String path) throws Exception {
		// Writes three bytes at the local file BaiduPcsApi maps to the cloud path, creating parent
		// folders, so the app's download has something to fetch.
		File f = BaiduPcsApi.cloudFile(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		return f;
	}

	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the positive button of the most recent alert dialog, accepting whatever it asks.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Switches the device's network off (returns what was active) or back on. */
	private static NetworkInfo setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = cm.getActiveNetworkInfo();
		// Passing null makes the shadow report no active network; the previous info is returned so
		// a finally block can restore it.
		shadowOf(cm).setActiveNetworkInfo(info);
		return old;
	}

	@Test
	public void viewCircle() throws Exception {
		String me = name("v");
		Model.Elder e = circle(me, name("w"), name("x"));
		Model.User u = AppHost.server.model.user(me);
		// Versions of 1 tell the app the family picture and the user's face are newer than any
		// local copy, so both are downloaded from the files written next.
		e.picVersion = 1;
		AppHost.server.model.member(e.id, u.id).faceVersion = 1;
		cloud(FilePathUtils.getFamilyPathNet(e.id));
		cloud(FilePathUtils.getJuniorFacePathNet(e.id, u.id));
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		assertEquals(e.account, text(jxq, R.id.tv_title));
		assertEquals(me, text(jxq, R.id.tv_name));
		// The circle has three members but the label shows 2: the signed-in user is not counted.
		assertEquals(jxq.getString(R.string.activity_junior_list_title) + "（2）", text(jxq, R.id.tv_junior_list));
		// The admin section shows because circle() made the user the circle's administrator.
		assertEquals(View.VISIBLE, jxq.findViewById(R.id.layout_show_if_admin).getVisibility());
		assertTrue(AppHost.until(() -> new File(FilePathUtils.getFamilyPath(e.id)).exists()
				&& new File(FilePathUtils.getJuniorFacePath(e.id, u.id)).exists()));
	}

	@Test
	public void inviteRelatives() throws Exception {
		String me = name("i");
		Model.Elder e = circle(me);
		MainActivity main = AppHost.signIn(me, "pass123");
		JXQActivity jxq = openJxq(main);
		// With no other members the member-list link asks to invite instead of opening the list;
		// confirming leads to the share chooser.
		jxq.findViewById(R.id.tv_junior_list).performClick();
		confirm();
		String text = chooser().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我是" + me + "，") && text.contains("“" + e.account + "”"));
		jxq.findViewById(R.id.ib_back).performClick();
		// No parent is given because the main screen is not checked for a result.
		back(jxq, null, 0);

		synchronized (AppHost.server.model) {
			// Adding a member means the next tap on the link opens the member list instead of the
			// invite prompt.
			AppHost.server.model.addMember(e, AppHost.server.model.addUser(name("j"), "pass123", "j", 0), "妹妹", 0);
		}
		jxq = openJxq(main);
		JuniorListActivity list = openMemberList(jxq);
		list.findViewById(R.id.activity_junior_list_invite).performClick();
		// The popup has no accessor, so its field is read reflectively to reach the list inside
		// it.
		Field f = JuniorListActivity.class.getDeclaredField("popupWindow");
		f.setAccessible(true);
		ListView items = ((PopupWindow) f.get(list)).getContentView().findViewById(R.id.junior_list_popupwindow_contentview_listview);
		// Item 0 of the popup list shares a second invitation text, checked by its opening words.
		items.performItemClick(null, 0, 0);
		text = chooser().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我是" + me + "，推荐您在平板电脑上安装"));
	}

	@Test
	public void editMemberCards() throws Exception {
		String me = name("c");
		String other = name("o");
		Model.Elder e = circle(me, other);
		Model.User u = AppHost.server.model.user(me);
		AppHost.server.model.member(e.id, u.id).faceVersion = 1;
		cloud(FilePathUtils.getJuniorFacePathNet(e.id, u.id));
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		// Waits for the user's face to download so the card opens with it in place.
		assertTrue(AppHost.until(() -> new File(FilePathUtils.getJuniorFacePath(e.id, u.id)).exists()));

		jxq.findViewById(R.id.iv_edit).performClick();
		JuniorActivity card = open(JuniorActivity.class);
		type(card, R.id.activity_junior_junior_call, "大儿子");
		card.findViewById(R.id.activity_junior_save).performClick();
		assertTrue(AppHost.toast("修改成功!"));
		// Request code 1 returns the card's result to the circle page, which then shows the new
		// nickname.
		back(card, jxq, 1);
		assertEquals("大儿子", text(jxq, R.id.tv_name));
		assertEquals("大儿子", AppHost.server.model.member(e.id, u.id).ynickname);

		JuniorListActivity list = openMemberList(jxq);
		GridView grid = list.findViewById(R.id.gv_junior);
		// Cell 0 of the grid is the other member, not the signed-in user, since the face and admin
		// flag set next land on that member.
		grid.getChildAt(0).findViewById(R.id.iv_face).performClick();
		card = open(JuniorActivity.class);
		((View) card.findViewById(R.id.activity_junior_face).getParent()).performClick();
		// Tapping the face area's parent opens the picture menu that pickPicture answers.
		pickPicture(card, 2, 3);
		((CheckBox) card.findViewById(R.id.cb_is_admin)).setChecked(true);
		Model.Member o = AppHost.server.model.member(e.id, AppHost.server.model.user(other).id);
		card.findViewById(R.id.activity_junior_save).performClick();
		// The face upload is seen as the member's faceVersion going from 0 to 1; the admin flag is
		// read once the card has finished.
		assertTrue(AppHost.until(() -> o.faceVersion == 1));
		assertTrue(AppHost.until(card::isFinishing));
		assertEquals(1, o.isAdmin);
		assertTrue(BaiduPcsApi.cloudFile(FilePathUtils.getJuniorFacePathNet(e.id, o.userId)).exists());
	}

	@Test
	public void removeMember() {
		String me = name("r");
		Model.Elder e = circle(me, name("s"));
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		JuniorListActivity list = openMemberList(jxq);
		GridView grid = list.findViewById(R.id.gv_junior);
		// With one other member the grid has three cells; tapping the last one and idling the main
		// looper makes cell 0's delete icon act.
		grid.getChildAt(2).findViewById(R.id.iv_face).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
		confirm();
		assertTrue(AppHost.toast("成功移除"));
		// Only the signed-in user remains after the removal.
		assertEquals(1, AppHost.server.model.members(e.id).size());
		// Request code 2 returns to the circle page, whose label loses its count once no other
		// members remain.
		back(list, jxq, 2);
		assertEquals(jxq.getString(R.string.activity_junior_list_title), text(jxq, R.id.tv_junior_list));
	}

	@Test
	public void listShowsFetchedMembers() {
		String me = name("l");
		Model.Elder e = circle(me, name("a"));
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		JuniorListActivity list = openMemberList(jxq);
		synchronized (AppHost.server.model) {
			// The member is added on the server after the list is shown, so only a fresh fetch can
			// reveal it.
			AppHost.server.model.addMember(e, AppHost.server.model.addUser(name("b"), "pass123", "b", 0), "弟弟", 0);
		}
		Bundle bundle = new Bundle();
		bundle.putString("elderId", e.id);
		Message task = Message.obtain();
		task.what = MainService.TASK_TYPE_GET_JUNIOR_LIST;
		task.obj = bundle;
		// Queues the same member-list task the app uses, keyed by elderId in a Bundle, rather than
		// reopening the screen.
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		GridView grid = list.findViewById(R.id.gv_junior);
		// Four cells mean the fetched two other members plus the two extra cells seen in
		// removeMember.
		assertTrue(AppHost.until(() -> grid.getAdapter().getCount() == 4));
	}

	@Test
	public void removeMemberWhileFacesLoad() throws Exception {
		String me = name("z");
		String last = name("c");
		Model.Elder e = circle(me, name("a"), name("b"), last);
		for (Model.Member x : AppHost.server.model.members(e.id)) {
			x.faceVersion = 1;
			cloud(FilePathUtils.getJuniorFacePathNet(e.id, x.userId));
		}
		String myFace = FilePathUtils.getJuniorFacePath(e.id, AppHost.server.model.user(me).id);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		// Waiting for the circle page's own face download leaves only the member list's face task
		// to run.
		assertTrue(AppHost.until(() -> new File(myFace).exists()));
		synchronized (BaiduPcsApi.EXPIRED_TOKENS) { // the list's face task waits at its first member's download
			GridView grid = openMemberList(jxq).findViewById(R.id.gv_junior);
			// With three other members, cell 4 is the last cell; deletion happens while the face
			// task is held.
			grid.getChildAt(4).findViewById(R.id.iv_face).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
			confirm();
			assertTrue(AppHost.toast("成功移除"));
		}
		String lastFace = FilePathUtils.getJuniorFacePath(e.id, AppHost.server.model.user(last).id);
		// After the lock is released the last member's face must still download, so removing a
		// member mid-task does not stop the remaining downloads.
		assertTrue(AppHost.until(() -> new File(lastFace).exists()));
	}

	@Test
	public void familyPictureByElderIdOnly() throws Exception {
		String me = name("e");
		Model.Elder e = circle(me);
		AppHost.signIn(me, "pass123");
		// Launched directly with only an elderId extra, not through the main screen, to show the
		// picture change works from the id alone.
		JXQActivity jxq = AppHost.launch(new Intent(AppHost.app(), JXQActivity.class).putExtra("elderId", e.id));
		assertTrue(AppHost.until(() -> !jxq.findViewById(R.id.progressBar).isShown()));
		jxq.findViewById(R.id.iv_top).performClick();
		// Codes 5 and 6 are the circle page's album and crop request codes.
		pickPicture(jxq, 5, 6);
		assertTrue(AppHost.toast(jxq.getString(R.string.toast_modify_success)));
		assertTrue(BaiduPcsApi.cloudFile(FilePathUtils.getFamilyPathNet(e.id)).exists());
	}

	@Test
	public void familyPictureTapWithoutMemberList() {
		String me = name("h");
		// The signed-in user is a plain member of another user's circle here.
		circle(name("g"), me);
		MainActivity main = AppHost.signIn(me, "pass123");
		// With the server offline the page cannot load a member list; tapping the top picture then
		// opens no menu, so no alert dialog exists.
		AppHost.server.offline = true;
		try {
			JXQActivity jxq = openJxq(main);
			jxq.findViewById(R.id.iv_top).performClick();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			AppHost.server.offline = false;
		}
	}

	@Test
	public void defaultBackgroundImageChosen() throws Exception {
		// The default image file must exist at the background path before the screen lists images.
		Files.write(new File(FilePathUtils.getBgImagePath("default_bgimage.png")).toPath(), new byte[] {1});
		BgImageActivity bg = AppHost.launch(BgImageActivity.class);
		bg.findViewById(R.id.activity_bgimage_goback).performClick();
		// Going back without choosing returns the default image's name.
		assertEquals("default_bgimage.png", shadowOf(bg).getResultIntent().getStringExtra("bgImageName"));
	}

	@Test
	public void changeFamilyPicture() throws Exception {
		String me = name("f");
		Model.Elder e = circle(me);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.iv_top).performClick();
		pickPicture(jxq, 5, 6);
		assertTrue(AppHost.toast(jxq.getString(R.string.toast_modify_success)));
		// The upload raises the circle's picVersion from 0 to 1, and the new picture is stored
		// both in the cloud and locally.
		assertEquals(1, e.picVersion);
		assertTrue(BaiduPcsApi.cloudFile(FilePathUtils.getFamilyPathNet(e.id)).exists());
		assertTrue(new File(FilePathUtils.getFamilyPath(e.id)).exists());
	}

	@Test
	public void renameElderAndChangeCirclePassword() {
		String me = name("n");
		Model.Elder e = circle(me);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.tv_elder_account).performClick();
		ElderAccountActivity account = open(ElderAccountActivity.class);
		account.findViewById(R.id.tv_change_pwd).performClick();
		ChangePswActivity psw = open(ChangePswActivity.class);
		type(psw, R.id.activity_change_psw_old_psw, "elder123");
		type(psw, R.id.activity_change_psw_new_psw, "elder456");
		type(psw, R.id.activity_change_psw_new_psw_repeat, "elder456");
		psw.findViewById(R.id.activity_change_psw_change_btn).performClick();
		assertTrue(AppHost.toast("修改成功！"));
		// The server keeps only the MD5 of the new circle password.
		assertEquals(Model.md5("elder456"), e.pwdMd5);
		// The account screen needs no result from the password screen, so no parent is given.
		back(psw, null, 0);

		type(account, R.id.et_enickname, "奶奶");
		account.findViewById(R.id.ib_save).performClick();
		assertTrue(AppHost.toast(account.getString(R.string.toast_modify_success)));
		assertEquals("奶奶", e.enickname);
		// Request code 3 hands the account screen's result to the circle page, which retitles
		// itself with the new nickname.
		back(account, jxq, 3);
		assertEquals("奶奶", text(jxq, R.id.tv_title));
	}

	@Test
	public void showAndSendLoginQrCode() {
		String me = name("q");
		Model.Elder e = circle(me);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.tv_login_tdc).performClick();
		TdcOfLoginActivity tdc = open(TdcOfLoginActivity.class);
		assertTrue(AppHost.until(() -> ((android.widget.ImageView) tdc.findViewById(R.id.activity_tdc_login_imageview)).getDrawable() != null));
		// A fresh login code shows seven days of validity, and the server maps the new TV token to
		// the circle's id.
		assertEquals("7天0小时0分", text(tdc, R.id.activity_tdc_login_expiresin_text));
		assertTrue(AppHost.server.model.tvTokens.containsValue(e.id));
		tdc.findViewById(R.id.activity_tdc_login_send).performClick();
		Intent send = chooser();
		assertEquals("image/png", send.getType());
		// Sharing sends a PNG whose stream path is an existing file.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
	}

	@Test
	public void logTvIn() {
		String me = name("t");
		Model.Elder e = circle(me);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.tv_login_jxq_on_tv).performClick();
		JXQLoginOnTVActivity tv = open(JXQLoginOnTVActivity.class);
		type(tv, R.id.et_code, "tv" + me);
		tv.findViewById(R.id.btn_login_on_tv).performClick();
		assertTrue(AppHost.toast(tv.getString(R.string.toast_login_on_tv_success)));
		// The typed code becomes the key under which the server records the circle's TV login.
		assertEquals(e.id, AppHost.server.model.tvLogins.get("tv" + me));
		back(tv, null, 0);

		jxq.findViewById(R.id.tv_login_jxq_on_tv).performClick();
		JXQLoginOnTVActivity tv2 = open(JXQLoginOnTVActivity.class);
		// Queues a scan result for CaptureActivity: a login URL on the server whose tmpId becomes
		// the login key checked below.
		CaptureActivity.SCANS.add(AppHost.server.url() + "tdcLoginTV?tmpId=scan" + me);
		tv2.findViewById(R.id.ib_tdc).performClick();
		// The scan screen's result reaches the TV screen under request code 0, after which it logs
		// in and finishes on its own.
		back(open(CaptureActivity.class), tv2, 0);
		assertTrue(AppHost.until(() -> e.id.equals(AppHost.server.model.tvLogins.get("scan" + me))));
		assertTrue(AppHost.until(tv2::isFinishing));
	}

	@Test
	public void cloudDiskAndBaiduBinding() throws Exception {
		String me = name("d");
		Model.Elder e = circle(me);
		e.platform = Model.PLATFORM_BIG_CLOUD_DISK;
		// 3L << 30 is 3221225472 bytes, which the disk screen shows as a total of 3.00G.
		e.quota = 3L << 30;
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.tv_view_cloud_disk).performClick();
		CloudDiskActivity disk = open(CloudDiskActivity.class);
		assertTrue(AppHost.until(() -> text(disk, R.id.activity_clouddisk_myclouddiskinfo).endsWith("共3.00G")));

		disk.findViewById(R.id.activity_clouddisk_bind_baidu).performClick();
		BaiduOauthActivity oauth = open(BaiduOauthActivity.class);
		WebView web = oauth.findViewById(R.id.activity_browser_webview);
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		c.setInstanceFollowRedirects(false);
		// Requesting the loaded page without following redirects exposes the callback address in
		// the Location header.
		String callback = c.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The WebViewClient callbacks are called by hand in the order a real load would call them.
		client.shouldOverrideUrlLoading(web, callback);
		client.onPageStarted(web, callback, null);
		String reply = new String(new URL(callback).openStream().readAllBytes(), StandardCharsets.UTF_8);
		client.onPageFinished(web, callback);
		Object handler = shadowOf(web).getJavascriptInterface("handler");
		Method getData = handler.getClass().getDeclaredMethod("getData", String.class);
		getData.setAccessible(true);
		// getData is not public, so the JavaScript interface named "handler" is invoked
		// reflectively with the callback page's body.
		getData.invoke(handler, reply);
		back(oauth, disk, 1);
		assertTrue(AppHost.toast("绑定百度个人云盘成功！"));
		// Binding switches the circle's platform to PLATFORM_BAIDU and the screen shows the bound
		// account name.
		assertEquals(Model.PLATFORM_BAIDU, e.platform);
		assertEquals(e.pcsName, text(disk, R.id.activity_clouddisk_already_bind_username));
	}

	@Test
	public void remoteSettings() {
		String me = name("s");
		Model.Elder e = circle(me);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.tv_remote_setting).performClick();
		RemoteSettingActivity set = open(RemoteSettingActivity.class);
		assertTrue(AppHost.until(() -> !set.findViewById(R.id.activity_remote_setting_progressBar).isShown()));
		// The screen starts with a sound size of 6 from the server.
		assertEquals("6", text(set, R.id.activity_remote_setting_toastsoundsize_textview));
		synchronized (AppHost.server.model) {
			// Changing the server under its lock while the screen is open checks that leaving
			// without edits sends nothing back.
			e.soundMax = 9;
		}
		set.findViewById(R.id.ib_back).performClick();
		back(set, null, 0);

		jxq.findViewById(R.id.tv_remote_setting).performClick();
		RemoteSettingActivity set2 = open(RemoteSettingActivity.class);
		assertTrue(AppHost.until(() -> !set2.findViewById(R.id.activity_remote_setting_progressBar).isShown()));
		// The second visit shows the server's 9, so the first visit did not overwrite it.
		assertEquals("nothing changed, nothing sent", "9", text(set2, R.id.activity_remote_setting_toastsoundsize_textview));
		set2.findViewById(R.id.activity_remote_setting_fontsize).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.remote_setting_fontsize_big_layout).performClick();
		set2.findViewById(R.id.ib_back).performClick();
		// Choosing the big font and going back saves fontSize 3 while soundMax keeps the server's
		// 9.
		assertTrue(AppHost.until(() -> e.fontSize == 3));
		assertEquals(9, e.soundMax);
	}

	@Test
	public void quitAndDissolveCircles() {
		String me = name("x");
		Model.Elder shared = circle(me, name("y"));
		Model.Elder alone = circle(me);
		MainActivity main = AppHost.signIn(me, "pass123");
		// The circle created first is the one the main screen shows after sign-in.
		assertEquals(shared.account, text(main, R.id.activity_main_toolbar_title));
		JXQActivity jxq = openJxq(main);
		jxq.findViewById(R.id.tv_quit).performClick();
		confirm();
		assertTrue(AppHost.until(jxq::isFinishing));
		// Quitting a shared circle removes only this user's membership, and the main screen moves
		// to the remaining circle.
		assertNull(AppHost.server.model.member(shared.id, AppHost.server.model.user(me).id));
		back(jxq, null, 0);
		assertTrue(AppHost.until(() -> alone.account.equals(text(main, R.id.activity_main_toolbar_title))));

		JXQActivity jxq2 = openJxq(main);
		jxq2.findViewById(R.id.tv_quit).performClick();
		// When the user is the only member, the quit prompt warns that the circle will be removed;
		// confirming deletes the elder.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("家信圈将被注销"));
		confirm();
		assertTrue(AppHost.until(jxq2::isFinishing));
		assertFalse(AppHost.server.model.elders.containsKey(alone.id));
		assertTrue(AppHost.until(() -> main.getString(R.string.create_join_elder_layout_toolbartitle).equals(text(main, R.id.activity_main_toolbar_title))));
		// With no circle left, the main screen shows its create-or-join title and disables the
		// circle button.
		assertFalse(main.findViewById(R.id.ib_jxq).isEnabled());
	}

	@Test
	public void harmlessMistakes() {
		String me = name("m");
		String other = name("p");
		circle(me, other);
		JXQActivity jxq = openJxq(AppHost.signIn(me, "pass123"));
		jxq.findViewById(R.id.iv_edit).performClick();
		JuniorActivity card = open(JuniorActivity.class);
		// Using another member's nickname is rejected with a toast and nothing is saved.
		type(card, R.id.activity_junior_junior_call, other);
		card.findViewById(R.id.activity_junior_save).performClick();
		assertTrue(AppHost.toast("本家信圈中已有成员使用该昵称，请重新输入"));
		card.findViewById(R.id.activity_junior_goback).performClick();
		back(card, jxq, 1);

		jxq.findViewById(R.id.tv_elder_account).performClick();
		ElderAccountActivity account = open(ElderAccountActivity.class);
		// A single space counts as an empty nickname.
		type(account, R.id.et_enickname, " ");
		account.findViewById(R.id.ib_save).performClick();
		assertTrue(AppHost.toast(account.getString(R.string.toast_input_enickname)));
		account.findViewById(R.id.tv_change_pwd).performClick();
		ChangePswActivity psw = open(ChangePswActivity.class);
		type(psw, R.id.activity_change_psw_old_psw, "elder123");
		// A new password equal to the old one is rejected.
		type(psw, R.id.activity_change_psw_new_psw, "elder123");
		type(psw, R.id.activity_change_psw_new_psw_repeat, "elder123");
		psw.findViewById(R.id.activity_change_psw_change_btn).performClick();
		assertTrue(AppHost.toast("新密码不能与旧密码一样"));
		psw.findViewById(R.id.activity_change_psw_goback).performClick();
		back(psw, null, 0);
		account.findViewById(R.id.ib_back).performClick();
		back(account, jxq, 3);

		jxq.findViewById(R.id.tv_login_jxq_on_tv).performClick();
		JXQLoginOnTVActivity tv = open(JXQLoginOnTVActivity.class);
		// Logging in on the TV with an empty code asks for a code.
		tv.findViewById(R.id.btn_login_on_tv).performClick();
		assertTrue(AppHost.toast(tv.getString(R.string.toast_input_code_please)));
		// A scanned address that is not the server's login URL gives the wrong-code toast.
		CaptureActivity.SCANS.add("http://example.org/some/other/code");
		tv.findViewById(R.id.ib_tdc).performClick();
		back(open(CaptureActivity.class), tv, 0);
		assertTrue(AppHost.toast(tv.getString(R.string.toast_login_on_tv_tdc_wrong)));
	}

	@Test
	public void offline() {
		String me = name("u");
		circle(me, name("k"));
		MainActivity main = AppHost.signIn(me, "pass123");
		JXQActivity jxq = openJxq(main);
		jxq.findViewById(R.id.ib_back).performClick();
		back(jxq, null, 0);
		AppHost.server.offline = true;
		try {
			JXQActivity cached = openJxq(main);
			// With the server offline the circle page still shows a count of 1 from the first
			// visit's data.
			assertEquals(cached.getString(R.string.activity_junior_list_title) + "（1）", text(cached, R.id.tv_junior_list));
		} finally {
			AppHost.server.offline = false;
		}
		// With no active network, the QR code and remote setting screens toast and finish at once,
		// while the cloud disk screen stays open and only warns, including when its reauthorize
		// button is tapped.
		NetworkInfo network = setNetwork(null);
		try {
			JXQActivity jxq2 = openJxq(main);
			jxq2.findViewById(R.id.tv_login_tdc).performClick();
			TdcOfLoginActivity tdc = open(TdcOfLoginActivity.class);
			assertTrue(AppHost.toast("请连接网络后再查看登录二维码"));
			assertTrue(tdc.isFinishing());
			back(tdc, null, 0);
			jxq2.findViewById(R.id.tv_remote_setting).performClick();
			RemoteSettingActivity set = open(RemoteSettingActivity.class);
			assertTrue(AppHost.toast("请连接网络后再查看远程设置"));
			assertTrue(set.isFinishing());
			back(set, null, 0);
			jxq2.findViewById(R.id.tv_view_cloud_disk).performClick();
			CloudDiskActivity disk = open(CloudDiskActivity.class);
			assertTrue(AppHost.toast("当前网络不可用，请检查网络设置"));
			disk.findViewById(R.id.activity_clouddisk_oauth_again_btn).performClick();
			assertTrue(AppHost.toast("请连接网络后再进行百度云盘授权"));
		} finally {
			setNetwork(network);
		}
	}
}
