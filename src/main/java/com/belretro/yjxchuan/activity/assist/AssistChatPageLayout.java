/*
 * Shows the chat page for one elder as a pull-to-refresh list of shares read from the local
 * PutyFile database, plus buttons that capture or pick a photo, video, audio or text and send it.
 * initView must run before initData, because initData binds the adapter to the list view that
 * initView looks up and stores the elder that every click handler dereferences. The share list and
 * its adapter are static, so the static progress and status updaters can reach them. They and the
 * loaders change the list only on the main thread, either through MainActivity.mHandler or in
 * onPostExecute. Text messages are written to a UTF-8 file, saved as a PutyFile row, appended to
 * the list and queued to MainService as a task.
 */
package com.belretro.yjxchuan.activity.assist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.AudioShareActivity;
import com.belretro.yjxchuan.activity.CloudDiskActivity;
import com.belretro.yjxchuan.activity.FileListActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.adapter.ChatPageListAdapter;
import com.belretro.yjxchuan.adapter.ChatPagePopupwindowAdapter;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.IShare;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.widget.PullToRefreshListView;
import com.belretro.yjxchuan.widget.QuickAction;
import com.belretro.yjxchuan.widget.QuickActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssistChatPageLayout extends AssistLayout {
	protected static final String TAG = "AssistChatPageLayout";

	/**
	 * Page size: the most rows fetched by the first load and by each pull-to-refresh query for
	 * older shares.
	 */
	private static final int CHATPAGE_SHARES_NUM = 10;

	/**
	 * Static so that setShareProgressById and updateShareStatus can reach it; each initData call
	 * replaces it with a new adapter for the current elder.
	 */
	private static ChatPageListAdapter listAdapter;
	/**
	 * Index 0 gives the send time that bounds the next older-page query, loaded pages are
	 * prepended and new messages are appended at the end. LoadSharesTask replaces this object
	 * rather than filling it.
	 */
	private static List<IShare> shares = new ArrayList<IShare>();

	private static PullToRefreshListView listView = null;
	private ExpandGridAdapter adapter;
	private ImageButton photographImageButton = null; // 拍照
	private ImageButton shootingVideoImageButton = null; // 拍视频
	private ImageButton recordImageButton = null; // 录音
	private ImageButton textImageButton = null; // 文字
	private ImageButton moreImageButton = null; // 更多
	private PopupWindow popupWindow = null;
	private QuickActionBar quickActionBar = null;
	private LinearLayout toastLayout = null;
	private TextView toastDescri = null;
	private RelativeLayout sendTextExtraLayout = null; // 文字顶部的弹框
	private EditText msgEditText = null; // 输入框
	private ImageButton sendMsgBtn = null; // 发送消息按钮
	/**
	 * Set by the camera button to the file the capture intent writes to, and kept for the getter
	 * and setter below.
	 */
	private String imageTmpPath = null;

	/**
	 * Cleared once an older-page query returns no rows and never set back to true here, so later
	 * pulls only end the refresh animation.
	 */
	private boolean hasMore = true;

	/**
	 * Taken from the bundle in initData; the capture, record and send handlers all call
	 * elder.getId() or pass it on.
	 */
	private Elder elder;

	/**
	 * The expand grid is shown or hidden by setting its height to WRAP_CONTENT or 0, and the code
	 * tests getHeight() to learn which state it is in.
	 */
	private GridView gv_expand;

	private MainActivity mainActivity;

	/**
	 * Keeps the MainActivity reference separately from the inherited mActivity, and sets the
	 * inherited mResourceId to choose the layout to inflate.
	 */
	public AssistChatPageLayout(MainActivity mainActivity) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		mResourceId = R.layout.chat_page_layout;
	}

	@Override
	public void initView() {
		// Everything in this block reads views from mLayout. The grid setup after the block also
		// reads from mLayout.
		if (mLayout != null) {

			photographImageButton = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_photograph);
			photographImageButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							photographImageButtonOnClick();
						}
					});

			shootingVideoImageButton = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_shooting_video);
			shootingVideoImageButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shootingVideoImageButtonOnClick();
						}
					});

			recordImageButton = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_record);
			recordImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recordImageButtonOnClick();
				}
			});

			textImageButton = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_text);
			textImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					textImageButtonOnClick();
				}
			});

			// Its click listener is attached further down, after the popup window is built.
			moreImageButton = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_more_spinner);

            toastLayout = (LinearLayout) mLayout
                    .findViewById(R.id.layout_toast);

            toastDescri = (TextView) mLayout
                    .findViewById(R.id.layout_toast_descri);

			// 发送文字上方的弹框
			sendTextExtraLayout = (RelativeLayout) mLayout
					.findViewById(R.id.chat_page_layout_extra_sendtext);
			msgEditText = (EditText) mLayout
					.findViewById(R.id.chat_page_layout_extra_edittext);
			sendMsgBtn = (ImageButton) mLayout
					.findViewById(R.id.chat_page_layout_extra_sendbtn);
			sendMsgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMsgBtnOnClick();
				}
			});

			// QuickActionBar
			quickActionBar = new QuickActionBar(mainActivity);
			// The bar gets one action, "删除", with the set-face icon.
			quickActionBar.addQuickAction(new QuickAction(mainActivity,
					R.drawable.activity_junior_setface_icon, "删除"));

			// listView
			listView = (PullToRefreshListView) mLayout
					.findViewById(R.id.chat_page_layout_list);
			// A null divider removes the separator lines between chat rows.
			listView.setDivider(null);
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Without more history the refresh is ended at once so the header does not
					// keep spinning. Otherwise the cutoff is the first entry's send time, or the
					// current time if the list is empty. It goes to the task as a string because
					// the task's parameters are Strings, in the order elder id, user id, time.
					if (hasMore) {
						long sendTime = System.currentTimeMillis();
						if (shares != null && shares.size() > 0) {
							sendTime = shares.get(0).getSendTime();
						}
						new LoadPreSharesTask()
								.execute(elder.getId(), AppContext.getId(),
										String.valueOf(sendTime));
					} else {
						listView.onRefreshComplete();
					}
				}
			});

			// Built once per instance. The local listView inside shadows the static chat list
			// field.
			if (popupWindow == null) {
				String[] itemStrs = mActivity.getResources().getStringArray(
						R.array.chat_page_layout_more_array);
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				View contentView = inflater.inflate(
						R.layout.chat_page_popupwindow_contentview, null);
				ChatPagePopupwindowAdapter adapter = new ChatPagePopupwindowAdapter(
						mActivity, itemStrs);
				ListView listView = (ListView) contentView
						.findViewById(R.id.chat_page_popupwindow_contentview_listview);
				listView.setAdapter(adapter);
				// Blocking descendant focus keeps child views in a row from taking focus, so taps
				// reach onItemClick.
				listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long l) {
						// 如果储存卡可用
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							Intent intent = null;
							// Positions follow chat_page_layout_more_array: 0 opens the image
							// picker, 1 lists audio files and 2 lists video files, each with its
							// own request code for the result.
							switch (position) {
							case 0: // 照片
								intent = new Intent("android.intent.action.PICK",
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PHOTO_ALBUM);
								break;
							case 1: // 音频
								intent = new Intent(mActivity,
										FileListActivity.class);
								intent.putExtra("media_type", "audio");
								mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SOUND);
								break;
							case 2: // 视频
								intent = new Intent(mActivity,
										FileListActivity.class);
								intent.putExtra("media_type", "video");
								mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_VIDEO);
								break;
							default:
								break;
							}
							// After launching the picker, the popup, text box and grid are all
							// closed.
							clearExtraLayout();
						} else {
							Toast.makeText(mActivity,
									"储存卡已拔出，从本地获取文件功能暂时不可用",
									Toast.LENGTH_LONG).show();
						}
					}
				});
				popupWindow = new PopupWindow(contentView);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				// Returning true consumes any touch on the popup content; the touch only closes
				// the extra panels.
				popupWindow.getContentView().setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								clearExtraLayout();
								return true;
							}
						});
			}

			moreImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text box is closed first, so it is never open at the same time as the
					// grid.
					closeSendTextExtraLayout();
					ViewGroup.LayoutParams params = gv_expand
							.getLayoutParams();
					// Toggle by measured height: a height of 0 opens the grid to WRAP_CONTENT, and
					// any other height collapses it to 0.
					if (gv_expand.getHeight() == 0) {
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					} else {
						params.height = 0;
					}
					gv_expand.setLayoutParams(params);
				}
			});

		}
		
		gv_expand = (GridView) mLayout.findViewById(R.id.gv_expand);
		mActivity.getResources().getStringArray(
				R.array.chat_page_layout_more_array);
		adapter = new ExpandGridAdapter(mActivity);
		gv_expand.setAdapter(adapter);
		// Same position mapping and storage check as the popup list above, so the grid and the
		// popup launch the same three pickers.
		gv_expand.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long arg3) {
				// 如果储存卡可用
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent intent = null;
					switch (pos) {
					case 0: // 照片
						intent = new Intent("android.intent.action.PICK", null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PHOTO_ALBUM);
						break;
					case 1: // 音频
						intent = new Intent(mActivity, FileListActivity.class);
						intent.putExtra("media_type", "audio");
						mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SOUND);
						break;
					case 2: // 视频
						intent = new Intent(mActivity, FileListActivity.class);
						intent.putExtra("media_type", "video");
						mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_VIDEO);
						break;
					default:
						break;
					}
					clearExtraLayout();
				} else {
					Toast.makeText(mActivity, "储存卡已拔出，从本地获取文件功能暂时不可用",
							Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}

	@Override
	public void initData(Bundle bundle) {
		// The network banner is updated before the bundle is read, so it changes even when no
		// elder is passed.
		showNetworkFailedLayout(!MainActivity.hasNetwork);
		if (null != bundle) {
			elder = (Elder) bundle.getSerializable("elder");
			LogUtil.i(TAG, "initData", "elder = " + elder);
			if (null != elder) {
				
				// The quota task for this elder is queued to MainService only when MainActivity
				// reports a network.
				if (MainActivity.hasNetwork) {
					Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_GET_QUOTA_INFO;
					task.obj = elder;
					task.arg1 = 5;
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				}
				
				// 设置话说列表
				listAdapter = new ChatPageListAdapter(mActivity, shares, elder);
				listView.setAdapter(listAdapter);
				new LoadSharesTask().execute(elder.getId());
			}
		}
	}

	/**
	 * 相机按钮监听
	 */
	private void photographImageButtonOnClick() {
		LogUtil.i(TAG, "photographImageButtonOnClick", "拍照");

		clearExtraLayout();

		// A null path means the image function is unavailable, and the user is told the storage
		// card is removed.
		imageTmpPath = FilePathUtils.getImageTmpPath(AppContext.getId(), elder.getId());
		LogUtil.i(TAG, "chatPageImageBtnOnClick", "图片路径：imagePath = " + imageTmpPath);
		if (imageTmpPath == null) {
			Toast.makeText(mActivity,
					"储存卡已拔出，图片功能暂时不可用", Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(new File(imageTmpPath));
			// EXTRA_OUTPUT asks the camera app to write the full image to this file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PHOTOGRAPH);
		}
	}
	
	  /**
     * 摄像按钮监听
     */
    private void shootingVideoImageButtonOnClick() {
        LogUtil.i(TAG, "videoImageButtonOnClick", "拍视频");

        clearExtraLayout();

        // No output file is given, so the capture app picks where to store the video.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_VIDEOGRAPH);
    }

    /**
     * 录音按钮监听
     */
    private void recordImageButtonOnClick() {
        LogUtil.i(TAG, "recordImageButtonOnClick", "录音");

        clearExtraLayout();

        Intent intent = new Intent(mActivity, AudioShareActivity.class);
        // The elder travels with the intent, and the result comes back under REQUEST_CODE_REFRESH.
        intent.putExtra("elder", elder);
        mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_REFRESH);
    }

	/**
	 * 文字按钮监听
	 */
	private void textImageButtonOnClick() {
		RelativeLayout.LayoutParams sendTextExtraLayoutParameters = (RelativeLayout.LayoutParams) sendTextExtraLayout
				.getLayoutParams();
		// The text box is open when its layout height is not 0. A height of 0 opens it and shows
		// the keyboard, and any other height closes it.
		if (sendTextExtraLayoutParameters.height == 0) {
			// 拉出编辑框
			openSendTextExtraLayout(sendTextExtraLayoutParameters);

		} else {
			// 收起编辑框
			closeSendTextExtraLayout();
		}
		// Whichever way the text box toggles, the popup and the expand grid are hidden.
		dismissPopupWindow();
		if (gv_expand.getHeight() != 0) {
			ViewGroup.LayoutParams params = gv_expand.getLayoutParams();
			params.height = 0;
			gv_expand.setLayoutParams(params);
		}
	}

	/**
	 * 隐藏PopupWindow、输入框和扩展栏
	 * 
	 * @return 是否有组件被隐藏
	 */
	public boolean clearExtraLayout() {
		// The three checks run in turn and none is skipped, so every panel is closed. The result
		// is true if at least one was open; for example, with only the grid open, the first two
		// checks return false and the grid check sets true.
		boolean retValue = false;
		// 收起编辑框
		if (closeSendTextExtraLayout()) {
			retValue = true;
		}

		// 如果PopupWindow正在显示，取消它
		if (dismissPopupWindow()) {
			retValue = true;
		}

		if (gv_expand.getHeight() != 0) {
			ViewGroup.LayoutParams params = gv_expand.getLayoutParams();
			params.height = 0;
			gv_expand.setLayoutParams(params);
			retValue = true;
		}
		return retValue;
	}

	/**
	 * 显示输入框
	 * 
	 * @param sendTextExtraLayoutParameters
	 */
	public void openSendTextExtraLayout(
			RelativeLayout.LayoutParams sendTextExtraLayoutParameters) {
		// Opening means setting the height to WRAP_CONTENT. SHOW_FORCED raises the keyboard even
		// when it was not requested by a user tap.
		sendTextExtraLayoutParameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		sendTextExtraLayout.setLayoutParams(sendTextExtraLayoutParameters);
		// 编辑框获取焦点
		msgEditText.requestFocus();
		// 获取输入管理器
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 调用一个方法强行弹出输入栏
		imm.showSoftInput(msgEditText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 隐藏输入框
	 * 
	 * @return 输入框是否被隐藏
	 */
	public boolean closeSendTextExtraLayout() {
		boolean retVaue = false;

		// 编辑框失去焦点
		msgEditText.clearFocus();
		// 获取输入管理器
		InputMethodManager inputMethodManager = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 关闭输入栏
		inputMethodManager.hideSoftInputFromWindow(
				msgEditText.getWindowToken(), 0);
		RelativeLayout.LayoutParams sendTextExtraLayoutParameters = (RelativeLayout.LayoutParams) sendTextExtraLayout
				.getLayoutParams();
		if (sendTextExtraLayoutParameters.height != 0) {
			sendTextExtraLayoutParameters.height = 0;
			sendTextExtraLayout.setLayoutParams(sendTextExtraLayoutParameters);
			retVaue = true;
		}

		return retVaue;
	}

	/**
	 * 如果PopupWindow正在显示，取消它
	 * 
	 * @return PopupWindow是否被取消
	 */
	public boolean dismissPopupWindow() {
		boolean retVaue = false;

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			// Focus is turned off after dismissing.
			popupWindow.setFocusable(false);
			retVaue = true;
		}
		return retVaue;
	}

	/**
	 * 设置分享进度
	 * @param shareId 分享id
	 * @param progress 进度
	 */
	public static void setShareProgressById(final long shareId, final int progress) {
		// This may be called off the UI thread, so the search, the change and the adapter refresh
		// are posted to the main handler, where the list is changed. Only the first matching id is
		// updated.
		MainActivity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IShare s : shares) {
					if (s.getId().equals(shareId)) {
						s.setProgress(progress);
						listAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
		
	}

	public static void updateShareStatus(final PutyFile putyFile) {
		LogUtil.d(TAG, "updateShareStatus", "");
		// Called from the upload thread, so the search runs on the main handler, as the list's
		// other changes do. Searching from the end finds recently added shares first. Only the
		// first match is changed.
		final int status = putyFile.getStatus();
		MainActivity.mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = shares.size() - 1; i >= 0; --i) {
					if (shares.get(i).getId().equals(putyFile.getId())) {
						shares.get(i).setStatus(status);
						listAdapter.setShares(shares);
						listAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * 发送文字按钮的监听
	 */
	private void sendMsgBtnOnClick() {

		// The field is cleared before the empty check, so input made only of spaces is dropped
		// without a message.
		String msg = msgEditText.getText().toString().trim();
		msgEditText.setText("");
		if (StringUtils.isTrimedEmpty(msg)) {
			return;
		}

		// 文字保存到SD卡
		String textPath = FilePathUtils.getTextPath(AppContext.getId(), elder.getId());
		// A null path is treated as a removed storage card; nothing is written or saved.
		if (textPath == null) {
			Toast.makeText(mActivity,
					"储存卡已拔出，文字功能暂不可用", Toast.LENGTH_LONG).show();
		} else {
			clearExtraLayout(); // 关闭弹框
			File file = new File(textPath);
			Writer writer = null;
			try {
				// The file holds only the trimmed message, in UTF-8. On failure the method returns
				// after the toast, and the finally block still closes the writer.
				writer = new OutputStreamWriter(new FileOutputStream(
						file), Charset.forName("UTF-8"));
				writer.write(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mActivity, "发送失败", Toast.LENGTH_LONG).show();
				return;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				File finalFile = new File(textPath);
				String netTextPath = FilePathUtils.getTextPathNet(elder.getId(), AppContext.getId(), finalFile.getName());

				// The PutyFile is filled from the written file's path, modification time and size,
				// plus the text, server path and the current time as send time.
				PutyFile putyFile = new PutyFile();
				putyFile.setLocalPath(finalFile.getAbsolutePath());
				putyFile.setmTime(finalFile.lastModified());
				putyFile.setNetPath(netTextPath);
				putyFile.setElderId(elder.getId());
				putyFile.setSize(finalFile.length());
				putyFile.setText(msg);
				putyFile.setType(PutyFile.TYPE_TEXT);
				putyFile.setSendTime((new Date()).getTime());

                // 保存到本地数据库
                PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
                        .getInstance(mActivity);
                long id = putyFileDAOImpl.save(putyFile);
                // -1 means the save failed. Only a positive id is copied onto the PutyFile; 0
                // leaves its id as it was.
                if (id != -1) {
                    // 更新主界面

                    if (id > 0) {
                        putyFile.setId(id);
                    }
					IShare newShare = putyFile.toShare();
					// The new share starts at progress 0, and setShareProgressById later finds it
					// by this id.
					newShare.setProgress(0);
					shares.add(newShare);
					listAdapter.setShares(shares);
					listAdapter.notifyDataSetChanged();
					
					// Unlike refreshShareList, the scroll is deferred by 300 ms on the main
					// handler. The position passed is shares.size(), one past the last list index.
					MainActivity.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(shares.size());
						}
					}, 300);


                    // 发送到服务器
                    Bundle bundleMsgTJ = new Bundle();
                    bundleMsgTJ.putSerializable("PutyFile", putyFile);
                    bundleMsgTJ.putSerializable("elder", elder);
                    // The task bundle carries the file, the elder and an elderIndex of -1. The
                    // task goes to MainService with the same add call and arg1 value as the quota
                    // task.
                    bundleMsgTJ.putInt("elderIndex", -1);
                    Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_MSG_STATISTICS;
                    task.obj = bundleMsgTJ;
                    task.arg1 = 5;
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				} else {
					LogUtil.e(TAG, "sendMsgBtnOnClick",
							"保存数据库出错：id == -1");
					Toast.makeText(mActivity, "发送失败", Toast.LENGTH_LONG).show();
				}


			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mActivity, "发送失败", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * 添加消息并滚动到列表末尾
	 */
	public void refreshShareList(IShare share) {
		// Same steps as newMsg, but this version also scrolls to shares.size() right away.
		shares.add(share);
		listAdapter.setShares(shares);
		listAdapter.notifyDataSetChanged();
		listView.setSelection(shares.size());
	}

	/**
	 * 添加新消息
	 * 
	 * @param share
	 */
	public void newMsg(IShare share) {
		// Adds the share at the end and refreshes the adapter without moving the list position.
		shares.add(share);
		listAdapter.setShares(shares);
		listAdapter.notifyDataSetChanged();
	}

	public String getImageTmpPath() {
		return imageTmpPath;
	}

	public void setImageTmpPath(String imageTmpPath) {
		this.imageTmpPath = imageTmpPath;
	}

	@Override
	public void onPause() {
		// The popup is dismissed and the adapter's media player is stopped; the text box and grid
		// are left as they are.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		if (listAdapter != null) {
			listAdapter.stopMediaPlayer();
		}
	}

    /**
     * 获取以前的消息的异步任务
     */
    private class LoadPreSharesTask extends AsyncTask<String, Void, Void> {

        private String elderId;
        private String userId;
        private List<IShare> databaseShares = new ArrayList<IShare>();
        /**
         * Default cutoff is now. It is used when params[2] cannot be parsed, because the exception
         * is caught and only printed.
         */
        private long sendTime = System.currentTimeMillis();

        @Override
        protected Void doInBackground(String... params) {
            elderId = params[0];
            userId = params[1];
            try {
                sendTime = Long.valueOf(params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(mActivity);
            List<PutyFile> putyFiles = putyFileDAOImpl.getPrePutyFiles(CHATPAGE_SHARES_NUM,
                    sendTime, userId, elderId);
            for (PutyFile putyFile : putyFiles) {
                IShare share = putyFile.toShare();
                // A row whose toShare() is null is skipped, so a page may hold fewer rows than the
                // query returned.
                if (null != share) {
                    databaseShares.add(share);
                }
            }
            databaseShares = sortShares(databaseShares);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listView.onRefreshComplete();
            // An empty page marks the end of history. For example, if the previous pull got 10
            // rows and this one gets 0, hasMore becomes false.
            if (databaseShares.size() == 0) { // 没有以前的消息
                hasMore = false;
            } else { // 有消息，加入到list中
                // The page goes in front of the current entries. Selecting databaseShares.size()
                // keeps the view at the boundary with the old first row; for example, 10 prepended
                // rows select position 10.
                shares.addAll(0, databaseShares);
                
                listAdapter.setShares(shares);
                listAdapter.notifyDataSetChanged();
                System.out.println("databaseShares.size = " + databaseShares.size());
                listView.setSelection(databaseShares.size());
                
            }

        }

        /**
         * 倒序排列传入的shares
         */
		private List<IShare> sortShares(List<IShare> shares) {

			List<IShare> result = new ArrayList<IShare>();
			for (int i = shares.size() - 1; i >= 0; --i) {
				result.add(shares.get(i));
			}
			return result;

		}

	}

    /**
     * 首次加载消息的异步任务
     */
    private class LoadSharesTask extends AsyncTask<String, Void, Void> {

        private String elderId;
        private List<IShare> databaseShares = new ArrayList<IShare>();

        @Override
        protected Void doInBackground(String... params) {
            elderId = params[0];

            PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(mActivity);
            List<PutyFile> putyFiles = putyFileDAOImpl.getPutyFiles(CHATPAGE_SHARES_NUM,
                    0, AppContext.getId(), elderId);
            for (PutyFile putyFile : putyFiles) {
                IShare share = putyFile.toShare();
                if (null != share) {
                    databaseShares.add(share);
                }
            }
            databaseShares = sortShares(databaseShares);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Assigns a new list object to the static field, so entries added to the previous list
            // before this runs are not carried over. The adapter is then pointed at the new list
            // and scrolled to the end.
            shares = databaseShares;
            LogUtil.i(TAG, "LoadSharesTask_onPostExecute", "shares = " + shares);
            listAdapter.setShares(shares);
            listAdapter.notifyDataSetChanged();
            listView.setSelection(shares.size());
        }

        /**
         * 倒序排列传入的shares
         */
        private List<IShare> sortShares(List<IShare> shares) {

            List<IShare> result = new ArrayList<IShare>();
            for (int i = shares.size() - 1; i >= 0; --i) {
                result.add(shares.get(i));
            }
            return result;

        }
    }

    public void showNetworkFailedLayout(boolean value) {
		if (value) {
			toastLayout.setVisibility(View.VISIBLE);
			// The click listener is removed, so the network banner cannot be tapped, unlike the
			// notice set by showToastLayout.
			toastLayout.setOnClickListener(null);
			toastDescri
					.setText(R.string.network_failed);
		} else {
			toastLayout.setVisibility(View.GONE);
		}
	}

	public void showToastLayout(boolean value, String managerToast,
			String normalToast, final String noticeText) {
		// When elder is null, only the normal text is set and any earlier click listener on the
		// banner stays in place.
		if (value) {
			toastLayout.setVisibility(View.VISIBLE);
			if (elder != null) {
				// Admins open the cloud disk. Other users are sent to the
				// share chooser.
				if (elder.isAdmin()) {
					toastDescri.setText(managerToast);
					toastLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity,
									CloudDiskActivity.class);
							intent.putExtra("elder", elder);
							mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_CLOUD_DISK_OAUTH);
						}
					});
				} else {
					toastDescri.setText(normalToast);
					toastLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The text passed to showToastLayout is what the share intent carries.
							noticeManagerAboutTokenInvalid(noticeText);
						}
					});
				}
			} else {
				toastDescri.setText(normalToast);
			}
		} else {
			toastLayout.setVisibility(View.GONE);
		}
	}
	
	private void noticeManagerAboutTokenInvalid(String text) {
		// Sends plain text through the system chooser, titled with the notice_manager string, so
		// the user picks the app.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		mActivity.startActivity(Intent.createChooser(sendIntent,
				mActivity.getString(R.string.notice_manager)));
	}
	
	 /**
     * 适配器
     */
    public class ExpandGridAdapter extends BaseAdapter {
        private String[] titles = mActivity.getResources().getStringArray(
				R.array.chat_page_layout_more_array);

        private int[] icons = { R.drawable.selector_expand_item_image,
                R.drawable.selector_expand_item_audio,
				R.drawable.selector_expand_item_video };

        private LayoutInflater inflater;

        private Context context;

        public ExpandGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int pos) {
            return titles[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Views are reused through a ViewHolder kept in the tag; each call resets the title and
         * the top compound drawable, the icon drawn above the text.
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_gv_expand, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.textView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(titles[pos]);
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, icons[pos], 0, 0);
            return view;
        }

        class ViewHolder {
            public TextView textView;
        }
    }
}
