// Stand-in for the WeChat demo app's dialog helper, built on AlertDialog.
package net.sourceforge.simcpux.uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class MMAlert {
	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	/** A menu of items; picking one calls alertDo with its index. exit, when given, labels a closing button. */
	public static Dialog showAlert(Context context, String title, String[] items, String exit, final OnAlertSelectId alertDo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDo.onClick(which);
					}
				});
		if (exit != null) builder.setNegativeButton(exit, null);
		return builder.show();
	}

	/** A confirmation: "确定" calls ok, "取消" calls cancel (or just closes when cancel is null). */
	public static AlertDialog showAlert(Context context, CharSequence msg, String title,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", ok).setNegativeButton("取消", cancel).show();
	}

	public static AlertDialog showAlert(Context context, int msgId, int titleId,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		return showAlert(context, context.getText(msgId), context.getString(titleId), ok, cancel);
	}
}
