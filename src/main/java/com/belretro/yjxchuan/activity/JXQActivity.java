/*
 * Shows one family circle's screen, where the elder comes from the intent or is fetched by id. It
 * then loads the member list, the user's own face and the family picture, and lets the user edit,
 * invite, quit or replace the picture. Requests go to MainService as tasks, and replies come back
 * through refresh, which dispatches by requestId to showJxqInfo, showJuniorList, quitJxq or the
 * picture-update reply. Shared state is elder, the current user's junior, juniors (other members)
 * and juniorCalls (index 0 is the user once found). The three family paths are set before any
 * picture task runs. The picture flow is onClickFamily, camera or album, startPhotoZoom, crop
 * result, UpdateFamilyTask, then the update task.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.Junior;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.Util;
import com.belretro.yjxchuan.utils.BelreTroError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.simcpux.uikit.MMAlert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one family circle; BaseActivity's refresh hook receives MainService replies, and
 * while progressBar is shown every click handler here does nothing.
 */
public class JXQActivity extends BaseActivity {
	private static final String IMAGE_UNSPECIFIED = "image/*";
	protected static final String TAG = "JXQActivity";
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct from each other.
	 */
	private static final int RC_NONE = 0;
	private static final int RC_JUNIOR_CHANGE = 1;
	private static final int RC_JUNIOR_LIST_CHANGE = 2;
	private static final int RC_ELDER_ACCOUNT_CHANGE = 3;
	private static final int RC_PHOTOGRAPH = 4;
	private static final int RC_PHOTO_ALBUM = 5;
	private static final int RC_PHOTO_CUTOUT = 6;
	private static final int RC_CLOUD_DISK = 7;
	/**
	 * Item indexes reported by the MMAlert select listener in onClickFamily: 0 starts the camera,
	 * 1 opens the image picker.
	 */
	private static final int MMAlertSelect1 = 0;
	private static final int MMAlertSelect2 = 1;
	/**
	 * Comes from the intent or is built in showJxqInfo; ElderAccountActivity and CloudDiskActivity
	 * results replace it with a new instance.
	 */
	private Elder elder = null;
	/**
	 * Set only on the id-only path; showJxqInfo copies it into the elder it builds and uses it to
	 * look for duplicates in AppContext.
	 */
	private String elderId = null;
	/**
	 * Other members, excluding the current user; each list parse or JuniorListActivity result
	 * replaces the whole list.
	 */
	private ArrayList<Junior> juniors = new ArrayList<Junior>();
	/**
	 * Calls of the other members, with the current user's call inserted at index 0 when the parse
	 * finds the user; RC_JUNIOR_CHANGE overwrites that slot.
	 */
	private ArrayList<String> juniorCalls = new ArrayList<String>();
	private Gson gson = new Gson();
	/**
	 * The current user's member entry; null until a list parse matches AppContext.getId() or
	 * JuniorActivity returns one.
	 */
	private Junior junior;
	private LinearLayout layout_show_if_admin;
	private TextView tv_title, tv_name;
	private ProgressBar progressBar;
	private ImageView iv_face, iv_top;
	private TextView tv_junior_list;
	/**
	 * screenWidth and height give the top picture's size and the crop aspect; height = screenWidth
	 * * ratio, e.g. 1080 * 0.618 = 667.44, truncated to 667.
	 */
	private int screenWidth;
	private int height;
	private float ratio = 0.618f;
	/**
	 * Bitmap currently drawn behind iv_top; it is recycled before a new one replaces it.
	 */
	private Bitmap familyBitmap;
	/**
	 * Staging file: camera output, picked album file, then the saved crop that UpdateFamilyTask
	 * uploads.
	 */
	private String familyTmpPath;
	/**
	 * Local copy that initFamily draws; GetFamilyTask downloads into it, and a successful upload
	 * copies the staging file here.
	 */
	private String familyPath;
	/**
	 * Cloud path, used as the download source and the upload target.
	 */
	private String familyPathNet;
	/**
	 * Created by initFamilyPicture, in initData's branch where the intent carries an elder, or in
	 * showJxqInfo on the elderId-only path.
	 */
	protected LoadingDialog loadingDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jxq);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		layout_show_if_admin = (LinearLayout) findViewById(R.id.layout_show_if_admin);
		
		iv_top = (ImageView) findViewById(R.id.iv_top);
		iv_face = (ImageView) findViewById(R.id.iv_face);
		
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_junior_list = (TextView) findViewById(R.id.tv_junior_list);
		
		// Runs after all views are found because both of its branches write to them.
		initData();
	}
	private void initData() {
		Intent intent = getIntent();
		// Without an intent there is nothing to show, so the screen closes after the toast.
		if (intent == null){
			Toast.makeText(JXQActivity.this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			// A serialized elder is preferred; the id alone needs a server round trip before
			// anything can be drawn.
			this.elder = (Elder) intent.getSerializableExtra("elder");
			if (null == elder) {
				this.elderId = intent.getStringExtra("elderId");
				// If neither extra is usable, no request is made and the views keep their layout
				// defaults.
				if (!StringUtils.isTrimedEmpty(elderId)) {
					Bundle bundle = new Bundle();
					bundle.putString("elderId", this.elderId);
					
					// The reply to this task reaches refresh as TASK_TYPE_GET_JXQ_INFO and is
					// handled by showJxqInfo.
					Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_GET_JXQ_INFO;
					task.obj = bundle;
					
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
					// Showing the bar blocks the click handlers until the reply hides it again.
					this.progressBar.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (elder.getJuniorCall() != null) {
					this.tv_name.setText(elder.getJuniorCall());
				}
				this.tv_title.setText(elder.getAccountNumber());
				
				this.screenWidth = getResources().getDisplayMetrics().widthPixels;
				// The top picture is resized only on this path. startPhotoZoom uses screenWidth
				// and height as its crop aspect; showJxqInfo sets them if the elder arrived only by id.
				this.height = (int) (this.screenWidth * ratio);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.iv_top.getLayoutParams();
				params.width = screenWidth;
				params.height = height;
				this.iv_top.setLayoutParams(params);
				
				// The member list reply is handled by showJuniorList.
				Bundle bundle = new Bundle();
				bundle.putString("elderId", this.elder.getId());
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_GET_JUNIOR_LIST;
				task.obj = bundle;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				this.progressBar.setVisibility(View.VISIBLE);
				
				// junior is still null here, so the default face is drawn; GetJuniorFaceTask
				// redraws it after the list loads.
				this.initFace();
				this.initFamilyPicture();
				//我的头像还是从junior的json中获取的，可以改为从root目录获取
			}
		}
	}

	/**
	 * Sets the three family paths, draws the local family picture, fetches the cloud one, and
	 * creates the upload dialog.
	 */
	private void initFamilyPicture() {
		this.familyTmpPath = FilePathUtils.getFamilyTmpPath(this.elder.getId());
		this.familyPath = FilePathUtils.getFamilyPath(this.elder.getId());
		this.familyPathNet = FilePathUtils.getFamilyPathNet(this.elder.getId());
		// The picture already on disk is drawn at once, and GetFamilyTask then redraws it if a
		// newer one is downloaded.
		this.initFamily();
		new GetFamilyTask().execute();
		// Created here so that UpdateFamilyTask can show it and refresh can close it for the
		// update reply.
		loadingDialog = new LoadingDialog(this, R.string.pd_upload_family);
		loadingDialog.setCancelable(false);
	}
	/**
	 * Draws the user's face as a round bitmap, falling back to the default resource when junior is
	 * null or its file cannot be decoded.
	 */
	private void initFace() {
		Bitmap temp;
		if (this.junior == null) {
			temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_person_face);
		}
		else{
			String myFacePath = this.junior.getFacePictruePath();
			// The face file is decoded at a size fitted to iv_face; a null result means the file
			// is missing or unreadable.
			temp = BitmapUtils.getSelfAdaptionBitmap(iv_face, myFacePath);
			if (temp == null) {
				temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_person_face);
			}
		}
		Bitmap faceBitmap = Util.getRoundBitmap(temp);
		// If rounding yields null, the previous background is left in place.
		if (faceBitmap != null) {
			Drawable drawable = new BitmapDrawable(faceBitmap);
			this.iv_face.setBackgroundDrawable(drawable);
		}
	}
	/**
	 * Redraws the top picture from familyPath, or uses the built-in jxq_top image when that file
	 * cannot be decoded.
	 */
	private void initFamily() {
		if (this.familyBitmap != null) {
			familyBitmap.recycle();
		}
		// decodeFile returns null for a missing file, which is the normal case before the first
		// download.
		this.familyBitmap = BitmapFactory.decodeFile(this.familyPath);
		if (this.familyBitmap == null) {
			this.iv_top.setBackgroundResource(R.drawable.jxq_top);
		}
		else{
			Drawable drawable = new BitmapDrawable(this.familyBitmap);
			this.iv_top.setBackgroundDrawable(drawable);
		}
	}
	public void onClickBack(View view) {
		finish();
	}
	/**
	 * Opens the user's own profile; junior may still be null, and the result returns as
	 * RC_JUNIOR_CHANGE.
	 */
	public void onClickEdit(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, JuniorActivity.class);
			intent.putExtra("junior", junior);
			intent.putStringArrayListExtra("juniorCalls", juniorCalls);
			intent.putExtra("elder", elder);
			startActivityForResult(intent, RC_JUNIOR_CHANGE);
		}
	}
	public void onClickFace(View view) {
		if (!this.progressBar.isShown()) {
			
			// The path is built from the elder id and the logged-in id, so it works before the
			// member list has loaded.
			String myFacePath = FilePathUtils.getJuniorFacePath(this.elder.getId(), AppContext.getId());
			
			Intent intent = new Intent(this, ImageShowActivity.class);
			intent.putExtra("imagePath", myFacePath);
			startActivity(intent);
		}
	}
	public void onClickElderAccount(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, ElderAccountActivity.class);
			intent.putExtra("elder", elder);
			startActivityForResult(intent, RC_ELDER_ACCOUNT_CHANGE);
		}
	}
	public void onClickJuniorList(View view) {
		if (!this.progressBar.isShown()) {
			// With no other members, the user is offered an invitation instead of an empty list.
			if (this.juniors == null || this.juniors.size() == 0) {
				//选择邀请其他家人
				AlertDialog.Builder builder = new AlertDialog.Builder(JXQActivity.this);
				builder.setTitle(R.string.alert_invite_others_title).setMessage(R.string.alert_invite_others_content)
				.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						inviteOthers();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show()
				.setCanceledOnTouchOutside(true);
			}
			else{
				Intent intent = new Intent(this, JuniorListActivity.class);
				// Members travel as Gson JSON, and JuniorListActivity returns the edited list in
				// the same form under RC_JUNIOR_LIST_CHANGE.
				intent.putExtra("juniorsJson", gson.toJson(juniors));
				intent.putExtra("junior", junior);
				intent.putStringArrayListExtra("juniorCalls", juniorCalls);
				intent.putExtra("elder", elder);
				
				startActivityForResult(intent, RC_JUNIOR_LIST_CHANGE);
			}
		}
	}
	/**
	 * Builds the invitation text and offers it to any app that accepts plain text.
	 */
	private void inviteOthers() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		
		// A server-provided template stored in preferences overrides the built-in one when it is
		// not blank.
		String notificationToYounger = AppConfig.getPreferences(getApplicationContext()).getString("notificationToYoungerText", null);
		if (StringUtils.isTrimedEmpty(notificationToYounger)) {
			notificationToYounger = "我是%s，正在使用云家信，邀请你加入我们的家信圈“%s”，一起关爱长辈。\n下载地址：%s";
		}
		
		String notificationToYoungerUrl = AppConfig.getPreferences(getApplicationContext()).getString("notificationToYoungerUrl", null);
		if (StringUtils.isTrimedEmpty(notificationToYoungerUrl)) {
			notificationToYoungerUrl = "http://app.example/mobileDownload";
		}
		
		// Arguments fill the template's %s slots in order: nickname, elder account, download
		// address; a template with more than three slots makes String.format throw
		// MissingFormatArgumentException.
		String text = String.format(notificationToYounger, AppContext.getNickname(), elder.getAccountNumber(), notificationToYoungerUrl);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// The chooser title is the second entry of junior_list_more_array.
		startActivity(Intent.createChooser(sendIntent, getResources().getStringArray(R.array.junior_list_more_array)[1]));
	}
	public void onClickLoginTdc(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, TdcOfLoginActivity.class);
			intent.putExtra("elder", elder);
			startActivity(intent);
		}
	}
	public void onClickLoginJxqOnTV(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, JXQLoginOnTVActivity.class);
			intent.putExtra("elder", elder);
			startActivity(intent);
		}
	}
	public void onClickViewCloudDisk(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, CloudDiskActivity.class);
			intent.putExtra("elder", elder);
			startActivityForResult(intent, RC_CLOUD_DISK);
		}
	}
	public void onClickRemoteSetting(View view) {
		if (!this.progressBar.isShown()) {
			Intent intent = new Intent(this, RemoteSettingActivity.class);
			intent.putExtra("elder", elder);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bol = false;
		switch(keyCode){
		// Back closes the screen and consumes the key; every other key goes to the base class.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			bol = true ;
			break;
		default:
			bol = super.onKeyDown(keyCode, event);
		}
		return bol;
	}
	
	
	public void onClickQuitJxq(View view) {
		if (!this.progressBar.isShown()) {
			CharSequence content;
			// The text differs by member count: with no other members the quit text is used, with
			// the key substring coloured red.
			if (this.juniors == null || this.juniors.size() == 0) {
				String tempStr = getString(R.string.activity_junior_list_ensure_cancel_jxq);
				String key = getString(R.string.activity_junior_list_ensure_cancel_jxq_key);
				int index = tempStr.indexOf(key);
				SpannableString spannableString = new SpannableString(tempStr);
				ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
				// The span covers exactly the key's characters, from its first occurrence in the
				// message.
				spannableString.setSpan(span, index, index + key.length(), 0);
				content = spannableString;
			}
			else{
				content = getString(R.string.activity_junior_list_ensure_exit_jxq);
			}
			MMAlert.showAlert(this, content, getString(R.string.app_notice), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only after the user confirms; the reply reaches quitJxq.
					Bundle bundle = new Bundle();
					bundle.putString("elderId", JXQActivity.this.elder.getId());
					
					Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_QUIT_JXQ;
					task.obj = bundle;
					task.arg1 = 5;
					
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
					JXQActivity.this.progressBar.setVisibility(View.VISIBLE);
				}
			}, null);
		}
		
	}
	public void onClickFamily(View view) {
		if (!this.progressBar.isShown()) {
			// Picture capture and picking need mounted external storage.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(JXQActivity.this, "储存卡已拔出，头像功能暂时不可用", Toast.LENGTH_LONG).show();
			}
			else {
				// Allowed for an admin, or when junior is the current user. For a non-admin junior
				// must already be set by the member list; until then the tap is ignored.
				if (this.elder.isAdmin() || (this.junior != null && this.junior.getId().equals(AppContext.getId()))) {
					MMAlert.showAlert(JXQActivity.this, getString(R.string.activity_junior_select_family_text), getResources().getStringArray(R.array.activity_junior_select_face_item),
							null, new MMAlert.OnAlertSelectId() {
								@Override
								public void onClick(int whichButton) {
									switch (whichButton) {
									case MMAlertSelect1: {//拍照
										LogUtil.i(TAG, "MMAlertSelect1", "" + getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton]);
										// The camera writes straight to this file via
										// EXTRA_OUTPUT, and onActivityResult reads it back under
										// RC_PHOTOGRAPH.
										familyTmpPath = FilePathUtils.getFaceTmpPath(elder.getId());
										LogUtil.i(TAG, "onClickFamily", "图片路径：imagePath = " + familyTmpPath);
										// FilePathUtils returns null for this path when storage is
										// unavailable.
										if (null == familyTmpPath) {// SD卡空间不足或未装载
											Toast.makeText(JXQActivity.this, "储存卡已拔出，图片功能暂时不可用", Toast.LENGTH_LONG).show();
										}
										else {
											Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(familyTmpPath)));
											startActivityForResult(intent, RC_PHOTOGRAPH);
										}
										break;
									}
									case MMAlertSelect2: {//从相册选
										LogUtil.i(TAG, "MMAlertSelect2", "" + getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton]);
										// The picker returns a content or file Uri, which
										// RC_PHOTO_ALBUM resolves to a path.
										Intent intent = new Intent(Intent.ACTION_PICK, null);
										intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
										startActivityForResult(intent, RC_PHOTO_ALBUM);
										break;
									}
									}
								}
							});
				}
			}
		}
	}
	/**
	 * Receives MainService replies keyed by the task type used when the task was added.
	 */
	@Override
	public void refresh(int requestId, JSONObject jsonObject) {
		switch (requestId) {
		case MainService.TASK_TYPE_GET_JXQ_INFO: {
			this.showJxqInfo(jsonObject);
			break;
		}
		case MainService.TASK_TYPE_GET_JUNIOR_LIST: {
			//加载家人列表完毕后再请求家人头像
			this.showJuniorList(jsonObject);
			break;
		}
		case MainService.TASK_TYPE_QUIT_JXQ: {
			//抽象出退出云家信
			this.quitJxq(jsonObject);
			break;
		}
		// Reply to the picture-change update sent by UpdateFamilyTask; it closes the dialog that
		// task opened.
		case MainService.TASK_TYPE_UPDATE_ELDER_MSG: {
			if (this.loadingDialog.isShowing()) {
				this.loadingDialog.cancel();
			}
			// A reply without errorCode counts as success, since optInt defaults to 0; the same
			// holds for every handler here.
			int errorCode = jsonObject.optInt("errorCode", 0);
			switch (errorCode) {
			case 0: {
				Toast.makeText(JXQActivity.this, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
				break;
			}
			default:{
				String errorMsg = jsonObject.optString("errorMsg", "");
				Toast.makeText(JXQActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			}
			}
			break;
		}
		default: {
			break;
		}
		}
	}
	/**
	 * Builds or fills elder from the reply, then does the same setup as initData's elder branch.
	 */
	private void showJxqInfo(JSONObject jsonObject) {
		// Hidden for this reply, then shown again below because the member list request is still
		// pending.
		this.progressBar.setVisibility(View.INVISIBLE);
		int errerCode = jsonObject.optInt("errorCode", 0);
		switch (errerCode) {
		case 0: {
			String account = jsonObject.optString("account", null);
			String accessToken = jsonObject.optString("accessToken", null);
			int isAdmin = jsonObject.optInt("isAdmin", 0);
			String yNickname = jsonObject.optString("ynickname", null);
			int platform = jsonObject.optInt("platform", 0);
			String pcsName = jsonObject.optString("pcsName", null);
			
			if (this.elder == null) {
				this.elder = new Elder();
			}
			this.elder.setId(this.elderId);
			this.elder.setAccessToken(accessToken);
			this.elder.setAccountNumber(account);
			// The server sends admin as a number; any positive value means admin.
			this.elder.setAdmin(isAdmin > 0);
			this.elder.setJuniorCall(yNickname);
			this.elder.setPcsName(pcsName);
			this.elder.setPlatform(platform);
			
			// Registers the elder in the app-wide list, creating the list when null or empty and
			// skipping it when an entry with the same id exists.
			if (AppContext.getElders() == null || AppContext.getElders().size() <= 0) {
				AppContext.setElders(new ArrayList<Elder>());
				AppContext.getElders().add(this.elder);
			}
			else{
				boolean hasSame = false;
				for (Elder elderTmp : AppContext.getElders()) {
					if (this.elderId.equals(elderTmp.getId())) {
						hasSame = true;
						break;
					}
				}
				if (!hasSame) {
					AppContext.getElders().add(this.elder);
				}
			}
			
			if (this.elder.getJuniorCall() != null) {
				this.tv_name.setText(this.elder.getJuniorCall());
			}
			this.tv_title.setText(this.elder.getAccountNumber());
			
			Bundle bundle = new Bundle();
			bundle.putString("elderId", this.elder.getId());
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_GET_JUNIOR_LIST;
			task.obj = bundle;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			this.progressBar.setVisibility(View.VISIBLE);
			
			this.initFace();
			
			// Sizes are set before initFamilyPicture so that startPhotoZoom has a non-zero crop
			// aspect.
			this.screenWidth = getResources().getDisplayMetrics().widthPixels;
			this.height = (int) (this.screenWidth * ratio);
			this.initFamilyPicture();
			break;
		}
		default: {
			// Error codes are passed to defaultRefresh.
			this.defaultRefresh(errerCode, jsonObject);
			break;
		}
		}
	}
	private void showJuniorList(JSONObject jsonObject) {
		int errerCode = jsonObject.optInt("errorCode", 0);
		switch (errerCode) {
		case 0: {
			//加载家人列表完毕后再请求家人头像
			this.showJuniorListFromNetwork(jsonObject);
			break;
		}
		// On a network error the cached list from the last successful load is used; if the cache
		// loads, the case ends here.
		case BelreTroError.CODE_NETWORK_ERROR: {
			if (this.showJuniorListFromLocal()) {
				this.progressBar.setVisibility(View.INVISIBLE);
				
				resetJuniorCount();
				break;
			}
		}
		// Reached by other errors and by falling through from a network error with no usable
		// cache.
		default: {
			this.defaultRefresh(errerCode, jsonObject);
			this.progressBar.setVisibility(View.INVISIBLE);
			
			resetJuniorCount();
			break;
		}
		}
	}
	/**
	 * Labels the list entry with the count of other members, e.g. 3 gives the title followed by
	 * "（3）"; with none, only the title.
	 */
	private void resetJuniorCount() {
		if (this.juniors != null && this.juniors.size() > 0) {
			this.tv_junior_list.setText(new StringBuilder(getString(R.string.activity_junior_list_title)).append("（").append(this.juniors.size()).append("）").toString());
		}
		else{
			this.tv_junior_list.setText(getString(R.string.activity_junior_list_title));
		}
	}
	/**
	 * Rebuilds juniors and juniorCalls from the server reply, then caches it and starts the face
	 * download.
	 */
	private void showJuniorListFromNetwork(JSONObject jsonObject) {
		String account = jsonObject.optString("account", null);
		if (!StringUtils.isTrimedEmpty(account)) {
			this.elder.setAccountNumber(account);
		}
		JSONArray juniorJsonArray = jsonObject.optJSONArray("listE");
		try {
			// A new list object is used, so any list handed out earlier is left as it was.
			this.juniors = new ArrayList<Junior>();
			this.juniorCalls.clear();
			for (int i = 0; i < juniorJsonArray.length(); i++) {
				Junior junior = new Junior();
				JSONObject jsonObjectTmp = juniorJsonArray.getJSONObject(i);
				String ynickname = jsonObjectTmp.optString("ynickname", null);
				String juniorId = jsonObjectTmp.optString("userId", null);
				boolean isAdmin = jsonObjectTmp.optInt("isAdmin", 0) > 0 ? true : false;
				int faceVersion = jsonObjectTmp.optInt("faceVersion", 0);
				// Entries with a blank nickname or id are skipped entirely.
				if (!(StringUtils.isTrimedEmpty(ynickname) || StringUtils.isTrimedEmpty(juniorId))) {
					junior.setJuniorCall(ynickname);
					junior.setId(juniorId);
					junior.setAdmin(isAdmin);
					junior.setFacePictruePath(FilePathUtils.getJuniorFacePath(this.elder.getId(), juniorId));
					junior.setFaceVersion(faceVersion);
					
					//将家人列表排除自己后家人显示在其他家人位置
					if (!junior.getId().equals(AppContext.getId())) {
						juniorCalls.add(junior.getJuniorCall());
						juniors.add(junior);
					}
					
					//同步显示我自己的昵称，admin
					if (juniorId.equals(AppContext.getId()) && AppContext.getElders() != null && AppContext.getElders().size() > 0) {
						for (Elder elder : AppContext.getElders()) {
							if (elder.getId().equals(this.elder.getId())) {
								this.layout_show_if_admin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
								this.tv_name.setText(ynickname);
								this.junior = junior;
								this.juniorCalls.add(0, this.junior.getJuniorCall());
								elder.setJuniorCall(ynickname);
								elder.setAdmin(isAdmin);
								this.elder.setJuniorCall(ynickname);
								this.elder.setAdmin(isAdmin);
								break;
							}
						}
					}
				}
			}
			
			// The raw reply is stored per elder id so that showJuniorListFromLocal can rebuild the
			// list when offline; commit writes synchronously.
			LoginUserInfo.getPreferences(getApplicationContext()).edit().putString(this.elder.getId() + "_juniorList", jsonObject.toString()).commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even if parsing threw, for example when listE is missing; the lists then stay as
		// emptied so far.
		this.progressBar.setVisibility(View.INVISIBLE);
		
		resetJuniorCount();
		
		// The face download relies on this.junior; if the parse did not set it, the task's
		// exception is caught and the default face is drawn.
		new GetJuniorFaceTask().execute();
	}
	/**
	 * Same parse as the network path, from the cached reply; returns true only when a non-blank
	 * cache parses without an exception.
	 */
	private boolean showJuniorListFromLocal() {
		try {
			String juniorsStr = LoginUserInfo.getPreferences(getApplicationContext()).getString(this.elder.getId() + "_juniorList", null);
			if (!StringUtils.isTrimedEmpty(juniorsStr)) {
				JSONObject jsonObjectSave = new JSONObject(juniorsStr);
				String account = jsonObjectSave.optString("account", null);
				if (!StringUtils.isTrimedEmpty(account)) {
					this.elder.setAccountNumber(account);
				}
				JSONArray juniorJsonArray = jsonObjectSave.optJSONArray("listE");
				// Unlike the network path, this path starts no face download and does not rewrite
				// the cache.
				this.juniors = new ArrayList<Junior>();
				this.juniorCalls.clear();
				for (int i = 0; i < juniorJsonArray.length(); i++) {
					Junior junior = new Junior();
					JSONObject jsonObjectTmp = juniorJsonArray.getJSONObject(i);
					String ynickname = jsonObjectTmp.optString("ynickname", null);
					String juniorId = jsonObjectTmp.optString("userId", null);
					boolean isAdmin = jsonObjectTmp.optInt("isAdmin", 0) > 0 ? true : false;
					int faceVersion = jsonObjectTmp.optInt("faceVersion", 0);
					if (!(StringUtils.isTrimedEmpty(ynickname) || StringUtils.isTrimedEmpty(juniorId))) {
						junior.setJuniorCall(ynickname);
						junior.setId(juniorId);
						junior.setAdmin(isAdmin);
						junior.setFacePictruePath(FilePathUtils.getJuniorFacePath(this.elder.getId(), juniorId));
						junior.setFaceVersion(faceVersion);
						
						//将家人列表排除自己后家人显示在其他家人位置
						if (!junior.getId().equals(AppContext.getId())) {
							juniorCalls.add(junior.getJuniorCall());
							juniors.add(junior);
						}
						
						//同步显示我自己的昵称，admin
						if (juniorId.equals(AppContext.getId()) && AppContext.getElders() != null && AppContext.getElders().size() > 0) {
							for (Elder elder : AppContext.getElders()) {
								if (elder.getId().equals(this.elder.getId())) {
									this.layout_show_if_admin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
									this.tv_name.setText(ynickname);
									this.junior = junior;
									this.juniorCalls.add(0, this.junior.getJuniorCall());
									elder.setJuniorCall(ynickname);
									elder.setAdmin(isAdmin);
									this.elder.setJuniorCall(ynickname);
									this.elder.setAdmin(isAdmin);
									break;
								}
							}
						}
					}
				}
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * On success, tells other components by broadcast that this elder was left, then closes;
	 * errors go to defaultRefresh.
	 */
	private void quitJxq(JSONObject jsonObject){
		this.progressBar.setVisibility(View.INVISIBLE);
		
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0: {
			Intent intent = new Intent("com.belretro.yjxchuan.ACTION_QUIT_JXQ");
			intent.putExtra("elder", this.elder);
			
			this.sendBroadcast(intent);
			
			this.finish();
			break;
		}
		default: {
			this.defaultRefresh(errorCode, jsonObject);
			break;
		}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RC_PHOTOGRAPH is accepted without data because the camera writes to the EXTRA_OUTPUT
		// file and may return no intent.
		if (resultCode != RESULT_CANCELED && (data != null || requestCode == RC_PHOTOGRAPH)) {
			switch (requestCode) {
			case RC_JUNIOR_CHANGE: {
				Junior tempJunior = (Junior) data.getSerializableExtra("junior");
				if (tempJunior != null) {
					this.junior = tempJunior;
					
					this.tv_name.setText(this.junior.getJuniorCall());
					// Assumes index 0 exists, which holds once a list parse has found the current
					// user.
					this.juniorCalls.set(0, this.junior.getJuniorCall());
					this.initFace();
					
					// Keeps the app-wide elder entry's call name in step with the edited profile.
					if (AppContext.getElders() != null) {
						for (Elder elderTmp : AppContext.getElders()) {
							if (this.elder.getId().equals(elderTmp.getId())) {
								elderTmp.setJuniorCall(this.junior.getJuniorCall());
							}
						}
					}
				}
				break;
			}
			case RC_JUNIOR_LIST_CHANGE: {
				ArrayList<String> tempList = data.getStringArrayListExtra("juniorCalls");
				if (tempList != null) {
					if (this.juniorCalls != null) {
						this.juniorCalls.clear();
					}
					// The returned list replaces the old one rather than being copied into it.
					this.juniorCalls = tempList;
					
					String juniorsJson = data.getStringExtra("juniorsJson");
					if (juniorsJson != null) {
						if (this.juniors != null) {
							this.juniors.clear();
						}
						// TypeToken supplies the generic List<Junior> type that Gson needs to
						// rebuild the members.
						this.juniors = gson.fromJson(juniorsJson, new TypeToken<List<Junior>>(){}.getType());
						
						resetJuniorCount();
					}
				}
				break;
			}
			case RC_ELDER_ACCOUNT_CHANGE: {
				this.elder = (Elder) data.getSerializableExtra("elder");
				// After this edit the title shows enickname rather than the account number set
				// elsewhere.
				this.tv_title.setText(this.elder.getEnickname());
				if (AppContext.getElders() != null) {
					for (Elder elderTmp : AppContext.getElders()) {
						if (this.elder.getId().equals(elderTmp.getId())) {
							elderTmp.setEnickname(this.elder.getEnickname());
						}
					}
				}
				break;
			}
			case RC_PHOTOGRAPH: {
				// The camera may return without writing the file, so its existence is checked
				// before cropping.
				if(!StringUtils.isTrimedEmpty(familyTmpPath) && new File(familyTmpPath).exists()){
					startPhotoZoom(Uri.fromFile(new File(familyTmpPath)));
				}else{
					Toast.makeText(JXQActivity.this, "软件没有获取正确的图片路径(拍照)", Toast.LENGTH_LONG).show();
				}
				break;
			}
			case RC_PHOTO_ALBUM: {
				Uri uri = data.getData();
				if (null != uri) {
					String scheme = uri.getScheme();
					// A content Uri is resolved to a file path through the DATA column; a file Uri
					// already holds the path.
					if (scheme.equals("content")) {
						Cursor c = getContentResolver().query(uri, null, null, null, null);
						c.moveToFirst();
						this.familyTmpPath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						c.close();
					}
					else if (scheme.equals("file")) {
						this.familyTmpPath = uri.getPath();
					}
					else{
						LogUtil.e(TAG, "onActivityResult", "非content的其他情况: uriPath = " + uri.getPath() + 
								", scheme = " + uri.getScheme());
					}
					LogUtil.i(TAG, "onActivityResult", "familyTmpPath = " + this.familyTmpPath);
					startPhotoZoom(Uri.fromFile(new File(familyTmpPath)));
				}
				else{
					Toast.makeText(JXQActivity.this, "软件没有获取正确的图片路径(相册)", Toast.LENGTH_LONG).show();
				}
				break;
			}
			case RC_PHOTO_CUTOUT: {
				// With return-data true, the crop activity returns the bitmap in the "data" extra
				// instead of writing a file.
				Bundle bundle = data.getExtras();
				if(null != bundle){
					Bitmap photo = (Bitmap) bundle.getParcelable("data");
					
					// The crop is saved to the family staging path, which UpdateFamilyTask uploads
					// and then copies to familyPath.
					this.familyTmpPath = FilePathUtils.getFamilyTmpPath(this.elder.getId());
					File photoFile = new File(familyTmpPath);
					try {
						photoFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(photoFile);
						// PNG is lossless, so the quality value 100 has no effect.
						photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						
						Drawable drawable = new BitmapDrawable(photo);
						iv_top.setBackgroundDrawable(drawable);
						
						// The old bitmap is recycled only after iv_top has been given the new
						// drawable.
						if (familyBitmap != null) {
							familyBitmap.recycle();
						}
						familyBitmap = photo;
						
						new UpdateFamilyTask(this).execute();
						
					}
					catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.toast_save_family_fail, Toast.LENGTH_LONG).show();
					}
				}else{
					LogUtil.i(TAG, "onActivityResult", "null == bundle");
				}
				break;
			}
			// CloudDiskActivity may return a changed elder, which replaces the current one.
			case RC_CLOUD_DISK: {
				if (data != null) {
					this.elder = (Elder) data.getSerializableExtra("elder");
				}
				break;
			}
			default: {
				break;
			}
			}
		}
		else if (resultCode != RESULT_CANCELED) {
			LogUtil.i(TAG, "onActivityResult", "data == null");
		}
	}
	/**
	 * Starts the system crop screen on the image and returns the result as RC_PHOTO_CUTOUT.
	 */
	public void startPhotoZoom(Uri uri) {
		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁  
		intent.putExtra("crop", "true");
		
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", this.screenWidth);
		// Both values are 0 until initData or showJxqInfo sets them.
		intent.putExtra("aspectY", this.height);
		
		// outputX outputY 是裁剪图片宽高  
		int x = 300;
		// The output is fixed at 300 by 300 pixels, while the crop frame follows the aspect set
		// above, e.g. 1080:667.
		int y = 300;
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("return-data", true);
		
		startActivityForResult(intent, RC_PHOTO_CUTOUT);
	}
	/**
	 * Downloads the user's face in the background when the server version is newer or the local
	 * file is missing, then redraws it.
	 */
	private class GetJuniorFaceTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The saved face version is keyed per elder and member, so each circle tracks its
				// own copy.
				String keyStr = "faceVersion" + JXQActivity.this.elder.getId() + JXQActivity.this.junior.getId();
				int localFaceVersion = AppConfig.getPreferences(getApplicationContext()).getInt(keyStr, 0);
				String localPath = JXQActivity.this.junior.getFacePictruePath();
				String netPath = FilePathUtils.getJuniorFacePathNet(JXQActivity.this.elder.getId(), JXQActivity.this.junior.getId());
				
				IPcsApi api = PcsApiFactory.getPcsApi(JXQActivity.this.elder.getPlatform(), JXQActivity.this.elder.getAccessToken());
				Map<String, Object> maps = new HashMap<String, Object>();
				maps.put("source", netPath);
				maps.put("target", localPath);
				
				// Example: saved version 2 and server version 3 download and store 3 on err_code
				// 0; saved 3 downloads only if the file is missing, leaving the version unchanged.
				if (localFaceVersion < JXQActivity.this.junior.getFaceVersion()) {
					Map<String, Object> resultMap = api.downloadFile(maps);
					int errorCode = (Integer) resultMap.get("err_code");
					if (errorCode == 0) {
						AppConfig.getPreferences(getApplicationContext()).edit().putInt(keyStr, JXQActivity.this.junior.getFaceVersion()).commit();
					}
				}
				else{
					File file = new File(localPath);
					if (!file.exists()) {
						api.downloadFile(maps);
					}
				}
			}
			catch (Exception e) {
				// Any failure, including a null junior, is caught here, and onPostExecute still
				// draws a face.
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread, so initFace can touch iv_face.
			initFace();
		}
	}
	/**
	 * Same version-driven download as the face task, for the family picture, using
	 * elder.getPicVersion and then redrawing via initFamily.
	 */
	private class GetFamilyTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The family picture version is stored per elder id in AppConfig preferences.
				String keyStr = "familyVersion" + JXQActivity.this.elder.getId();
				int localFamilyVersion = AppConfig.getPreferences(getApplicationContext()).getInt(keyStr, 0);
				IPcsApi api = PcsApiFactory.getPcsApi(JXQActivity.this.elder.getPlatform(), JXQActivity.this.elder.getAccessToken());
				Map<String, Object> maps = new HashMap<String, Object>();
				maps.put("source", JXQActivity.this.familyPathNet);
				maps.put("target", JXQActivity.this.familyPath);
				
				if (localFamilyVersion < JXQActivity.this.elder.getPicVersion()) {
					Map<String, Object> resultMap = api.downloadFile(maps);
					int errorCode = (Integer) resultMap.get("err_code");
					if (errorCode == 0) {
						AppConfig.getPreferences(getApplicationContext()).edit()
								.putInt(keyStr, JXQActivity.this.elder.getPicVersion()).commit();
					}
				}
				else{
					File file = new File(JXQActivity.this.familyPath);
					if (!file.exists()) {
						api.downloadFile(maps);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			initFamily();
		}
	}
	/**
	 * Uploads the staged family picture to the cloud path and, on success, asks the server to
	 * record the change.
	 */
	private class UpdateFamilyTask extends AsyncTask<String, Void, Boolean> {
		private static final String TAG = "UpdateFamilyTask";
		private Context mContext;
		
		public UpdateFamilyTask(Context context){
			this.mContext = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog comes from initFamilyPicture and stays open until refresh handles the
			// update reply or the upload fails.
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			Map<String, Object> maps = new HashMap<String, Object>();
			LogUtil.d(TAG, "doInBackground", "uploading family picture");
			try {
				IPcsApi api = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
				// The upload is attempted when the staging file exists or when familyPathNet is
				// non-blank.
				if ((!StringUtils.isTrimedEmpty(familyTmpPath) && new File(familyTmpPath).exists())
						|| !StringUtils.isTrimedEmpty(familyPathNet)) {
					maps.put("source", familyTmpPath);
					maps.put("target", familyPathNet);
					
					Map<String, Object> resultMap = api.uploadFile(maps);
					int errorCode = (Integer) resultMap.get("err_code");
					if (errorCode == 0) {
						// A local copy is made only after a successful upload, so familyPath
						// reflects what the cloud holds.
						FileUtils.copyFile(familyTmpPath, familyPath);
						result = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Bundle bundle = new Bundle();
				// isPicChange marks the update as a picture change; the reply is handled in
				// refresh under TASK_TYPE_UPDATE_ELDER_MSG.
				bundle.putShort("isPicChange", (short) 1);
				bundle.putString("elderId", elder.getId());
				
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_UPDATE_ELDER_MSG;
				task.obj = bundle;
				task.arg1 = 5;
				
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			}
			else{
				// On failure no server update follows, so the dialog is closed here instead.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(this.mContext, R.string.toast_save_family_fail, Toast.LENGTH_LONG).show();
			}
		}
		
	}
}
