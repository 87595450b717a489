// Stand-in for Baidu Frontia's application class; the platform's services are not used, so start-up does nothing.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {
	public static boolean initFrontiaApplication(Context context) {
		return true;
	}
}
