/*
 * Shows and edits one junior family member's nickname, admin flag and avatar, received as
 * serialized extras along with the viewing elder and the nicknames already in use. A new avatar
 * comes from the camera or the gallery, then passes through the system crop activity, which
 * returns a 300x300 bitmap; that bitmap is written to a temp PNG and sets isFaceChange. On save,
 * the nickname is validated; if anything changed, the displayed image is written out, and an
 * AsyncTask uploads it through IPcsApi, caches it locally and queues an update task with
 * MainService. The service's reply arrives in refresh, which writes the changes into the Junior
 * object and returns it as the activity result.
 */
package com.belretro.yjxchuan.activity;

import android.app.Activity;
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
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.mm.sdk.platformtools.Util;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.UiUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.Junior;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sourceforge.simcpux.uikit.MMAlert;

import org.json.JSONObject;

/**
 * 晚辈信息页面
 */
public class JuniorActivity extends BaseActivity {
	private static final String TAG = "JuniorActivity";
	private static final int REQUEST_CODE_NONE = 0;// 无
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTOGRAPH = 1;// 拍照
	private static final int REQUEST_CODE_PHOTO_ALBUM = 2;// 相册
	private static final int REQUEST_CODE_PHOTO_CUTOUT = 3;// 剪裁
	private static final String IMAGE_UNSPECIFIED = "image/*";// image任何子类型
	/**
	 * Indexes of the two face-picker entries as reported by MMAlert: 0 opens the camera, 1 opens
	 * the gallery.
	 */
	private static final int MMAlertSelect1 = 0;
	private static final int MMAlertSelect2 = 1;	
	private String facePath=null;// 头像文件路径
	/**
	 * Path of the image currently chosen as avatar; it starts as the stored face path and is then
	 * replaced by the camera output, a gallery file path or the cropped PNG, and save checks that
	 * this file exists.
	 */
	private String faceTmpPath=null;// 头像临时文件路径
	/**
	 * Bitmap last shown as avatar; it is recycled when a crop replaces it and in onDestroy.
	 */
	private Bitmap faceBitmap=null;
	private Junior junior=null;
	private Elder elder=null;	
	/**
	 * Nicknames already in use, checked by save to reject duplicates; when it is null that check
	 * is skipped.
	 */
	private ArrayList<String> juniorCalls=null;
	// 视图
	private EditText juniorCallEditText;// 称呼编辑框
	private ImageView juniorFaceImageView;// 家族成员头象	
	private CheckBox cb_is_admin;
	//导航按钮
	private ImageButton saveButton;// 保存按钮
	private ImageButton goBackButton;// 返回按钮
	private ProgressBar progressBar;
	/**
	 * Set only after a cropped image has been written; it decides whether the task uploads the
	 * image and is sent to the service as "1" or "0".
	 */
	private boolean isFaceChange=false;// 是否更换头像
	/**
	 * Trimmed nickname captured at save time and reused by the upload task and by
	 * updateJuniorInfo.
	 */
	private String juniorCall;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior);
		
		initView();
		initData();
	}
	
	private void initView(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		juniorCallEditText=(EditText)findViewById(R.id.activity_junior_junior_call);
		juniorFaceImageView=(ImageView)findViewById(R.id.activity_junior_face);
		saveButton=(ImageButton)findViewById(R.id.activity_junior_save);
		goBackButton=(ImageButton)findViewById(R.id.activity_junior_goback);	
		
		goBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JuniorActivity.this.finish();
			}
		});		
		cb_is_admin=(CheckBox)this.findViewById(R.id.cb_is_admin);
		
		progressBar=(ProgressBar) findViewById(R.id.activity_junior_progressBar);
	}
	/**
	 * A bundle without a junior shows an error and finishes the activity. Otherwise the save
	 * handler is attached only for an admin elder or for the junior who is the current user, and
	 * everyone else gets a read-only form.
	 */
	private void initData(){
		// 获得传递过来的数据
		Intent intent=getIntent();
		if(null!=intent){
			Bundle bundle=intent.getExtras();
			if(null!=bundle){
				elder=(Elder) bundle.getSerializable("elder");
				junior=(Junior) bundle.getSerializable("junior");
				juniorCalls=bundle.getStringArrayList("juniorCalls");
				if(null!=junior){
					juniorCallEditText.setText(junior.getJuniorCall());// 设置称呼
					if(!StringUtils.isTrimedEmpty(junior.getJuniorCall())){
						// Puts the cursor after the existing nickname.
						juniorCallEditText.setSelection(junior.getJuniorCall().length());
					}
					cb_is_admin.setChecked(junior.isAdmin());
					// Both paths start at the stored avatar, so saving without picking a new one
					// still passes the file-exists check.
					faceTmpPath= facePath=junior.getFacePictruePath();
					// Decoded to fit 200x200 dp; if decoding gives null, the bundled default face
					// is used instead.
					faceBitmap=BitmapUtils.getSelfAdaptionBitmap(facePath, UiUtils.dip2px(JuniorActivity.this, 200), UiUtils.dip2px(JuniorActivity.this, 200));
					if(null==faceBitmap){
						faceBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.default_person_face);
					}
					if (null != faceBitmap) {
						juniorFaceImageView.setBackgroundDrawable(null);						
						juniorFaceImageView.setImageBitmap(Util.getRoundedCornerBitmap(faceBitmap, true,20));
					}
				}else{
					Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		}
		// 如果当前用户是管理员
		if (elder.isAdmin()) {
			// An admin can edit everything, including the admin flag.
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveBtnOnClick();
				}
			});
		} else {
			// A non-admin may edit only their own entry and never the admin flag; for anyone else
			// the nickname and flag are disabled and save is made unclickable.
			if (junior.getId().equals(AppContext.getId())) {
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveBtnOnClick();
					}
				});
				cb_is_admin.setEnabled(false);
			} else {
				saveButton.setClickable(false);
				cb_is_admin.setEnabled(false);
				juniorCallEditText.setEnabled(false);
			}
		}
	}	
	/**
	 * 更换家族成员头像
	 * 
	 * @param view
	 */
	public void onClickFaceBar(View view) {
		// Capturing or picking a photo needs mounted external storage.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "储存卡已拔出，头像功能暂时不可用",Toast.LENGTH_LONG).show();
		} else {
			// Only an admin or the junior themselves can change the avatar; for anyone else a tap
			// does nothing.
			if (elder.isAdmin() || junior.getId().equals(AppContext.getId())) {
				MMAlert.showAlert(JuniorActivity.this,getString(R.string.activity_junior_select_face_text), getResources().getStringArray(R.array.activity_junior_select_face_item), null, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						Intent intent = null;					
						switch (whichButton) {
						case MMAlertSelect1:
							LogUtil.i(TAG, "MMAlertSelect1",getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton] + "");
							// 调用相机
							faceTmpPath=FilePathUtils.getFaceTmpPath(AppContext.getId());
							LogUtil.i(TAG, "chatPageImageBtnOnClick", "图片路径：imagePath = " + faceTmpPath);
							if (faceTmpPath == null) {
								Toast.makeText(JuniorActivity.this, "储存卡已拔出，图片功能暂时不可用", Toast.LENGTH_LONG).show();
							} else {
								intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(faceTmpPath)));
								startActivityForResult(intent,REQUEST_CODE_PHOTOGRAPH);
							}
							
							break;
						case MMAlertSelect2:
							LogUtil.i(TAG, "MMAlertSelect2",getResources().getStringArray(R.array.activity_junior_select_face_item)[whichButton] + "");
							// 调用相册
							intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
							startActivityForResult(intent,REQUEST_CODE_PHOTO_ALBUM);
							break;
						default:
							break;
						}
					}
				});
			}
		}
	}
	/**
	 * 保存按钮点击事件
	 */
	private void saveBtnOnClick() {
		juniorCall = juniorCallEditText.getText().toString().trim();// 获得用户输入的称呼
		// A nickname already in the list is rejected unless it is the junior's current one.
		// Example: current "A" and list [A, B]; entering "B" is rejected and "A" is allowed.
		if (juniorCalls != null && !junior.getJuniorCall().equals(juniorCall) && juniorCalls.contains(juniorCall)) {// 如果已经存在
			// 提示用户已存在
			Toast.makeText(JuniorActivity.this, "本家信圈中已有成员使用该昵称，请重新输入", Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(juniorCall)) {
			// 如果昵称是空的
			Toast.makeText(JuniorActivity.this, "请输入晚辈称呼", Toast.LENGTH_LONG).show();
			juniorCallEditText.setText("");
		} else if (StringUtils.isTrimedEmpty(faceTmpPath) || !new File(faceTmpPath).exists()) {
			// 如果没有选择头像，或头像不存在
			Toast.makeText(JuniorActivity.this, "请选择头像", Toast.LENGTH_LONG).show();
		} else {
			// The final local avatar location; an empty result is reported as storage removed.
			facePath=FilePathUtils.getJuniorFacePath(elder.getId(),junior.getId());
			
			if (StringUtils.isTrimedEmpty(facePath)) {
				// 提示
				Toast.makeText(JuniorActivity.this, "储存卡已拔出，头像功能暂时不可用",Toast.LENGTH_LONG).show();					
			} else {
				Pattern jxqNicknamePattern = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{1,10}$");				
				if (!jxqNicknamePattern.matcher(juniorCall).matches()) {
					// 重置
					juniorCallEditText.setText("");
					Toast.makeText(JuniorActivity.this,R.string.activity_junior_nickname_toast, Toast.LENGTH_LONG).show();
				} else {
					// 判断信息是否变化
					boolean isInfoChange=false;
					// A change to any of the nickname, the admin flag or the avatar triggers an
					// update; otherwise the unchanged junior is returned at once.
					if (!juniorCall.equals(junior.getJuniorCall()) || cb_is_admin.isChecked() != junior.isAdmin() || isFaceChange) {
						// 都没变化的话就不需要多余替换、上传头像
						isInfoChange=true;
					}
					if(isInfoChange){
						String faceNetPath=FilePathUtils.getJuniorFacePathNet(elder.getId(), junior.getId());
						String faceStorePath=FilePathUtils.getJuniorFacePath(elder.getId(), junior.getId());
						// Captures the view's rendered content, rounded corners included, so the
						// file that is saved and uploaded is the image the user sees.
						juniorFaceImageView.setDrawingCacheEnabled(true);
						Bitmap bitmap = juniorFaceImageView.getDrawingCache();// 获得图片Bitmap
						//保存到本地临时文件夹
						faceTmpPath=FilePathUtils.getFaceTmpPath(AppContext.getId());
						File file = new File(faceTmpPath);
						try {
							file.createNewFile();
							OutputStream outStream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							outStream.flush();
							outStream.close();
						} catch (FileNotFoundException e) {
				
						} catch (IOException e) {
							e.printStackTrace();
						}						
						// Turning the cache off releases the captured bitmap, which has already
						// been written to the file.
						juniorFaceImageView.setDrawingCacheEnabled(false);
						// 执行异步任务，上传头像，更新晚辈信息
						new UpdateJuniorInfoTask(JuniorActivity.this).execute(faceTmpPath,faceNetPath,faceStorePath);
					}else{
						// 结束
						Intent intent=new Intent();
						intent.putExtra("junior", junior);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}										
				}
			}						
		}
	}

	/**
	 * Runs the optional upload off the UI thread behind a non-cancelable dialog, then hands the
	 * field update to MainService. It reads the outer activity's elder, junior, juniorCall,
	 * isFaceChange and checkbox.
	 */
	private class UpdateJuniorInfoTask extends AsyncTask<String, Void, Boolean> {

		private static final String TAG = "UploadFaceTask";
		protected LoadingDialog loadingDialog = null;
		private Context mContext;
		private String faceLocalTmpPath;// 头像在本地文件系统中临时文件路径
		private String faceNetPath;// 头像在网盘中的路径
		private String faceStorePath;// 头像在设备SDCARD中的存储路径
		
		public UpdateJuniorInfoTask(Context context){
			mContext=context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog(mContext, R.string.pd_upload_face);// 显示进度框
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// 头像有变化时上传头像
			Boolean resultBoolean = false;
			// Without a face change nothing is uploaded and the task succeeds, so nickname and
			// admin changes still reach the service.
			if(isFaceChange){
				faceLocalTmpPath=params[0];
				faceNetPath=params[1];
				faceStorePath=params[2];
				Map<String, Object> maps = new HashMap<String, Object>();
				LogUtil.d(TAG, "doInBackground", "accessToken = " + (StringUtils.isTrimedEmpty(elder.getAccessToken()) ? "empty" : "***"));
				try {
					// The storage API is chosen by the elder's platform and access token.
					IPcsApi pcsApi = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
					// 保存用户头像
					if ((!StringUtils.isTrimedEmpty(faceLocalTmpPath) && new File(faceLocalTmpPath).exists()) || !StringUtils.isTrimedEmpty(faceNetPath)) {
						// 将头像上传到网盘上
						maps.put("source", faceLocalTmpPath);
						maps.put("target", faceNetPath);
						Map<String, Object> map = pcsApi.uploadFile(maps);// 上传头像
						// The result is true only when err_code is 0; the uploaded file is then
						// copied to faceStorePath. Any exception, including a missing err_code,
						// leaves the result false.
						if ((Integer) map.get("err_code") == 0) {
							// 将头像缓存到本地文件系统
							FileUtils.copyFile(faceLocalTmpPath, faceStorePath);
							resultBoolean=true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}else{
				resultBoolean=true;
			}			
			return resultBoolean;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// 隐藏进度框
			if (null != loadingDialog && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// The fields travel as strings, with both flags as "1" or "0". The progress bar stays
			// visible until refresh receives the service's reply.
			if(result){
				Bundle b = new Bundle();
				b.putString("elderId", elder.getId());
				b.putString("userId", junior.getId());
				b.putString("ynickname", juniorCall);
				b.putString("isAdmin", String.valueOf(cb_is_admin.isChecked() ? 1 : 0));
				b.putString("isFaceChange", String.valueOf(isFaceChange ? 1 : 0));
				Message message = Message.obtain();
				message.what = MainService.TASK_TYPE_UPDATE_JUNIOR_INFO;
				message.obj = b;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, message);// post方式1为常数					
				message.arg1 = 5;
				
				progressBar.setVisibility(View.VISIBLE);				
			}else{
				// On failure the form stays open so the user can retry.
				Toast.makeText(mContext, R.string.toast_save_face_fail,Toast.LENGTH_LONG).show();				
			}			
		}
	}	
	@Override
	protected void onDestroy() {
		if(null!=faceBitmap){
			faceBitmap.recycle();
			faceBitmap=null;
		}
		super.onDestroy();
	}	
	@Override
	/**
	 * 页面跳转回来的回调
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i(TAG, "onActivityResult", "requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// A cancel from any request returns with nothing changed; only the camera request may come
		// back with null data, because its photo is already in faceTmpPath.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		} else if (requestCode != REQUEST_CODE_PHOTOGRAPH && null == data) {
			LogUtil.i(TAG, "onActivityResult", "data == null");
		} else {
			switch (requestCode) {
			case REQUEST_CODE_PHOTOGRAPH:
				// A missing camera file stops the flow before cropping.
				if (!StringUtils.isTrimedEmpty(faceTmpPath) && new File(faceTmpPath).exists()) {				
					startPhotoZoom(Uri.fromFile(new File(faceTmpPath)));
				} else {
					Toast.makeText(this, "软件没有获取正确的图片路径(拍照)", Toast.LENGTH_LONG).show();
					return;
				}
				break;
			case REQUEST_CODE_PHOTO_ALBUM:
				Uri uri = data.getData();
				if (null == uri) {
					Toast.makeText(this, "软件没有获取正确的图片路径(相册)", Toast.LENGTH_LONG).show();
					return;
				} else {
					String uriPath = null;
					String scheme = uri.getScheme();
					// A content URI is resolved to a file path through the MediaStore DATA column,
					// and a file URI gives its path directly. Any other scheme leaves faceTmpPath
					// as it was, and the crop then runs on that earlier path.
					if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {// 如果uri的格式是content
						ContentResolver resolver = this.getContentResolver();
						Cursor c = resolver.query(uri, null, null, null, null);
						c.moveToFirst();
						uriPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						c.close();
						faceTmpPath=uriPath;
					} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
						uriPath = uri.getPath();
						faceTmpPath=uriPath;
					} else {
						LogUtil.e(TAG, "onActivityResult", "非content的其他情况: uriPath = " +uri.getPath()+ ", scheme = " + uri.getScheme());
					}
					LogUtil.i(TAG, "onActivityResult", "faceTmpPath = " + faceTmpPath);
				}
				startPhotoZoom(Uri.fromFile(new File(faceTmpPath)));
				break;
			case REQUEST_CODE_PHOTO_CUTOUT:
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					// Because return-data is true, the crop activity puts the cropped bitmap in
					// the "data" extra.
					Bitmap photo = bundle.getParcelable("data");
					// 将头像保存到临时目录
					faceTmpPath=FilePathUtils.getFaceTmpPath(AppContext.getId());
					File photoFile = new File(faceTmpPath);
					try {
						photoFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(photoFile);
						photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						juniorFaceImageView.setImageBitmap(Util.getRoundedCornerBitmap(photo, true, 20));// 显示圆角头像
						// The face counts as changed only after the crop has been written; an
						// IOException before this point leaves the flag, the view and faceBitmap
						// unchanged.
						isFaceChange=true;						
						if(null!=faceBitmap){
							faceBitmap.recycle();
						}
						faceBitmap=photo;					
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					LogUtil.i(TAG, "onActivityResult", "null == bundle");
				}
				break;
			default:
				break;
			}

			// Reached only for results that were neither cancelled nor missing data.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 打开图片裁剪界面
	 */
	public void startPhotoZoom(Uri uri) {

		// Asks the system crop activity for a square 1:1 crop scaled to 300x300 and returned
		// inline as a bitmap.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的View可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUEST_CODE_PHOTO_CUTOUT);
	}
	@Override
	public void refresh(int taskId, JSONObject jo) {
		switch (taskId) {
		case MainService.TASK_TYPE_UPDATE_JUNIOR_INFO:
			// 设置家族圈成员信息
			updateJuniorInfo(jo);
			break;

		default:
			break;
		}
	}
	/**
	 * 家族成员信息修改
	 * 
	 * @param jo
	 */
	private void updateJuniorInfo(JSONObject jo) {
		// Ends the wait that began when the update task was queued.
		progressBar.setVisibility(View.INVISIBLE);

		// A missing errorCode counts as 0, which is treated as success.
		int errorCode = jo.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			// 设置内存结果
			junior.setAdmin(cb_is_admin.isChecked());
			junior.setJuniorCall(juniorCall);
			junior.setFacePictruePath(facePath);
			
			// 提示设置结果
			Toast.makeText(JuniorActivity.this, "修改成功!", Toast.LENGTH_LONG).show();
			// 返回
			Intent intent=new Intent();
			intent.putExtra("junior", junior);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			defaultRefresh(errorCode, jo);// 默认就是转接到父类方法处理
			break;
		}
	}		
		
}
