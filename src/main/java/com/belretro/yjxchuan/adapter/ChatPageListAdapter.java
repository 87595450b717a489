/*
 * Binds a list of chat shares to row views: text, image, video, voice-message and audio shares
 * each inflate their own layout and fill a ViewHolder, and then one common pass sets the send
 * status, the time text and the progress. A single MediaPlayer serves every audio row. It measures
 * clip durations while rows are bound, but only when it is idle, and it plays clips;
 * currentPlayingAudioImageView records whose icon is animating so stopMediaPlayer can restore it.
 * onTouch records the finger position, which onLongClick uses to place a retry/delete popup.
 * onLongClick also stores the pressed share in the share field that the button handler, retry and
 * deleteShareFromCloudDisk all read. Retry and delete hand their work to MainService as queued
 * tasks, and delete also clears the local database row and the local files.
 */
package com.belretro.yjxchuan.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.ImageShowActivity;
import com.belretro.yjxchuan.activity.assist.TextProgressBar;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.IShare;
import com.belretro.yjxchuan.bean.PutyFile;
import com.belretro.yjxchuan.bean.TaskManager;
import com.belretro.yjxchuan.dao.PutyFileDAOImpl;
import com.belretro.yjxchuan.http.AsyncTaskCallback;
import com.belretro.yjxchuan.http.AsyncTaskHandler;
import com.belretro.yjxchuan.http.HttpTaskHelperImpl;
import com.belretro.yjxchuan.http.model.BaseHttpResponse;
import com.belretro.yjxchuan.http.model.FileHttpRequest;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天页面列表适配器
 */
public class ChatPageListAdapter extends BaseAdapter implements
		OnClickListener, OnLongClickListener, OnTouchListener {
	private final static String TAG = "ChatPageListAdapter";
	/**
	 * Remember our context so we can use it when constructing views.
	 */
	private Context context;

	/**
	 * Backing list indexed by getCount, getItem and getItemId. The delete handler removes from
	 * this same reference, so the caller's list changes too.
	 */
	private List<IShare> shares;
	private LayoutInflater mInflater;
	/**
	 * One player shared by every audio row, used both to read durations during binding and to play
	 * clips. Because it is shared, starting one clip cuts off another.
	 */
	private MediaPlayer soundMediaPlayer = null;
	/**
	 * Frames for TYPE_AUDIO icons. The last frame doubles as the idle icon that is restored when
	 * playback stops.
	 */
	private int[] voiceIconRightIds = { R.drawable.voice_icon_right1,
			R.drawable.voice_icon_right2, R.drawable.voice_icon_right3 };
	/**
	 * Frames for voice-message icons. As with the right-hand set, the third frame is the idle
	 * icon.
	 */
	private int[] voiceIconLeftIds = { R.drawable.voice_icon_left1,
			R.drawable.voice_icon_left2, R.drawable.voice_icon_left3 };
	/**
	 * Icon view of the clip last passed to a play method; stopMediaPlayer reads its tag map to
	 * stop its animation and pick its idle icon.
	 */
	private View currentPlayingAudioImageView = null;
	private WindowManager wm;
	private PopupWindow pw_long_click = null;
	private View pw_view;
	/**
	 * Screen X of the last touch. x and y below are view-local coordinates; onTouch writes all
	 * three and onLongClick reads them.
	 */
	private int rawX = 0;
	private int x = 0;
	private int y = 0;
	/**
	 * Popup size in dp; the constructor converts both values to pixels before initPopupWindow uses
	 * them.
	 */
	private int pwWidth = 130;
	private int pwHeight = 53;
	private Button btn_retry;
	private Button btn_delete;
	/**
	 * Checkbox state of the delete dialog, reset each time the dialog opens and read by its OK
	 * handler.
	 */
	private boolean isDeleteNetFile = false;
	private Elder elder;
	/**
	 * 与pw_long_click关联的对话
	 */
	private IShare share;
	private Gson gson = new Gson();
	/**
	 * Shared scratch holder, overwritten on every getView call. It refers only to the row
	 * currently being bound.
	 */
	private ViewHolder viewHolder;

	public ChatPageListAdapter(Context context, List<IShare> shares,
			Elder elder) {
		// dp to px, rounded to nearest: at density 1.5, 130 becomes (int)(195 + 0.5) = 195 and 53
		// becomes (int)(79.5 + 0.5) = 80.
		this.pwWidth = (int) (pwWidth
				* context.getResources().getDisplayMetrics().density + 0.5f);
		this.pwHeight = (int) (pwHeight
				* context.getResources().getDisplayMetrics().density + 0.5f);
		this.elder = elder;
		this.shares = shares;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		soundMediaPlayer = new MediaPlayer();
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Must run after context and the pixel sizes are set, since the popup is built from both.
		initPopupWindow();
	}

	/**
	 * 初始化长按条目弹出层
	 */
	private void initPopupWindow() {
		// 载入弹出层布局
		pw_view = LayoutInflater.from(context).inflate(
				R.layout.chat_page_item_long_click, null);
		// The popup keeps this fixed pixel size; onLongClick centres it on the finger using the
		// same pwWidth and pwHeight.
		pw_long_click = new PopupWindow(pw_view, pwWidth, pwHeight);
		btn_retry = (Button) pw_view.findViewById(R.id.btn_retry);
		btn_delete = (Button) pw_view.findViewById(R.id.btn_delete);
		btn_retry.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		// Setting a background lets the popup, being focusable and outside-touchable, close when
		// the user taps outside it.
		pw_long_click.setBackgroundDrawable(new BitmapDrawable());
		pw_long_click.setFocusable(true);
		pw_long_click.setOutsideTouchable(true);
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setShares(List<IShare> shares) {
		this.shares = shares;
	}

	@Override
	public int getCount() {
		return shares.size();
	}

	@Override
	public Object getItem(int position) {
		return shares.get(position);
	}

	@Override
	public long getItemId(int position) {
		return shares.get(position).getId();
	}

	/**
	 * Inflates a fresh row for each call instead of reusing convertView, then applies the status
	 * pass shared by all types.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IShare share = shares.get(position);
		// A null entry returns whatever convertView was passed in, which may be null.
		if (null == share) {
			return convertView;
		}

		// 弹出层显示时不重新生成条目视图，只刷新状态
		if (!pw_long_click.isShowing()) {
			switch (share.getType()) {
			case IShare.TYPE_TEXT: // 文本
				convertView = mInflater.inflate(R.layout.share_item_text, null);
				if (null != convertView) {
					viewHolder = new ViewHolder();

					viewHolder.layout = (RelativeLayout) convertView
							.findViewById(R.id.share_item_content);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.share_item_text_textview);
					viewHolder.text.setText(share.getText());
					// A caption that is empty after trimming collapses the text view entirely.
					viewHolder.text
							.setVisibility(viewHolder.text.getText().toString()
									.trim().equals("") ? View.GONE : View.VISIBLE);
					viewHolder.progressBar = (TextProgressBar) convertView
							.findViewById(R.id.share_item_text_progress_bar);
					viewHolder.sendTimeText = (TextView) convertView
							.findViewById(R.id.share_item_text_sendtime);

					convertView.setTag(viewHolder);
				} else {
					LogUtil.e(TAG, "getView:share.getType() == IShare.TYPE_TEXT",
							"null == convertView");
				}
				break;
			case IShare.TYPE_IMAGE: // 图片
				convertView = mInflater.inflate(R.layout.share_item_image, null);
				if (null != convertView) {
					viewHolder = new ViewHolder();

					viewHolder.layout = (RelativeLayout) convertView
							.findViewById(R.id.share_item_content);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.share_item_image_textview);
					viewHolder.text.setText(share.getDescri());
					viewHolder.text
							.setVisibility(viewHolder.text.getText().toString()
									.trim().equals("") ? View.GONE : View.VISIBLE);
					viewHolder.progressBar = (TextProgressBar) convertView
							.findViewById(R.id.share_item_image_progress_bar);
					viewHolder.sendTimeText = (TextView) convertView
							.findViewById(R.id.share_item_image_sendtime);
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.share_item_image_imageview);
					// A tap opens the full-size viewer with the path stored in the view's plain
					// tag at the end of this case.
					viewHolder.imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, ImageShowActivity.class);
							i.putExtra("imagePath", ((String) v.getTag()));
							context.startActivity(i);
						}
					});

					// When no scaled bitmap can be loaded from the path, the error drawable is
					// shown instead.
					Bitmap image = BitmapUtils.getSelfAdaptionBitmap(
							viewHolder.imageView, share.getImagePath());
					if (image == null) {
						image = BitmapFactory.decodeResource(
								context.getResources(), R.drawable.error);
					}
					viewHolder.imageView.setImageBitmap(image);

					// 图片宽高匹配
					Util.matchImageView(
							viewHolder.imageView,
							image,
							context
									.getResources()
									.getDimensionPixelSize(R.dimen.chat_item_img_size));

					// The plain tag holds the path for the click handler; the share itself goes
					// under R.id.tag_first later, so the two tags don't collide.
					viewHolder.imageView.setTag(share.getImagePath());
					convertView.setTag(viewHolder);
				} else {
					LogUtil.e(TAG, "getView:share.getType() == IShare.TYPE_IMAGE",
							"null == convertView");
				}
				break;
			case IShare.TYPE_VIDEO: // 视频
				convertView = mInflater.inflate(R.layout.share_item_video, null);
				if (null != convertView) {
					viewHolder = new ViewHolder();

					viewHolder.layout = (RelativeLayout) convertView
							.findViewById(R.id.share_item_content);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.share_item_video_textview);
					viewHolder.text.setText(share.getDescri());
					viewHolder.text
							.setVisibility(viewHolder.text.getText().toString()
									.trim().equals("") ? View.GONE : View.VISIBLE);
					viewHolder.progressBar = (TextProgressBar) convertView
							.findViewById(R.id.share_item_video_progress_bar);
					viewHolder.sendTimeText = (TextView) convertView
							.findViewById(R.id.share_item_video_sendtime);
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.share_item_video_show);
					viewHolder.videoIcon = (ImageView) convertView
							.findViewById(R.id.share_item_video_icon);
					// The path tag is read back by the click handler below to build the file Uri.
					viewHolder.imageView.setTag(share.getFilePath());
					// A mini thumbnail is requested. When none can be made, the play icon stays
					// hidden.
					Bitmap bitmap = ThumbnailUtils
							.createVideoThumbnail(share.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
					if (bitmap != null) {
						viewHolder.imageView.setBackgroundDrawable(null);
						viewHolder.imageView.setImageBitmap(bitmap);
						// 图片宽高匹配
						Util.matchImageView(
								viewHolder.imageView,
								bitmap,
								context
										.getResources()
										.getDimensionPixelSize(R.dimen.share_video_size));
						Util.matchImageView(
								viewHolder.videoIcon,
								bitmap,
								context
										.getResources()
										.getDimensionPixelSize(R.dimen.share_video_size));
						viewHolder.videoIcon.setVisibility(View.VISIBLE);
					}

					// Playback is left to any installed video app through ACTION_VIEW with a file
					// Uri and a video MIME type.
					viewHolder.imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							File videoFile = new File((String) v.getTag());
							Uri data = Uri.fromFile(videoFile);
							LogUtil.i(TAG, "getView_VIDEO", "Uri data = " + data);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(data, "video/*");
							context.startActivity(intent);
						}
					});

					convertView.setTag(viewHolder);
				} else {
					LogUtil.e(TAG, "getView:share.getType() == IShare.TYPE_IMAGE",
							"null == convertView");
				}
				break;
			case IShare.TYPE_LEAVEWORDS: // 语音留言
				convertView = mInflater
						.inflate(R.layout.share_item_leavewords, null);
				if (null != convertView) {
					viewHolder = new ViewHolder();

					viewHolder.layout = (RelativeLayout) convertView
							.findViewById(R.id.share_item_content);
					viewHolder.sendTimeText = (TextView) convertView
							.findViewById(R.id.share_item_leavewords_sendtime);
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.share_item_leavewords_voice);
					viewHolder.isReadImageView = (ImageView) convertView
							.findViewById(R.id.share_item_leavewords_isread);
					viewHolder.audioTmie = (TextView) convertView
							.findViewById(R.id.share_item_leavewords_audiotime);

					// A duration of 0 means not yet measured. The shared player prepares the file
					// only when nothing is playing, and the result is cached on the share so later
					// binds skip this. The reset in finally returns the player to idle for play().
					if (share.getDuration() == 0) {
						if (null != soundMediaPlayer
								&& !soundMediaPlayer.isPlaying()) {
							try {
								soundMediaPlayer.reset();
								soundMediaPlayer.setDataSource(share.getFilePath());
								soundMediaPlayer.prepare();
								int duration = soundMediaPlayer.getDuration();
								LogUtil.i(TAG, "getView", "duration = " + duration);
								share.setDuration(duration);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (null != soundMediaPlayer) {
									soundMediaPlayer.reset();
								}
							}
						}
					}
					// Rounds up to whole seconds. For example, 61500 ms gives 61 + 1 = 62 s, so
					// minute = 1 and second = 2, and the text reads 1′2″. Under one minute only
					// the seconds appear. If the duration is still 0, the layout's default text
					// stays.
					if (0 != share.getDuration()) {
						int second = share.getDuration() / 1000 + ((share
								.getDuration() % 1000) > 0 ? 1 : 0);
						int minute = second / 60;
						second = second % 60;
						viewHolder.audioTmie.setText((minute <= 0 ? "" : minute
								+ "\u2032")
								+ second + "\u2033");
					}

					// Unread messages (isRead below 1) show the marker; it is hidden again in the
					// click handler.
					if (share.getIsRead() < 1) {
						viewHolder.isReadImageView.setVisibility(View.VISIBLE);
					}
					AnimationDrawable animationDrawable = new AnimationDrawable();
					for (int id : voiceIconLeftIds) {
						animationDrawable.addFrame(context.getResources()
								.getDrawable(id), 300);
					}
					animationDrawable.setOneShot(false);// 循环播放
					// The tag map carries everything the shared click listener and stopMediaPlayer
					// need: the animation, the share, the unread marker and the type used to
					// choose the idle icon.
					Map<String, Object> tag = new HashMap<String, Object>();
					tag.put("animationDrawable", animationDrawable);
					tag.put("share", share);
					tag.put("isReadImageView", viewHolder.isReadImageView);
					tag.put("type", IShare.TYPE_LEAVEWORDS);
					viewHolder.imageView.setTag(tag);
					viewHolder.imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							@SuppressWarnings("unchecked")
							Map<String, Object> tag = (Map<String, Object>) v
									.getTag();
							// Toggle logic. A tap on the playing icon pauses it and stops its
							// animation. A tap on another icon stops the current one and plays the
							// new one. When nothing is playing, the tapped clip starts.
							if (soundMediaPlayer.isPlaying()) {
								soundMediaPlayer.pause();
								if (v.equals(currentPlayingAudioImageView)) {
									AnimationDrawable animationDrawable = (AnimationDrawable) tag
											.get("animationDrawable");
									animationDrawable.stop();
									v.setBackgroundResource(R.drawable.voice_icon_left3);

								} else if (null != currentPlayingAudioImageView) {
									// The playing view gets its own idle icon and its animation
									// stopped.
									stopMediaPlayer();
									play(v, tag);
								}
							} else {
								play(v, tag);
							}

							/**
							 * 播放后，更新isRead
							 */
							final IShare share = (IShare) tag.get("share");
							final ImageView isReadImageView = (ImageView) tag
									.get("isReadImageView");
							if (share.getIsRead() < 1) {
								LogUtil.i(TAG, "onCompletion", "更新数据库的是否已读");
								PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
										.getInstance(context);
								boolean isSuccess = putyFileDAOImpl.updateIsRead(
										share.getNetPath(), share.getElderId(), 1);
								if (isSuccess) {
									share.setIsRead(1);
								}
								isReadImageView.setVisibility(View.INVISIBLE);
								Bundle bundle = new Bundle();
								// The read receipt is keyed by message id when present, else by
								// net path. With neither, no task is queued.
								if (StringUtils.isTrimedEmpty(share.getMsgId())) {
									if (StringUtils.isTrimedEmpty(share
											.getNetPath())) {
										return;
									}
									bundle.putString("netPath", share.getNetPath());
								} else {
									bundle.putString(ConstantValues.KEY_MSGID,
											share.getMsgId());
								}
								Message task = Message.obtain();
								task.what = MainService.TASK_TYPE_MSG_READ;
								task.obj = bundle;
								task.arg1 = 5;
								MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
							}
						}

						// Records this view as current before checking the file, so
						// stopMediaPlayer can still reset its icon later. A missing file shows
						// different text depending on whether external storage is mounted.
						private void play(final View v, Map<String, Object> tag) {
							currentPlayingAudioImageView = v;
							IShare share = (IShare) tag.get("share");
							File audioFile = new File(share.getFilePath());
							if (audioFile.exists()) {
								AnimationDrawable animationDrawable = (AnimationDrawable) tag
										.get("animationDrawable");
								v.setBackgroundDrawable(animationDrawable);
								animationDrawable.start();
								try {
									// reset is required before setDataSource because the player
									// may still hold a previous source. prepare runs synchronously
									// on this thread.
									soundMediaPlayer.reset();
									Uri uri = Uri.fromFile(audioFile);
									soundMediaPlayer.setDataSource(context, uri);
									soundMediaPlayer.prepare();
									soundMediaPlayer.start();
									final AnimationDrawable finalAnimationDrawable = animationDrawable;
									// A new completion listener replaces the previous one on each
									// play, so only this clip's animation is stopped when it
									// finishes.
									soundMediaPlayer
											.setOnCompletionListener(new OnCompletionListener() {

												@Override
												public void onCompletion(
														MediaPlayer mp) {
													finalAnimationDrawable.stop();
													v.setBackgroundResource(R.drawable.voice_icon_left3);
												}
											});
								} catch (Exception e) {
									e.printStackTrace();
									animationDrawable.stop();
									v.setBackgroundResource(R.drawable.voice_icon_left3);
									Toast.makeText(context, "抱歉，该音频文件无法播放",
											Toast.LENGTH_LONG).show();
								}
							} else {
								if (!Environment.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED)) {
									Toast.makeText(context, "存储卡已拔出，不能播放音频文件",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, "抱歉，该音频文件不存在",
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});
					convertView.setTag(viewHolder);
				} else {
					LogUtil.e(TAG, "getView:share.getType() == IShare.TYPE_IMAGE",
							"null == convertView");
				}
				break;
			case IShare.TYPE_AUDIO: // 语音
				convertView = mInflater.inflate(R.layout.share_item_audio, null);
				if (null != convertView) {
					viewHolder = new ViewHolder();

					viewHolder.layout = (RelativeLayout) convertView
							.findViewById(R.id.share_item_content);
					viewHolder.text = (TextView) convertView
							.findViewById(R.id.share_item_audio_textview);
					viewHolder.text.setText(share.getDescri());
					viewHolder.text
							.setVisibility(viewHolder.text.getText().toString()
									.trim().equals("") ? View.GONE : View.VISIBLE);
					viewHolder.progressBar = (TextProgressBar) convertView
							.findViewById(R.id.share_item_audio_progress_bar);
					viewHolder.sendTimeText = (TextView) convertView
							.findViewById(R.id.share_item_audio_sendtime);
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.share_item_audio_voice);
					viewHolder.audioTmie = (TextView) convertView
							.findViewById(R.id.share_item_audio_time);

					// Unlike voice messages, the duration is re-measured on every bind and not
					// cached. If any clip is playing, the time text is left empty for this bind.
					if (null != soundMediaPlayer && !soundMediaPlayer.isPlaying()) {
						try {
							soundMediaPlayer.reset();
							soundMediaPlayer.setDataSource(share.getFilePath());
							soundMediaPlayer.prepare();
							int duration = soundMediaPlayer.getDuration();
							int second = duration / 1000 + ((duration % 1000) > 0 ? 1
									: 0);
							int minute = second / 60;
							second = second % 60;
							viewHolder.audioTmie.setText((minute <= 0 ? "" : minute
									+ "\u2032")
									+ second + "\u2033");
							LogUtil.i(TAG, "getView", "duration = " + duration);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (null != soundMediaPlayer) {
								soundMediaPlayer.reset();
							}
						}
					}
					AnimationDrawable animationDrawable = new AnimationDrawable();
					for (int id : voiceIconRightIds) {
						animationDrawable.addFrame(context.getResources()
								.getDrawable(id), 300);
					}
					animationDrawable.setOneShot(false);// 循环播放
					Map<String, Object> tag = new HashMap<String, Object>();
					tag.put("animationDrawable", animationDrawable);
					// This tag stores the path directly rather than the share, and has no unread
					// marker.
					tag.put("voicePath", share.getFilePath());
					tag.put("type", IShare.TYPE_AUDIO);
					viewHolder.imageView.setTag(tag);
					viewHolder.imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							@SuppressWarnings("unchecked")
							Map<String, Object> tag = (Map<String, Object>) v
									.getTag();
							// Same toggle as for voice messages; audio shares never change read
							// state.
							if (soundMediaPlayer.isPlaying()) {
								soundMediaPlayer.pause();
								if (v.equals(currentPlayingAudioImageView)) {
									AnimationDrawable animationDrawable = (AnimationDrawable) tag
											.get("animationDrawable");
									animationDrawable.stop();
									v.setBackgroundResource(R.drawable.voice_icon_right3);

								} else if (null != currentPlayingAudioImageView) {
									// The playing view gets its own idle icon and its animation
									// stopped.
									stopMediaPlayer();
									play(v, tag);
								}
							} else {
								play(v, tag);
							}
						}

						private void play(final View v, Map<String, Object> tag) {
							currentPlayingAudioImageView = v;
							File audioFile = new File((String) tag.get("voicePath"));
							if (audioFile.exists()) {
								AnimationDrawable animationDrawable = (AnimationDrawable) tag
										.get("animationDrawable");
								v.setBackgroundDrawable(animationDrawable);
								animationDrawable.start();
								try {
									soundMediaPlayer.reset();
									Uri uri = Uri.fromFile(audioFile);
									soundMediaPlayer.setDataSource(context, uri);
									soundMediaPlayer.prepare();
									soundMediaPlayer.start();
									final AnimationDrawable finalAnimationDrawable = animationDrawable;
									soundMediaPlayer
											.setOnCompletionListener(new OnCompletionListener() {

												@Override
												public void onCompletion(
														MediaPlayer mp) {
													finalAnimationDrawable.stop();
													v.setBackgroundResource(R.drawable.voice_icon_right3);
												}
											});
								} catch (Exception e) {
									e.printStackTrace();
									animationDrawable.stop();
									v.setBackgroundResource(R.drawable.voice_icon_right3);
									Toast.makeText(context, "抱歉，该音频文件无法播放",
											Toast.LENGTH_LONG).show();
								}
							} else {
								if (!Environment.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED)) {
									Toast.makeText(context, "存储卡已拔出，不能播放音频文件",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, "抱歉，该音频文件不存在",
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});

					convertView.setTag(viewHolder);
				} else {
					LogUtil.e(TAG, "getView:share.getType() == IShare.TYPE_IMAGE",
							"null == convertView");
				}
				break;
			default:
				LogUtil.e(TAG, "getView", "share.getType() == default");
				break;
			}
		}

		// Reads the holder from convertView, which covers both a freshly inflated row and a row
		// kept while the popup is showing.
		viewHolder = (ViewHolder) convertView.getTag();
		if (null != viewHolder) {
			// Text rows have no imageView, so only the layout gets the listeners.
			if (viewHolder.imageView != null) {
				// The share stored under tag_first is what onLongClick reads to know which item
				// was pressed.
				viewHolder.imageView.setTag(R.id.tag_first, share);
				viewHolder.imageView.setOnLongClickListener(this);
				viewHolder.imageView.setOnTouchListener(this);
			}
			viewHolder.layout.setTag(R.id.tag_first, share);
			viewHolder.layout.setOnLongClickListener(this);
			viewHolder.layout.setOnTouchListener(this);
			// A share still being sent loses its long-press and touch listeners, so the popup
			// cannot open on it. Its progress bar stays hidden until the progress leaves
			// INIT_PROGRESS.
			if (share.getStatus() == PutyFile.STATUS_INIT) { // 发送中
				if (viewHolder.imageView != null) {
					viewHolder.imageView.setOnLongClickListener(null);
					viewHolder.imageView.setOnTouchListener(null);
				}
				viewHolder.layout.setOnLongClickListener(null);
				viewHolder.layout.setOnTouchListener(null);
				viewHolder.sendTimeText.setTextColor(Color.BLACK);
				viewHolder.sendTimeText.setText(StringUtils.friendlyTimeMilli(
						false, share.getSendTime()));
				if (share.getProgress() == IShare.INIT_PROGRESS) {
					viewHolder.progressBar.setVisibility(View.GONE);
				} else {
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}

			} else if (share.getStatus() == PutyFile.STATUS_SEND_SUCCESS) { // 已发送
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.sendTimeText.setVisibility(View.VISIBLE);
				viewHolder.sendTimeText.setTextColor(Color.BLACK);
				viewHolder.sendTimeText.setText(StringUtils.friendlyTimeMilli(
						false, share.getSendTime()));
			} else if (share.getStatus() == PutyFile.STATUS_SEND_FAIL) { // 发送失败
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.sendTimeText.setVisibility(View.VISIBLE);
				viewHolder.sendTimeText.setTextColor(Color.RED);
				viewHolder.sendTimeText.setText("发送失败");
			} else if (share.getStatus() == PutyFile.STATUS_DOWNLOAD_SUCCESS) {
				viewHolder.sendTimeText.setTextColor(Color.BLACK);
				viewHolder.sendTimeText.setText(StringUtils.friendlyTimeMilli(
						false, share.getSendTime()));
			}

			// Voice-message rows never assign progressBar, so this null check matters for them.
			if (null != viewHolder.progressBar) {
				viewHolder.progressBar.setProgress(share.getProgress());
			}
		} else {
			LogUtil.e(TAG, "getView", "null == viewHolder");
		}

		return convertView;
	}

	/**
	 * Resets the player only if it is playing, then stops the current icon's animation and
	 * restores its idle icon, chosen by the type stored in its tag map.
	 * currentPlayingAudioImageView is left set.
	 */
	public void stopMediaPlayer() {
		if (null != soundMediaPlayer && soundMediaPlayer.isPlaying()) {
			soundMediaPlayer.reset();
		}

		if (null != currentPlayingAudioImageView) {
			@SuppressWarnings("unchecked")
			Map<String, Object> tagTmp = (Map<String, Object>) currentPlayingAudioImageView
					.getTag();
			AnimationDrawable animationDrawableTmp = (AnimationDrawable) tagTmp
					.get("animationDrawable");
			animationDrawableTmp.stop();
			if (((Integer) tagTmp.get("type")).intValue() == IShare.TYPE_AUDIO) {
				currentPlayingAudioImageView
						.setBackgroundResource(R.drawable.voice_icon_right3);
			} else {
				currentPlayingAudioImageView
						.setBackgroundResource(R.drawable.voice_icon_left3);
			}
		}
	}

	/**
	 * Handles the two popup buttons. The share field is the item captured by the most recent
	 * onLongClick.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_retry :
				pw_long_click.dismiss();
				// Marks the share as sending with progress 0 and redraws, so the row shows the
				// sending state before retry queues the send again.
				share.setStatus(PutyFile.STATUS_INIT);
				share.setProgress(IShare.INIT_PROGRESS);
				share.setProgress(0);
				this.notifyDataSetChanged();
				retry();
				break;
			case R.id.btn_delete :
				pw_long_click.dismiss();
				// Cleared each time so a previous dialog's checkbox choice does not carry over.
				isDeleteNetFile = false;
				new AlertDialog.Builder(context)
						.setTitle(R.string.alert_delete_file)
						.setMultiChoiceItems(R.array.alert_delete_net_file, null,
								new OnMultiChoiceClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										isDeleteNetFile = isChecked;
									}
								})
						.setPositiveButton(R.string.app_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// On OK: deletes the database rows for this net path and
										// any local image and file, removes the item from the list
										// and redraws. Then, if the checkbox was ticked, the cloud
										// copy is deleted as well.
										PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
												.getInstance(context);
										putyFileDAOImpl
												.deletePutyFiles(share
														.getNetPath());
										if (null != share.getImagePath()) {
											FileUtils.deleteFile(share
													.getImagePath());
										}
										if (null != share.getFilePath()) {
											FileUtils.deleteFile(share
													.getFilePath());
										}
										shares.remove(share);
										notifyDataSetChanged();

										if (isDeleteNetFile) {
											deleteShareFromCloudDisk();
										}
									}
								}).setNegativeButton(R.string.app_cancel, null).show().setCanceledOnTouchOutside(false);

				break;
		}
	}

	/**
	 * Only records coordinates. Returning false leaves the event unconsumed, so long-click
	 * detection still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		rawX = (int) event.getRawX();
		x = (int) event.getX();
		y = (int) event.getY();
		return false;
	}

	@Override
	public boolean onLongClick(final View v) {
		if (null != v.getParent()) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		// distance is the view's left edge in screen pixels. If a popup centred on the finger
		// would pass the screen's right edge, the touch point is moved left. Example: screen 720,
		// pwWidth 195, rawX 700, x 600 gives distance 100. Since 700 + 97 > 720, rawX becomes 623
		// and x becomes 523, so xOffset = 426.
		int distance = rawX - x;
		if (rawX + pwWidth / 2 > wm.getDefaultDisplay().getWidth()) {
			rawX = wm.getDefaultDisplay().getWidth() - pwWidth / 2;
			x = rawX - distance;
		}
		int xOffset = x - pwWidth / 2;
		// showAsDropDown measures from the anchor's bottom. Subtracting the view height brings the
		// point up to the touch y, and subtracting pwHeight places the popup just above the
		// finger.
		int yOffset = y - v.getHeight() - pwHeight;
		share = (IShare) v.getTag(R.id.tag_first);
		((LinearLayout) (btn_retry.getParent()))
				.setVisibility(share.getStatus() == PutyFile.STATUS_SEND_FAIL ? View.VISIBLE
						: View.GONE);
		pw_long_click.showAsDropDown(v, xOffset, yOffset);
		
		// The long press is consumed, so lifting the finger does not also click the item.
		return true;
	}

	/**
	 * 删除网盘端的文件，并提交删除记录的任务
	 */
	private void deleteShareFromCloudDisk() {
		// Sends a delete request with the elder's access token and the share's net path. A
		// response with a non-zero err_code shows a toast; failure and cancel callbacks do
		// nothing.
		HttpTaskHelperImpl httpTaskHelperImpl = new HttpTaskHelperImpl(context);
		httpTaskHelperImpl.setTaskType(1);
		FileHttpRequest fileHttpRequest = new FileHttpRequest();
		fileHttpRequest.setMethod("delete");
		fileHttpRequest.setAccess_token(elder.getAccessToken());
		fileHttpRequest.setPath(share.getNetPath());
		AsyncTaskHandler deleteFileHandler = new AsyncTaskHandler(context,
				new AsyncTaskCallback() {

					@Override
					public void OnTaskFailed() {

					}

					@Override
					public void OnTaskComplete(Object result) {
						String httpResult = String.valueOf(result);
						BaseHttpResponse baseHttpResponse = gson.fromJson(
								httpResult, BaseHttpResponse.class);
						if (baseHttpResponse.getErr_code() != 0) {
							Toast.makeText(context,
									R.string.toast_delete_net_file_failed,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void OnTaskCancle() {

					}

					@Override
					public void OnTaskBegin() {

					}
				}, httpTaskHelperImpl);
		deleteFileHandler.execute(fileHttpRequest);

		// The delete-record task is queued straight away without waiting for the HTTP result. It
		// is keyed by message id, else net path, plus the share type; with neither key, nothing is
		// queued.
		Bundle bundle = new Bundle();
		if (StringUtils.isTrimedEmpty(share.getMsgId())) {
			if (StringUtils.isTrimedEmpty(share.getNetPath())) {
				return;
			}
			bundle.putString("netPath", share.getNetPath());
		} else {
			bundle.putString(ConstantValues.KEY_MSGID, share.getMsgId());
		}
		bundle.putInt("type", share.getType());
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD,
				TaskManager.makeTask(MainService.TASK_TYPE_MSG_DELETE, bundle, 5));
	}

	/**
	 * 重试发送
	 */
	private void retry() {
		// Looks up the stored rows by net path and resends the first one through a queued
		// MainService task. If no row is found, nothing is queued and the row keeps the sending
		// state set in onClick.
		PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl
				.getInstance(context);
		List<PutyFile> putyFiles = putyFileDAOImpl.getPutyFiles(share
				.getNetPath());
		if (null != putyFiles && putyFiles.size() > 0) {
			PutyFile putyFile = putyFiles.get(0);
			Bundle bundle = new Bundle();
			bundle.putSerializable("PutyFile", putyFile);
			bundle.putSerializable("elder", elder);
			// Only media shares add the description upload path and the display name; text shares
			// send just the PutyFile, the elder and elderIndex.
			if (share.getImagePath() != null || share.getFilePath() != null) {
				// A null description path becomes an empty string, so the File has an empty name
				// rather than failing on null.
				File file = new File(share.getDescriPath() == null ? "" : share.getDescriPath());
				String descriFilePathNet = FilePathUtils
						.getImageDescriPathNet(elder.getId(), AppContext
								.getId(), file.getName());
				bundle.putString("descriFilePathNet", descriFilePathNet);

				// The display name is taken from the image path when present, otherwise from the
				// file path.
				File imageFile = new File((share.getImagePath() != null
						? share.getImagePath()
						: share.getFilePath()));
				String displayName = imageFile.getName();
				bundle.putString("displayName", displayName);
			}
			bundle.putInt("elderIndex", -1);
			Message msg = Message.obtain();
			msg.what = MainService.TASK_TYPE_MSG_STATISTICS;
			msg.obj = bundle;
			msg.arg1 = 5;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, msg);
		}
	}

	/**
	 * Fields filled depend on the row type. Text rows lack imageView. Voice-message rows lack text
	 * and progressBar but have isReadImageView. videoIcon is set only for video rows.
	 */
	private class ViewHolder {
		public TextProgressBar progressBar;
		public ImageView imageView;
		public TextView text;
		public RelativeLayout layout;
		public TextView sendTimeText;
		public ImageView isReadImageView;
		public TextView audioTmie;
		public ImageView videoIcon;
	}
}
