package com.selmera.jushaadsdk.jar.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;
import com.selmera.jushaadsdk.jar.callback.EventCallback;
import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;
import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.util.LogManager;
import com.selmera.jushaadsdk.jar.util.QualityControlUtil;
import com.selmera.jushaadsdk.jar.view.FlowView;
import com.selmera.jushaadsdk.jar.view.FullScreenView;
import com.selmera.jushaadsdk.model.ApiModel;
import com.selmera.jushaadsdk.sdk.ISpotManager;
import com.selmera.jushaadsdk.sdk.IActivityImp;
import com.selmera.jushaadsdk.sdk.util.SharedpreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The library behind SDKMananger: the ad views, their style, and the receiver and service that
 * the host's classes forward to it.
 */
public class SpotManager implements ISpotManager {
    private static SpotManager instance;

    private final List<FlowView> flowViews = new ArrayList<>();
    private FullScreenView fullScreenView;
    private BroadcastReceiver receiver;
    private Context receiverContext;

    /** AdActivity's lifecycle: the full-screen ad shown on it goes with it. */
    private final IActivityImp activityImp = new IActivityImp() {
        @Override
        public void onBackPressed() {
            LogManager.i("AdActivity", "onBackPressed");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            LogManager.i("AdActivity", "onCreate");
        }

        @Override
        public void onDestroy() {
            destroyFullScreen();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            LogManager.i("AdActivity", "onKeyDown " + keyCode);
            return false;
        }

        @Override
        public void onPause() {
            LogManager.i("AdActivity", "onPause");
        }

        @Override
        public void onRestart() {
            LogManager.i("AdActivity", "onRestart");
        }

        @Override
        public void onResume() {
            LogManager.i("AdActivity", "onResume");
        }

        @Override
        public void onStart() {
            LogManager.i("AdActivity", "onStart");
        }

        @Override
        public void onStop() {
            LogManager.i("AdActivity", "onStop");
        }
    };

    public static synchronized SpotManager getInstance() {
        if (instance == null)
            instance = new SpotManager();
        return instance;
    }

    @Override
    public IActivityImp getActivity() {
        return activityImp;
    }

    /** Destroys the ads and stops taking broadcasts. */
    @Override
    public void releaseData(Context context) {
        for (FlowView view : flowViews)
            view.destroy();
        flowViews.clear();
        destroyFullScreen();
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void adRecevier(Context context, Intent intent) {
        ReceiverManager.onReceiver(context, intent);
    }

    /** The service's job: report the installed packages. */
    @Override
    public void adService(Context context, Intent intent) {
        QualityControlUtil.startPostPackages(context);
    }

    /** The host's service and receiver classes, in that order. */
    @Override
    public void transferClass(Class<?>... result) {
        Constant.ClsName.firstClass = result[0];
        Constant.ClsName.secondClass = result[1];
    }

    /**
     * Keeps the app's facts and the screen size, takes the battery and install broadcasts through
     * the host's receiver, starts its service, and runs the update check, whose reply goes to
     * the callback.
     */
    @Override
    public void init(Context context, String userId, String appId, String channel, int version, InitCallBack initCallBack) {
        Context app = context.getApplicationContext();
        Constant.AppInfo.appId = appId;
        Constant.AppInfo.appChannel = channel;
        Constant.AppInfo.appName = DeviceIdHelper.getAppName(app);
        SharedpreferencesUtil.sdkShellVer = String.valueOf(version);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Constant.Devicefo.screenWidth = dm.widthPixels;
        Constant.Devicefo.screenHeight = dm.heightPixels;
        Constant.Devicefo.screenDensity = dm.densityDpi;
        if (receiver == null) {
            try {
                receiver = (BroadcastReceiver) Constant.ClsName.secondClass.newInstance();
            } catch (Exception e) {
                LogManager.printException(e);
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            receiverContext = app;
            app.registerReceiver(receiver, filter);
            IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            added.addDataScheme("package");
            app.registerReceiver(receiver, added);
        }
        app.startService(new Intent(app, Constant.ClsName.firstClass));
        ApiModel.checkVersion(app, initCallBack);
    }

    /** pageCount flow views of the position, whose id is also their style ("1" to "4", "6"). */
    @Override
    public void loadFlowAD(Context context, String pageId, int pageCount, final FlowCallBack callBack) {
        for (int i = 0; i < pageCount; i++) {
            final FlowView[] view = new FlowView[1];
            view[0] = new FlowView(context, pageId, new EventCallback() {
                @Override
                public void execute(int code, String msg) {
                    callBack.execute(view[0], code, msg);
                }
            });
            flowViews.add(view[0]);
        }
    }

    /** Loads the position's full-screen ad; the one loaded before is destroyed. */
    @Override
    public void loadFullScreen(Context context, String pageId, FullScreenCallBack fullScreenCallBack) {
        destroyFullScreen();
        fullScreenView = new FullScreenView(context, pageId, fullScreenCallBack);
    }

    /** Shows the loaded full-screen ad over the activity. */
    @Override
    public void showFullScreen(Context context) {
        if (fullScreenView != null)
            fullScreenView.showView(context);
    }

    @Override
    public void destroyFullScreen() {
        if (fullScreenView != null) {
            fullScreenView.destroy();
            fullScreenView = null;
        }
    }

    /** The height of a style-6 row, in dp; 0 keeps 70. */
    @Override
    public void setHeight(int height) {
        Constant.FlowAdInfo.rowHeight = height;
    }

    /** The flow views' margins, in px. */
    @Override
    public void setFlowMartins(int left, int right, int top, int bottom) {
        Constant.FlowAdInfo.marginLeft = left;
        Constant.FlowAdInfo.marginRight = right;
        Constant.FlowAdInfo.marginTop = top;
        Constant.FlowAdInfo.marginBottom = bottom;
    }

    /** The ad text's size, in sp; 0 keeps 16. */
    @Override
    public void setTvSize(int size) {
        Constant.FlowAdInfo.textSize = size;
    }

    /** The ad text's colour, as Color.parseColor reads it. */
    @Override
    public void setTvColor(String color) {
        Constant.FlowAdInfo.textColor = color;
    }

    /** The image height, in dp; 0 fits the screen width at 16:9. */
    @Override
    public void setImgHeight(int height) {
        Constant.FlowAdInfo.imageHeight = height;
    }

    /** Where the image sits: 0 centre, 1 left, 2 right. */
    @Override
    public void setImgGravity(int gravity) {
        Constant.FlowAdInfo.imageGravity = gravity;
    }
}
