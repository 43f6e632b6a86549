/*
 * Renders the activity's whole window into an ARGB bitmap and sends it through the WeChat SDK as
 * an image message to a chat session, with a small JPEG thumbnail at quality 80.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;

/**
 * Shares a screenshot of an activity's window to a WeChat chat.
 */
public class SendtoWX {
	private static final int THUMB_SIZE = 150;

	public void sendScreenShot(Activity activity, IWXAPI api) {
		View view = activity.getWindow().getDecorView();
		// Clamped to at least 1 pixel, because createBitmap rejects a zero width or height, which
		// a window not yet laid out reports.
		Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(bmp);
		// The thumbnail is stretched to a 150 by 150 square whatever the screen's aspect ratio.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		msg.thumbData = out.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
