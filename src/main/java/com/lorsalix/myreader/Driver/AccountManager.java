/*
 * Plain stand-in for the sign-in service (not rebuilt): an account is only a user name kept on
 * this device, and read progress is not sent anywhere. The read history is the app's own record
 * of the books read.
 */
package com.lorsalix.myreader.Driver;

import android.text.TextUtils;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.support.AppSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    public static class HistoryEntry {
        public String bookName;
        public String bookAuthor;
        public String chapterName;
        public long lastReadTime;
    }

    public static class ReadHistory {
        private final Map<String, HistoryEntry> entries = new LinkedHashMap<>();

        public Map<String, HistoryEntry> getEntries() {
            return entries;
        }
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserName());
    }

    /** Whether the account signs in again by itself at start. */
    public boolean isAutoLogin() {
        return isLoggedIn() && AppSettings.getInstance().getBoolean("Account.AutoLogin", true);
    }

    public String getUserName() {
        return AppSettings.getInstance().getString("Account.UserName", "");
    }

    public void signIn(String userName) {
        AppSettings.getInstance().setString("Account.UserName", userName);
    }

    public void signOut() {
        stopSyncReadProgress();
        AppSettings.getInstance().setString("Account.UserName", "");
    }

    /** The books read, by name and author. */
    public ReadHistory getReadHistory() {
        ReadHistory history = new ReadHistory();
        for (AppUtils.BookInfo book : AppMain.getInstance().getBooks(false, null)) {
            if (book.lastReadChapter == null)
                continue;
            HistoryEntry e = new HistoryEntry();
            e.bookName = book.name;
            e.bookAuthor = book.author;
            e.chapterName = book.lastReadChapter.chapterName;
            e.lastReadTime = book.lastReadChapter.updateTime;
            history.entries.put(AppUtils.makeChapterKey(book.name, book.author, ""), e);
        }
        return history;
    }

    /** No service here to send the progress to. */
    public void startSyncReadProgress() {
    }

    public void stopSyncReadProgress() {
    }
}
