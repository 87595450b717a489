/*
 * Shows the juniors linked to one elder in a grid, lets the user open a junior's detail screen,
 * remove a junior and share invitation texts, and reports any change back to the caller when the
 * screen closes. The starting list arrives as Gson JSON in the launching intent. Later server
 * replies arrive through refresh, which rebuilds the list from the network reply or, on a network
 * error, from the copy cached in preferences. Every change to juniors is followed by building a
 * new JuniorsGridAdapter. A background task then fetches face pictures that are missing or out of
 * date and redraws the grid.
 */
package com.belretro.yjxchuan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.adapter.JuniorListPopupwindowAdapter;
import com.belretro.yjxchuan.adapter.JuniorsGridAdapter;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.Junior;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;
import com.belretro.yjxchuan.utils.BelreTroError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示父母的所有子女的列表
 * 
 */
public class JuniorListActivity extends BaseListViewActivity {
	protected static final String TAG = "JuniorListActivity";
	/**
	 * Request code used by toJuniorDetail; onActivityResult matches on it to merge the edited
	 * junior back in.
	 */
	private static final int JUNIOR_CHANGE = 1;
	
	private ArrayList<Junior> juniors = new ArrayList<Junior>();//父母的所有子女的集合
	/**
	 * Display names in list order. When the list-building methods find the signed-in user, that
	 * user's name is inserted at index 0, so the other juniors sit one slot later than in juniors.
	 */
	private ArrayList<String> juniorCalls = new ArrayList<String>();
	private GridView gv_junior;
	private JuniorsGridAdapter adapter;
	/**
	 * Holds the entry confirmed for removal until the server's reply reaches
	 * removeJunior(JSONObject).
	 */
	private Junior removeJunior = null;
	
	private ImageButton gobackBtn;
	private ImageButton moreBtn;
	private Elder elder;
	private ProgressBar progressBar;//下载数据中提示
	private Gson gson = new Gson();
	private String juniorsJson;
	/**
	 * The signed-in user's own entry, which the list-building methods keep here instead of adding
	 * it to juniors.
	 */
	private Junior junior;
	
	private PopupWindow popupWindow = null;
	/**
	 * Set on any return from the detail screen and on a successful removal; goBack only sets a
	 * result when it is true.
	 */
	private boolean isJuniorsChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junior_list);
		initView();
		initData();
	}
	
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		gv_junior = (GridView)findViewById(R.id.gv_junior);
		// Any touch-down on the grid restores the normal tile state before the grid handles the
		// touch.
		gv_junior.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_DOWN:
					resetAdapterUI();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
					break;

				default:
					break;
				}
				// Returning false leaves the event to the GridView, so item clicks and scrolling
				// still work.
				return false;
			}
		});
		
		gobackBtn = (ImageButton)findViewById(R.id.activity_junior_list_goback);
		gobackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JuniorListActivity.this.goBack();
			}
		});
		
		moreBtn = (ImageButton)findViewById(R.id.activity_junior_list_invite);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-applied on every click so the popup always sizes to its list content.
				popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}else {
					// Opens below the button, 4 pixels lower. The focus change only takes effect
					// after update(), and it lets the popup take key events while it is open.
					popupWindow.showAsDropDown(moreBtn,0, 4);
					popupWindow.setFocusable(true);
					popupWindow.update();
				}
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.activity_junior_list_progressBar);
		
		// The popup is built once, so the listeners and adapter below are created a single time
		// per activity instance.
		if (popupWindow==null) {
			String[] itemStrs = getResources().getStringArray(R.array.junior_list_more_array);
			View contentView = LayoutInflater.from(this).inflate(R.layout.junior_list_popupwindow_contentview, null);
			JuniorListPopupwindowAdapter adapter = new JuniorListPopupwindowAdapter(this, itemStrs);
			ListView listView = (ListView)contentView.findViewById(R.id.junior_list_popupwindow_contentview_listview);
			listView.setAdapter(adapter);
			listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					//判断SD卡是否插入
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(JuniorListActivity.this, "储存卡已拔出，从本地获取文件功能暂时不可用", Toast.LENGTH_LONG).show();
					}else {
						// A configured template whose placeholders don't match the arguments makes
						// String.format throw; that lands in the catch and shows the
						// server-configuration toast instead of crashing.
						try {
							Intent sendIntent = null;
							switch (position) {
							case 0:
								//邀请父母
								sendIntent = new Intent(Intent.ACTION_SEND);
								SharedPreferences preferences = AppConfig.getPreferences(getApplicationContext());
								String text = preferences.getString("notificationToElderText", null);
								if (StringUtils.isTrimedEmpty(text)) {
									// Built-in template with two %s slots, filled with the
									// nickname and then the download link; server-supplied text in
									// preferences takes its place when it is non-blank.
									text = "我是%s，推荐您在平板电脑上安装云家信·阅，就可以收到我和其他亲友发来的照片啦。\n下载地址：%s \n随后发给您登录用的二维码。";
								}
								String url = preferences.getString("notificationToElderUrl", null);
								if (StringUtils.isTrimedEmpty(url)) {
									url = "http://www.app.example/puty/padDownload";
								}
								String notification = String.format(text,AppContext.getNickname(),url);
								sendIntent.putExtra(Intent.EXTRA_TEXT,notification);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent, getResources().getStringArray(R.array.junior_list_more_array)[0]));
								
								break;

							case 1:
								//邀请子女
								sendIntent = new Intent(Intent.ACTION_SEND);
								preferences = AppConfig.getPreferences(getApplicationContext());
								text = preferences.getString("notificationToYoungerText", null);
								if (StringUtils.isTrimedEmpty(text)) {
									// Built-in template with three %s slots, filled with the
									// nickname, the elder's account number and the download link.
									text = "我是%s，正在使用云家信，邀请你加入我们的家信圈“%s”，一起关爱长辈。\n下载地址：%s";
								}
								url = preferences.getString("notificationToYoungerUrl", null);
								if (StringUtils.isTrimedEmpty(url)) {
									url = "http://www.app.example/puty/mobileDownload";
								}
								notification = String.format(text,AppContext.getNickname(),elder.getAccountNumber(),url);
								sendIntent.putExtra(Intent.EXTRA_TEXT,notification);
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent, getResources().getStringArray(R.array.junior_list_more_array)[1]));
								
								break;

							default:
								break;
							}
							dismissPopupWindow();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(JuniorListActivity.this, "服务器配置出错，请联系客服", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			popupWindow = new PopupWindow(contentView);
			// PopupWindow needs a background drawable before touches outside it and the back key
			// will close it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// Touches that the list does not consume reach the content view and close the popup;
			// returning true stops them from going further.
			popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dismissPopupWindow();
					return true;
				}
			});
		}
	}
	
	private void goBack(){
		// Restores the tiles before leaving so a removal mode is not left showing.
		resetAdapterUI();
		if (isJuniorsChange) {
			Intent data = new Intent();
			data.putStringArrayListExtra("juniorCalls", juniorCalls);
			// The caller receives the current list as Gson JSON, the same format that initData
			// reads, along with the name list.
			data.putExtra("juniorsJson", gson.toJson(juniors));
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	private void resetAdapterUI(){
		// The last entry's showSelf flag marks the normal state. When it is off, the last two
		// entries are switched back on and every remove button is hidden. The adapter is notified
		// only when something actually changed.
		if (!adapter.getList().get(adapter.getList().size()-1).isShowSelf()) {
			adapter.getList().get(adapter.getList().size()-1).setShowSelf(true);
			adapter.getList().get(adapter.getList().size()-2).setShowSelf(true);
			for (Junior junior : adapter.getList()) {
				junior.setShowRemoveBtn(false);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 进入子女详情界面
	 */
	public void toJuniorDetail(Junior junior){
		Intent intent = new Intent(this,JuniorActivity.class);
		intent.putExtra("junior", junior);
		intent.putStringArrayListExtra("juniorCalls",juniorCalls);
		intent.putExtra("elder", elder);
		// The result comes back through onActivityResult with JUNIOR_CHANGE.
		startActivityForResult(intent,JUNIOR_CHANGE);
	}
	/**
	 * 邀请子女
	 */
	public void inviteJunior(){
		//判断SD卡是否插入
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "储存卡已拔出，从本地获取文件功能暂时不可用", Toast.LENGTH_LONG).show();
		}else {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				SharedPreferences preferences = AppConfig.getPreferences(getApplicationContext());
				String text = preferences.getString("notificationToYoungerText", null);
				if (StringUtils.isTrimedEmpty(text)) {
					text = "我是%s，正在使用云家信，邀请你加入我们的家信圈“%s”，一起关爱长辈。\n下载地址：%s";
				}
				String url = preferences.getString("notificationToYoungerUrl", null);
				if (StringUtils.isTrimedEmpty(url)) {
					url = "http://www.app.example/puty/mobileDownload";
				}
				// Uses the same template, placeholders and fallbacks as the popup's second item,
				// so a change to one should be matched in the other.
				String notification = String.format(text,AppContext.getNickname(),elder.getAccountNumber(),url);
				sendIntent.putExtra(Intent.EXTRA_TEXT,notification);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getStringArray(R.array.junior_list_more_array)[1]));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "服务器配置出错，请联系客服", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes through goBack so the result is set, and returning true stops the default
			// finish.
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean dismissPopupWindow(){
		if (popupWindow!=null&&popupWindow.isShowing()) {
			popupWindow.dismiss();
			// Reverses the setFocusable(true) call made when the popup was shown. The return value
			// tells callers whether a popup was open.
			popupWindow.setFocusable(false);
			return true;
		}
		return false;
	}
	/**
	 * 初始化界面所需的数据
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent == null) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			elder = (Elder) intent.getSerializableExtra("elder");
			juniorsJson = getIntent().getStringExtra("juniorsJson");
			// Gson turns the JSON array into a list of Junior; a missing extra gives null, in
			// which case no adapter is attached.
			juniors = gson.fromJson(juniorsJson, new TypeToken<List<Junior>>() {}.getType());
			juniorCalls = getIntent().getStringArrayListExtra("juniorCalls");
			junior = (Junior) getIntent().getSerializableExtra("junior");
			if (juniors != null) {
				adapter = new JuniorsGridAdapter(this, juniors,elder);
				gv_junior.setAdapter(adapter);
			}
			progressBar.setVisibility(View.INVISIBLE);
			//开始下载小头像
			new GetJuniorFaceTask().execute();
		}
	}

	/**
	 * 从父母的子女列表中去除子女
	 * @param position
	 */
	public void removeJunior(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_notice);
		builder.setMessage(R.string.activity_junior_list_ensure_remove_junior);
		builder.setPositiveButton(R.string.app_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is sent until the user confirms. The request carries the elder id and
				// the chosen junior's id and is queued on MainService, and the reply arrives later
				// through refresh.
				Bundle bundle = new Bundle();
				bundle.putString("elderId", elder.getId());
				bundle.putString("userId", adapter.getList().get(position).getId());
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_REMOVE_JUNIOR;//所发的任务的标识
				task.obj = bundle;
				task.arg1 = 5;//任务的优先级
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				progressBar.setVisibility(View.VISIBLE);
				// Remembered by reference so the reply handler can remove this exact object from
				// juniors.
				removeJunior = adapter.getList().get(position);
			}
		});
		builder.setNegativeButton(R.string.app_cancel,new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtil.i(TAG, "onPostExecute", "取消");
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 下载版本有更新或本地不存在的子女头像
	 */
	private class GetJuniorFaceTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			//遍历得到所有子女并得到他们的版本号
			// Loops over a copy, so a junior removed on the main thread does not break the loop.
			for (final Junior junior : new ArrayList<Junior>(juniors)) {
				try {
					String keyStr = "faceVersion" + elder.getId() + junior.getId(); 
					int preferenceFaceVersion = AppConfig.getPreferences(getApplicationContext()).getInt(keyStr,0);
					String target = junior.getFacePictruePath();
					String source = FilePathUtils.getJuniorFacePathNet(elder.getId(),junior.getId());
					// The storage client is built from the elder's platform and access token;
					// source is the remote path and target is the local face file path.
					IPcsApi api = PcsApiFactory.getPcsApi(elder.getPlatform(), elder.getAccessToken());
					Map<String,Object> maps = new HashMap<String, Object>();
					maps.put("source", source);
					maps.put("target", target);
					File file = null;
					if (preferenceFaceVersion < (junior.getFaceVersion())) {
						//重新下载
						Map<String, Object> fileMaps = api.downloadFile(maps);
						int errorCode = ((Integer)fileMaps.get("err_code")).intValue();
						if (errorCode == 0) {//下载成功
							AppConfig.getPreferences(getApplicationContext()).edit().putInt(keyStr, junior.getFaceVersion()).commit();
						}
					}else {
						file = new File(target);
						if (!file.exists()) {
							// This re-download of a missing file leaves the stored version
							// unchanged, because it already matches.
							api.downloadFile(maps);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Redraws whichever adapter is current so newly saved pictures appear.
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case JUNIOR_CHANGE:
			// Marked as changed on every return with this request code, whatever the result code.
			isJuniorsChange = true;
			LogUtil.i(TAG, "onActivityResult", "elder = "+elder+", juniors = "+juniors);
			if (juniors != null && data != null) {
				Junior junior = (Junior) data.getSerializableExtra("junior");
				if (junior != null) {
					LogUtil.i(TAG, "onActivityResult", "junior = "+junior);
					for (int i = 0; i < juniors.size(); i++) {
						Junior juniorTmp = juniors.get(i);
						if (juniorTmp.getId().equals(junior.getId())) {
							juniors.set(i, junior);
							// Uses i + 1 because slot 0 of juniorCalls holds the signed-in user's
							// name when the list-building methods placed it there.
							juniorCalls.set(i + 1, junior.getJuniorCall());
							break;
						}
					}
					adapter = new JuniorsGridAdapter(this, juniors,elder);
					gv_junior.setAdapter(adapter);
					// When the edited junior is the signed-in user, the name is also copied into
					// the matching elder in the app-wide cached list.
					if (junior.getId().equals(AppContext.getId())
							&& AppContext.getElders() != null){
						for (Elder elderTmp : AppContext.getElders()) {
							if (elder.getId().equals(elderTmp.getId())) {
								elderTmp.setJuniorCall(junior.getJuniorCall());
							}
						}
					}
				}
				
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void refresh(int type, JSONObject jsonObject) {
		// Entry point for MainService replies; the type is the task type that was queued.
		switch (type) {
		case MainService.TASK_TYPE_GET_JUNIOR_LIST:
			showJuniorList(jsonObject);
			break;
		case MainService.TASK_TYPE_QUIT_JXQ:
			quitJxq(jsonObject);
			break;
		case MainService.TASK_TYPE_REMOVE_JUNIOR:
			removeJunior(jsonObject);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 显示移除子女
	 * @param jsonObject
	 */
	private void removeJunior(JSONObject jsonObject){
		progressBar.setVisibility(View.INVISIBLE);
		// A reply without errorCode counts as success, because the default is 0.
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			juniors.remove(removeJunior);
			if (juniors != null) {
				adapter = new JuniorsGridAdapter(this, juniors,elder);
				gv_junior.setAdapter(adapter);
			}
			isJuniorsChange = true;
			Toast.makeText(this, "成功移除", Toast.LENGTH_LONG).show();
			// Removing the last junior closes the screen, and goBack passes the now empty list
			// back to the caller.
			if (juniors.size()==0) {
				goBack();
			}
			break;
			
		default:
			// Error codes other than 0 are handled by the shared defaultRefresh.
			defaultRefresh(errorCode,jsonObject);
			break;
		}
	}
	
	/**
	 * 显示家信圈内所有子女
	 * @param jsonObject 服务器返回的数据
	 */
	private void showJuniorList(JSONObject jsonObject){
		int errerCode = jsonObject.optInt("errorCode", 0);
		switch (errerCode) {
		case 0:
			showJuniorListFromNetwork(jsonObject);
			break;
		case BelreTroError.CODE_NETWORK_ERROR:
			//如果从本地获取并显示成功
			if (showJuniorListFromLocal()) {
				progressBar.setVisibility(View.INVISIBLE);
				break;
			}
			
		default:
			defaultRefresh(errerCode,jsonObject);
			progressBar.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * 从本地显示子女信息
	 * @return 
	 */
	private boolean showJuniorListFromLocal() {
		try {
			SharedPreferences sharedPreferences = LoginUserInfo.getPreferences(getApplicationContext());
			// Reads the raw reply that showJuniorListFromNetwork saved under the elder id plus
			// "_juniorList".
			String juniorsStr = sharedPreferences.getString(elder.getId() + "_juniorList" , null);
			if (!StringUtils.isTrimedEmpty(juniorsStr)){
				JSONObject jsonObjectSave = new JSONObject(juniorsStr);
				String account = jsonObjectSave.optString("account", null);
				if (!StringUtils.isTrimedEmpty(account)){
					elder.setAccountNumber(account);
				}
				JSONArray juniorJsonArray = jsonObjectSave.optJSONArray("listE");
				juniors = new ArrayList<Junior>();
				juniorCalls.clear();
				// Entries without a nickname or user id are skipped. For listE [A, Me, B], juniors
				// becomes [A, B] and juniorCalls becomes [Me, A, B].
				for (int i = 0; i < juniorJsonArray.length(); i++) {
					Junior junior = new Junior();
					JSONObject jsonObjectTmp = juniorJsonArray.getJSONObject(i);
					String ynickname = jsonObjectTmp.optString("ynickname", null);
					String juniorId = jsonObjectTmp.optString("userId", null);
					// Any isAdmin value greater than 0 means true; 0 or a missing value means
					// false.
					boolean isAdmin = jsonObjectTmp.optInt("isAdmin", 0) > 0 ? true
							: false;
					int faceVersion = jsonObjectTmp.optInt("faceVersion", 0);
					if (!StringUtils.isTrimedEmpty(ynickname)
							&& !StringUtils.isTrimedEmpty(juniorId)) {
						junior.setJuniorCall(ynickname);
						junior.setId(juniorId);
						junior.setAdmin(isAdmin);
						junior.setFacePictruePath(FilePathUtils.getJuniorFacePath(elder.getId(), juniorId));
						junior.setFaceVersion(faceVersion);
						if (!junior.getId().equals(AppContext.getId())) {
							juniors.add(junior);
							juniorCalls.add(junior.getJuniorCall());
						}else {
							this.junior = junior;
							juniorCalls.add(0, this.junior.getJuniorCall());
						}
					}
				}
				if (juniors != null) {
					adapter = new JuniorsGridAdapter(this, juniors,elder);
					gv_junior.setAdapter(adapter);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 从网络上获得子女信息并显示
	 * @param jsonObject
	 */
	private void showJuniorListFromNetwork(JSONObject jsonObject){
		//先获得父母的用户名保存到父母的实体对象中
		String account = jsonObject.optString("account", null);
		if (!StringUtils.isTrimedEmpty(account)){
			elder.setAccountNumber(account);
		}
		// Fills juniors and juniorCalls the same way as showJuniorListFromLocal, so the index
		// layout of the two lists stays the same whichever source is used.
		JSONArray juniorJsonArray = jsonObject.optJSONArray("listE");
		try {
			juniors = new ArrayList<Junior>();
			juniorCalls.clear();
			for (int i = 0; i < juniorJsonArray.length(); i++) {
				Junior junior = new Junior();
				JSONObject jsonObjectTmp = juniorJsonArray.getJSONObject(i);
				String ynickname = jsonObjectTmp.optString("ynickname", null);
				String juniorId = jsonObjectTmp.optString("userId", null);
				boolean isAdmin = jsonObjectTmp.optInt("isAdmin", 0) > 0 ? true: false;
				int faceVersion = jsonObjectTmp.optInt("faceVersion", 0);
				if (!StringUtils.isTrimedEmpty(ynickname)
						&& !StringUtils.isTrimedEmpty(juniorId)) {
					junior.setJuniorCall(ynickname);
					junior.setId(juniorId);
					junior.setAdmin(isAdmin);
					junior.setFacePictruePath(FilePathUtils.getJuniorFacePath(elder.getId(), juniorId));
					junior.setFaceVersion(faceVersion);
					if (!junior.getId().equals(AppContext.getId())) {
						juniors.add(junior);
						juniorCalls.add(junior.getJuniorCall());
					}else {
						this.junior = junior;
						juniorCalls.add(0, this.junior.getJuniorCall());
					}
					//当前登录用户：更新缓存的父母信息中的称呼和是否为管理员
					if (juniorId.equals(AppContext.getId())
							&& AppContext.getElders() != null
							&& AppContext.getElders().size() > 0) {
						Iterator<Elder> iterator = AppContext.getElders().iterator();
						while (iterator.hasNext()) {
							Elder elder = iterator.next();
							if (elder.getId().equals(this.elder.getId())) {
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
			// Here elder is the field again, since the loop variable's scope has ended.
			adapter = new JuniorsGridAdapter(this, juniors,elder);
			gv_junior.setAdapter(adapter);
			//保存子女列表，网络不可用时从本地显示
			SharedPreferences sharedPreferences = LoginUserInfo.getPreferences(getApplicationContext());
			// The raw reply is saved after the grid is updated, and it is what
			// showJuniorListFromLocal reads back on a later network error.
			sharedPreferences.edit().putString(elder.getId() + "_juniorList" , jsonObject.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when parsing failed, so face pictures are checked for whatever list is
		// current.
		new GetJuniorFaceTask().execute();
	}

	private void quitJxq(JSONObject jsonObject){
		
	}
	
}
