/*
 * Contract that the ad library implements; SDKMananger forwards each public SDK call to it once
 * init has bound it. SDKMananger.init passes the SDK's own service and receiver classes through
 * transferClass before calling init.
 */
package com.selmera.jushaadsdk.sdk;

import android.content.Context;
import android.content.Intent;

import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;

public interface ISpotManager {
    IActivityImp getActivity();

    void releaseData(Context context);

    void adRecevier(Context context, Intent intent);

    void adService(Context context, Intent intent);

    /**
     * Receives component classes from the host SDK, here AdService and AdReceiver, before init is
     * called.
     */
    void transferClass(Class<?>... result);

    void init(Context context,String userId,String appId,String channel,int version,
              InitCallBack initCallBack);

    void loadFlowAD(Context context, String pageId, int pageCount, FlowCallBack callBack);

    void loadFullScreen(Context context, String pageId, FullScreenCallBack fullScreenCallBack);

    void showFullScreen(Context context);

    void destroyFullScreen();

    void setHeight(int height);

    void setFlowMartins(int left, int right, int top, int bottom);

    void setTvSize(int size);

    void setTvColor(String color);

    void setImgHeight(int height);

    void setImgGravity(int gravity);
}
