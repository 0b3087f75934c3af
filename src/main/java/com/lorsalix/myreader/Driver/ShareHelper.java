package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.text.TextUtils;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;

/**
 * Shares the app or a book through Android's share sheet, and opens the readers' group.
 */
public class ShareHelper {
    /**
     * Shares the app (bookName null) or the book, titled by titleRes; imagePath, where given, is
     * sent along.
     */
    public static boolean share(Activity activity, int titleRes, String bookName, String imagePath) {
        String appName = AppUtils.getLauncherName(activity);
        String text = bookName == null
                ? activity.getString(R.string.share_software_text, appName)
                : activity.getString(R.string.share_book_text, bookName, appName);
        return com.lorsalix.myreader.support.ShareHelper.shareTo(activity, "", "", imagePath, text, activity.getString(titleRes));
    }

    /** Opens the group link given, else the configured one; says so when there is none. */
    public static boolean joinGroup(Activity activity, String groupLink) {
        String link = groupLink != null ? groupLink : DriverConfig.groupLink;
        if (TextUtils.isEmpty(link)) {
            AppUtils.showToast(R.string.toast_no_group);
            return false;
        }
        ApiHelper.openGroupLink(activity, link);
        return true;
    }
}
