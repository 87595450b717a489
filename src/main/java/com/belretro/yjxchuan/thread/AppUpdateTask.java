/*
 * Checks a server for a newer app build and, when one exists, offers to download and install it.
 * doInBackground fetches the update description from the "url" in the bundle, sending platform and
 * device values, and stores the response in the inherited json field. onPostExecute compares the
 * server "version" with the installed versionCode and shows a prompt that cannot be dismissed; the
 * "isForce" flag chooses between an exit-or-download prompt and a later-or-download prompt.
 * Choosing download starts the inner DownLoadAppTask, which saves the APK to a local path with up
 * to three attempts, updates a progress dialog and then opens the system installer. Both tasks
 * share cancelUpdate, isForce and the dialog views.
 */
package com.belretro.yjxchuan.thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.BaseAppConfig;
import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.thread.SimpleNetNoDialogAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.AppManager;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

//更新
public class AppUpdateTask  extends SimpleNetNoDialogAsyncTask<Bundle, Void, Void> {
	protected static final String TAG = "AppUpdateTask";
	private AppContext mAppContext;
	/**
	 * Optional value from the caller's "version" key. It stays -1 when none was given, and
	 * onPostExecute then shows the "latest version" toast instead of saving a value to
	 * preferences.
	 */
	private int version = -1;

    // 文件缓存区大小 4K
    private static final int FILESIZE = 4 * 1024;
	/**
	 * Only the download dialog's cancel button sets this. The read loop checks it after each
	 * buffer, and the download's onPostExecute skips installing when it is true. Nothing in this
	 * class resets it.
	 */
	private boolean cancelUpdate = false;
	/**
	 * These views are created in DownLoadAppTask.onPreExecute and later used by its
	 * onProgressUpdate and onPostExecute, so they are null until a download starts.
	 */
	Dialog mDownloadDialog = null;  
    private SeekBar mSeekBar = null;  
    private TextView mTextView = null;   
    // 重试次数
    private static final int RETRY_TIME = 3;

	public AppUpdateTask(AppContext appContext, Context context) {
		super(context);
		
		this.mAppContext = appContext;
	}
	
	/**
	 * When true, the prompt offers exit instead of postponing, and the app exits once the download
	 * task finishes, whether it completed or was cancelled.
	 */
	private boolean isForce = false;

	
	@Override
	protected Void doInBackground(Bundle... params) {
		// params[0] must be a non-null bundle. A missing "url" is passed on as is.
		String appUrl = params[0].getString("url");
		
		 this.version = params[0].getInt("version", -1);
		 
		Bundle bundle = new Bundle();
		bundle.putString("appUpdateDTO.platform", "android");
		bundle.putString("appUpdateDTO.device", "phone");
		
		json = AppContext.getInstance(context).getDataFromUrl(appUrl, bundle);

		
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if (hasWishData()) {
			String value = jsonObject.optString("version", null);
			String info = jsonObject.optString("versionInfo", null); 
			String force = jsonObject.optString("isForce", null);
			// The comparison ignores case, so "True" or "TRUE" also force the update. A missing
			// key or any other value leaves isForce false.
			if(force != null && force.toLowerCase(Locale.CHINA).equals("true")){
				this.isForce = true;
			}
			
			final String url = jsonObject.optString("url", null);
			
			// A prompt needs a numeric version and a non-blank download URL. Otherwise nothing is
			// shown and no preference is written.
			if (StringUtils.isNumber(value) && !StringUtils.isTrimedEmpty(url)) {
				int newVer = Integer.valueOf(value);
				// localVer stays 0 if the package lookup throws, so any positive server version
				// then counts as newer.
				int localVer = 0;
				
				PackageInfo packageInfo;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(
							context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					localVer = Integer.valueOf(packageInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// Example: server "12" against installed versionCode 11 shows a prompt. Server
				// "12" against 12 takes the else branch.
				if (newVer > localVer) {
					if(isForce){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.app_update_notice_title);
						
						// The prompt appears only when the server sent non-blank versionInfo.
						// Blank text means no dialog at all, even for a forced update.
						if (!StringUtils.isTrimedEmpty(info)) {
							// The server text contains literal backslash-n pairs, and these are
							// turned into real line breaks.
							builder.setMessage(info.replace("\\n", "\n"));
							builder.setPositiveButton(R.string.app_exit, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LogUtil.i(TAG, "onPostExecute", "退出");
									
									//退出app
									AppManager.getInstance().AppExit(mAppContext);
									
								}
							});
							builder.setNegativeButton(R.string.app_update_notice_download, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LogUtil.i(TAG, "onPostExecute", "后台下载");
									String localPath = FilePathUtils.getApkPath();
									
									//后台进行下载
									Bundle params = new Bundle();
									params.putString("url", url);
									params.putString("localPath", localPath);
									
									new DownLoadAppTask(context).execute(params);
									
								}
							});
							Dialog dialog = builder.create();
							// The dialog cannot be cancelled, so Back cannot dismiss it; the user
							// must pick one of the two buttons.
							dialog.setCancelable(false);
							dialog.show();
						} 
						
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.app_update_notice_title);
						
						if (!StringUtils.isTrimedEmpty(info)) {
							builder.setMessage(info.replace("\\n", "\n"));
							builder.setPositiveButton(R.string.app_update_notice_nexttime, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LogUtil.i(TAG, "onPostExecute", "下次再说");
									// "Next time" records the caller's version under
									// "appUpdate_localversion", but only when the caller supplied
									// one.
									if (version >= 0) {
										Editor editor = AppConfig.getPreferences(context).edit();
										editor.putInt("appUpdate_localversion", version);
										editor.commit();
									}
									
								}
							});
							builder.setNegativeButton(R.string.app_update_notice_download, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LogUtil.i(TAG, "onPostExecute", "后台下载");
									String localPath = FilePathUtils.getApkPath();
									
									//后台进行下载
									Bundle params = new Bundle();
									params.putString("url", url);
									params.putString("localPath", localPath);
									
									new DownLoadAppTask(context).execute(params);
									
								}
							});
							Dialog dialog = builder.create();
							dialog.setCancelable(false);
							dialog.show();
						} 
					}
					
					
				} else {
					// If no update is needed, an automatic check (version given) saves that
					// version, and a manual check (version -1) only shows a toast.
					if (version >= 0) {
						LogUtil.i(TAG, "onPostExecute", "更新配置：version = " + version);
						Editor editor = AppConfig.getPreferences(context).edit();
						editor.putInt("appUpdate_localversion", version);
						editor.commit();
					} else {
						Toast.makeText(context, "您当前使用的是最新版本，谢谢对本公司产品的一贯支持！", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected void onError() {
		Toast.makeText(context, "获取软件更新信息失败！", Toast.LENGTH_SHORT).show();
	}
	
	

	@Override
	protected void onNetError() {
		
	}

	/**
	 * This inner class is non-static because it reads and writes the outer task's cancelUpdate,
	 * isForce, mAppContext and dialog fields.
	 */
	private class DownLoadAppTask extends SimpleNetNoDialogAsyncTask<Bundle, Integer, Void>{
		String urlStr = null;
		String localPath = null;
		int progress = 0;
		public DownLoadAppTask(Context context) {
			super(context);
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the UI thread before doInBackground, so mSeekBar and mTextView exist
			// before the first progress update.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.app_update_download_title);
			
			View v = LayoutInflater.from(context).inflate(R.layout.progress_view, null);
			mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
			// The maximum of 100 matches the percentage values passed to publishProgress.
			mSeekBar.setMax(100);
			mTextView = (TextView) v.findViewById(R.id.textView);
			
			builder.setView(v);
			builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only sets the flag, so the transfer stops at the next buffer
                    // check rather than at once.
                    cancelUpdate = true;
                    dialog.dismiss();
                }
            });
			mDownloadDialog = builder.create();
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.show();
		}

		@Override
		protected Void doInBackground(
				Bundle... params) {
			localPath = params[0].getString("localPath");
			// A blank path ends the task without downloading, and onPostExecute then returns
			// without installing or showing an error.
			if(StringUtils.isTrimedEmpty(localPath)){
				return null;
			}
			
			urlStr = params[0].getString("url");
			
			String mCookie = BaseHttpClient.getCookie(mAppContext);
			String mUserAgent = BaseHttpClient.getUserAgent(mAppContext);		
			
			// time counts failed attempts. The loop ends only through one of the return
			// statements.
			int time = 0;
			while (true) {
				GetMethod httpGet = null;
				FileOutputStream fos = null;
				try {
					HttpClient httpClient = BaseHttpClient.getHttpClient();
					httpGet = BaseHttpClient.getHttpGet(urlStr, mCookie, mUserAgent);
					int statusCode = httpClient.executeMethod(httpGet);
					// Any status other than 200 is thrown as an exception and so counts as a
					// failed attempt.
					if (statusCode != HttpStatus.SC_OK) {
						throw new Exception("http返回码: " + statusCode);
					}
					// Server cookies are joined as "cookie;" pairs, saved under the "cookie"
					// preference and passed to BaseHttpClient for later requests.
					Cookie[] cookies = httpClient.getState().getCookies();
					StringBuilder tmpcookies = new StringBuilder();  
				    for (Cookie c : cookies) {  
				        tmpcookies.append(c.toString()+";");  
				    }  
				    // 保存cookie  
				    if (mAppContext != null && tmpcookies.length() > 0) {  
				    	Editor editor = BaseAppConfig.getPreferences(context).edit();  
				    	editor.putString("cookie", tmpcookies.toString());    
				    	editor.commit();
				    	BaseHttpClient.setAppCookie(tmpcookies.toString());
				    }  
					
					LogUtil.i(TAG, "doInBackground", "StatusCode = " + httpGet.getStatusCode());
					
					// 读取返回的数据
				    InputStream is = httpGet.getResponseBodyAsStream();
				    long totalLength = httpGet.getResponseContentLength();
				    int count = 0;  
				    LogUtil.i(TAG, "doInBackground", "length = " + totalLength);
				    
					File newFile = new File(localPath);
					// 创建文件输出流
					fos = new FileOutputStream(newFile, false);

					// 缓存区
					byte[] buffer = new byte[FILESIZE];
					int readLength = 0;
					// The loop ends at end of stream or on cancel. After a cancel, the partial
					// file stays on disk but is not installed.
					while ((readLength = is.read(buffer)) != -1 && !cancelUpdate) {
						fos.write(buffer, 0, readLength);
						// Worked example: after 2048 of 8192 bytes, progress is (2048/8192)*100 =
						// 25.
						count += readLength;
						
						LogUtil.i(TAG, "doInBackground", "count = " + count);
						
					    //计算进度条位置
	                    progress = (int) (((float) count / totalLength) * 100);

	                    LogUtil.i(TAG, "doInBackground", "下载的百分比为: " + progress + "%");
	                    //更新进度
	                    publishProgress(progress);
					}

					fos.flush();
					fos.close();
					return null;

				} catch (Exception e) {
					// Example: the first and second failures each wait one second and retry. The
					// third deletes the partial file and returns, and onPostExecute then finds no
					// file.
					time++;
					if (time >= RETRY_TIME) {
						e.printStackTrace();
						// 下载失败：删除不完整的文件，onPostExecute 据此提示用户
						new File(localPath).delete();
						return null;
					}
					// 等待后重试
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				} finally {
					// 关闭文件，断开并释放连接
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception ce) {
						}
					}
					// The finally block runs after every attempt, including the successful return,
					// so each request's connection is aborted and released.
					if (httpGet != null) {
						httpGet.abort();
						httpGet.releaseConnection();
					}
				}
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// 设置进度条
			mSeekBar.setProgress(values[0]);
			mTextView.setText(values[0] + "%");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 下载完成消失
			mDownloadDialog.dismiss();
			// When the download was cancelled, nothing is installed, but a forced update still
			// exits below.
			if (!cancelUpdate) {
				if(StringUtils.isTrimedEmpty(localPath)){
					return;
				}
				
				File newFile = new File(localPath);
				// A missing file means all retries failed and the file was deleted, so the user
				// sees the download error toast.
				if(!newFile.exists()){
					onError();
					return;
				}
				
				// 安装下载好的Apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file URI with the package MIME type hands the APK to the system installer.
				intent.setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");
				context.startActivity(intent);
			} 
			
			//退出app
			if(isForce){
				AppManager.getInstance().AppExit(mAppContext);
			}
		}

		@Override
		protected void onNetError() {
			
		}

		@Override
		protected void onError() {
			Toast.makeText(context, "下载新版本失败！", Toast.LENGTH_SHORT).show();
		}
	}
	
}
