/*
 * Starts an Android send intent to share text or one local image. shareTo first checks that the
 * named package is installed, when one is given. Three hard-coded component class names then get
 * an intent built for that target. Any other class name gets a generic ACTION_SEND intent, aimed
 * at the named component or wrapped in a system chooser. Failures to start the activity are
 * swallowed, so the result reflects only the installation check.
 */
package com.lorsalix.myreader.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /*
     * 分享文本信息或本地图片至指定目的
     * packageName ：目的应用包名
     * className ：目的组件名
     * filePath : 图片路径
     * text : 分享文字信息
     * subject : 分享主题
     *
     * 指定了目的应用包名时先检查用户是否安装了该应用，未安装则返回false，已安装则直接发送至目的
     * 包名为空时提供目的列表让用户选择接受目的应用
     */
    public static boolean shareTo(final Context context, String packageName, final String className, String filePath, String text, String subject) {
        // packageName must not be null; an empty string skips the check. The match ignores case
        // and runs over every installed package.
        if (!packageName.isEmpty()) {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            boolean found = false;
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        // For this target an empty filePath sends plain text; otherwise the image goes as a
        // one-item EXTRA_STREAM list under ACTION_SEND_MULTIPLE, and the text travels in the
        // "Kdescription" extra instead of EXTRA_TEXT.
        if (className.compareTo("com.tencent.mm.ui.tools.ShareToTimeLineUI") == 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName, className));
            if (TextUtils.isEmpty(filePath)) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                intent.putExtra("Kdescription", text);
            }
            try {
                context.startActivity(intent);
            } catch (Exception exc) {
            }
        } else if (className.compareTo("com.tencent.mm.ui.tools.ShareImgUI") == 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName, className));
            // Here non-empty text takes precedence: the intent is sent as text/plain and filePath
            // is ignored. Only with empty text is filePath turned into a one-item image list.
            // Subject and text extras are added in both cases.
            if (!TextUtils.isEmpty(text)) {
                intent.setType("text/plain");
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                context.startActivity(intent);
            } catch (Exception exc) {
            }
        } else if (className.compareTo("com.tencent.mobileqq.activity.JumpActivity") == 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName, className));
            // Same rule as the previous branch: text wins over the image when present.
            if (!TextUtils.isEmpty(text)) {
                intent.setType("text/plain");
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try {
                context.startActivity(intent);
            } catch (Exception exc) {
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A null or empty path gives text/plain, and a path naming an existing regular file is
            // attached as image/jpg. Any other path leaves the type unset.
            if (filePath == null || filePath.equals("")) {
                intent.setType("text/plain");
            } else {
                File f = new File(filePath);
                if (f.exists() && f.isFile()) {
                    intent.setType("image/jpg");
                    Uri u = Uri.fromFile(f);
                    intent.putExtra(Intent.EXTRA_STREAM, u);
                }
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            try {
                // With a package name the intent goes straight to packageName/className; without
                // one, a chooser titled by subject lets the user pick.
                if (!packageName.isEmpty())
                    intent.setComponent(new ComponentName(packageName, className));
                else {
                    intent = Intent.createChooser(intent, subject);
                }
                // setFlags comes after createChooser so NEW_TASK lands on the intent actually
                // started; it replaces any flags already set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception exc) {
            }
        }
        // Also reached when startActivity threw, since those exceptions are caught silently.
        return true;
    }
}
