// Stand-in for the WeChat SDK's BaseReq (no registry serves that SDK).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
