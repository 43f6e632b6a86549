// Stand-in for the WeChat SDK's IWXAPI (no registry serves that SDK): only the members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
