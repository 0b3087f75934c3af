/*
 * Shows one native ad in a layout picked by a type string: buildLayout creates hidden child views
 * for type "1", "2", "3", "4" or "6", and loadFlow then requests an ad of that type through
 * ApiJarModel and fills those views from the parsed RequestParams. The constructor calls the two
 * in that order, so the views each success branch writes to already exist. Results reach the host
 * only through the handler. It turns message codes into EventCallback codes 1 for loaded, 2 for
 * failed and 3 for clicked, and it sends stat "7" once a background thread finds the ad image on
 * screen. destroy clears pending messages, ends that thread and cancels the Timer handed to
 * QualityControlUtil.
 */
package com.selmera.jushaadsdk.jar.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmera.jushaadsdk.jar.callback.AdCallback;
import com.selmera.jushaadsdk.jar.callback.EventCallback;
import com.selmera.jushaadsdk.jar.callback.ResultCallback;
import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;
import com.selmera.jushaadsdk.jar.model.RequestParams;
import com.selmera.jushaadsdk.jar.net.ApiJarModel;
import com.selmera.jushaadsdk.jar.util.BrowserUtil;
import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.util.ImageUtil;
import com.selmera.jushaadsdk.jar.util.JsonUtil;
import com.selmera.jushaadsdk.jar.util.QualityControlUtil;
import com.selmera.jushaadsdk.jar.util.ResourceUtils;

import java.util.Timer;

/**
 * There is no (Context, AttributeSet) constructor, so this view can only be created from code and
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class FlowView extends RelativeLayout {

    /**
     * The host Context, used to create every child view and passed to ApiJarModel, ImageUtil,
     * BrowserUtil, DeviceIdHelper and QualityControlUtil.
     */
    Context context;
    /**
     * Root container for types 1 to 4, while flowLayout is the root for type 6. buildLayout
     * creates at most one of the two, and loadFlow shows or hides only the one that matches
     * flowType.
     */
    LinearLayout contentLayout;
    RelativeLayout flowLayout;
    /**
     * adImage exists in every style and shows the ad bitmap as its background. logoImage exists
     * only in styles 1 and 2. arrowIcon is built in every style but placed differently in each.
     */
    ImageView adImage, logoImage, arrowIcon;
    /**
     * Null until a load succeeds. The click listeners and handler message 2 read it, and both are
     * set up or posted only after it is assigned.
     */
    RequestParams flowInfo;
    /**
     * descText exists in every style, but titleText is created only by styles 1 and 2, and only
     * those branches of loadFlow write to it.
     */
    TextView descText, titleText;
    /**
     * Created only by styles 1 and 2.
     */
    Button downloadButton;
    /**
     * Set once by the constructor. It selects the builder in buildLayout and the branch taken in
     * both result callbacks, and it is compared by string equality.
     */
    String flowType;
    EventCallback callback;
    private int defaultHeight = 70;
    /**
     * Set by styles 2 and 3 to the same width given to adImage, then used as the width of descText
     * so the overlaid text wraps inside the image.
     */
    private int imageWidth;
    /**
     * Replaced on every successful load and cancelled by destroy. It stays null if no load has
     * succeeded.
     */
    Timer qualityTimer;

    /**
     * Created on first use in checkIsVisible and reused afterwards. getLocalVisibleRect overwrites
     * its bounds on each call, so its screen-sized starting value only matters before the first
     * check.
     */
    private Rect visibleRect = null;
    /**
     * volatile because destroy writes it on the caller's thread while the visibility thread reads
     * it in its loop. Without that, the loop might never see the change.
     */
    volatile boolean destroyed = false;

    /**
     * Children are built synchronously here and the ad request starts at once, so loading begins
     * as soon as the view is constructed. The host learns the outcome only through callback.
     */
    public FlowView(Context context, String flowType, EventCallback callback) {
        super(context);
        this.context = context;
        this.flowType = flowType;
        this.callback = callback;
        buildLayout();
        loadFlow();
    }

    /**
     * Created as a field initializer, so it binds to the Looper of the thread that constructs the
     * view. Every host event and the "7" stat run on that thread, whichever thread the network,
     * image or visibility code posts from. Code 0 becomes event 3, 1 becomes event 1, -1 becomes
     * event 2 with the text in msg.obj, and 2 sends the stat.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    dispatchEvent(3, "点击广告");
                    break;
                case 1:
                    // Success puts the raw response in msg.obj, but the host receives this fixed
                    // text instead.
                    dispatchEvent(1, "加载广告成功");
                    break;
                case 2:
                    // Posted at most once per visibility thread, by the first check that finds
                    // adImage visible.
                    ApiJarModel.iStat(context, flowInfo.getStatisticsUrl(), flowInfo.getParameter(), "7");
                    break;
                case -1:
                    // The error text built in fail, holding both the error code and the message.
                    dispatchEvent(2, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Sends one request for an ad of flowType. On success it parses the response, shows the root
     * container, starts the bitmap load and wires click and focus listeners. It then fills text
     * and icons by type, restarts the quality timer and finally posts message 1. On failure it
     * hides the root, logs the error and posts message -1.
     */
    private void loadFlow() {
        ApiJarModel.loadFlow(context, flowType, new ResultCallback() {
            @Override
            public void success(final String obj) {
                // Assigned first because every later step, both listeners and handler message 2
                // read it.
                flowInfo = JsonUtil.getFlow(obj);
                // Must match buildLayout: only style 6 creates flowLayout, and the other styles
                // create contentLayout.
                if (flowType.equals("6")) {
                    flowLayout.setVisibility(VISIBLE);
                } else {
                    contentLayout.setVisibility(VISIBLE);
                }
                // The image is applied inside the AdCallback. Nothing after this call depends on
                // the bitmap.
                ImageUtil.loadNetBitmap(flowInfo.getImgUrl(), new AdCallback() {
                    @Override
                    public void execute(Object... o) {
                        // The first callback argument is cast to Bitmap. A null value skips both
                        // the background and the visibility watcher.
                        Bitmap bitmap = (Bitmap) o[0];
                        // setBackground needs API 16. Below that, or when no bitmap arrives, the
                        // image stays empty and stat "7" is never sent.
                        if (bitmap != null && Build.VERSION.SDK_INT >= 16) {
                            adImage.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                            // Polls checkIsVisible in a loop off the UI thread until adImage is
                            // visible, which posts message 2 once, or until destroy sets
                            // destroyed. Each bitmap delivery starts its own thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    while (true) {
                                        if (checkIsVisible(adImage)) {
                                            Message msg = handler.obtainMessage();
                                            msg.what = 2;
                                            msg.sendToTarget();
                                            break;
                                        }
                                        // The only exit besides visibility. destroy is the one
                                        // place that sets this flag.
                                        if (destroyed) {
                                            break;
                                        }
                                    }

                                }
                            }.start();
                        }
                        // Runs whether or not a bitmap was delivered, so the text part of the ad
                        // is shown even without an image.
                        FlowView.this.setVisibility(VISIBLE);
                    }
                });
                // A click anywhere on the view sends stat "6", opens flowInfo.getAdsUrl() in the
                // browser and posts message 0. This is the only path that reports event 3 to the
                // host.
                FlowView.this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiJarModel.iStat(context, flowInfo.getStatisticsUrl(), flowInfo.getParameter(), "6");
                        BrowserUtil.openWeb(context, flowInfo.getAdsUrl());
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.sendToTarget();
                    }
                });
                //失去焦点时重新获取焦点
                FlowView.this.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Only a loss of focus triggers this. The view then requests focus back
                        // and is marked focusable, including in touch mode.
                        if (!hasFocus) {
                            FlowView.this.requestFocus();
                            FlowView.this.setFocusableInTouchMode(true);
                            FlowView.this.setFocusable(true);
                        }
                    }
                });
                // getAdsTitle() fills descText in every style, while getAdsName() goes to
                // titleText for types 1 and 2 only.
                descText.setText(flowInfo.getAdsTitle());
                // textSize is the description text size in sp, the unit setTextSize(float)
                // uses. 0 means unset and falls back to 16.
                if (Constant.FlowAdInfo.textSize == 0) {
                    descText.setTextSize(16);
                } else {
                    descText.setTextSize(Constant.FlowAdInfo.textSize);
                }
                // Only types 1 and 2 build a logo, a title and a download button, so only this
                // branch fills them.
                if (flowType.equals("1") || flowType.equals("2")) {
                    titleText.setText(flowInfo.getAdsName());
                    // Drawables are found by name at run time through getResDrawableId, so they
                    // must exist under these names in the resources reachable from this view's
                    // Context.
                    arrowIcon.setImageResource(getResDrawableId("ico_ad"));
                    logoImage.setImageResource(getResDrawableId("ico_tanv"));
                    downloadButton.setBackgroundResource(getResDrawableId("btn_download"));
                    downloadButton.setFocusable(false);
                    // The download button is shown only when the ad's getHideButton() is 0. It stays
                    // GONE, as built, in every other case.
                    if (flowInfo.getHideButton() == 0) {
                        downloadButton.setVisibility(VISIBLE);
                    } else {
                        downloadButton.setVisibility(GONE);
                    }
                    // Sends the same stat "6" and opens the same URL as a click on the whole view,
                    // but posts no handler message.
                    downloadButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApiJarModel.iStat(context, flowInfo.getStatisticsUrl(), flowInfo.getParameter(), "6");
                            BrowserUtil.openWeb(context, flowInfo.getAdsUrl());
                        }
                    });
                } else if (flowType.equals("3") || flowType.equals("4")) {
                    // For types 3 and 4 the arrow icon was built GONE. It appears only when
                    // getIsAdShow() is exactly "1".
                    if (flowInfo.getIsAdShow().equals("1")) {
                        // The same "ico_ad_r" drawable that type 6 uses.
                        arrowIcon.setImageResource(getResDrawableId("ico_ad_r"));
                        arrowIcon.setVisibility(VISIBLE);
                    } else {
                        arrowIcon.setVisibility(GONE);
                    }
                } else if (flowType.equals("6")) {
                    // The type 6 icon was built visible, so it always shows here, with no check of
                    // getIsAdShow().
                    arrowIcon.setImageResource(getResDrawableId("ico_ad_r"));
                }
                // Any earlier Timer is cancelled before it is replaced, so a repeated success
                // leaves only one timer held by this view.
                if (qualityTimer == null) {
                    qualityTimer = new Timer();
                } else {
                    qualityTimer.cancel();
                    qualityTimer = new Timer();
                }
                // The new timer goes to QualityControlUtil together with the ad id and the fixed
                // values 0 and "3". destroy later cancels it through qualityTimer.
                QualityControlUtil.startQuality(0, context, flowInfo.getAdsId(), "3", qualityTimer);
                // Posted last, so the host's event 1 arrives after the text, icons, listeners and
                // timer are set.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = obj;
                msg.sendToTarget();
            }

            @Override
            public void fail(int code, String msg) {
                // Hides the same root container that success would show, so the failed ad's
                // content takes no layout space.
                if (flowType.equals("6")) {
                    flowLayout.setVisibility(GONE);
                } else {
                    contentLayout.setVisibility(GONE);
                }
                // Logged at error level under the tag "FlowView", with the code and message
                // joined.
                Log.e("FlowView", code + "：" + msg);
                // Posted rather than dispatched directly, so the host receives event 2 on the
                // handler's thread, the same as the other events.
                Message message = handler.obtainMessage();
                message.what = -1;
                message.obj = "错误码：" + code + "，错误信息：" + msg;
                message.sendToTarget();
            }
        });
    }

    /**
     * Forwards to the host and drops the event when callback is null. The codes used are 1 for
     * loaded, 2 for failed and 3 for clicked, each with a text message.
     */
    final void dispatchEvent(int eventCode, String eventMsg) {
        if (callback != null) {
            callback.execute(eventCode, eventMsg);
        }
    }

    /**
     * Only these five values build a layout. Any other value adds no children.
     */
    private void buildLayout() {
        switch (flowType) {
            case "1":
                buildStyleOne();
                break;
            case "2":
                buildStyleTwo();
                break;
            case "3":
                buildStyleThree();
                break;
            case "4":
                buildStyleFour();
                break;
            case "6":
                buildStyleSix();
                break;
        }
    }

    //组装样式1布局
    @SuppressLint("NewApi")
    private void buildStyleOne() {
        //根布局
        contentLayout = new LinearLayout(context);
        // Stays hidden until loadFlow succeeds, and fail keeps it hidden.
        contentLayout.setVisibility(GONE);
        // Added before its LayoutParams are read. addView without params gives the child this
        // RelativeLayout's default LayoutParams, which the next line casts and edits, while a view
        // not yet added has none. Every child below follows the same add-then-edit order.
        this.addView(contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        // Constant.Devicefo.screenWidth is used as the width unchanged. The roots of styles 1 to 4
        // are all sized this way.
        layoutParams.width = Constant.Devicefo.screenWidth;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        // Margins are in pixels, in left, top, right, bottom order. The same four values are used
        // by every style.
        layoutParams.setMargins(Constant.FlowAdInfo.marginLeft, Constant.FlowAdInfo.marginTop, Constant.FlowAdInfo.marginRight, Constant.FlowAdInfo.marginBottom);
        //标题文字
        descText = new TextView(context);
        descText.setGravity(Gravity.CENTER_VERTICAL);
        // textColor must be a string that Color.parseColor accepts, such as "#RRGGBB". When it is
        // empty the platform default text color stays.
        if (!TextUtils.isEmpty(Constant.FlowAdInfo.textColor)) {
            descText.setTextColor(Color.parseColor(Constant.FlowAdInfo.textColor));
        }
        // At most two lines of ad text in this style.
        descText.setMaxLines(2);
        contentLayout.addView(descText);
        LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) descText.getLayoutParams();
        // Raw pixel margins, unlike the sizes that go through dp2px.
        textParam.setMargins(0, 2, 0, 6);
        //广告内容图
        adImage = new ImageView(context);
        contentLayout.addView(adImage);
        if (Build.VERSION.SDK_INT >= 17) {
            // generateViewId exists only from API 17, so below that adImage keeps no id.
            adImage.setId(View.generateViewId());
        }
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) adImage.getLayoutParams();
        // imageGravity 0 centers the image, 1 puts it left and 2 puts it right. Any other value
        // keeps the default gravity.
        switch (Constant.FlowAdInfo.imageGravity) {
            case 0:

                imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 1:
                imageParams.gravity = Gravity.LEFT;
                break;
            case 2:
                imageParams.gravity = Gravity.RIGHT;
                break;
        }
        // With imageHeight 0 the image spans the screen width at a 1280:720 ratio. Otherwise
        // imageHeight is the height in dp and the width is height*1280/720. For example, 180
        // gives 320 dp by 180 dp. Multiplying before dividing keeps integer precision: 100 gives
        // 177 dp, not 0.
        if (Constant.FlowAdInfo.imageHeight == 0) {
            imageParams.width = Constant.Devicefo.screenWidth;
            // The screen width goes through dp2px, is scaled by 720/1280 and comes back through
            // px2dp, giving the height that matches the full width at that ratio.
            imageParams.height = DeviceIdHelper.px2dp(context, DeviceIdHelper.dp2px(context, Constant.Devicefo.screenWidth) * 720 / 1280);
        } else {
            imageParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1280 / 720);
            imageParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight);
        }
        //Logo、标题、右侧按钮
        RelativeLayout iconLayout = new RelativeLayout(context);
        // A 36 dp row under the image, with logo, title and icon on the left and the download
        // button on the right.
        iconLayout.setGravity(RelativeLayout.CENTER_VERTICAL);
        contentLayout.addView(iconLayout);
        LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) iconLayout.getLayoutParams();
        rightLayoutParams.width = LayoutParams.MATCH_PARENT;
        rightLayoutParams.height = DeviceIdHelper.dp2px(context, 36);
        rightLayoutParams.setMargins(6, 10, 0, 4);

        //左侧Logo和标题
        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        iconLayout.addView(leftLayout);
        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
        // Pinned to the left edge and centred vertically within the row.
        leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftLayoutParams.width = LayoutParams.WRAP_CONTENT;
        leftLayoutParams.height = LayoutParams.WRAP_CONTENT;

        logoImage = new ImageView(context);
        leftLayout.addView(logoImage);
        LinearLayout.LayoutParams logoImageParams = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
        logoImageParams.width = DeviceIdHelper.dp2px(context, 28);
        logoImageParams.height = DeviceIdHelper.dp2px(context, 28);
        logoImageParams.setMargins(6, 0, 0, 0);

        titleText = new TextView(context);
        leftLayout.addView(titleText);
        titleText.setTextSize(15);
        LinearLayout.LayoutParams titleTextParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
        titleTextParams.width = LayoutParams.WRAP_CONTENT;
        titleTextParams.height = DeviceIdHelper.dp2px(context, 26);
        titleTextParams.setMargins(10, 0, 10, 0);
        titleTextParams.gravity = Gravity.CENTER_VERTICAL;

        arrowIcon = new ImageView(context);
        leftLayout.addView(arrowIcon);
        LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams) arrowIcon.getLayoutParams();
        imageIconParams.width = DeviceIdHelper.dp2px(context, 20);
        imageIconParams.height = DeviceIdHelper.dp2px(context, 18);
        imageIconParams.setMargins(10, 0, 10, 0);
        imageIconParams.gravity = Gravity.CENTER_VERTICAL;

        //右侧下载按钮
        downloadButton = new Button(context);
        iconLayout.addView(downloadButton);
        if (Build.VERSION.SDK_INT >= 17) {
            downloadButton.setId(View.generateViewId());
        }
        // Hidden here. Only loadFlow, through getHideButton(), can show it.
        downloadButton.setVisibility(GONE);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnParams.width = DeviceIdHelper.dp2px(context, 54);
        btnParams.height = DeviceIdHelper.dp2px(context, 24);
        btnParams.setMargins(0, 0, 6, 0);
    }

    //组装样式2布局
    private void buildStyleTwo() {
        //建立根布局
        contentLayout = new LinearLayout(context);
        // Hidden until a load succeeds, like the other styles.
        contentLayout.setVisibility(GONE);
        this.addView(contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        layoutParams.width = Constant.Devicefo.screenWidth;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(Constant.FlowAdInfo.marginLeft, Constant.FlowAdInfo.marginTop, Constant.FlowAdInfo.marginRight, Constant.FlowAdInfo.marginBottom);
        // A RelativeLayout is used so the text band can be stacked on top of the image. Its
        // alignment rules refer to adImage's id.
        RelativeLayout contentRootLayout = new RelativeLayout(context);
        contentLayout.addView(contentRootLayout);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentRootLayout.getLayoutParams();
        contentLayoutParams.width = LayoutParams.MATCH_PARENT;
        contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        adImage = new ImageView(context);
        contentRootLayout.addView(adImage);
        if (Build.VERSION.SDK_INT >= 17) {
            adImage.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        if (Constant.FlowAdInfo.imageHeight == 0) {
            imageParams.width = Constant.Devicefo.screenWidth;
            imageParams.height = DeviceIdHelper.px2dp(context, DeviceIdHelper.dp2px(context, Constant.Devicefo.screenWidth) * 720 / 1280);
            // Recorded so descText can be given the same width below.
            imageWidth = Constant.Devicefo.screenWidth;
        } else {
            imageParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1280 / 720);
            imageParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight);
            imageWidth = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1280 / 720);
        }
        //文字背景层
        RelativeLayout textImageInfoLayout = new RelativeLayout(context);
        // ARGB "#40000000" is black at alpha 0x40, a translucent band behind the text.
        textImageInfoLayout.setBackgroundColor(Color.parseColor("#40000000"));
        contentRootLayout.addView(textImageInfoLayout);
        RelativeLayout.LayoutParams textImageLayoutParams = (RelativeLayout.LayoutParams) textImageInfoLayout.getLayoutParams();
        textImageLayoutParams.width = LayoutParams.MATCH_PARENT;
        // Aligned to the image's bottom and left edges by id, so the band sits over the image
        // instead of below it.
        textImageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImage.getId());
        textImageLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, adImage.getId());
        //文字
        descText = new TextView(context);
        descText.setGravity(Gravity.CENTER_VERTICAL);
        descText.setMaxLines(2);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        if (!TextUtils.isEmpty(Constant.FlowAdInfo.textColor)) {
            descText.setTextColor(Color.parseColor(Constant.FlowAdInfo.textColor));
        } else {
            // White by default, unlike styles 1 and 4, because this text sits on the darkened
            // image.
            descText.setTextColor(Color.parseColor("#ffffff"));
        }
        textImageInfoLayout.addView(descText);
        RelativeLayout.LayoutParams descTextParams = (RelativeLayout.LayoutParams) descText.getLayoutParams();
        // Same width as the image, so long text wraps or ellipsizes inside the picture.
        descTextParams.width = imageWidth;
        descTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImage.getId());
        descTextParams.addRule(RelativeLayout.ALIGN_LEFT, adImage.getId());
        // Raw pixels: 14 on the left and 12 on the bottom.
        descTextParams.setMargins(14, 0, 0, 12);


        // The second row under the image, laid out the same way as in style one.
        RelativeLayout rightLayout = new RelativeLayout(context);
        rightLayout.setGravity(RelativeLayout.CENTER_VERTICAL);
        contentLayout.addView(rightLayout);
        LinearLayout.LayoutParams rightLayoutParams = (LinearLayout.LayoutParams) rightLayout.getLayoutParams();
        rightLayoutParams.width = LayoutParams.MATCH_PARENT;
        rightLayoutParams.height = DeviceIdHelper.dp2px(context, 36);
        rightLayoutParams.setMargins(6, 10, 0, 4);

        //左侧Logo和标题
        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.addView(leftLayout);
        RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
        leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftLayoutParams.width = LayoutParams.WRAP_CONTENT;
        leftLayoutParams.height = LayoutParams.WRAP_CONTENT;

        logoImage = new ImageView(context);
        leftLayout.addView(logoImage);
        LinearLayout.LayoutParams logoImageParams = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
        logoImageParams.width = DeviceIdHelper.dp2px(context, 28);
        logoImageParams.height = DeviceIdHelper.dp2px(context, 28);
        logoImageParams.setMargins(6, 0, 0, 0);

        titleText = new TextView(context);
        leftLayout.addView(titleText);
        titleText.setTextSize(15);
        LinearLayout.LayoutParams titleTextParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
        titleTextParams.width = LayoutParams.WRAP_CONTENT;
        titleTextParams.height = DeviceIdHelper.dp2px(context, 26);
        titleTextParams.setMargins(10, 0, 10, 0);
        titleTextParams.gravity = Gravity.CENTER_VERTICAL;

        arrowIcon = new ImageView(context);
        leftLayout.addView(arrowIcon);
        LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams) arrowIcon.getLayoutParams();
        imageIconParams.width = DeviceIdHelper.dp2px(context, 20);
        imageIconParams.height = DeviceIdHelper.dp2px(context, 18);
        imageIconParams.setMargins(10, 0, 10, 0);
        imageIconParams.gravity = Gravity.CENTER_VERTICAL;

        //右侧下载按钮
        downloadButton = new Button(context);
        rightLayout.addView(downloadButton);
        if (Build.VERSION.SDK_INT >= 17) {
            downloadButton.setId(View.generateViewId());
        }
        downloadButton.setVisibility(GONE);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnParams.width = DeviceIdHelper.dp2px(context, 54);
        btnParams.height = DeviceIdHelper.dp2px(context, 24);
        btnParams.setMargins(0, 0, 6, 0);
    }

    //组装样式3布局
    private void buildStyleThree() {
        // Like style two, with the image and a text band on top. The band is darker, the text also
        // has a top margin, and arrowIcon sits under the image instead of a logo, title and button
        // row.
        contentLayout = new LinearLayout(context);
        contentLayout.setVisibility(GONE);
        this.addView(contentLayout);

        //根布局  垂直布局
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        layoutParams.width = Constant.Devicefo.screenWidth;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(Constant.FlowAdInfo.marginLeft, Constant.FlowAdInfo.marginTop, Constant.FlowAdInfo.marginRight, Constant.FlowAdInfo.marginBottom);
        RelativeLayout contentRootLayout = new RelativeLayout(context);
        contentLayout.addView(contentRootLayout);
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentRootLayout.getLayoutParams();
        contentLayoutParams.width = LayoutParams.MATCH_PARENT;
        contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        adImage = new ImageView(context);
        contentRootLayout.addView(adImage);
        if (Build.VERSION.SDK_INT >= 17) {
            adImage.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        if (Constant.FlowAdInfo.imageHeight == 0) {
            imageParams.width = Constant.Devicefo.screenWidth;
            imageParams.height = DeviceIdHelper.px2dp(context, DeviceIdHelper.dp2px(context, Constant.Devicefo.screenWidth) * 720 / 1280);
            // Same sizing as style two: screen width at 1280:720 when imageHeight is 0, otherwise
            // imageHeight dp tall.
            imageWidth = Constant.Devicefo.screenWidth;
        } else {
            imageParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1280 / 720);
            imageParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight);
            imageWidth = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1280 / 720);
        }
        //文字背景层
        RelativeLayout textImageInfoLayout = new RelativeLayout(context);
        // Alpha 0x50, a little darker than style two's 0x40.
        textImageInfoLayout.setBackgroundColor(Color.parseColor("#50000000"));
        contentRootLayout.addView(textImageInfoLayout);
        RelativeLayout.LayoutParams textImageLayoutParams = (RelativeLayout.LayoutParams) textImageInfoLayout.getLayoutParams();
        textImageLayoutParams.width = LayoutParams.MATCH_PARENT;
        textImageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImage.getId());
        textImageLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, adImage.getId());
        //文字
        descText = new TextView(context);
        descText.setGravity(Gravity.CENTER_VERTICAL);
        descText.setMaxLines(2);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        if (!TextUtils.isEmpty(Constant.FlowAdInfo.textColor)) {
            descText.setTextColor(Color.parseColor(Constant.FlowAdInfo.textColor));
        } else {
            descText.setTextColor(Color.parseColor("#ffffff"));
        }
        textImageInfoLayout.addView(descText);
        RelativeLayout.LayoutParams descTextParams = (RelativeLayout.LayoutParams) descText.getLayoutParams();
        descTextParams.width = imageWidth;
        descTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImage.getId());
        descTextParams.addRule(RelativeLayout.ALIGN_LEFT, adImage.getId());
        // 12 px above and below the text, so the band grows beyond the text height.
        descTextParams.setMargins(14, 12, 0, 12);

        //角标布局
        arrowIcon = new ImageView(context);
        // Added to the vertical root, so it appears on its own line under the image, pushed to the
        // right.
        contentLayout.addView(arrowIcon);
        arrowIcon.setVisibility(GONE);
        LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams) arrowIcon.getLayoutParams();
        imageIconParams.width = DeviceIdHelper.dp2px(context, 20);
        imageIconParams.height = DeviceIdHelper.dp2px(context, 18);
        imageIconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    }

    //组装样式4布局
    private void buildStyleFour() {
        //建立根布局
        contentLayout = new LinearLayout(context);
        // The same text-above-image shape as style one, without the bottom row. The image uses a
        // 1080:450 ratio.
        contentLayout.setVisibility(GONE);
        this.addView(contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
        layoutParams.width = Constant.Devicefo.screenWidth;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(Constant.FlowAdInfo.marginLeft, Constant.FlowAdInfo.marginTop, Constant.FlowAdInfo.marginRight, Constant.FlowAdInfo.marginBottom);
        //标题文字
        descText = new TextView(context);
        descText.setGravity(Gravity.CENTER_VERTICAL);
        if (!TextUtils.isEmpty(Constant.FlowAdInfo.textColor)) {
            descText.setTextColor(Color.parseColor(Constant.FlowAdInfo.textColor));
        }
        descText.setMaxLines(2);
        contentLayout.addView(descText);
        LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) descText.getLayoutParams();
        textParam.setMargins(0, 2, 0, 6);
        //广告内容图
        adImage = new ImageView(context);
        contentLayout.addView(adImage);
        if (Build.VERSION.SDK_INT >= 17) {
            adImage.setId(View.generateViewId());
        }
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) adImage.getLayoutParams();
        switch (Constant.FlowAdInfo.imageGravity) {
            case 0:

                imageParams.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 1:
                imageParams.gravity = Gravity.LEFT;
                break;
            case 2:
                imageParams.gravity = Gravity.RIGHT;
                break;
        }
        //宽高比1080:450
        if (Constant.FlowAdInfo.imageHeight == 0) {
            imageParams.width = Constant.Devicefo.screenWidth;
            imageParams.height = DeviceIdHelper.px2dp(context, DeviceIdHelper.dp2px(context, Constant.Devicefo.screenWidth) * 450 / 1080);
        } else {
            // Multiplying before dividing keeps integer precision. For example, imageHeight 150
            // gives 150*1080/450 = 360 dp wide by 150 dp tall.
            imageParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight * 1080 / 450);
            imageParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.imageHeight);
        }
        arrowIcon = new ImageView(context);
        // Hidden until loadFlow sees getIsAdShow() equal to "1".
        arrowIcon.setVisibility(GONE);
        contentLayout.addView(arrowIcon);
        LinearLayout.LayoutParams imageIconParams = (LinearLayout.LayoutParams) arrowIcon.getLayoutParams();
        imageIconParams.width = DeviceIdHelper.dp2px(context, 20);
        imageIconParams.height = DeviceIdHelper.dp2px(context, 18);
        // Right-aligned on its own line under the image.
        imageIconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    }

    //组装样式6布局
    @SuppressLint("NewApi")
    private void buildStyleSix() {
        //建立根布局
        flowLayout = new RelativeLayout(context);
        // Unlike styles 1 to 4, the root is a fixed-height RelativeLayout row, with the image on
        // the left, text to its right and the icon at the bottom right.
        flowLayout.setVisibility(GONE);
        this.addView(flowLayout);
        flowLayout.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams layoutParams = (LayoutParams) flowLayout.getLayoutParams();
        // Screen width is used unchanged, the same as in the other styles.
        layoutParams.width = Constant.Devicefo.screenWidth;
        // rowHeight is the row height in dp. 0 means use defaultHeight, 70 dp. The image, text
        // and icon sizes below scale from the same value.
        if (Constant.FlowAdInfo.rowHeight == 0) {
            layoutParams.height = DeviceIdHelper.dp2px(context, defaultHeight);
        } else {
            layoutParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.rowHeight);
        }
        layoutParams.setMargins(Constant.FlowAdInfo.marginLeft, Constant.FlowAdInfo.marginTop, Constant.FlowAdInfo.marginRight, Constant.FlowAdInfo.marginBottom);
        adImage = new ImageView(context);
        flowLayout.addView(adImage);
        if (Build.VERSION.SDK_INT >= 17) {
            adImage.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        if (Constant.FlowAdInfo.rowHeight == 0) {
            // Integer division happens before dp2px. For the default 70, the image is 70*214/150 =
            // 99 by 70*140/150 = 65 dp.
            imageParams.width = DeviceIdHelper.dp2px(context, defaultHeight * 214 / 150);
            imageParams.height = DeviceIdHelper.dp2px(context, defaultHeight * 140 / 150);
        } else {
            imageParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.rowHeight * 214 / 150);
            imageParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.rowHeight * 140 / 150);
        }

        descText = new TextView(context);
        // Padding in raw pixels, 12 on the left and 10 on the right.
        descText.setPadding(12, 0, 10, 0);
        if (!TextUtils.isEmpty(Constant.FlowAdInfo.textColor)) {
            descText.setTextColor(Color.parseColor(Constant.FlowAdInfo.textColor));
        }
        // Up to three lines, cut with an ellipsis at the end.
        descText.setMaxLines(3);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        descText.setGravity(Gravity.CENTER_VERTICAL);
        flowLayout.addView(descText);
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) descText.getLayoutParams();
        // The text starts at the image's top edge, just to its right. Both rules refer to adImage
        // by id.
        textParams.addRule(RelativeLayout.ALIGN_TOP, adImage.getId());
        textParams.addRule(RelativeLayout.RIGHT_OF, adImage.getId());

        arrowIcon = new ImageView(context);
        flowLayout.addView(arrowIcon);
        RelativeLayout.LayoutParams imageIconParams = (RelativeLayout.LayoutParams) arrowIcon.getLayoutParams();
        // The icon's bottom lines up with the image's bottom, at the right edge of the row.
        imageIconParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImage.getId());
        imageIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (Constant.FlowAdInfo.rowHeight == 0) {
            // For the default 70, the icon is 70*40/150 = 18 by 70*21/150 = 9 dp after integer
            // division.
            imageIconParams.width = DeviceIdHelper.dp2px(context, defaultHeight * 40 / 150);
            imageIconParams.height = DeviceIdHelper.dp2px(context, defaultHeight * 21 / 150);
        } else {
            imageIconParams.width = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.rowHeight * 40 / 150);
            imageIconParams.height = DeviceIdHelper.dp2px(context, Constant.FlowAdInfo.rowHeight * 21 / 150);
        }
    }

    /**
     * Returns getLocalVisibleRect's answer, which is true when any part of the view is currently
     * unclipped on screen. visibleRect is filled with that part in the view's own coordinates. It
     * is called from the visibility thread in a loop.
     */
    public Boolean checkIsVisible(View view) {
        if (visibleRect == null) {
            visibleRect = new Rect(0, 0, Constant.Devicefo.screenWidth, Constant.Devicefo.screenHeight);
        }

        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (view.getLocalVisibleRect(visibleRect)) {
            return true;
        }
        return false;
    }

    /**
     * Drops pending handler messages so no host event or stat is delivered after this call.
     * Setting destroyed ends the visibility thread; the quality reports stop.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        // Null when no load has succeeded, because the Timer is only created in the success path.
        if (qualityTimer != null) {
            qualityTimer.cancel();
        }
    }

    /**
     * Looks up a drawable id by name through ResourceUtils with this view's Context. The result
     * goes straight to setImageResource or setBackgroundResource.
     */
    public int getResDrawableId(String name) {
        return ResourceUtils.getIdByName(getContext(), "drawable", name);
    }
}
