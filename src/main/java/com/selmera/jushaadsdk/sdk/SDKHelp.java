package com.selmera.jushaadsdk.sdk;

import android.app.Activity;
import android.content.Context;

import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;
import com.selmera.jushaadsdk.model.ApiModel;

/**
 * Public entry point. Every call goes through SDKMananger, and calls made before init are silently
 * ignored.
 */
public class SDKHelp {

    /**
     * 销毁插页AD
     */
    public static void destroyFullScreen() {
        SDKMananger.getInstance().destroyFullScreen();
    }

    /**
     * @param c
     * @param userID
     * @param appID
     * @param channel
     * @param version
     * @param callBack
     */
    static public void init(Context c, String userID, String appID, String channel, int version,
                            InitCallBack callBack) {
        // Set before the manager's init so ApiModel requests carry these IDs even if init fails.
        ApiModel.userID = userID;
        ApiModel.appID = appID;
        SDKMananger.getInstance().init(c, userID, appID, channel, version, callBack);
    }

    /**
     * @param context
     * @param pageId       广告位id
     * @param pageCount    一次加载广告个数
     * @param flowCallBack
     */
    static public void loadFlowAD(Activity context, String pageId, int pageCount, FlowCallBack flowCallBack) {
        // Activity is passed on as a plain Context.
        SDKMananger.getInstance().loadFlowAD(context, pageId, pageCount, flowCallBack);
    }

    /**
     * 加载插页广告
     *
     * @param context
     * @param pageId           广告位id
     * @param fullScreenCallBack
     */
    static public void loadFullScreen(Activity context, String pageId, FullScreenCallBack fullScreenCallBack) {
        // Call before showFullScreen. Showing depends on what the library has loaded.
        SDKMananger.getInstance().loadFullScreen(context, pageId, fullScreenCallBack);
    }

    /***
     * 展示插页广告
     *
     * @param context
     */

    static public void showFullScreen(Activity context) {
        SDKMananger.getInstance().showFullScreen(context);
    }

    /**
     * 释放数据
     * @param context
     */
    static public void releaseData(Activity context) {
        // No effect if init has not been called.
        SDKMananger.getInstance().releaseData(context);
    }

    /**
     * 设置边距
     *
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    static public void setFlowMartins(int left, int right, int top, int bottom) {
        // Style setters only take effect after init. Until then the values are dropped, not
        // stored.
        SDKMananger.getInstance().setFlowMartins(left, right, top, bottom);
    }

    /**
     * 设置广告加载View 高度
     *
     * @param height
     */
    static public void setHeight(int height) {
        SDKMananger.getInstance().setHeight(height);
    }

    /**
     * 设置链接标题字体大小
     *
     * @param size
     */
    static public void setTvSize(int size) {
        SDKMananger.getInstance().setTvSize(size);
    }

    /**
     * 设置字体颜色
     *
     * @param color
     */
    static public void setTvColor(String color) {
        SDKMananger.getInstance().setTvColor(color);
    }

    /**
     * 设置图标高度
     *
     * @param height
     */
    static public void setImgHeight(int height) {
        SDKMananger.getInstance().setImgHeight(height);
    }

    /**
     * 设置图片居中方式
     *
     * @param imgGravity 居中方式
     */
    static public void setImgGravity(int imgGravity) {
        SDKMananger.getInstance().setImgGravity(imgGravity);
    }
}
