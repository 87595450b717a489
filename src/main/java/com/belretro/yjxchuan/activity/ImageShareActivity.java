/*
 * Lets the user add a text description to an image and queue it for upload to one elder. The image
 * path arrives in the intent in one of two ways. A "shareFilePath" extra means the elder is taken
 * from the AppContext list, by asking if there are several. Otherwise "imagePath" comes with a
 * serialized "elder". initData shows a scaled preview and rejects suffixes other than png, jpg and
 * jpeg. sendBtnOnClick then writes the description to a UTF-8 file and copies the image if needed.
 * It saves a PutyFile record through PutyFileDAOImpl, hands a Bundle to MainService and returns
 * the record as the activity result.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.FileUtils;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

public class ImageShareActivity extends BaseActivity {
	private static final String TAG = "ImageShareActivity";
	private ImageButton goBackBtn;
	private ImageButton sendBtn;
	private ImageView picture;
	private EditText textDescri;
	// 从Intent中传过来的
	private String imageTmpPath = null;
	// 用户输入的内容
	private String descri;
	// 接受此启动者的jxq
	private Elder elder;

	//选择的标记
	private int elderIndex = -1;
	
	/**
	 * Preview decoded in initData. It is recycled and cleared in onDestroy.
	 */
	private Bitmap image = null;
	
	/**
	 * True while no elder is picked: when several elders need a choice or none exist. A dialog tap
	 * clears it. While true, initData skips the token and id check.
	 */
	private boolean noJxq = false;
	/**
	 * Name part of the shared path, e.g. "a.jpg" for /x/a.jpg. It is only set in the share flow,
	 * so it is null for internal launches, and goes into the service bundle.
	 */
	private String displayName;


	/**
	 * Text from the last dot on, dot included, e.g. ".JPG" for /x/a.JPG. sendBtnOnClick reuses it
	 * to name the copied image.
	 */
	private String tmpFileSuffix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_share);

		// initView must run first, because initData sizes the bitmap to the picture view and sets
		// it there.
		initView();
		initData();
	}

	private void initView() {
		picture = (ImageView) findViewById(R.id.activity_image_share_picture);
		textDescri = (EditText) findViewById(R.id.activity_image_share_textdescri);
		sendBtn = (ImageButton) findViewById(R.id.activity_image_share_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBtnOnClick();
			}
		});
		goBackBtn = (ImageButton) findViewById(R.id.activity_image_share_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackOnClick();
			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			imageTmpPath = intent.getStringExtra("shareFilePath");
			// A non-blank shareFilePath marks the share flow. The elder then comes from AppContext
			// and not from the intent.
			if(!StringUtils.isTrimedEmpty(imageTmpPath)){
				displayName = new File(imageTmpPath).getName();				
				if(AppContext.getElders() != null && AppContext.getElders().size() > 0){
					if(AppContext.getElders().size() != 1){
						//有多个jxq时，必须先选择一个才能继续
						
						noJxq = true;
						// The list holds account numbers in the same order as getElders(), so the
						// tapped position selects the matching elder.
						String[] items = new String[AppContext.getElders().size()];
						for(int i=0;i<AppContext.getElders().size();i++){
							items[i] = AppContext.getElders().get(i).getAccountNumber();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.select_jxq);
						builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LogUtil.i(TAG, "initData.radioDialog", "which = "+which);
								noJxq = false;
								elderIndex = which;
								elder = AppContext.getElders().get(elderIndex);
								
							}
						});
						Dialog dialog = builder.create();
						// Not cancelable, so the screen cannot be used without picking. Until a
						// tap, elder stays null and noJxq stays true.
						dialog.setCancelable(false);
						dialog.show();
						
						
					}else{
						// With exactly one elder it is chosen without asking.
						elderIndex = 0;
						elder = AppContext.getElders().get(elderIndex);
					}
				}else{
					// With no elders, the only way out is the button, which opens MainActivity and
					// finishes this screen.
					noJxq = true;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.warm_prompt);
					builder.setMessage(R.string.no_jxq_select_toast);
					builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ImageShareActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					});
					Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
					
				}
			}else{
				// Internal launch: both imagePath and a serialized elder are expected, and a
				// missing elder ends the screen.
				imageTmpPath = intent.getStringExtra("imagePath");
				elder = (Elder) intent.getSerializableExtra("elder");
				if (elder == null) {
					Toast.makeText(this, R.string.init_data_wrong,
							Toast.LENGTH_LONG).show();
					this.finish();
					return;
				}				
			}
			
			// Decoded to fit the picture view. The error drawable is shown if decoding yields
			// null.
			image = BitmapUtils.getSelfAdaptionBitmap(picture, imageTmpPath);
			if (image == null) {
				image = BitmapFactory.decodeResource(getResources(),
						R.drawable.error);
			}
			picture.setImageBitmap(image);
		}

		// Runs only when an elder is already set and noJxq is false. An elder picked later from
		// the dialog is not checked here, because the tap comes after this method returns.
		if(elder != null && (StringUtils.isTrimedEmpty(elder.getAccessToken()) || StringUtils.isTrimedEmpty(elder.getId())) && !noJxq){
			Toast.makeText(this, R.string.init_data_wrong,
					Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		// 路径必须是这几种之一
		int dotIndex = imageTmpPath.lastIndexOf(".");
		tmpFileSuffix = dotIndex >= 0 ? imageTmpPath.substring(dotIndex) : "";
		// Lowercased before comparing, so ".JPEG" passes. A path with no dot gives "" and closes
		// the screen.
		if (tmpFileSuffix.toLowerCase(Locale.getDefault()).equals(".png")
				|| tmpFileSuffix.toLowerCase(Locale.getDefault()).equals(
						".jpg")
				|| tmpFileSuffix.toLowerCase(Locale.getDefault()).equals(
						".jpeg")){
		
		}else{
			//不支持此类型的图片上传
			Toast.makeText(this, "抱歉，暂不支持此格式的图片", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * The button is disabled first to block double sends. Every failure path turns it back on, and
	 * success finishes the screen.
	 */
	private void sendBtnOnClick() {

		sendBtn.setEnabled(false);
		// One millisecond timestamp is the base name for the description file, the copied image
		// and both network paths, so the pieces of one send share a name.
		final String fileName = String.valueOf(System.currentTimeMillis());
		String textDescriPath = "";
		String netDescriPath = "";

		// 如果输入的描述文字不为空,则先保存描述文字.
		descri = textDescri.getText().toString().trim();
		if (!StringUtils.isTrimedEmpty(descri)) {
			// A null path is treated as storage being unavailable.
			textDescriPath = FilePathUtils.getImageDescriPath(
					AppContext.getId(),
					elder.getId(), fileName);
			LogUtil.i(TAG, "sendBtnOnClick", "textDescriPath = "
					+ textDescriPath);
			if (textDescriPath == null) {
				Toast.makeText(this, "储存卡已拔出，图片功能暂时不可用",
						Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
				return;
			}
			File textDescriFile = new File(textDescriPath);
			Writer descriWriter = null;
			// netDescriPath stays "" if the write fails before getImageDescriPathNet; then the
			// send stops with the button back on.
			try {
				descriWriter = new OutputStreamWriter(new FileOutputStream(
						textDescriFile), Charset.forName("UTF-8"));
				descriWriter.write(descri);
				// The network path is built only after write returns, so a blank netDescriPath
				// below means the text was not written.
				netDescriPath = FilePathUtils.getImageDescriPathNet(
						elder.getId(), AppContext.getId(), textDescriFile.getName());
				LogUtil.i(TAG, "sendBtnOnClick", "netDescriPath = "
						+ netDescriPath);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (descriWriter != null) {
					try {
						// Runs in finally, so the file is closed even if building the network path
						// or the flush throws.
						try {
							descriWriter.flush();
						} finally {
							descriWriter.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when a description was typed. With no text, both description paths stay
			// "" and the record carries them empty.
			if (StringUtils.isTrimedEmpty(netDescriPath)) {
				Toast.makeText(this, "描述保存失败", Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
				return;
			}
		}

		try {
			String path = FilePathUtils.getImageTmpPath(AppContext.getId(),
					elder.getId());
			if (path == null) {
				Toast.makeText(this, "储存卡已拔出，图片功能暂时不可用",
						Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
				return;
			}

			String filePath;
			// An image at this elder's temp path is copied to its own share path named fileName
			// plus suffix, and the copy is queued. Any other path is queued as it is.
			if (path.equals(imageTmpPath)) {
				path = FilePathUtils.getImageSharePath(AppContext.getId(),
						elder.getId(), fileName, tmpFileSuffix);
				if (path == null) {
					Toast.makeText(this, "储存卡已拔出，图片功能暂时不可用",
							Toast.LENGTH_LONG).show();
					sendBtn.setEnabled(true);
					return;
				}
				if (!FileUtils.copyFile(imageTmpPath, path)) {
					Toast.makeText(this, "图片拷贝失败! 不能进行上传...",
							Toast.LENGTH_LONG).show();
					sendBtn.setEnabled(true);
					return;
				}
				filePath = path;
			} else {
				filePath = imageTmpPath;
			}

			File imageFile = new File(filePath);
			// The network name takes the extension from the file actually queued, e.g. ".jpg" for
			// 1700000000000.jpg.
			String netImagePath = FilePathUtils.getImageSharePathNet(
					elder.getId(), AppContext.getId(), fileName, filePath
							.substring(filePath
									.lastIndexOf(".")));
			LogUtil.i(TAG, "sendBtnOnClick", "netImagePath = "
					+ netImagePath);
			PutyFile putyFile = new PutyFile();
			putyFile.setDescri(descri);
			putyFile.setDescriPath(textDescriPath);
			putyFile.setLocalPath(imageFile.getAbsolutePath());
			// Time and size are read from the file being queued, which is the copy when one was
			// made.
			putyFile.setmTime(imageFile.lastModified());
			putyFile.setNetPath(netImagePath);
			putyFile.setElderId(elder.getId());
			putyFile.setSize(imageFile.length());
			putyFile.setType(PutyFile.TYPE_IMAGE);
			putyFile.setSendTime(new Date().getTime());

			PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
					.getInstance(this);
			long id = putyFileDAOImpl.save(putyFile);
			// -1 means the save failed, and the screen stays open with the button back on. Only a
			// positive id is written back to the record.
			if (id != -1) {
				if(id>0){
					putyFile.setId(id);
				}
				// 保存到数据库成功，交给服务来处理
				Bundle bundle = new Bundle();
				bundle.putSerializable("PutyFile", putyFile);
				bundle.putSerializable("elder", elder);
				bundle.putString("descriFilePathNet", netDescriPath);
				bundle.putInt("elderIndex", elderIndex);
				bundle.putString("displayName", displayName);
				// The task goes to MainService's add queue with what set to the statistics type,
				// arg1 set to 5 and the bundle as obj.
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_MSG_STATISTICS;
				task.obj = bundle;
				task.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				// 返回上传的文件信息
				Intent intent = new Intent();
				// The caller gets the record back, including the database id when one was
				// positive.
				intent.putExtra("PutyFile", putyFile);
				setResult(RESULT_OK, intent);
				this.finish();
			} else {
				Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				sendBtn.setEnabled(true);
			}
		} catch (Exception e) {
			// Any exception only logs and turns the button back on. No toast is shown.
			e.printStackTrace();
			sendBtn.setEnabled(true);
		}

	}

	protected void goBackOnClick() {
		// The intent naming MainActivity is only set as the result data. It is not started here.
		Intent intent = new Intent(this, MainActivity.class);
		// RESULT_FIRST_USER lets callers tell going back apart from RESULT_OK (-1) and
		// RESULT_CANCELED (0).
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (image != null) {
			// Frees the pixel memory. The field is cleared so it is not used after recycling.
			image.recycle();
			image = null;
		}
		super.onDestroy();
	}
}
