// Stand-in for the cloud-disk client factory: every platform is served by the local-folder disk in BaiduPcsApi.
package com.belretro.open.pcs;

import com.belretro.open.pcs.baidu.BaiduPcsApi;

public class PcsApiFactory {
	/** Server "platform" codes. DEFAULT is BAIDU, which the service polls with diff; 0 is also what an Elder holds when the server gave none. */
	public enum Platform {
		BAIDU(0), BIG_CLOUD_DISK(1), DEFAULT(0);

		private final int value;

		Platform(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static IPcsApi getPcsApi(int platform, String accessToken) {
		return BaiduPcsApi.getInstance(accessToken);
	}
}
