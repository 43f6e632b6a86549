// Stand-in for the WeChat SDK's WXMediaMessage (no registry serves that SDK).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public byte[] thumbData;

	public interface IMediaObject {
	}
}
