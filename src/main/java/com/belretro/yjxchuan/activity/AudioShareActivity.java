/*
 * Records a voice clip, or takes an audio file shared in from another app, lets the user add a
 * text description, and hands both to the background service for sending to one elder account.
 * onCreate builds the views, then initData reads the intent extras to choose recording or sharing
 * mode and to fix filePath and elder. The stop button starts a RecordTask, which records into
 * filePath while the shared isRecording flag stays true. Clearing that flag, or reaching the
 * one-minute cap, ends the loop. sendBtnOnClick then writes the description file, saves a PutyFile
 * record and queues a task with MainService before finishing.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.media.SimpleAudioRecord;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.simcpux.uikit.MMAlert;

/**
 * 
 * 录制声音并发送
 */
public class AudioShareActivity extends BaseActivity {
	private static final String TAG = "AudioShareActivity";
	private SimpleAudioRecord simpleAudioRecord;
	private LinearLayout recordLayout;
	private ImageView voiceClip;
	private ImageButton stopBtn;
	private TextView stopTextView;
	private TextView timeTextView;
	private TextView statusTextView;
	private ImageButton gobackBtn;
	private ImageButton sendBtn;
	private EditText soundDescri;
	/**
	 * Shared between the UI thread and RecordTask's background loop: setting it false from a
	 * click, the back dialog or the cap is what stops the recording.
	 */
	private boolean isRecording = false;
	private ClipDrawable clipDrawable;
	/**
	 * Millisecond timestamp that names a new recording; sendBtnOnClick takes its own later
	 * timestamp for the description and network names.
	 */
	private String fileName;
	private String filePath;
	private String descri;
	private String tmpFileSuffix;
	private LayoutInflater mInflater;
	private String displayName;
	private Elder elder = null;
	/**
	 * Position of the chosen elder in AppContext.getElders(), or -1 when the elder came from the
	 * intent; it is passed on to the service in the bundle.
	 */
	private int elderIndex = -1;
	/**
	 * Set when a shared file arrives with zero elders or several; it skips the token check in
	 * initData, since the elder is only known after the dialog.
	 */
	private boolean noJxq = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_share);
		initView();
		try {
			initData();
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
	}

	private void initView() {
		recordLayout = findViewById(R.id.activity_audio_share_record);
		voiceClip = findViewById(R.id.activity_audio_share_mic_clip);
		stopBtn = findViewById(R.id.activity_audio_share_stop_button);
		stopBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button toggles: the first click starts a RecordTask, and the second
				// only clears the flag so the task's loop ends on its own.
				if (!isRecording) {
					isRecording = true;
					statusTextView
							.setText(R.string.activity_audio_share_capture_status_text);
					stopTextView.setText(R.string.stop_with_space);
					stopBtn.setBackgroundColor(getResources().getColor(R.color.custom_red));
					new RecordTask().execute();
				} else {
					isRecording = false;
				}
			}
		});
		// These views are looked up after the stop listener is set, which works because the
		// listener reads them only when clicked.
		stopTextView = findViewById(R.id.activity_audio_share_stop_textview);
		timeTextView = findViewById(R.id.activity_audio_share_duration_label);
		statusTextView = findViewById(R.id.activity_audio_share_capture_status);
		soundDescri = findViewById(R.id.activity_audio_share_descri_edittext);
		gobackBtn = findViewById(R.id.activity_audio_share_goback);
		gobackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBackBtnOnClick();
			}
		});
		sendBtn = findViewById(R.id.activity_audio_share_send);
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
			// 首先判断是不是分享过来的音频
			String shareFilePath = intent.getStringExtra("shareFilePath");
			// A non-blank shareFilePath means sharing mode; the elder must then come from
			// AppContext, since the sharing app supplies none.
			if (!StringUtils.isTrimedEmpty(shareFilePath)) {
				filePath = shareFilePath;
				File oriFile = new File(filePath);
				displayName = oriFile.getName();
				// The dialog cannot be cancelled, so with no elders the only way out is back to
				// MainActivity.
				if (AppContext.getElders() == null || AppContext.getElders().size() <= 0) {
					noJxq = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.warm_prompt);
					builder.setMessage(R.string.no_jxq_select_toast);
					builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(AudioShareActivity.this, MainActivity.class);
							AudioShareActivity.this.startActivity(intent);
							finish();
						}
					});
					Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
				} else if (AppContext.getElders().size() == 1) {
					elder = AppContext.getElders().get(0);
					elderIndex = 0;
				} else {
					// With several elders, a list of account numbers picks one; until the user
					// taps an item, elder stays null and elderIndex stays -1.
					noJxq = true;
					String[] jxqName = new String[AppContext.getElders().size()];
					for (int i = 0; i < AppContext.getElders().size(); i++) {
						jxqName[i] = AppContext.getElders().get(i).getAccountNumber();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_jxq);
					builder.setItems(jxqName, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtil.i(TAG, "initData.radioDialog", "which = " + which);
							elderIndex = which;
							elder = AppContext.getElders().get(which);
						}
					});
					Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
				}
			} else {
				// Launched from inside the app: the caller passes the path, target elder and
				// display name; an empty path means a new clip is to be recorded.
				filePath = intent.getStringExtra("filePath");
				elder = (Elder) intent.getSerializableExtra("elder");
				displayName = intent.getStringExtra("displayName");
			}
		}
		fileName = System.currentTimeMillis() + "";
		// 说明是录音
		if (StringUtils.isTrimedEmpty(filePath)) {
			// The mic image's ClipDrawable is kept so that onProgressUpdate can set its level from
			// the amplitude.
			clipDrawable = (ClipDrawable) voiceClip.getDrawable();
			filePath = FilePathUtils.getAudioSharePath(AppContext.getId(), elder.getId(), fileName);
			// A blank path from the helper is treated as missing storage and ends the activity.
			if (StringUtils.isTrimedEmpty(filePath)) {
				Toast.makeText(this, "储存卡已拔出，音频功能暂不可用", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			LogUtil.i(TAG, "initData", "filePath = " + filePath);
		} else {
			// 说明是要分享文件
			// 先把录音和用来显示音频的完成控件隐藏
			recordLayout.removeAllViews();
			// In sharing mode the recording controls are replaced by a view that only shows the
			// shared file's name.
			mInflater = LayoutInflater.from(this);
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.audio_show_layout,
					null);
			if (layout != null) {
				TextView textView = layout.findViewById(R.id.audio_show_layout_show_name);
				textView.setText(displayName);
				recordLayout.addView(layout);
			}
			isRecording = false;
		}
		// An elder without an access token or id ends the activity, unless noJxq is set because
		// the elder is still to be chosen by dialog.
		if (elder != null &&
				(StringUtils.isTrimedEmpty(elder.getAccessToken()) || StringUtils.isTrimedEmpty(
						elder.getId()))
				&& !noJxq) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
			finish();
		} else {
			// 找到音频格式
			// A name without a suffix gives "", which is refused below as an unsupported format.
			tmpFileSuffix = filePath.lastIndexOf(".") < 0 ? ""
					: filePath.substring(filePath.lastIndexOf("."));
			// The suffix is compared in lower case, so "clip.MP3" passes; any suffix other than
			// .mp3, .amr or .wav closes the activity.
			Locale locale = Locale.getDefault();
			if (!tmpFileSuffix.toLowerCase(locale).equals(".mp3")
					&& !tmpFileSuffix.toLowerCase(locale).equals(
					".amr")
					&& !tmpFileSuffix.toLowerCase(locale).equals(".wav")) {
				Toast.makeText(this, "抱歉，暂不支持此格式的音频", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * 返回按钮 实现
	 */
	private void goBackBtnOnClick() {
		// While recording, leaving asks first. Confirming clears the flag and pauses 300 ms; the
		// loop checks the flag every 100 ms, so this gives it time to stop. The partial file is
		// then deleted and RESULT_FIRST_USER returned.
		if (isRecording) {
			MMAlert.showAlert(this, "您的录音还没有保存并发送，确定要离开？", "提醒", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					isRecording = false;
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					File f = new File(filePath);
					if (f.exists())
						f.delete();
					Intent intent = new Intent(AudioShareActivity.this, MainActivity.class);
					setResult(RESULT_FIRST_USER, intent);
					finish();
				}
			}, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		} else {
			// When not recording, leaving needs no confirmation and reports RESULT_CANCELED.
			Intent intent = new Intent(this, MainActivity.class);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * 发送按钮 实现
	 */
	private void sendBtnOnClick() {
		// Disabled at once to block double sends; each early return below enables it again, while
		// a successful send finishes the activity.
		sendBtn.setEnabled(false);
		// This local name hides the field, so the description and network names use the send time,
		// not the recording's name.
		String fileName = String.valueOf(System.currentTimeMillis());
		// 下面是描述文件的相关信息
		String descriFilePath = "";
		String descriFilePathNet = "";
		descri = soundDescri.getText().toString().trim();
		// A blank description writes no file and leaves both description paths empty.
		if (!StringUtils.isTrimedEmpty(descri)) {
			descriFilePath = FilePathUtils.getAudioDescriPath(AppContext.getId(), elder.getId(),
					fileName);
			if (descriFilePath == null) {
				Toast.makeText(this, "储存卡已拔出，音频功能暂时不可用", Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
				return;
			}
			File file = new File(descriFilePath);
			Writer out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
				out.write(descri);
				// descriFilePathNet is set only once the write call has returned, so an empty
				// value below means the description was not saved.
				descriFilePathNet = FilePathUtils.getAudioDescriPathNet(elder.getId(),
						AppContext.getId(), file.getName());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (StringUtils.isTrimedEmpty(descriFilePathNet)) {
				Toast.makeText(this, "描述保存失败", Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
				return;
			}
		}

		// 下面是音频文件的相关信息
		try {
			// Sending is refused while recording; the user must stop first.
			if (!isRecording) {
				File audioFile = new File(filePath);
				if (!audioFile.exists()) {
					// If the file is missing and the button still reads start, recording never
					// began; otherwise the recording attempt left no file.
					if (stopTextView.getText().toString().equals(getString(R.string.start_with_space))) {
						Toast.makeText(this, "请先开始录音", Toast.LENGTH_LONG).show();
						sendBtn.setEnabled(true);
					} else {
						Toast.makeText(this, "录音失败", Toast.LENGTH_LONG).show();
						sendBtn.setEnabled(true);
					}
					return;
				} else {
					String audioFilePath = audioFile.getAbsolutePath();
					// The local file's suffix, for example ".amr", is reused in the network name.
					String audioSuffix = audioFilePath.substring(audioFilePath.lastIndexOf("."));
					String audioShareNetPath = FilePathUtils.getAudioSharePathNet(elder.getId(),
							AppContext.getId(),
							fileName, audioSuffix);
					PutyFile putyFile = new PutyFile();
					putyFile.setDescri(descri);
					putyFile.setDescriPath(descriFilePath);
					putyFile.setLocalPath(audioFile.getAbsolutePath());
					putyFile.setmTime(audioFile.lastModified());
					putyFile.setNetPath(audioShareNetPath);
					putyFile.setElderId(elder.getId());
					putyFile.setSize(audioFile.length());
					putyFile.setType(PutyFile.TYPE_AUDIO);
					putyFile.setSendTime(new java.util.Date().getTime());
					PutyFileDAOImpl putyFileDao = PutyFileDAOImpl.getInstance(this);
					long result = putyFileDao.save(putyFile);
					// 如果result = -1，说明数据库错误，本地缓存失败
					if (result != -1) {
						// Any result other than -1 counts as success, but only a positive one is
						// stored as the record's id.
						if (result > 0) {
							putyFile.setId(result);
						}
						// The service gets the record, the description's network path, the elder
						// and its index in the bundle; the PutyFile also goes back to the caller
						// through the result intent.
						Bundle bundle = new Bundle();
						bundle.putSerializable("PutyFile", putyFile);
						bundle.putString("descriFilePathNet", descriFilePathNet);
						bundle.putSerializable("elder", elder);
						bundle.putInt("elderIndex", elderIndex);
						bundle.putString("displayName", displayName);
						Message msg = Message.obtain();
						msg.what = MainService.TASK_TYPE_MSG_STATISTICS;
						msg.obj = bundle;
						msg.arg1 = 5;
						MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, msg);
						Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("PutyFile", putyFile);
						setResult(RESULT_FIRST_USER, intent);
						finish();
					} else {
						Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
						sendBtn.setEnabled(true);
					}
				}
			} else {
				sendBtn.setEnabled(true);
				Toast.makeText(this, "当前正在录音，请停止录音再发送", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendBtn.setEnabled(true);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to the superclass first and false is always returned; back also gets the
		// same confirmation as the on-screen back button.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackBtnOnClick();
		}
		return false;
	}

	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The recorder is set up and started off the UI thread. An exception ends the
				// recording, deletes its file and cancels the task, so onCancelled tells the user.
				simpleAudioRecord = SimpleAudioRecord.getInstanse(true);
				simpleAudioRecord.setOutputFile(filePath);
				simpleAudioRecord.prepare();
				simpleAudioRecord.start();
				// duration adds 100 per loop turn rather than reading a clock, so the cap is
				// reached after 600 turns.
				int duration = 0;
				while (isRecording) {
					try {
						Thread.sleep(100);
						duration += 100;
						// Each tick publishes the elapsed milliseconds and a third of the maximum
						// amplitude; the second value becomes the mic clip level.
						publishProgress(
								duration, simpleAudioRecord.getMaxAmplitude() / 3);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 一分钟自停止
					if (duration >= 60000)
						isRecording = false;
				}
				// Reached once the flag clears, whether from the UI, the back dialog or the cap.
				simpleAudioRecord.stop();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage(), e);
				isRecording = false;
				new File(filePath).delete();
				cancel(false);
			} finally {
				// Released on every path, including after prepare or start has failed.
				if (simpleAudioRecord != null)
					simpleAudioRecord.release();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// 录音失败：回到开始录音前的状态
			statusTextView.setText(R.string.activity_audio_share_capture_status_text_stop);
			stopTextView.setText(R.string.start_with_space);
			stopBtn.setBackgroundColor(getResources().getColor(R.color.app_theme_blue));
			Toast.makeText(AudioShareActivity.this, "录音失败", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The milliseconds are shown as minutes and seconds, so 65000 would show as "1:05".
			// Because of the cap, the label never goes past "1:00".
			timeTextView.setText(String.format(Locale.US, "%d:%02d", values[0] / 60000,
					values[0] / 1000 % 60));
			// ClipDrawable levels run from 0 to 10000, so this value sets how much of the mic
			// image is shown.
			clipDrawable.setLevel(values[1]);
			LogUtil.i(TAG, "onProgressUpdate", "values[0] = " + values[0] + "， values[1] = "
					+ values[1]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// After a normal finish the button is disabled and marked complete, so the recorded
			// file waits for sending and cannot be recorded over.
			stopBtn.setEnabled(false);
			stopBtn.setSelected(true);
			stopTextView.setTextColor(getResources().getColor(
					R.color.text_disenable));
			statusTextView.setText(R.string.activity_audio_share_capture_status_text_complete);
			stopTextView.setText(R.string.complete_with_space);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
