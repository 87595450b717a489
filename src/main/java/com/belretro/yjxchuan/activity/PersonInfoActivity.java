/*
 * Shows the current user's nickname, face image, account name and login-platform logo, and lets
 * the user change the nickname and face. Tapping the face offers camera or gallery.
 * onActivityResult turns the chosen image into a file URI and sends it to the system crop
 * activity, and the cropped bitmap is written to a temp file, shown and marked as changed.
 * saveInfo validates the input, writes the displayed face to the user's face path and starts
 * UpdatePersonInfoTask. That task uploads the face to each elder's cloud storage and then posts
 * the nickname to the server, and onPostExecute applies the result locally. The faceTmpPath field
 * is shared by all of these steps, and each step reassigns it.
 */
package com.belretro.yjxchuan.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.platformtools.Util;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.OauthPlatform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sourceforge.simcpux.uikit.MMAlert;

import org.json.JSONObject;

/**
 * 显示并修改当前用户的个人信息
 * 
 */
public class PersonInfoActivity extends BaseActivity {

	private static final String IMAGE_UNSPECIFIED = "image/*";

	protected static final String TAG = "PersonInfoActivity";

	/**
	 * Indexes into the face-source choice list shown by MMAlert: 0 is camera, 1 is gallery.
	 */
	private static final int MMAlertSelect1 = 0;

	private static final int MMAlertSelect2 = 1;

	private static final int REQUEST_CODE_NONE = 0;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTOGRAPH = 1;

	private static final int REQUEST_CODE_PHOTO_ALBUM = 2;

	private static final int REQUEST_CODE_PHOTO_CUTOUT = 3;

	/**
	 * Path of the current candidate face image: the saved face, the camera temp file, the gallery
	 * file or the crop output, depending on the last step.
	 */
	private String faceTmpPath = null;

	/**
	 * Bitmap held by the activity; it is recycled when a crop replaces it and in onDestroy.
	 */
	private Bitmap faceBitmap = null;
	private EditText et_nickname;

	/**
	 * Set only after a crop result has been written and shown.
	 */
	private boolean isFaceChange = false;

	private TextView tv_account;
	/**
	 * Raw server reply, written on the background thread and parsed in onPostExecute.
	 */
	private String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		initView();
		initData();
	}

	private ImageView platformLogo = null;

	private void initView() {
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonInfoActivity.this, MyAccountActivity.class);
				startActivity(intent);
			}
		});
		goBackBtn = (ImageButton) findViewById(R.id.activity_personal_info_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		ib_save = (ImageButton) findViewById(R.id.ib_save);
		ib_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo();

			}
		});
		faceImageView = (ImageView) findViewById(R.id.activity_person_info_face);
		faceImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faceBarOnClick();
			}
		});
		et_nickname = (EditText) findViewById(R.id.activity_person_info_nickname);

		platformLogo = (ImageView) findViewById(R.id.activity_person_info_platform_logo);

	}

	private void initData() {
		et_nickname.setText(AppContext.getNickname());

		faceTmpPath = FilePathUtils.getMyFacePath(AppContext.getId());
		faceBitmap = BitmapUtils.getSelfAdaptionBitmap(faceImageView, faceTmpPath);
		// A missing or unreadable saved face falls back to the bundled default image.
		if (faceBitmap == null) {
			faceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_person_face);
		}
		if (faceBitmap != null) {
			faceImageView.setBackgroundDrawable(null);
			faceImageView.setImageBitmap(Util.getRoundedCornerBitmap(faceBitmap, true, 20));
		}

		// Other login types leave the layout's own logo in place.
		if (AppContext.getOauthType() == OauthPlatform.WEIBO) {
			platformLogo.setImageResource(R.drawable.activity_login_connect_weibo);
		} else if (AppContext.getOauthType() == OauthPlatform.QQ) {
			platformLogo.setImageResource(R.drawable.activity_login_connect_qq);
		}
		tv_account.setText(getString(R.string.activity_person_info_account_text) + AppContext.getUsername());
	}

	private void saveInfo() {
		String nickname = et_nickname.getText().toString().trim();
		if (StringUtils.isEmpty(nickname)) {
			Toast.makeText(this, "请输入默认昵称", Toast.LENGTH_LONG).show();
			et_nickname.setText("");
			return;
		}

		// At this point faceTmpPath is either the saved face or the latest crop output, and that
		// file must exist.
		if ((StringUtils.isTrimedEmpty(faceTmpPath) || !new File(faceTmpPath).exists())) {
			Toast.makeText(this, "请选择头像", Toast.LENGTH_LONG).show();
			return;
		}

		// An empty face path here ends the save with the storage-removed toast.
		if (StringUtils.isTrimedEmpty(FilePathUtils.getMyFacePath(AppContext.getId()))) {
			Toast.makeText(this, "储存卡已拔出，头像功能暂时不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// Allows 1 to 10 characters drawn from ASCII letters, digits and CJK ideographs
		// U+4E00–U+9FA5; for example "张三abc" passes, while "a b" fails on the space and an
		// 11-character name fails on length.
		Pattern pt = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{1,10}$");
		if (!pt.matcher(nickname).matches()) {
			et_nickname.setText("");
			Toast.makeText(this, R.string.activity_junior_nickname_toast, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isInfoChange = false;
		if (!nickname.equals(AppContext.getNickname().trim()) || isFaceChange) {
			isInfoChange = true;
		}

		if (isInfoChange) {
			// The drawing cache captures the face as the ImageView renders it, with rounded
			// corners, and that image overwrites the user's face file; faceTmpPath is then pointed
			// at that file for upload.
			faceImageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = faceImageView.getDrawingCache();
			faceTmpPath = FilePathUtils.getMyFacePath(AppContext.getId());
			File file = new File(faceTmpPath);
			OutputStream outStream;
			try {
				file.createNewFile();
				outStream = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
				} finally {
					outStream.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			faceImageView.setDrawingCacheEnabled(false);

			new UpdatePersonInfoTask(this).execute(faceTmpPath, nickname);
		} else {
			// With neither the nickname nor the face changed, the screen simply closes.
			finish();
		}
	}

	/**
	 * Set to true on the background thread when there are no elders or when any elder upload
	 * succeeds; onPostExecute reads it to pick the outcome.
	 */
	private boolean isUploadToPcs = false;

	private class UpdatePersonInfoTask extends AsyncTask<String, Void, Boolean> {

		protected LoadingDialog loadingDialog = null;
		private Context mContext;
		/**
		 * These shadow the activity's fields: doInBackground fills them from params, and
		 * onPostExecute uses them.
		 */
		private String faceTmpPath;
		private String nickname;

		public UpdatePersonInfoTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog(mContext, R.string.pd_upload_person_info);
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The parameter order, path then nickname, matches the execute call in saveInfo.
				faceTmpPath = params[0];
				nickname = params[1];
				// With no elders, the uploads are skipped and the flow goes straight to the server
				// update.
				if (AppContext.getElders() == null || AppContext.getElders().size() == 0) {
					isUploadToPcs = true;
				} else {
					for (Elder elder : AppContext.getElders()) {
						// Each elder gets its own remote path, built from the elder id and this
						// user's id, and is reached with that elder's own platform and access
						// token.
						String netPath = FilePathUtils.getJuniorFacePathNet(elder.getId(), AppContext.getId());
						try {
							IPcsApi yunOperation = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
							// 上传文件到云端
							Map<String, Object> paramMap = new HashMap<String, Object>();
							paramMap.put("source", faceTmpPath);
							paramMap.put("target", netPath);
							Map<String, Object> returnMap = yunOperation.uploadFile(paramMap);
							// A missing or non-Integer err_code throws here; the per-elder catch
							// logs it and the loop moves on to the next elder.
							int errorCode = (Integer) returnMap.get("err_code");
							// One successful upload among all elders is enough to continue to the
							// server update.
							if (errorCode == 0) {
								isUploadToPcs = true;
								LogUtil.i(TAG, "UpdatePersonInfoTask", "上传成功! 本地临时路径：" + faceTmpPath + ", 网盘路径: " + netPath);
								// 上传成功
							} else {
								LogUtil.i(TAG, "UpdatePersonInfoTask", "上传失败！errorCode: " + errorCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// 上传到服务器
				if (isUploadToPcs) {
					Bundle bundle = new Bundle();
					// isFaceChange is always sent as "1", even when only the nickname changed.
					bundle.putString("isFaceChange", "1");
					bundle.putString("nickname", nickname);
					try {
						// If the post throws, json keeps whatever value it held before.
						json = AppContext.getInstance(PersonInfoActivity.this).postDataToUrl(URLs.getUpdateUserInfoUrl(PersonInfoActivity.this), bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This returns true whether or not the uploads or the post succeeded;
				// onPostExecute decides from isUploadToPcs and json.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (!isUploadToPcs) {
				Toast.makeText(PersonInfoActivity.this, R.string.toast_upload_pcs_fail, Toast.LENGTH_LONG).show();
			} else {// PCS成功
				try {
					String localPath = FilePathUtils.getMyFacePath(AppContext.getId());
					// A null or malformed json makes this constructor throw, and the catch below
					// shows the network-problem toast.
					JSONObject jsonObject = new JSONObject(json);
					// A reply without errorCode counts as success: the face is copied to the saved
					// path and the nickname is stored.
					int errorCode = jsonObject.optInt("errorCode", 0);
					if (errorCode == 0) {// 更新成功
						FileUtils.copyFile(faceTmpPath, localPath);
						AppContext.setNickname(nickname);
						Toast.makeText(PersonInfoActivity.this, R.string.toast_upload_person_info_success, Toast.LENGTH_LONG).show();
						finish();
					} else {
						// The server message is shown only when it is non-blank; otherwise the
						// screen stays open with no message.
						String errorMsg = jsonObject.optString("errorMsg", null);
						if (!StringUtils.isTrimedEmpty(errorMsg)) {
							Toast.makeText(PersonInfoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PersonInfoActivity.this, R.string.toast_network_problem, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	protected void onDestroy() {
		if (faceBitmap != null)
			faceBitmap.recycle();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.i(TAG, "onKeyDown", "keyCode = " + keyCode + ", repeatCount = " + event.getRepeatCount());
		// Only the first back-key event runs goBack, and key repeats are ignored; every key is
		// reported as handled, so none reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
		}
		return true;
	}

	private ImageView faceImageView;
	private ImageButton goBackBtn;
	private ImageButton ib_save;

	private void goBack() {
		finish();
	}

	// 拍照按钮点击
	private void faceBarOnClick() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "储存卡已拔出，头像功能暂时不可用", Toast.LENGTH_LONG).show();
		} else {
			MMAlert.showAlert(this, getString(R.string.activity_junior_select_face_text), getResources().getStringArray(R.array.activity_junior_select_face_item), null, new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					switch (whichButton) {
					case MMAlertSelect1:
						LogUtil.i(TAG, "MMAlertSelect1", "" + getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton]);
						// The camera writes its full-size image to this temp path through
						// EXTRA_OUTPUT; a null path means storage is unavailable.
						faceTmpPath = FilePathUtils.getFaceTmpPath(AppContext.getId());
						LogUtil.i(TAG, "chatPageImageBtnOnClick", "图片路径：imagePath = " + faceTmpPath);
						if (faceTmpPath == null) {
							Toast.makeText(PersonInfoActivity.this, "储存卡已拔出，图片功能暂时不可用", Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(faceTmpPath)));
							startActivityForResult(intent, REQUEST_CODE_PHOTOGRAPH);
						}
						break;
					case MMAlertSelect2: {
						LogUtil.i(TAG, "MMAlertSelect2", "" + getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton]);
						final Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
						startActivityForResult(intent, REQUEST_CODE_PHOTO_ALBUM);
						break;
					}
					default:
						break;
					}
				}
			});
		}
	}

	// 选择图片后续操作
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i(TAG, "onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// 取消
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// The camera result can arrive without data because the image went to EXTRA_OUTPUT, so
		// only the other requests require data.
		if (requestCode != REQUEST_CODE_PHOTOGRAPH && data == null) {
			LogUtil.i(TAG, "onActivityResult", "data == null");
			return;
		}

		// 照片的原始资源地址
		Uri originalUri = null;
		switch (requestCode) {
		case REQUEST_CODE_PHOTOGRAPH:
			if (!StringUtils.isTrimedEmpty(faceTmpPath) && new File(faceTmpPath).exists()) {
				LogUtil.i(TAG, "onActivityResult", "faceTmpPath = " + faceTmpPath);
				originalUri = Uri.fromFile(new File(faceTmpPath));
			} else {
				Toast.makeText(this, "软件没有获取正确的图片路径(拍照)", Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case REQUEST_CODE_PHOTO_ALBUM:
			originalUri = data.getData();
			if (originalUri == null) {
				Toast.makeText(this, "软件没有获取正确的图片路径(相册)", Toast.LENGTH_LONG).show();
				return;
			} else {
				String scheme = originalUri.getScheme();
				// A content URI is resolved to a file path through the DATA column; a file URI
				// gives its path directly; any other scheme leaves faceTmpPath as it was.
				if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
					Cursor c = getContentResolver().query(originalUri, null, null, null, null);
					c.moveToFirst();
					faceTmpPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					c.close();
				} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
					faceTmpPath = originalUri.getPath();
				} else {
					LogUtil.e(TAG, "onActivityResult", "非content的其他情况: uriPath = " + originalUri.getPath() + ", scheme = " + originalUri.getScheme());
				}
				LogUtil.i(TAG, "onActivityResult", "faceTmpPath = " + faceTmpPath);
				// The chosen image is rebuilt as a file URI before it is handed to the crop
				// activity.
				originalUri = Uri.fromFile(new File(faceTmpPath));
			}
			break;
		case REQUEST_CODE_PHOTO_CUTOUT:
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				// Because startPhotoZoom asks for return-data, the crop result carries the bitmap
				// in the "data" extra.
				Bitmap photo = bundle.getParcelable("data");
				// The cropped image overwrites the camera temp file at the same path.
				faceTmpPath = FilePathUtils.getFaceTmpPath(AppContext.getId());
				File photoFile = new File(faceTmpPath);
				FileOutputStream fos;
				try {
					photoFile.createNewFile();
					fos = new FileOutputStream(photoFile);
					photo.compress(Bitmap.CompressFormat.PNG, 100, fos); // 压缩
					fos.close();
					faceImageView.setImageBitmap(Util.getRoundedCornerBitmap(photo, true, 20));
					isFaceChange = true;
					// The previous bitmap is recycled before the field takes the new photo.
					if (faceBitmap != null)
						faceBitmap.recycle();
					faceBitmap = photo;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				LogUtil.i(TAG, "onActivityResult", "null == bundle");
			}
			break;
		}
		// 拍照或相册选图后进入裁剪
		if (originalUri != null) {
			startPhotoZoom(originalUri);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 裁剪图片参数设置
	public void startPhotoZoom(Uri uri) {
		// Requests a 1:1 crop scaled to 300×300 pixels and returned inline as a bitmap, which
		// onActivityResult handles under REQUEST_CODE_PHOTO_CUTOUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高(像素)
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_PHOTO_CUTOUT);
	}

}
