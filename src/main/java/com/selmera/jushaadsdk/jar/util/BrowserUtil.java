package com.selmera.jushaadsdk.jar.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class BrowserUtil {

    public static boolean hasDefaultBrowser(Context context) {
        if ("android".equals(hasPreferredApplication(context, getBrowserIntent()))) {
            return false;
        } else {
            return true;
        }
    }

    public static ResolveInfo getBrowser(Context context) {
        Intent browserIntent = getBrowserIntent();
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || "android".equals(resolveInfo.activityInfo.packageName)) {
            return getSystemBrowser(context);
        } else {
            return resolveInfo;
        }
    }

    public static Intent getBrowserIntent() {
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri destination = Uri.parse("http:www.baidu.com");
        viewIntent.setData(destination);
        return viewIntent;
    }

    public static List<ResolveInfo> getBrowserList(Context context) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(getBrowserIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.isEmpty()) {
            return resolveInfos;
        }
        ResolveInfo info = resolveInfos.get(0);
        // keep only entries with the same priority and default flag as the first one
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {
            ResolveInfo ri = iterator.next();
            if (info.priority != ri.priority || info.isDefault != ri.isDefault) {
                iterator.remove();
            }
        }
        for (ResolveInfo resolveInfo : resolveInfos) {
            LogManager.d("BrowserUtil", "packageName=" + resolveInfo.activityInfo.packageName);
            LogManager.d("BrowserUtil", "activityName=" + resolveInfo.activityInfo.name);
        }
        return resolveInfos;
    }

    public static ResolveInfo getSystemBrowser(Context context) {
        List<ResolveInfo> resolveInfos = getBrowserList(context);
        try {
            for (ResolveInfo resolveInfo : resolveInfos) {
                String packageName = resolveInfo.activityInfo.packageName;
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return resolveInfo;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.e("getSystemBrowser", e.toString());
        }
        return resolveInfos.size() > 0 ? resolveInfos.get(0) : null;
    }

    public static String hasPreferredApplication(Context context, Intent viewIntent) {
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
    }

    // 调用浏览器打开网页
    public static void openWeb(Context context, String webUrl) {
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        LogManager.i("jusha", "webUrl = " + webUrl);
        Uri destination = Uri.parse(webUrl);
        viewIntent.setData(destination);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasDefaultBrowser(context)) {
            context.startActivity(viewIntent);
        } else {
            ResolveInfo resolveInfo = getSystemBrowser(context);
            if (resolveInfo == null) {
                return;
            }
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            viewIntent.setClassName(packageName, className);
            context.startActivity(viewIntent);
        }
    }

    public static void start(Context context) {
        ResolveInfo resolveInfo = getSystemBrowser(context);
        if (resolveInfo == null) {
            return;
        }
        Toast.makeText(context, resolveInfo.activityInfo.packageName, Toast.LENGTH_SHORT).show();
        Intent intent = getBrowserIntent();
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        context.startActivity(intent);
    }

    public static Intent startBrowser(Context context, String url) {
        List<ResolveInfo> resolveInfos = getBrowserList(context);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (!resolveInfos.isEmpty()) {
            intent.setClassName(resolveInfos.get(0).activityInfo.packageName, resolveInfos.get(0).activityInfo.name);
        }
        return intent;
    }
}
