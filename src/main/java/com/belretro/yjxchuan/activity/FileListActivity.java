/*
 * Lists local audio or video files from MediaProvider, chosen by the "media_type" extra, and sets
 * the title to match. Tapping a row returns that file's path and display name to the caller and
 * closes the list. Long presses are consumed and do nothing.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.adapter.FileListAdapter;
import com.belretro.androidcore.media.MediaFile;
import com.belretro.androidcore.media.MediaProvider;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;

import java.util.List;

/**
 * 文件列表Activity，用于展示手机本地文件列表
 * 
 *
 */
public class FileListActivity extends BaseActivity {
	
	/** 日志标签 */
	private static final String TAG = "FileListActivity";
	
	/** 标题栏 */
	private TextView titleTextView;
	/** 标题栏左边的返回按钮  */
	private ImageButton gobackBtn;
	/** 列表View  */
	private ListView fileListView;
	/** 列表 的adapter  */
	private FileListAdapter mAdapter;
	
	/** 文件列表 */
	private List<MediaFile> mediaFiles = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		initView();
		initData();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		titleTextView = (TextView)findViewById(R.id.activity_file_list_title);
		gobackBtn = (ImageButton)findViewById(R.id.activity_file_list_goback);
		gobackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUtils.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
			}
		});
		fileListView = (ListView)findViewById(R.id.activity_file_list_listview);
	}
	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		MediaProvider mediaProvider = new MediaProvider(this);
		if(intent != null) {
			// For a missing or unsupported "media_type", only an error is logged: mediaFiles stays
			// null and the title keeps its layout text.
			String mediaTypeStr = intent.getStringExtra("media_type");
			if("audio".equals(mediaTypeStr)) {
				mediaFiles = mediaProvider.getAudioList();
				titleTextView.setText("选择音频文件");
			} else if("video".equals(mediaTypeStr)) {
				mediaFiles = mediaProvider.getVideoList();
				titleTextView.setText("选择视频文件");
			} else {
				LogUtil.e(TAG, "initData", "暂不支持的文件类型");
			}
		}
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Used only as result data, so the target class has no effect. The result code is
				// RESULT_FIRST_USER, not RESULT_OK.
				Intent data = new Intent(FileListActivity.this, MainActivity.class);
				// The row position indexes mediaFiles directly, which relies on the adapter
				// showing the list in the same order.
				data.putExtra("media_path", mediaFiles.get(position).getPath());
				data.putExtra("display_name", mediaFiles.get(position).getDisplayName());
				setResult(RESULT_FIRST_USER, data);
				finish();
			}
		});
		
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does not also trigger the item
				// click that returns a file.
				return true;
			}
		});
		
		// Built after the listeners are set; the listeners read mediaFiles only when a row is
		// tapped, so the order is not significant for them.
		mAdapter = new FileListAdapter(this, mediaFiles);
		
		fileListView.setAdapter(mAdapter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
