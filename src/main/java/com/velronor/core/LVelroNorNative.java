/*
 * Connects one VelroNorNative ad object to native code. The private getters and setters read and
 * write the ad's fields through a weak reference, and the protected event handlers pass clicks,
 * exposures, touches and video events on to native methods. Once cleanSofrRefrence() drops the
 * strong reference, the ad can be collected; from then on getters return null or false and setters
 * do nothing. Each event is forwarded only after its setOn...Callback() has turned its flag on.
 * Each forwarded view is wrapped in a new LVView that is registered with ViewCleaner and sent with
 * a context WeakRef.
 */
package com.velronor.core;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.velronor.async.ViewCleaner;
import com.velronor.device.LogUtils;
import com.velronor.kit.WeakRef;
import com.velronor.widget.LVView;

import java.lang.ref.WeakReference;

/**
 * 原生广告桥梁类
 * 
 * 主要实现通过java向底层读写
 */
public class LVelroNorNative {
	/**
	 * Holds the same object as weakRef, strongly, so it stays reachable from here until
	 * cleanSofrRefrence() drops this. After that only the weak reference is left, and every
	 * accessor may start seeing null.
	 */
	private VelroNorNative hardRef;
	/**
	 * Set only in the constructor and never reassigned, so the private accessors call get() on it
	 * without a null check; only the referent can become null.
	 */
	private WeakReference<VelroNorNative> weakRef;
	
	/**
	 * Start false; each is switched on by its setOn...Callback() and nothing in this class
	 * switches it off again. The matching handler below ignores events while its flag is false.
	 */
	boolean bClickCallback = false;
	boolean bExposedCallback = false;
	boolean bTouchCallback = false;
	boolean bVideoPlayCallback = false;
	boolean bVideoCompleteCallback = false;
	
	/**
	 * Creates the ad object with this bridge as its owner and keeps it both weakly and strongly,
	 * then registers the bridge with ViewCleaner.
	 */
	private LVelroNorNative() {
		VelroNorNative nativeInst = new VelroNorNative(this);
		weakRef = new WeakReference<>(nativeInst);
		hardRef = nativeInst;
		ViewCleaner.getInstance().register(this);
	}
	
	public native void l_onDestroy(LVelroNorNative lnative);
	
	/**
	 * Returns null once the ad object has been collected, which can only happen after
	 * cleanSofrRefrence() has run.
	 */
	public VelroNorNative getNativeAd() {
		if (weakRef == null) {
			return null;
		}
		return weakRef.get();
	}
	
	/**********************************************
	 * 供获取的接口
	 * 
	 **********************************************/
	private String getSubTitle() {
		// Each getter reads the referent once into a local, so a collection between the check and
		// the call cannot cause a NullPointerException.
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getSubTitle();
	}

	private String getTitle() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getTitle();
	}
	
	private String getAppName() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getAppName();
	}
	
	private String getPackageName() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getPackageName();
	}
	
	private String getDescription() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getDescription();
	}
	
	private boolean isHtml() {
		VelroNorNative inst = weakRef.get();
		// A collected ad object reads as "not HTML" rather than failing.
		return inst == null ? false:inst.isHtml();
	}
	
	private String getHtml() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getHtml();
	}
	
	private String getAdid() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getAdid();
	}
	
	private String getAdctx() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getAdctx();
	}
	
	private String getAdInfo() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getAdInfo();
	}
	
	private String getIconInfo() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getIconInfo();
		
	}
	
	private String getMaterialListInfo() {
		VelroNorNative inst = weakRef.get();
		return inst == null ? null:inst.getMaterialListInfo();
	}
	
	/**********************************************
	 * 获取之外的接口（供本机调用）
	 * 
	 **********************************************/
	private void setSubTitle(String subTitle) {
		// Each setter is a silent no-op once the ad object is gone, so values written after
		// cleanup are lost without any error.
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setSubTitle(subTitle);
		}
	}
	
	private void setTitle(String title) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setTitle(title);
		}
	}
	
	private void setAppName(String appName) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setAppName(appName);
		}
	}
	
	private void setPackageName(String pkgName) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setPackageName(pkgName);
		}
	}
	
	private void setDescription(String description) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setDescription(description);
		}
	}
	
	private void setIsHtml(boolean isHtml) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setIsHtml(isHtml);
		}
	}
	
	private void setHtml(String html) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setHtml(html);
		}
	}
	
	private void setAdid(String adid) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setAdid(adid);
		}
	}
	
	private void setAdctx(String adctx) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setAdctx(adctx);
		}
	}
	
	private void setAdInfo(String adInfo) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.setAdInfo(adInfo);
		}
	}
	
	private void setIconInfo(int width, int height, int type, String url) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			// The bridge takes (width, height, type, url) but passes type first, so
			// setIconInfo(100, 50, 2, u) reaches the ad as (2, 100, 50, u).
			inst.setIconInfo(type, width, height, url);
		}
	}
	
	private void addMaterial(int width, int height, int type, String url) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			// The arguments are reordered with type first, the same way as in setIconInfo.
			inst.addMaterial(type, width, height, url);
		}
	}
	
	private void removeMaterial(String url) {
		VelroNorNative inst = weakRef.get();
		if (inst != null) {
			inst.removeMaterial(url);
		}
	}
	
	/**********************************************
	 * 监听时间的设置（供本机调用）
	 * 
	 **********************************************/
	private void setOnClickCallback() {
		// Only turns the flag on; the callback itself is the native l_onClick, which onClick
		// calls.
		bClickCallback = true;
	}
	
	private void setOnExposedCallback() {
		bExposedCallback = true;
	}
	
	private void setOnTouchCallback() {
		bTouchCallback = true;
	}
	
	private void setOnVideoPlayCallback() {
		bVideoPlayCallback = true;
	}
	
	private void setOnVideoCompleteCallback() {
		bVideoCompleteCallback = true;
	}
	
	/**********************************************
	 * 可供本机调用的接口
	 * 
	 **********************************************/
	private void cleanSofrRefrence() {
		// After this, weakRef is the only path to the ad object, so it may be collected at any
		// time.
		hardRef = null;
	}
	
	/**********************************************
	 * 通用的接口
	 * 
	 **********************************************/
	// 包含底层接口
	public native void l_onClick(WeakRef weakRefContext, LVelroNorNative nativeBridge, LVView view);
	public native void l_onExposed(WeakRef weakRefContext, LVelroNorNative nativeBridge, LVView view);
	public native void l_onTouch(WeakRef weakRefContext, LVelroNorNative nativeBridge, LVView view,int touchType, float x, float y, float rawX, float rawY);
	
	public native void l_onVideoPlay(WeakRef weakRef, LVelroNorNative nativeBridge, LVView view);
	public native void l_onVideoComplete(WeakRef weakRef, LVelroNorNative nativeBridge, LVView view);
	
	/**
	 * Unlike the other handlers, an empty ad context is only logged here and the click is still
	 * forwarded to native code.
	 */
	protected void onClick(View view) {
		if (bClickCallback) {
			VelroNorNative inst = weakRef.get();
			if (inst != null) {
				if (TextUtils.isEmpty(inst.getAdctx())) {
					LogUtils.logError("没有找到广告上下文信息");
				}
				// A new wrapper is made for every event and handed to ViewCleaner, so no wrapper
				// is reused between calls.
				LVView nativeView = new LVView(view.getContext());
				nativeView.setView(view);
				ViewCleaner.getInstance().register(nativeView);
				l_onClick(new WeakRef(view.getContext(), WeakRef.TYPE.TYPE_CONTEXT), this, nativeView);
			}
		}
	}
	
	protected void onExposed(View view) {
		if (bExposedCallback) {
			VelroNorNative inst = weakRef.get();
			// A collected ad and a missing ad context both stop the event before any wrapper is
			// created.
			if (inst == null) {
				return;
			} else if (TextUtils.isEmpty(inst.getAdctx())) {
				LogUtils.logError("没有找到广告上下文信息");
				return;
			} 
			
			LVView nativeView = new LVView(view.getContext());
			nativeView.setView(view);
			ViewCleaner.getInstance().register(nativeView);
			l_onExposed(new WeakRef(view.getContext(), WeakRef.TYPE.TYPE_CONTEXT), this, nativeView);
		}
	}
	
	protected void onTouch(View view, MotionEvent event) {
		if (bTouchCallback) {
			VelroNorNative inst = weakRef.get();
			if (inst == null) {
				return;
			} else if (TextUtils.isEmpty(inst.getAdctx())) {
				LogUtils.logError("没有找到广告上下文信息");
				return;
			} 
			
			LVView nativeView = new LVView(view.getContext());
			nativeView.setView(view);
			ViewCleaner.getInstance().register(nativeView);
			// This local shadows the weakRef field from here on; the field was already read above,
			// so this method does not read it again.
			WeakRef weakRef = new WeakRef(view.getContext(), WeakRef.TYPE.TYPE_CONTEXT);
			// Maps the action to the code sent to native code: DOWN is 1, UP is 2, MOVE is 3. Any
			// other action, such as CANCEL, stays 0.
			int touchType = 0;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchType = 1;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchType= 2;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				touchType = 3;
			}
			
			// Events that map to 0 are dropped here, after the wrapper has already been created
			// and registered.
			if (touchType != 0) {
				l_onTouch(weakRef, this, nativeView, touchType, event.getX(), event.getY(), event.getRawX(), event.getRawY());
			}
		}
	}
	
	protected void onVideoPlay(View view) {
		if (bVideoPlayCallback) {
			VelroNorNative inst = weakRef.get();
			if (inst == null) {
				return;
			} else if (TextUtils.isEmpty(inst.getAdctx())) {
				LogUtils.logError("没有找到广告上下文信息");
				return;
			} 
			
			LVView nativeView = new LVView(view.getContext());
			nativeView.setView(view);
			ViewCleaner.getInstance().register(nativeView);
			// The local again shadows the weakRef field; the same pattern is used in
			// onVideoComplete.
			WeakRef weakRef = new WeakRef(view.getContext(), WeakRef.TYPE.TYPE_CONTEXT);
			l_onVideoPlay(weakRef, this, nativeView);
		}
	}
	
	protected void onVideoComplete(View view) {
		if (bVideoCompleteCallback) {
			VelroNorNative inst = weakRef.get();
			if (inst == null) {
				return;
			} else if (TextUtils.isEmpty(inst.getAdctx())) {
				LogUtils.logError("没有找到广告上下文信息");
				return;
			} 
			
			LVView nativeView = new LVView(view.getContext());
			nativeView.setView(view);
			ViewCleaner.getInstance().register(nativeView);
			WeakRef weakRef = new WeakRef(view.getContext(), WeakRef.TYPE.TYPE_CONTEXT);
			l_onVideoComplete(weakRef, this, nativeView);
		}
	}
}
