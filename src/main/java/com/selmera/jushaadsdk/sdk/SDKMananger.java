/*
 * Lazily created singleton that holds the ad library instance and forwards the SDK's calls to it.
 * The library is bound only in init. Before that, each forwarding method fails isLibReady, logs
 * when debug logging is on and does nothing, and getActivity returns null. Loading or showing ads
 * and setting layout values therefore take effect only after init.
 */
package com.selmera.jushaadsdk.sdk;

import android.content.Context;
import android.content.Intent;

import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;
import com.selmera.jushaadsdk.jar.manager.SpotManager;
import com.selmera.jushaadsdk.net.LogUtil;

public class SDKMananger {

    /**
     * Null until the first getInstance call and never reset.
     */
    private static SDKMananger instance;

    /**
     * Checked twice, the second time under the class lock, so concurrent first calls create one
     * instance.
     */
    public static final SDKMananger getInstance() {
        if (instance == null) {
            synchronized (SDKMananger.class) {
                if (instance == null) {
                    instance = new SDKMananger();
                }
            }
        }
        return instance;
    }

    public static final String DEFAULT_DEX_RES = "com/my/ps/jar/sdk/dynamic.jar";

    public static String DOWNLOAD_PATH = "";

    /**
     * Public and reassigned on each init, so a second init rebinds to whatever
     * SpotManager.getInstance returns at that time.
     */
    public ISpotManager lib;

    private boolean isLibReady() {
        if (lib == null) {
            LogUtil.e("SDKManager", " lib is null");
            return false;
        } else {
            return true;
        }
    }

    void releaseData(Context context) {
        if (isLibReady()) {
            lib.releaseData(context);
        }
    }

    public void adReceiver(Context context, Intent intent) {
        if (isLibReady()) {
            // Broadcasts arriving before init are lost rather than queued.
            lib.adRecevier(context, intent);
        }
    }

    public void adService(Context context, Intent intent) {
        if (isLibReady()) {
            lib.adService(context, intent);
        }
    }

    /**
     * 销毁插页AD
     */
    public void destroyFullScreen() {
        if (isLibReady()) {
            lib.destroyFullScreen();
        }
    }

    public IActivityImp getActivity() {
        // A null here makes AdActivity run without a delegate.
        return isLibReady() ? lib.getActivity() : null;
    }

    /**
     * 初始化jar包
     *
     * @param c
     * @param userId
     * @param appId
     * @param channel
     * @param version
     * @param callBack
     */

    public void init(Context c, String userId, String appId, String channel, int version, InitCallBack callBack) {
        lib = SpotManager.getInstance();
        // If getInstance returns null, init returns without calling transferClass, lib.init or the
        // InitCallBack.
        if (isLibReady()) {
            lib.transferClass(AdService.class, AdReceiver.class);
            lib.init(c, userId, appId, channel, version, callBack);
        }
    }

    /**
     * 加载流量广告位
     *
     * @param context
     * @param pageId           广告位id
     * @param pageCount        每次请求广告个数
     * @param flowCallBack
     */
    public void loadFlowAD(Context context, String pageId, int pageCount, FlowCallBack flowCallBack) {
        if (isLibReady()) {
            lib.loadFlowAD(context, pageId, pageCount, flowCallBack);
        }
    }

    /**
     * 加载插页广告位
     *
     * @param activity
     * @param pageId           广告位id
     * @param fullScreenCallBack
     */
    public void loadFullScreen(final Context activity, String pageId, FullScreenCallBack fullScreenCallBack) {
        if (isLibReady()) {
            lib.loadFullScreen(activity, pageId, fullScreenCallBack);
        }
    }

    /**
     * 设置边距
     *
     * @param left
     * @param right
     * @param top
     * @param bottom
     */
    public void setFlowMartins(int left, int right, int top, int bottom) {
        // Settings made before init are discarded, not stored for later.
        if (isLibReady()) {
            lib.setFlowMartins(left, right, top, bottom);
        }
    }

    /**
     * 设置广告加载View 高度
     *
     * @param height
     */
    public void setHeight(int height) {
        if (isLibReady()) {
            lib.setHeight(height);
        }
    }

    /**
     * 设置字体大小
     *
     * @param size
     */
    public void setTvSize(int size) {
        if (isLibReady()) {
            lib.setTvSize(size);
        }
    }

    /**
     * 设置字体颜色
     *
     * @param tvColor
     */
    public void setTvColor(String tvColor) {
        if (isLibReady()) {
            lib.setTvColor(tvColor);
        }
    }

    /**
     * 设置图标高度
     *
     * @param height
     */
    public void setImgHeight(int height) {
        if (isLibReady()) {
            lib.setImgHeight(height);
        }
    }

    /**
     * 设置图片居中方式
     *
     * @param imgGravity
     */
    public void setImgGravity(int imgGravity) {
        if (isLibReady()) {
            lib.setImgGravity(imgGravity);
        }
    }


    /**
     * 展示插页广告
     *
     * @param context
     */
    public void showFullScreen(Context context) {
        if (isLibReady()) {
            // No ad state is kept here; showing depends entirely on the library instance bound in
            // init.
            lib.showFullScreen(context);
        }
    }
}
