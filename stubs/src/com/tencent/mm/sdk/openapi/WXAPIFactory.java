// Stand-in for the WeChat SDK factory; the handle keeps the last request sent and reads WeChat's launch intents.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launch-intent extras as this stand-in reads them in handleIntent: EXTRA_ERR_CODE (int) + EXTRA_TRANSACTION give a
 * BaseResp to onResp; otherwise EXTRA_TYPE 4 + EXTRA_DESCRIPTION, EXTRA_EXT_INFO, EXTRA_FILE_PATH or EXTRA_FILE_DATA
 * (bytes, saved to the cache dir as WeChat saves attachments) give a ShowMessageFromWX.Req, any other type a bare
 * request of that type, to onReq. deliver() fills an intent with a sent message as the recipient's WeChat would.
 */
public class WXAPIFactory {
	public static final String EXTRA_TYPE = "wx_type", EXTRA_DESCRIPTION = "wx_description", EXTRA_EXT_INFO = "wx_ext_info",
			EXTRA_FILE_PATH = "wx_file_path", EXTRA_FILE_DATA = "wx_file_data", EXTRA_ERR_CODE = "wx_err_code",
			EXTRA_TRANSACTION = "wx_transaction";
	/** Last request given to sendReq, and what sendReq answers (false = WeChat missing). */
	public static volatile BaseReq lastReq;
	public static volatile boolean sendResult = true;

	/**
	 * appId and checkSignature are ignored in this stub, so the WeChat app's signature is never
	 * checked as the WeChat SDK does.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				// Always true here; the WeChat SDK reports whether registering with the installed
				// WeChat app succeeded.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return sendResult;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null) return false;
				if (intent.hasExtra(EXTRA_ERR_CODE)) {
					BaseResp resp = new BaseResp();
					resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
					resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
					handler.onResp(resp);
					return true;
				}
				final int type = intent.getIntExtra(EXTRA_TYPE, 0);
				if (type == 0) return false;
				if (type != 4) {
					handler.onReq(new BaseReq() {
						@Override
						public int getType() {
							return type;
						}
					});
					return true;
				}
				WXAppExtendObject obj = new WXAppExtendObject();
				obj.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
				obj.filePath = intent.getStringExtra(EXTRA_FILE_PATH);
				byte[] data = intent.getByteArrayExtra(EXTRA_FILE_DATA);
				if (obj.filePath == null && data != null) {
					File file = new File(context.getCacheDir(), "wx_" + System.nanoTime() + ".dat");
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(data);
						obj.filePath = file.getPath();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
				req.message = new WXMediaMessage();
				req.message.description = intent.getStringExtra(EXTRA_DESCRIPTION);
				req.message.mediaObject = obj;
				req.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onReq(req);
				return true;
			}
		};
	}

	/** Puts a sent message into intent as the recipient's WeChat hands it to the app (type 4). */
	public static Intent deliver(Intent intent, WXMediaMessage message) {
		intent.putExtra(EXTRA_TYPE, 4).putExtra(EXTRA_DESCRIPTION, message.description);
		if (message.mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject obj = (WXAppExtendObject) message.mediaObject;
			intent.putExtra(EXTRA_EXT_INFO, obj.extInfo).putExtra(EXTRA_FILE_DATA, obj.fileData);
		}
		return intent;
	}
}
