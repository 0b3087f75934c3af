/*
 * Shows a full-screen image ad in its own application window over an Activity. The constructor
 * builds the layout and requests the ad data at once. On success the image is fetched, the
 * countdown length and tick period are read from the data, the view is made visible and the
 * callback gets code 1; a failed request gives code 2. showView does nothing until fullScreenData
 * has arrived. It adds the view to the Activity's WindowManager, locks BACK and HOME, and starts a
 * timer that counts down on the UI thread and reports code 3 at the end; destroy also cancels the
 * quality timer and removes the window.
 */
package com.selmera.jushaadsdk.jar.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.jar.callback.AdCallback;
import com.selmera.jushaadsdk.jar.callback.ResultCallback;
import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;
import com.selmera.jushaadsdk.jar.model.ExtendedInfo;
import com.selmera.jushaadsdk.jar.net.ApiJarModel;
import com.selmera.jushaadsdk.jar.util.BrowserUtil;
import com.selmera.jushaadsdk.jar.util.ImageUtil;
import com.selmera.jushaadsdk.jar.util.JsonUtil;
import com.selmera.jushaadsdk.jar.util.QualityControlUtil;
import com.selmera.jushaadsdk.jar.util.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FullScreenView extends RelativeLayout {

    /**
     * Results arrive later through callback, never from the constructor itself. A null callback is
     * allowed; notifyCallback then drops every result.
     */
    public FullScreenView(Context context, String adPosition, FullScreenCallBack callback) {
        super(context);
        this.context = context;
        this.adPosition = adPosition;
        this.callback = callback;
        init();
        loadAd();
    }

    private void loadAd() {
        ApiJarModel.loadFullScreen(context, adPosition, new ResultCallback() {
            public void fail(int code, String msg) {
                FullScreenView.this.notifyCallback(2, msg); //请求失败
            }

            public void success(String json) {
                // fullScreenData is set before the image loads, so showView can attach the window
                // already. If it does, the countdown starts with the field defaults of 5 seconds
                // and 1000 ms, not the values applied below.
                fullScreenData = JsonUtil.getFullScreen(json);
                ImageUtil.loadNetBitmap(fullScreenData.getImgUrl(), new AdCallback() {
                    public void execute(Object... o) {
                        // The loader's first argument is taken as the bitmap. When it is null, the
                        // background and statistics call are skipped, but the view still becomes
                        // visible and code 1 is still reported.
                        Bitmap bitmap = (Bitmap) o[0];
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        layoutParams.height = LayoutParams.MATCH_PARENT;
                        layoutParams.addRule(CENTER_IN_PARENT);
                        // setBackground needs API 16, so older devices show no image and send no
                        // statistics call here.
                        if (bitmap != null && Build.VERSION.SDK_INT >= 16) {
                            adImage.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                            ApiJarModel.iStat(context, fullScreenData.getStatisticsUrl(), fullScreenData.getParameter(), "3");
                        }
                        // A count of 0 in the data means the default; for example 0 gives 5
                        // seconds and 8 gives 8.
                        if (fullScreenData.getCountDown() == 0) {
                            countdownSeconds = 5;
                        } else {
                            countdownSeconds = fullScreenData.getCountDown();
                        }

                        // Scales the tick period from its 1000 ms start. For example, a multiplier
                        // of 2 gives one displayed second per 2000 ms; none (0) keeps 1000 ms.
                        if (fullScreenData.getTimeInterval() > 0) {
                            countdownInterval *= fullScreenData.getTimeInterval();
                        }
                        // Only close type "2" adds the skip label and makes the countdown text a
                        // close button; any other type just shows the number.
                        if (fullScreenData.getCloseType().equals("2")) {
                            countdownText.setText(" " + countdownSeconds + " 跳过 ");
                        } else {
                            countdownText.setText(" " + countdownSeconds + " ");
                        }
                        if (fullScreenData.getCloseType().equals("2")) {
                            countdownText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    release();
                                    notifyCallback(3, "关闭了全屏");
                                    // The close report combines the button's screen position and
                                    // size with the last raw touch point, which dispatchTouchEvent
                                    // records before any click listener runs.
                                    int[] closeLocation = new int[2];
                                    view.getLocationOnScreen(closeLocation);
                                    ApiJarModel.qualityClose(context, "3", fullScreenData.getAdsId(), closeLocation[0], closeLocation[1], lastTouchX, lastTouchY,
                                            view.getWidth(), view.getHeight());

                                }
                            });
                        }
                        setVisibility(VISIBLE);
                        FullScreenView.this.notifyCallback(1, "加载全屏成功");
                    }
                });

                // Each success sets a new listener, replacing the earlier one. A tap stops the
                // countdown, opens the ad URL in a browser, sends a statistics call and reports
                // code 4.
                adImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        release();
                        BrowserUtil.openWeb(context, fullScreenData.getAdsUrl());
                        ApiJarModel.iStat(context, fullScreenData.getStatisticsUrl(), fullScreenData.getParameter(), "1");
                        FullScreenView.this.notifyCallback(4, "点击了全屏");
                    }
                });

                // Cancelling the previous quality timer before replacing it means a repeated
                // success does not leave the old timer running.
                if (qualityTimer == null) {
                    qualityTimer = new Timer();
                } else {
                    qualityTimer.cancel();
                    qualityTimer = new Timer();
                }
                QualityControlUtil.startQuality(0, context, fullScreenData.getAdsId(), "3", qualityTimer);
            }
        });
    }

    /**
     * Codes used here: 1 loaded, 2 request failed with the server message, 3 closed by the skip
     * button or at countdown end, 4 ad clicked.
     */
    final void notifyCallback(int code, String msg) {
        if (callback != null) {
            callback.execute(code, msg);
        }
    }

    /**
     * Also works before showView: with no windowManager, or when not attached, the removal is
     * skipped.
     */
    public void destroy() {
        release();
        if (qualityTimer != null) {
            qualityTimer.cancel();
        }
        if (windowManager != null && getParent() != null) {
            windowManager.removeView(this);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // While keyLocked is set BACK and HOME are consumed; every other key, and these keys after
        // release(), pass through.
        if (!(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME) || !keyLocked) {
            return super.dispatchKeyEvent(keyEvent);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Where the ad was last touched, for the close report.
        lastTouchX = event.getRawX();
        lastTouchY = event.getRawY();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Drawables are looked up by resource name at run time through ResourceUtils. Used for the
     * logo and the countdown background.
     */
    public int getResDrawableId(String name) {
        return ResourceUtils.getIdByName(getContext(), "drawable", name);
    }

    /**
     * Builds the image filling the view, a 70x20 dp logo at the bottom right, and a top-right row
     * holding the 54x24 dp countdown text.
     */
    public void init() {
        adImage = new ImageView(context);
        addView(adImage);
        // generateViewId needs API 17; below that the image keeps no id.
        if (Build.VERSION.SDK_INT >= 17) {
            adImage.setId(View.generateViewId());
        }
        TextView textView = new TextView(context);
        textView.setBackgroundResource(getResDrawableId("big_ad_logo"));
        textView.setPadding(0, 0, 5, 5);
        addView(textView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.width = DeviceIdHelper.dp2px(context, 70.0f);
        layoutParams.height = DeviceIdHelper.dp2px(context, 20.0f);
        LinearLayout linearLayout = new LinearLayout(context);
        addView(linearLayout);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // These margins are raw pixels, unlike the sizes above, which go through dp2px.
        layoutParams.setMargins(0, 48, 58, 0);
        countdownText = new TextView(context);
        countdownText.setTextSize(14);
        countdownText.setGravity(Gravity.CLIP_HORIZONTAL | Gravity.RIGHT);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setBackgroundResource(getResDrawableId("circle"));
        linearLayout.addView(countdownText);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) countdownText.getLayoutParams();
        linearLayoutParams.width = DeviceIdHelper.dp2px(context, 54.0f);
        linearLayoutParams.height = DeviceIdHelper.dp2px(context, 24.0f);
    }

    /**
     * Can be called more than once. It stops the countdown and unlocks keys but leaves the view
     * attached; destroy() releases and detaches it.
     */
    public void release() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        keyLocked = false;
    }

    public void showView(final Context context) {
        // Returns without doing anything if the view is already in a window or the ad data has not
        // arrived.
        if (getParent() == null && fullScreenData != null) {
            // The context must be an Activity, since the cast fails for any other Context.
            windowManager = ((Activity) context).getWindowManager();
            countdownTimer = new Timer();

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // With NOT_TOUCH_MODAL, touches outside the window's bounds go to windows behind it.
            // WATCH_OUTSIDE_TOUCH still sends this view an outside event.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            windowManager.addView(this, layoutParams);

            // From here until release, dispatchKeyEvent consumes BACK and HOME.
            keyLocked = true;

            countdownTask = new TimerTask() {
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            // Each tick lowers the shown count until it reaches 1; the next tick
                            // closes. For example, 5 seconds at 2000 ms shows 5, then 4 at 1 s, 3
                            // at 3 s, 2 at 5 s, 1 at 7 s, and closes at 9 s.
                            if (countdownSeconds > 1) {
                                countdownSeconds--;
                                if (fullScreenData.getCloseType().equals("2")) {
                                    countdownText.setText(" " + countdownSeconds + " 跳过 ");
                                } else {
                                    countdownText.setText(" " + countdownSeconds + " ");
                                }
                            } else {
                                release();
                                FullScreenView.this.notifyCallback(3, "关闭了全屏");
                            }
                        }
                    });
                }
            };
            // The first tick always comes after 1000 ms; only the later ticks use
            // countdownInterval.
            countdownTimer.schedule(countdownTask, 1000, countdownInterval);
        }
    }

    ImageView adImage;
    FullScreenCallBack callback;
    Context context;
    ExtendedInfo fullScreenData;
    /**
     * The remaining count shown on screen. It is set from the ad data and lowered by each
     * countdown tick.
     */
    int countdownSeconds = 5;
    TextView countdownText;
    Timer countdownTimer;
    TimerTask countdownTask;
    /**
     * The tick period in ms, multiplied by the data's time interval when that value is positive.
     */
    long countdownInterval = 1000;
    /**
     * Set by showView and cleared by release; it decides whether BACK and HOME are consumed.
     */
    boolean keyLocked = false;
    Timer qualityTimer;
    String adPosition;
    /**
     * Assigned only in showView; destroy uses it to detach the view.
     */
    WindowManager windowManager;
    /**
     * Raw screen coordinates of the last touch, sent with the close report.
     */
    float lastTouchX;
    float lastTouchY;
}
