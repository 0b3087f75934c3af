/*
 * Static entry point of an ad SDK whose work is done in a native library, loaded when the class
 * initializes. initialize must succeed before anything else: it installs a packaged file into the
 * app's user directory, starts the native side, registers a package-change receiver, starts two
 * background helpers and starts a 50 ms timer that keeps calling the native excute. loadAd and
 * showAd pass requests to native code through wrapper listeners. Each native event is packed into
 * a Notify and posted to a main-looper Handler, so app listeners run on the main thread. release
 * undoes these steps in reverse.
 */
package com.velronor.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velronor.async.TaskExecutor;
import com.velronor.async.ViewCleaner;
import com.velronor.device.DeviceUtils;
import com.velronor.kit.AdxPreferences;
import com.velronor.kit.SystemEx;
import com.velronor.kit.WeakRef;
import com.velronor.receiver.VelroNorReceiver;
import com.velronor.widget.AdView;

import java.io.File;
import java.lang.ref.WeakReference;

public class VelroNor {
    static {
        System.loadLibrary("velronor-lib");
    }

    /**
     * Single shared instance. Each initialize attempt that finds it absent or uninitialized
     * replaces it.
     */
    private static VelroNor velroNor;
    private static final int ONLOADED  = 0x01;
    private static final int ONSHOW             = 0x02;
    private static final int ONCLICK            = 0x03;
    private static final int ONACTION           = 0x04;
    private static final int ONCLOSE            = 0x05;
    private static final int ONERROR            = 0x06;
    private Context     m_context;
    private AdxPreferences m_pf;
    /**
     * Set only at the end of a fully successful initialize and cleared only by a successful
     * release. isInitialized and every public entry point check it.
     */
    private boolean m_bIsInitialzed;
    private CountDownTimer m_timer;
    private VelroNorReceiver m_receiverPkg;
    /**
     * Created with each instance, so it exists before any native callback can post through
     * sendNotify.
     */
    private VelroNorHandler m_handler = new VelroNorHandler(this);

    private VelroNor() {
    }

    /**
     * Driven by m_timer every 50 ms once initialization has succeeded.
     */
    private native boolean excute();
    private native boolean initSDK(Context context, String appkey);
    private native boolean l_loadAd(String adid, boolean isForBid, AdLoadListener listener);
    /**
     * Receives the context and the view wrapped in WeakRef rather than as direct references.
     */
    private native boolean l_showAd(WeakRef ref_context, WeakRef ref_adview,
                                    String adid, String adtplid, AdShowListener listener);
    private native boolean releaseSDK();

    /**
     * Returns null until initialize has succeeded, and again after a successful release.
     */
    public static Context getContext() {
        if (!isInitialized()) {
            return null;
        }
        return velroNor.m_context;
    }



    public static AdxPreferences getPref() {
        if (!isInitialized()) {
            return null;
        }
        return velroNor.m_pf;
    }


    /**
     * Returns true only for the call that completes setup. If the SDK is already initialized it
     * returns false without changing any state, so callers should check isInitialized rather than
     * read false as failure. Being synchronized keeps two concurrent calls from both building
     * instances.
     */
    public static synchronized boolean initialize(Context context, String appkey) {

        boolean ret = false;
        if (null != velroNor && velroNor.m_bIsInitialzed) {
            //已经初始化了
            return ret;
        }

        velroNor = new VelroNor();
        if (velroNor.m_bIsInitialzed) {
            return ret;
        }

        // The do/while(false) lets each failing step break out with ret still false. velroNor
        // stays non-null but uninitialized, so a later call builds a fresh instance and tries
        // again.
        do {

            velroNor.m_context = context;
            velroNor.m_pf = AdxPreferences.getInstance(context);

            //make dirs
            File dir = new File(SystemEx.userdir(context));
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // sb and localFile name the same path, helloadxvm.pkg in the user directory. The
            // string form is what copyAssetToFile takes.
            StringBuffer sb = new StringBuffer();
            sb.append(dir.getAbsolutePath()).append("/").append("helloadxvm.pkg");
            File localFile = new File(dir, "helloadxvm.pkg");

            // Defaults to true when never stored, so a fresh install always copies the asset. It
            // is set false only after initSDK succeeds, so a failed attempt copies the asset again
            // on the next try.
            boolean isFirstInitialize = AdxPreferences.getInstance(context).getBool("isFirstInitialzed", true);//是否Adx SDK第一次初始化

            if ((!localFile.exists()) || isFirstInitialize) {//文件不存在|SDK初始化|
                DeviceUtils.copyAssetToFile(context, sb.toString(), "helloadxvm.pkg",false);//拷贝文件到本地

                //文件重复性校验
                if (!DeviceUtils.isFileSameAsAsset(context, localFile.getAbsolutePath(), "helloadxvm.pkg")) {
                    break;
                }
            }

            // Covers runs where the copy was skipped because the flag was already cleared: the
            // file must still be present, or setup stops here.
            if (!localFile.exists()) {
                break;
            }

            if (!velroNor.initSDK(context, appkey)) {
                break;
            }


            {

                AdxPreferences.getInstance(context).putBool("isFirstInitialzed", false);//不是第一次初始化


                velroNor.m_receiverPkg = new VelroNorReceiver();//广告包监听
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                filter.addDataScheme("package");
                // Registered on the context given to initialize. release unregisters it from the
                // same m_context.
                velroNor.m_context.registerReceiver(velroNor.m_receiverPkg, filter);
                velroNor.m_receiverPkg.start();

                //start task executor
                TaskExecutor.getInstance().start();
                ViewCleaner.getInstance().start();//view clean

                //推进计时任务
                velroNor.m_timer = new CountDownTimer(Integer.MAX_VALUE, 50) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        velroNor.excute();
                    }

                    @Override
                    public void onFinish() {

                    }
                };

                velroNor.m_timer.start();

                // Marked initialized only after every step above, so a failure midway leaves
                // isInitialized false.
                velroNor.m_bIsInitialzed = true;
                ret = true;

            }

        } while (false);

        return ret;
    }

    /**
     * Same as loadAd with isForBid set to false.
     */
    public static boolean loadAd(String adid, AdLoadListener listener) {
        return loadAd(adid, false, listener);
    }

    /**
     * Returns false without calling native code when not initialized; otherwise returns the native
     * request's result. The listener is wrapped so that its callbacks arrive on the main thread.
     */
    public static boolean loadAd(String adid, boolean isForBid, AdLoadListener listener) {

        if (!isInitialized()) {
            return false;
        }

        AdLoadCallBack cb = new AdLoadCallBack(velroNor, listener);
        return velroNor.l_loadAd(adid, isForBid, cb);
    }

    /**
     * Tears down in reverse order of initialize: timer, receiver, background helpers, then native
     * state. Returns false if not initialized or if releaseSDK fails. After a releaseSDK failure
     * the SDK stays marked initialized, but the timer and receiver fields are already null, so a
     * repeated call skips those steps and retries the rest.
     */
    public static synchronized boolean release() {

        boolean ret = false;

        do {

            if (!isInitialized()) {
                return ret;
            }

            //清除循环任务
            if (null != velroNor.m_timer)
                velroNor.m_timer.cancel();
            velroNor.m_timer = null;

            //unregister
            if(null != velroNor.m_receiverPkg) {
                velroNor.m_context.unregisterReceiver(velroNor.m_receiverPkg);
                velroNor.m_receiverPkg.stop();
            }
            velroNor.m_receiverPkg = null;


            //stop task
            TaskExecutor.getInstance().stop();
            ViewCleaner.getInstance().stop();


            //clean sdk
            if (!velroNor.releaseSDK()) {
                break;
            }

            velroNor.m_bIsInitialzed = false;
            ret = true;

        } while (false);

        return ret;
    }

    /**
     * @param adtplid 展示的模板id
     */
    public static boolean showAd(AdView adView, String adid, String adtplid, AdShowListener listener) {

        // Any failed precondition breaks out with false before the view is touched: not
        // initialized, a null view or listener, or an empty adid or adtplid.
        boolean ret = false;

        do {

            if (!isInitialized()) {
                break;
            }
            if (null == adView) {
                break;
            }
            if (TextUtils.isEmpty(adid)) {
                break;
            }
            if (TextUtils.isEmpty(adtplid)) {
                break;
            }
            if (null == listener) {
                break;
            }


            {
                // AdShowCallBack holds the listener only weakly, so the listener is handed to the
                // view here. Without some other strong reference, show events are dropped once the
                // listener is collected.
                adView.cleanReferenceObject();

                //callback
                adView.referenceObject(listener);

                AdShowCallBack cb = new AdShowCallBack(velroNor, listener);
                Context context = adView.getContext();
                //弱引用化
                WeakRef ref_context = new WeakRef(context, WeakRef.TYPE.TYPE_CONTEXT);
                WeakRef ref_adview = new WeakRef(adView, WeakRef.TYPE.TYPE_ADVIEW);
                ret = velroNor.l_showAd(ref_context, ref_adview, adid, adtplid, cb);
            }

        } while (false);

        return ret;
    }

    /**
     * False before the first initialize, after a failed attempt and after a successful release.
     */
    public static boolean isInitialized() {
        if (null == velroNor) {
            return false;
        }
        return velroNor.m_bIsInitialzed;
    }

    /**
     * Callable from any thread. The message is queued to the main looper, and its Notify runs
     * there through VelroNorHandler.
     */
    protected void sendNotify(Notify obj) {


        Message msg = m_handler.obtainMessage();
        msg.obj = obj;
        m_handler.sendMessage(msg);
    }


    /**
     * Bridges native show events to the app listener. Each event copies its arguments into a
     * Notify so they are read later on the main thread. The listener is held weakly, so an event
     * whose listener has been collected is silently skipped.
     */
    private static class AdShowCallBack implements AdShowListener {

        private WeakReference<AdShowListener> m_mrAdShowlistener;
        private VelroNor m_velronor;

        public AdShowCallBack(VelroNor velronor, AdShowListener listener) {
            m_mrAdShowlistener = new WeakReference<>(listener);
            m_velronor = velronor;
        }

        @Override
        public void onAdAction(AdView adView, String adid, String adtplid) {
            Notify o = new Notify(adView, adid, adtplid) {
                @Override
                public void onNotify() {
                    AdShowListener listener = m_mrAdShowlistener.get();
                    if (null == listener) {
                        return;
                    }
                    listener.onAdAction((AdView) m_objs[0], (String) m_objs[1], (String) m_objs[2]);
                }
            };
            m_velronor.sendNotify(o);
        }

        @Override
        public void onAdClick(AdView adView, String adid, String adtplid) {
            Notify o = new Notify(adView, adid, adtplid) {
                @Override
                public void onNotify() {
                    AdShowListener listener = m_mrAdShowlistener.get();
                    if (null == listener) {
                        return;
                    }
                    listener.onAdClick((AdView) m_objs[0], (String) m_objs[1], (String) m_objs[2]);
                }
            };
            m_velronor.sendNotify(o);
        }

        @Override
        public void onAdClose(AdView adView, String adid, String adtplid) {
            Notify o = new Notify(adView, adid, adtplid) {
                @Override
                public void onNotify() {
                    AdShowListener listener = m_mrAdShowlistener.get();
                    if (null == listener) {
                        return;
                    }
                    listener.onAdClose((AdView) m_objs[0], (String) m_objs[1], (String) m_objs[2]);
                }
            };
            m_velronor.sendNotify(o);
        }

        @Override
        public void onAdShow(AdView adView, String adid, String adtplid) {
            Notify o = new Notify(adView, adid, adtplid) {
                @Override
                public void onNotify() {
                    AdShowListener listener = m_mrAdShowlistener.get();
                    if (null == listener) {
                        return;
                    }
                    listener.onAdShow((AdView) m_objs[0], (String) m_objs[1], (String) m_objs[2]);
                }
            };
            m_velronor.sendNotify(o);
        }

        @Override
        public void onAdShowError(AdView adView, String adid, String adtplid, int errorcode, String errormessage) {
            // errorcode is boxed to Integer in the varargs array, which is why onNotify casts slot
            // 3 to Integer before it is unboxed.
            Notify o = new Notify(adView, adid, adtplid, errorcode, errormessage) {
                @Override
                public void onNotify() {
                    AdShowListener listener = m_mrAdShowlistener.get();
                    if (null == listener) {
                        return;
                    }
                    listener.onAdShowError((AdView) m_objs[0], (String)m_objs[1],
                            (String)m_objs[2], (Integer)m_objs[3], (String)m_objs[4]);
                }
            };

            m_velronor.sendNotify(o);
        }

    }

    /**
     * Unlike AdShowCallBack, keeps the load listener strongly, so it stays reachable as long as
     * this callback is. Both events are likewise deferred to the main thread.
     */
    private static class AdLoadCallBack implements AdLoadListener {
        private AdLoadListener m_mrAdLoaderlistener;
        private VelroNor m_velronor;

        public AdLoadCallBack(VelroNor velronor, AdLoadListener listener) {

            m_mrAdLoaderlistener = listener;
            m_velronor = velronor;
        }

        @Override
        public void onAdLoadError(final String adid, int errorcode, String errormessage) {

            Notify o = new Notify(adid, errorcode, errormessage) {
                @Override
                public void onNotify() {
                    m_mrAdLoaderlistener.onAdLoadError((String)m_objs[0],
                            (Integer)m_objs[1], (String)m_objs[2]);
                }
            };

            m_velronor.sendNotify(o);
        }

        @Override
        public void onAdLoaded(final String adid, final VelroNorNative ad, String adctx) {

            Notify o = new Notify(adid, ad, adctx) {
                @Override
                public void onNotify() {
                    m_mrAdLoaderlistener.onAdLoaded((String)m_objs[0],
                            (VelroNorNative)m_objs[1], (String)m_objs[2]);
                }
            };

            m_velronor.sendNotify(o);
        }

    }

    /**
     * Carries an event's arguments by position in m_objs. The order passed to the constructor must
     * match the indices and casts in onNotify, or a ClassCastException surfaces on the main
     * thread.
     */
    protected static abstract class Notify {

        public Object[] m_objs;

        public Notify(Object... objs) {

            m_objs = objs;
        }

        public abstract void onNotify();
    }

    /**
     * Holds its VelroNor weakly and drops any message that arrives after that instance has been
     * collected.
     */
    private static class VelroNorHandler extends Handler {

        private WeakReference<VelroNor> m_wf;

        public VelroNorHandler(VelroNor ax) {
            // Bound to the main looper regardless of which thread creates the VelroNor.
            super(Looper.getMainLooper());
            m_wf = new WeakReference<VelroNor>(ax);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VelroNor ax = m_wf.get();
            if (null == ax) {
                return;
            }

           {
               // Messages without a Notify payload are ignored.
               Notify obj = (Notify)msg.obj;
               if (null != obj) {
                   obj.onNotify();
               }
           }
        }
    }

}
