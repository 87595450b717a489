/*
 * Lets the user add an optional text description to a local video and queue it to be sent to an
 * elder. initData finds the video path and the target elder in one of two ways. With a
 * "shareFilePath" extra, it picks the elder from AppContext's list: with no elders it offers a way
 * back to MainActivity, with several it asks the user to choose, and with one it uses that one.
 * Otherwise the "filePath", "displayName" and "elder" extras are used. initData also shows a
 * thumbnail and closes for files other than .mp4, .3gp and .3g2. sendBtnOnClick writes the
 * description file and saves a PutyFile record. It then queues a MainService statistics task and
 * returns the record to MainActivity. One timestamp names both the description file and the
 * video's net path.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

public class VideoShareActivity extends BaseActivity {
	private final static String TAG = "VideoShareActivity";

	private ImageView videoImageView;
	private ImageView videoIconImageView;
	private TextView displayNameTextView;
	private EditText descriEditText;
	private ImageButton goBackBtn;
	private ImageButton sendBtn;

	// 文件路径
	private String videoPath;
	// 文件后缀名
	private String tmpFileSuffix;
	// 视频名
	private String displayName;
	// 视频文件的描述信息
	private String descri;

	/**
	 * Stays -1 unless an elder is taken from AppContext's list, and is passed on to the
	 * MainService task.
	 */
	private int elderIndex = -1;
	// 亲友尚未确定（无亲友或需用户选择）
	private boolean noJxq = false;

	/**
	 * Null until it is resolved from the extras, the single-elder case or the choice dialog.
	 * sendBtnOnClick needs it.
	 */
	private Elder elder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_share);
		initView();
		initData();
	}
	
	private void initView() {
		videoImageView = (ImageView) findViewById(R.id.activity_video_share_imageview);
		videoIconImageView = (ImageView) findViewById(R.id.activity_video_share_videoicon);
		displayNameTextView = (TextView) findViewById(R.id.activity_video_share_show_name);
		descriEditText = (EditText) findViewById(R.id.activity_video_share_descri_edittext);
		goBackBtn = (ImageButton) findViewById(R.id.activity_video_share_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VideoShareActivity.this, MainActivity.class);
				// RESULT_FIRST_USER is also what a successful send returns to MainActivity.
				setResult(RESULT_FIRST_USER, intent);
				finish();
			}
		});
		sendBtn = (ImageButton) findViewById(R.id.activity_video_share_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendBtnOnClick();
			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// A non-blank "shareFilePath" means the elder still has to be resolved from
			// AppContext's list.
			String shareFilePath = intent.getStringExtra("shareFilePath");
			if (!StringUtils.isTrimedEmpty(shareFilePath)) {
				this.videoPath = shareFilePath;
				File file = new File(videoPath);
				displayName = file.getName();
				if (AppContext.getElders() == null
						|| AppContext.getElders().size() <= 0) {
					noJxq = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.warm_prompt);
					builder.setMessage(R.string.no_jxq_select_toast);
					// The dialog cannot be cancelled, so this button, which opens MainActivity and
					// closes this screen, is the only way out.
					builder.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											VideoShareActivity.this,
											MainActivity.class);
									startActivity(intent);
									finish();
								}
							});
					Dialog noDataDialog = builder.create();
					noDataDialog.setCancelable(false);
					noDataDialog.show();
				} else if (AppContext.getElders().size() != 1) {
					noJxq = true;
					// Items follow the list order, so the tapped index "which" points to the same
					// elder in getElders().
					String[] items = new String[AppContext.getElders().size()];
					for (int i = 0; i < AppContext.getElders().size(); i++) {
						items[i] = AppContext.getElders().get(i)
								.getAccountNumber();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_jxq);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtil.i(TAG, "initData.radioDialog", "which = "
									+ which);
							// The elder stays null until an item is tapped, and the dialog cannot
							// be cancelled without a choice.
							elderIndex = which;
							VideoShareActivity.this.elder = AppContext
									.getElders().get(VideoShareActivity.this.elderIndex);
						}
					});

					Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
				} else {
					elderIndex = 0;
					elder = AppContext.getElders().get(0);
				}
			} else {
				// Here the caller supplies the path, name and elder itself, and elderIndex stays
				// -1.
				videoPath = intent.getStringExtra("filePath");
				displayName = intent.getStringExtra("displayName");
				elder = (Elder) (intent.getSerializableExtra("elder"));
			}
		}

		Bitmap bitmap = null;
		try {
			if (!StringUtils.isTrimedEmpty(videoPath)) {
				File tmpFile = new File(videoPath);
				if (tmpFile.exists()) {
					// A null result leaves the plain file name shown instead.
					bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
					if (bitmap != null) {
						videoImageView.setBackgroundDrawable(null);
						videoImageView.setImageBitmap(bitmap);
						Util.matchImageView(
								videoIconImageView,
								bitmap,
								getResources().getDimensionPixelSize(
										R.dimen.share_video_size));
						// The icon appears only when a thumbnail was made, sized from the bitmap
						// and share_video_size.
						videoIconImageView.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bitmap == null) {
			displayNameTextView.setText(displayName);
		}

		// Closes only when an elder is already known but has a blank access token or id. When
		// noJxq is set, the elder is chosen later in a dialog, so the check is skipped.
		if (elder != null
				&& (StringUtils.isTrimedEmpty(elder.getAccessToken()) || StringUtils
						.isTrimedEmpty(elder.getId())) && !noJxq) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// 无后缀名时按不支持的格式处理
		int dotIndex = videoPath.lastIndexOf(".");
		// The suffix includes the dot and is compared in lower case using the default locale. For
		// example, "clip.MP4" gives ".MP4", which lowers to ".mp4" and is accepted.
		tmpFileSuffix = dotIndex >= 0 ? videoPath.substring(dotIndex) : "";
		Locale locale = Locale.getDefault();
		if (!(tmpFileSuffix.toLowerCase(locale).equals(".mp4")
				|| tmpFileSuffix.toLowerCase(locale).equals(".3gp") || tmpFileSuffix
					.toLowerCase(locale).equals(".3g2"))) {
			Toast.makeText(VideoShareActivity.this, "抱歉，暂不支持此格式的视频",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}

	/**
	 * The button is disabled first. Each failure path turns it back on, and a successful send
	 * closes the screen instead.
	 */
	private void sendBtnOnClick() {
		this.sendBtn.setEnabled(false);
		// One millisecond stamp is used for both the description file name and the video's net
		// path, which ties the two together.
		String timeString = String.valueOf(System.currentTimeMillis());
		String descriFilePath = "";
		String descriFilePathNet = "";

		// A blank description skips the file step, leaving descriFilePath and descriFilePathNet as
		// empty strings in the record and bundle.
		this.descri = descriEditText.getText().toString().trim();
		if (!StringUtils.isTrimedEmpty(this.descri)) {
			descriFilePath = FilePathUtils.getVideoDescriPath(AppContext.getId(),
					this.elder.getId(), timeString);
			if (descriFilePath == null) {
				Toast.makeText(VideoShareActivity.this, "储存卡已拔出，音频功能暂时不可用",
						Toast.LENGTH_LONG).show();
				this.sendBtn.setEnabled(true);
				return;
			}

			File descriFile = new File(descriFilePath);

			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(
						descriFile), Charset.forName("UTF-8"));
				// The description is written as UTF-8. If writing fails, descriFilePathNet stays
				// empty and the send stops with the button back on.
				writer.write(this.descri);
				descriFilePathNet = FilePathUtils.getVideoDescriPathNet(elder.getId(), AppContext.getId(), descriFile.getName());
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						// The nested try makes sure close still runs if flush throws.
						try {
							writer.flush();
						} finally {
							writer.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (StringUtils.isTrimedEmpty(descriFilePathNet)) {
				Toast.makeText(VideoShareActivity.this, "描述保存失败", Toast.LENGTH_LONG).show();
				this.sendBtn.setEnabled(true);
				return;
			}
		} 

		// 文件
		try {
			File file = new File(videoPath);
			// If the video has gone missing, the method returns quietly with the button turned
			// back on.
			if (!file.exists()) {
				this.sendBtn.setEnabled(true);
				return;
			}

			// 文件在网络上的路径
			String absolutePath = file.getAbsolutePath();
			int location = absolutePath.lastIndexOf(".");
			// initData only accepts paths ending in one of three dotted suffixes, so location
			// points at that dot, for example ".mp4".
			String suffix = absolutePath.substring(location);
			String netPath = FilePathUtils.getVideoSharePathNet(this.elder.getId(),
					AppContext.getId(), timeString, suffix);

			// The record keeps the file's size and modification time as they are when sending
			// starts.
			PutyFile putyFile = new PutyFile();
			putyFile.setDescri(this.descri);
			putyFile.setDescriPath(descriFilePath);
			putyFile.setLocalPath(file.getAbsolutePath());
			putyFile.setmTime(file.lastModified());
			putyFile.setNetPath(netPath);
			putyFile.setElderId(elder.getId());
			putyFile.setSize(file.length());
			putyFile.setType(PutyFile.TYPE_VIDEO);
			putyFile.setSendTime(new Date().getTime());

			PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
					.getInstance(this);
			// A result of -1 means the record was not saved: nothing is queued and the button is
			// turned back on. Only a positive id is copied back into the record.
			long id = putyFileDAOImpl.save(putyFile);
			if (id != -1) {
				if (id > 0) {
					putyFile.setId(id);
				}

				// The statistics task receives the record, the elder, the description's net path,
				// elderIndex and the display name under these keys.
				Bundle bundle = new Bundle();
				bundle.putSerializable("PutyFile", putyFile);
				bundle.putSerializable("elder", elder);
				bundle.putString("descriFilePathNet", descriFilePathNet);
				bundle.putInt("elderIndex", elderIndex);
				bundle.putString("displayName", displayName);

				Message msg = Message.obtain();
				msg.what = MainService.TASK_TYPE_MSG_STATISTICS;
				msg.obj = bundle;
				msg.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, msg);

				// MainActivity gets the saved record with RESULT_FIRST_USER.
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("PutyFile", putyFile);
				setResult(RESULT_FIRST_USER, intent);
				finish();
			} else {
				Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				this.sendBtn.setEnabled(true);
			}
		} catch (Exception e) {
			// Any runtime error here, such as one from the DAO or from path building, also turns
			// the button back on.
			e.printStackTrace();
			this.sendBtn.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
