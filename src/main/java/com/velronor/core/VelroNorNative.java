/*
 * Holds one loaded ad's data, which the SDK fills through protected setters and the app reads
 * through public getters. Images and other materials live in a list guarded by a ReentrantLock, so
 * the add, remove, copy and JSON paths can run on different threads. getMaterialList hands out
 * copies, while getIcon returns the stored icon itself. The view-event methods forward to the
 * LVelroNorNative supplied at construction, but only once a non-empty ad context string has been
 * set and the view is non-null.
 */
package com.velronor.core;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.velronor.device.DeviceUtils;
import com.velronor.device.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class VelroNorNative{

    private LVelroNorNative m_adxad;

    private String m_pkgName;
    private String m_ad;
    private String m_adid;
    private String m_adctx;
    private String m_appName;
    private String m_desc;
    private String m_title;
    private String m_subTitle;
    private boolean m_bIsHtml = false;
    private String m_html;
    private Material m_icon;
    private List<Material> m_listImg = new ArrayList<>();
    /**
     * Guards m_listImg only; the icon and string fields are read and written without it.
     */
    private ReentrantLock lc_list = new ReentrantLock();

    public static class Material {
        public MATERAL_TYPE type;
        public int w;
        public int h;
        public String url;
    }

    /**
     * Maps between the integer type codes used in the serialized info and the enum. fromInteger(2)
     * gives VIDEO, while any unlisted code, such as 0 or 7, gives INVALID.
     */
    enum MATERAL_TYPE {

        INVALID(0x00), IMAGE(0x01), VIDEO(0x02), GIF(0x03);

        private int m_nValue;

        MATERAL_TYPE(int v) {
            m_nValue = v;
        }

        public static MATERAL_TYPE fromInteger(int v) {
            switch (v) {
                case 0x01: return IMAGE;
                case 0x02: return VIDEO;
                case 0x03: return GIF;
                default:
                    break;
            }
            return INVALID;
        }

        public int toInteger() {
            return m_nValue;
        }


    }

    protected VelroNorNative(LVelroNorNative adxad) {

        m_adxad = adxad;
    }

    /**
     * Unknown type codes are stored as INVALID rather than rejected. Entries with the same url are
     * allowed, and removeMaterial later drops all of them together.
     */
    protected void addMaterial(int type, int w, int h, String url) {

        try {
            lc_list.lock();
            Material ad = new Material();
            ad.type     = MATERAL_TYPE.fromInteger(type);
            ad.w        = w;
            ad.h        = h;
            ad.url      = url;

            m_listImg.add(ad);

        } finally {
            lc_list.unlock();
        }
    }

    protected String getAdInfo() { return m_ad; }

    protected String getAdctx() {
        return m_adctx;
    }

    protected String getAdid() {
        return m_adid;
    }

    public String getAppName() {
        return null == m_appName ? null : m_appName;
    }

    public String getDescription() {
        return null == m_desc ? null : m_desc;
    }

    public String getHtml() {
        return m_html;
    }

    /**
     * Returns the stored object itself, so a later setIconInfo changes what an earlier caller
     * holds.
     */
    public Material getIcon() {

        return null == m_icon ? null : m_icon;
    }

    /**
     * Builds the icon JSON by hand. For type IMAGE, 100 by 50 and url u, the result is
     * {"type":1,"w":100,"h":50,"url":"u"}.
     */
    protected String getIconInfo() {

        if (null == m_icon) {
            return null;
        }

        return String.format("{\"type\":%d,\"w\":%d,\"h\":%d,\"url\":\"%s\"}",
                m_icon.type.toInteger(), m_icon.w, m_icon.h, m_icon.url);
    }

    /**
     * Returns a new list of field-by-field copies taken under the lock, so callers may change or
     * iterate it while the SDK keeps changing the original. The list is empty, never null, when
     * there is no material.
     */
    public List<Material> getMaterialList() {

        List<Material> adList = null;

        try {
            lc_list.lock();
            adList = new ArrayList<>();

            for (Material ad : m_listImg) {
                Material a = new Material();
                a.type = ad.type;
                a.w    = ad.w;
                a.h    = ad.h;
                a.url  = ad.url;
                adList.add(a);
            }

        } finally {
            lc_list.unlock();
        }

        return adList;
    }

    /**
     * Returns null both for an empty list and when building the JSON throws. The early return
     * still releases the lock through finally. Each element uses the same keys as getIconInfo.
     */
    protected String getMaterialListInfo() {

        String listInfo = null;

        try {
            lc_list.lock();

            if (0 == m_listImg.size()) {
                return null;
            }

            JSONArray jarray = new JSONArray();

            for (int i = 0; i < m_listImg.size(); i++) {
                Material m_ad = m_listImg.get(i);
                JSONObject jobj = new JSONObject();
                jobj.put("type", m_ad.type.toInteger());
                jobj.put("w", m_ad.w);
                jobj.put("h", m_ad.h);
                jobj.put("url", m_ad.url);
                jarray.put(jobj);
            }

            listInfo = jarray.toString();

        } catch (Exception e) {
            // serialization failed, return null
        } finally {
            lc_list.unlock();
        }

        return listInfo;
    }

    public String getPackageName() {
        return null == m_pkgName ? null : m_pkgName;
    }

    public String getSubTitle() {
        return null == m_subTitle ? null : m_subTitle;
    }

    public String getTitle() {
        return null == m_title ? null : m_title;
    }

    public boolean isHtml() {
        return m_bIsHtml;
    }

    /**
     * Each event method below logs an error and ignores the call until setAdctx has stored a
     * non-empty context, and also when the view is null. Only after both checks pass is the event
     * forwarded to the wrapped object.
     */
    public void onClick(View view) {

        if (TextUtils.isEmpty(m_adctx)) {
            LogUtils.logError("没有找到广告上下文信息");
            return;
        }

        if (null == view) {
            LogUtils.logError("view 不能为空");
            return;
        }

        m_adxad.onClick(view);
    }

    public void onExposed(View view) {

        if (TextUtils.isEmpty(m_adctx)) {
            LogUtils.logError("没有找到广告上下文信息");
            return;
        }

        if (null == view) {
            LogUtils.logError("view 不能为空");
            return;
        }

        m_adxad.onExposed(view);
    }

    /**
     * Also needs a non-null MotionEvent before forwarding.
     */
    public void onTouch(View view, MotionEvent event) {

        if (TextUtils.isEmpty(m_adctx)) {
            LogUtils.logError("没有找到广告上下文信息");
            return;
        }

        if (null == view) {
            LogUtils.logError("view 不能为空");
            return;
        }

        if (null == event) {
            LogUtils.logError("event 不能为空");
            return;
        }

        m_adxad.onTouch(view, event);
    }

    public void onVideoComplete(View view) {

        if (TextUtils.isEmpty(m_adctx)) {
            LogUtils.logError("没有找到广告上下文信息");
            return;
        }

        if (null == view) {
            LogUtils.logError("view 不能为空");
            return;
        }

        m_adxad.onVideoComplete(view);
    }

    public void onVideoPlay(View view) {

        if (TextUtils.isEmpty(m_adctx)) {
            LogUtils.logError("没有找到广告上下文信息");
            return;
        }

        if (null == view) {
            LogUtils.logError("view 不能为空");
            return;
        }

        m_adxad.onVideoPlay(view);
    }

    /**
     * Walks backwards so that removing index i never shifts an element not yet checked. Every
     * entry whose url matches is removed.
     */
    protected void removeMaterial(String url) {
        try {
            lc_list.lock();
            for (int i = m_listImg.size() - 1; i >= 0; i --) {
                Material ad = m_listImg.get(i);
                if (DeviceUtils.isStringEqual(ad.url, url)) {
                    m_listImg.remove(i);
                }
            }
        } finally {
            lc_list.unlock();
        }
    }

    protected void setAdInfo(String adInfo) {
        m_ad = adInfo;
    }

    protected void setAdctx(String adctx) {
        m_adctx = adctx;
    }

    protected void setAdid(String adid) {
        m_adid = adid;
    }

    protected void setAppName(String appName) {
        m_appName = appName;
    }

    protected void setDescription(String desc) {
        m_desc = desc;
    }

    protected void setHtml(String html) {
        m_html = html;
    }

    /**
     * Reuses the existing icon object when there is one, updating it in place rather than
     * replacing it.
     */
    protected void setIconInfo(int type, int w, int h, String src) {
        if (null == m_icon) {
            m_icon = new Material();
        }

        m_icon.type = MATERAL_TYPE.fromInteger(type);
        m_icon.w    = w;
        m_icon.h    = h;
        m_icon.url  = src;
    }

    protected void setIsHtml(boolean isHtml) {
        m_bIsHtml = isHtml;
    }

    protected void setPackageName(String pkgName) {
        m_pkgName = pkgName;
    }

    protected void setSubTitle(String subTitle) {
        m_subTitle = subTitle;
    }

    protected void setTitle(String title) {
        m_title = title;
    }




}
