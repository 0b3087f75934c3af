package com.selmera.jushaadsdk.jar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;

import com.selmera.jushaadsdk.jar.callback.AdCallback;

import java.io.InputStream;
import java.net.URL;

public class ImageUtil {
	public static Bitmap getBitmap(String imgName) {

		Bitmap bm = null;
		InputStream fis = null;
		try {
			fis = ImageUtil.class.getClassLoader().getResourceAsStream("com/selmera/AdSDK/jar/file/" + imgName);
			bm = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception ex) {
			LogManager.printException(ex);
		}
		return bm;
	}
	
	public static Drawable getDrawable(Context context, String imgName) {
		Bitmap bm = getBitmap(imgName);
		if (bm != null) {
			Drawable d = new BitmapDrawable(context.getResources(), bm);
			return d;
		}
		return null;
	}
	
	public static Drawable getNinePatchDrawable(Context context, String imgName) {
		Bitmap bm = getBitmap(imgName);
		byte[] chunk = bm.getNinePatchChunk();
		if (NinePatch.isNinePatchChunk(chunk)) {
			NinePatchDrawable d = new NinePatchDrawable(context.getResources(), bm, chunk, new Rect(), null);
			return d;
		}
		return null;
	}
	
	public static void loadNetBitmap(final String url, final AdCallback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callback.execute(msg.obj);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					URL aURL = new URL(url);
					InputStream is = aURL.openStream();
					bm = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					LogManager.printException(e);
				}
				Message msg = handler.obtainMessage();
				msg.obj = bm;
				msg.sendToTarget();
			}
		}).start();
	}
}
