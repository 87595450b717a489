/*
 * Robolectric tests that drive the app's sign-in paths against the replacement server held in
 * AppHost.server, whose Model holds users, elders, applies and binds. Each test seeds that Model
 * under its lock and seeds the app's SharedPreferences, then starts activities with
 * AppHost.launch. It follows each activity the app starts with AppHost.next or AppHost.follow, and
 * checks toasts, notifications, preferences and server state. The server object is shared between
 * tests, so a test that sets its offline or autoRegister flag puts it back in a finally block.
 * setUp marks the first-run guide as already seen; only firstRunGuide clears that.
 */
package com.belretro.yjxchuan;

import static com.belretro.yjxchuan.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.belretro.stubserver.Model;
import com.belretro.yjxchuan.activity.Guide1Activity;
import com.belretro.yjxchuan.activity.Guide2Activity;
import com.belretro.yjxchuan.activity.Guide3Activity;
import com.belretro.yjxchuan.activity.LoginActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.StartActivity;
import com.belretro.yjxchuan.activity.WeiboOauthActivity;
import com.belretro.yjxchuan.activity.YJXRegisterActivity;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The start, auto-login, login, register, experience account, Weibo/QQ sign-in and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		// Sets the app up against the replacement server before each test; every other step here
		// depends on it.
		AppHost.configure();
		// guideTime 1 makes a successful login land on MainActivity; firstRunGuide shows that 0
		// sends it to Guide1Activity instead.
		AppConfig.getPreferences(AppHost.app()).edit().putInt("guideTime", 1).commit();
	}

	@Test
	public void start() {
		// The intent comes from the manifest's launcher entry, so the next assertion also checks
		// that the manifest launches StartActivity.
		Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		assertTrue(AppHost.launch(launcher) instanceof StartActivity);
		LoginActivity login = AppHost.next(LoginActivity.class);
		assertNotNull(login);
		// With no saved login, start-up ends on the login screen, which must show the one-tap
		// experience link.
		assertTrue(AppHost.texts(login.getWindow().getDecorView()).contains("不想注册？一键体验"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appConfigAndStartPicture() {
		// Storage is reported as mounted, so the start picture can be saved to
		// FilePathUtils.getStartPicPath, which is checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences config = AppConfig.getPreferences(AppHost.app());
		AppHost.launch(StartActivity.class);
		// Waits until the local start-picture version equals the server's, which means the config
		// reply was stored and the picture fetched; the other config keys are only checked after
		// this.
		assertTrue(AppHost.until(() -> config.getInt("startPic_localversion", 0) == AppHost.server.model.startPicVersion));
		assertEquals(AppHost.server.model.publicKey(), config.getString("publicKey", null));
		assertEquals(AppHost.server.url() + "version", config.getString("appUpdate_url", null));
		assertEquals("100000001", config.getString("qqAppId", null));
		assertTrue(new File(FilePathUtils.getStartPicPath()).length() > 0);
		// A second launch must show the saved picture. The method's NATIVE graphics mode lets it
		// be decoded into a real BitmapDrawable.
		StartActivity again = AppHost.launch(StartActivity.class);
		assertTrue(((ImageView) again.findViewById(R.id.activity_start_imageview)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void autoLoginWithSavedLogin() {
		Model m = AppHost.server.model;
		// Every change to the shared Model in this class holds the Model's lock.
		synchronized (m) {
			Model.User admin = m.addUser("signin_auto", "abc123", "老大", 0);
			Model.Apply apply = new Model.Apply();
			apply.id = "signin-apply";
			// The elder's admin is signin_auto. The apply from another user is pending, so after
			// signing in the admin should be told about it.
			apply.elderId = m.addElder("signin_e1", "abc123", admin, "儿子").id;
			apply.applicantId = m.addUser("signin_applicant", "abc123", "小妹", 0).id;
			apply.reason = "我是小妹";
			m.applies.put(apply.id, apply);
		}
		// The saved username and issued password let StartActivity sign in on its own, with no
		// login screen.
		saveLogin("signin_auto", "abc123");
		AppHost.launch(StartActivity.class);
		assertNotNull(AppHost.next(MainActivity.class));
		assertEquals("signin_auto", AppContext.getUsername());
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected: the pending apply. Its text joins the applicant's
		// nickname and the elder's account.
		assertTrue(AppHost.until(() -> shadowOf(nm).size() == 1));
		assertEquals("小妹 申请加入您所在的家信圈：signin_e1",
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void autoLoginWrongPasswordAndOffline() {
		synchronized (AppHost.server.model) {
			AppHost.server.model.addUser("signin_changed", "newpass1", "改密", 0);
		}
		// The server now holds newpass1, so the saved oldpass1 is refused and start-up falls back
		// to the login screen with the password error.
		saveLogin("signin_changed", "oldpass1");
		AppHost.launch(StartActivity.class);
		assertNotNull(AppHost.next(LoginActivity.class));
		assertTrue(AppHost.toast("密码错误"));

		// With the server unreachable, a cached user id still lets start-up go to MainActivity.
		// Once the id is removed, it ends on the login screen with a failure toast.
		AppHost.server.offline = true;
		try {
			LoginUserInfo.getPreferences(AppHost.app()).edit().putString("id", "u-cached").commit();
			AppHost.launch(StartActivity.class);
			assertNotNull(AppHost.next(MainActivity.class));

			LoginUserInfo.getPreferences(AppHost.app()).edit().remove("id").commit();
			AppHost.launch(StartActivity.class);
			assertNotNull(AppHost.next(LoginActivity.class));
			assertTrue(AppHost.toast("登录失败"));
		} finally {
			// Restored even when an assertion fails, so later tests find the server online.
			AppHost.server.offline = false;
		}
	}

	@Test
	public void loginWithAccountAndPassword() {
		synchronized (AppHost.server.model) {
			AppHost.server.model.addUser("signin_login", "abc123", "登录者", 0);
		}
		// Fills the form and presses the login button. A successful login records the account in
		// two places: LoginUserInfo's username and the default preferences' lastLoginAccount.
		LoginActivity login = startToLogin();
		type(login, R.id.activity_login_belretro_login_account, "signin_login");
		type(login, R.id.activity_login_belretro_login_password, "abc123");
		login.findViewById(R.id.activity_login_belretro_login_btn2).performClick();
		assertNotNull(AppHost.next(MainActivity.class));
		assertEquals("signin_login", LoginUserInfo.getPreferences(AppHost.app()).getString("username", null));
		assertEquals("signin_login", android.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app())
				.getString("lastLoginAccount", null));
	}

	@Test
	public void loginMistakes() {
		// Checks run in a fixed order: an empty account first, then an empty password, and only
		// then the server, which rejects an unknown user; no activity is started.
		LoginActivity login = startToLogin();
		login.findViewById(R.id.activity_login_belretro_login_btn2).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.activity_login_belretro_login_account, "signin_nobody");
		login.findViewById(R.id.activity_login_belretro_login_btn2).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.activity_login_belretro_login_password, "abc123");
		login.findViewById(R.id.activity_login_belretro_login_btn2).performClick();
		assertTrue(AppHost.toast("用户名不存在"));
		assertNull(AppHost.follow());
	}

	@Test
	public void register() {
		// autoRegister is switched off on the server model for this test only and set back to 1 in
		// finally, the value the other tests expect.
		AppHost.server.model.autoRegister = 0;
		try {
			LoginActivity login = startToLogin();
			login.findViewById(R.id.activity_login_belretro_register_btn).performClick();
			YJXRegisterActivity register = (YJXRegisterActivity) AppHost.follow();
			type(register, R.id.activity_yjx_register_account, "signin_new");
			type(register, R.id.activity_yjx_register_psw, "abc1234");
			((CheckBox) register.findViewById(R.id.activity_yjx_register_agree_user_agreement_ornot)).setChecked(true);
			register.findViewById(R.id.activity_yjx_register_btn).performClick();
			// Registration ends by finishing the register screen; the test waits for that before
			// reading its result.
			assertTrue(AppHost.until(register::isFinishing));
			// The register screen's result is handed to LoginActivity by hand, and LoginActivity
			// then goes on to MainActivity.
			shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
					shadowOf(register).getResultIntent());
			assertNotNull(AppHost.next(MainActivity.class));
			// The server stores the MD5 of the password: the digest of "abc1234", not the text
			// itself.
			assertEquals(Model.md5("abc1234"), AppHost.server.model.user("signin_new").pwdMd5);
		} finally {
			AppHost.server.model.autoRegister = 1;
		}
	}

	@Test
	public void registerMistakes() {
		// No StartActivity runs here, so the app's config value autoRegister is written straight
		// into its preferences.
		AppConfig.getPreferences(AppHost.app()).edit().putInt("autoRegister", 0).commit();
		YJXRegisterActivity register = AppHost.launch(YJXRegisterActivity.class);
		View button = register.findViewById(R.id.activity_yjx_register_btn);
		// Validation order: an empty account, then a password of 5 characters, which is outside 6
		// to 16, then the unchecked user-agreement box.
		button.performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		type(register, R.id.activity_yjx_register_account, "signin_login2");
		type(register, R.id.activity_yjx_register_psw, "abc12");
		button.performClick();
		assertEquals("密码由6-16个字母或者数字组成", ShadowToast.getTextOfLatestToast());
		type(register, R.id.activity_yjx_register_psw, "abc123");
		button.performClick();
		assertEquals("需要同意《用户协议》", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void experienceAccount() {
		LoginActivity login = startToLogin();
		// The experience link signs in a newly created account. Locally it is stored with
		// loginType 1, and the server keeps that user with oauthType 6.
		login.findViewById(R.id.activity_login_belretro_autologin_text).performClick();
		assertNotNull(AppHost.next(MainActivity.class));
		SharedPreferences lui = LoginUserInfo.getPreferences(AppHost.app());
		assertEquals(1, lui.getInt("loginType", -1));
		assertEquals(6, AppHost.server.model.user(lui.getString("username", null)).oauthType);

		AppHost.server.offline = true;
		try {
			// The same link with the server offline only shows the network or auto-register error
			// toast.
			login.findViewById(R.id.activity_login_belretro_autologin_text).performClick();
			assertTrue(AppHost.toast("网络连接出错或者自动注册功能暂不可用"));
		} finally {
			AppHost.server.offline = false;
		}
	}

	@Test
	public void weiboSignIn() {
		bound("li_lei_wb", 1, "signin-wb-1");
		LoginActivity login = startToLogin();
		// Queued before the click, so the authorization the Weibo button starts returns openId
		// signin-wb-1. bound() linked that id to li_lei_wb.
		SsoHandler.queueAccount("signin-wb-1", "wbtoken", 3600);
		login.findViewById(R.id.ib_sina_weibo).performClick();
		assertNotNull(AppHost.next(MainActivity.class));
		assertEquals("li_lei_wb", AppContext.getUsername());
	}

	@Test
	public void weiboWebSignIn() throws Exception {
		LoginActivity login = startToLogin();
		// Nothing is queued here, so the Weibo button opens the web authorization page instead.
		login.findViewById(R.id.ib_sina_weibo).performClick();
		WeiboOauthActivity page = (WeiboOauthActivity) AppHost.follow();
		// Robolectric's WebView loads nothing: play the browser's part on the server's pages
		WebView web = page.findViewById(R.id.activity_browser_webview);
		// Fetches the URL the WebView was asked to load without following redirects. The
		// redirect's Location header is the callback the browser would go to next.
		HttpURLConnection toWeibo = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		toWeibo.setInstanceFollowRedirects(false);
		String callback = toWeibo.getHeaderField("Location");
		String reply;
		// The callback's body is what the page would hand to its script.
		try (InputStream in = new URL(callback).openStream()) {
			reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Tells the app's WebViewClient that the callback was loaded and finished, as a browser
		// would, before the script calls back.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		// Calls the page's JavaScript bridge "handler" with the reply, as the page script would.
		// setAccessible lets the call work even when the bridge class is not public.
		Object handler = shadowOf(web).getJavascriptInterface("handler");
		Method getData = handler.getClass().getMethod("getData", String.class);
		getData.setAccessible(true);
		getData.invoke(handler, reply);
		assertTrue(page.isFinishing());
		// The result is handed back by hand. oauthType 1 is the Weibo type, as in bound().
		shadowOf(login).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertNotNull(AppHost.next(MainActivity.class));
		assertEquals(1, LoginUserInfo.getPreferences(AppHost.app()).getInt("oauthType", -1));
	}

	@Test
	public void qqSignIn() {
		bound("li_lei_qq", 2, "signin-qq-1");
		LoginActivity login = startToLogin();
		Tencent.queueAccount("signin-qq-1", "qqtoken", 3600);
		login.findViewById(R.id.ib_qq).performClick();
		assertNotNull(AppHost.next(MainActivity.class));
		assertEquals("li_lei_qq", AppContext.getUsername());
	}

	/** An account with letters that has bound Weibo (1) or QQ (2) in My Account. */
	private static void bound(String account, int type, String openId) {
		// The bind is keyed by the type in the user's binds map. The account's password is abc123,
		// and its nickname is the account name.
		synchronized (AppHost.server.model) {
			Model.Bind bind = new Model.Bind();
			bind.openId = openId;
			AppHost.server.model.addUser(account, "abc123", account, 0).binds.put(type, bind);
		}
	}

	@Test
	public void cancelledWeiboAndQq() {
		LoginActivity login = startToLogin();
		// A queued cancel makes the Weibo authorization end as cancelled, which must show the
		// toast.
		SsoHandler.queueCancel();
		login.findViewById(R.id.ib_sina_weibo).performClick();
		assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
		// Clears the Weibo toast so the count below covers only the QQ attempt.
		ShadowToast.reset();
		login.findViewById(R.id.ib_qq).performClick();
		// The condition is never true, so this only waits 500 ms for anything the QQ click might
		// show or start. No toast and no new activity are expected.
		AppHost.until(() -> false, 500);
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(AppHost.follow());
	}

	@Test
	public void firstRunGuide() {
		synchronized (AppHost.server.model) {
			AppHost.server.model.addUser("signin_guide", "abc123", "新人", 0);
		}
		LoginActivity login = startToLogin();
		// Set once the login screen is up, so only the login that follows sees a first-run guide
		// that has not been seen.
		AppConfig.getPreferences(AppHost.app()).edit().putInt("guideTime", 0).commit();
		type(login, R.id.activity_login_belretro_login_account, "signin_guide");
		type(login, R.id.activity_login_belretro_login_password, "abc123");
		login.findViewById(R.id.activity_login_belretro_login_btn2).performClick();
		Guide1Activity guide1 = AppHost.next(Guide1Activity.class);
		// A swipe from 400 to 100, leftward, moves on to the next guide page.
		swipe(guide1.findViewById(R.id.image_view), 400, 100);
		Guide2Activity guide2 = AppHost.next(Guide2Activity.class);
		// A rightward swipe on the second page goes back to the first. The second page is still
		// used afterwards, and a leftward swipe on it reaches the third.
		swipe(guide2.findViewById(R.id.image_view), 100, 400);
		assertTrue(AppHost.follow() instanceof Guide1Activity);
		swipe(guide2.findViewById(R.id.image_view), 400, 100);
		Guide3Activity guide3 = AppHost.next(Guide3Activity.class);
		// Joining from the last guide page opens MainActivity with requestCode 17 and marks the
		// guide as seen again (guideTime 1).
		guide3.findViewById(R.id.create_join_elder_layout_join_btn).performClick();
		MainActivity main = AppHost.next(MainActivity.class);
		assertEquals(17, main.getIntent().getIntExtra("requestCode", -1));
		assertEquals(1, AppConfig.getPreferences(AppHost.app()).getInt("guideTime", 0));
	}

	/** The launcher with no saved login, which fetches the app config and opens the login screen. */
	private static LoginActivity startToLogin() {
		AppHost.launch(StartActivity.class);
		// Returns whatever LoginActivity start-up opened next; it is null if start-up went
		// elsewhere.
		return AppHost.next(LoginActivity.class);
	}

	/** A login the app saved before: the account and its password as sent, hex(RSA(MD5)). */
	private static void saveLogin(String account, String password) {
		// Stored under "username" and "psw", the keys StartActivity reads for its automatic
		// sign-in.
		LoginUserInfo.getPreferences(AppHost.app()).edit().putString("username", account)
				.putString("psw", AppHost.server.model.issuePassword(Model.md5(password))).commit();
	}

	private static void swipe(View view, float fromX, float toX) {
		// Every event shares the down time t and y = 100. The events come at t, t+50, t+100 and
		// t+150 ms, with the middle move at the midpoint: 400 to 100 passes 250.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
