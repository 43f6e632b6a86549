// Stand-in for the WeChat SDK's WXAPIFactory (no registry serves that SDK). Its IWXAPI reaches no
// WeChat app: it keeps the app id it was registered with and the last request it was handed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi();
	}

	public static class StandInApi implements IWXAPI {
		public String appId;
		public BaseReq lastReq;

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		public boolean sendReq(BaseReq req) {
			lastReq = req;
			return true;
		}
	}
}
