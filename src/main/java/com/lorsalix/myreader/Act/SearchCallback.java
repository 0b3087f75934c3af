/*
 * Handles the reply to one search request for ActBookSearchResult. onStart and onEnd record
 * timestamps that onResponse uses to log search latency. onResponse parses the body as repeated
 * name, author and brief strings, skips books reported off shelf, and posts either the book list
 * to the screen's adapter or an error message to its empty view. On failure under an unstable or
 * slow network it sets needRetry instead; onFinished then waits a second and enqueues a new
 * request with a fresh callback whose retryCount is one higher, so at most two retries follow the
 * first attempt.
 */
package com.lorsalix.myreader.Act;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;

import java.util.ArrayList;

class SearchCallback extends CacheBase.NetResponseListener {
    final ActBookSearchResult owner;
    /**
     * Its URL is copied by onFinished to build the retry request.
     */
    CacheBase.ChapterListResult request;
    /**
     * Starts at 0; retries are allowed for counts 0 and 1, so the callback at 2 reports the
     * failure.
     */
    int retryCount;
    /**
     * Set by onResponse and read by onFinished, which therefore has to run after the response was
     * handled.
     */
    boolean needRetry;
    private long requestStartTime = 0;
    private long requestEndTime = 0;

    SearchCallback(ActBookSearchResult owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onStart(CacheBase.ChapterListResult[] results, int index) {
        requestStartTime = System.currentTimeMillis();
    }

    @Override
    public void onEnd(CacheBase.ChapterListResult[] results, int index) {
        requestEndTime = System.currentTimeMillis();
    }

    @Override
    public boolean onResponse(CacheBase.ChapterListResult[] results, int pos, Downloader.FetchError error, int responseCode, byte[] response, boolean isCacheData) {
        final ArrayList<AppUtils.BookInfo> list = new ArrayList<>();

        if (error == Downloader.FetchError.SUCCESS) {
            // Cached data is timed from onStart and network data from onEnd; negative spans are
            // clamped to 0, and no event is logged while the timestamp is still 0.
            if (isCacheData) {
                if (requestStartTime != 0) {
                    long dt = Math.max(0, System.currentTimeMillis() - requestStartTime);
                    EventTracker.getInstance().logEvent("Engine.SearchBook", dt);
                }
            } else if (requestEndTime != 0) {
                long dt = Math.max(0, System.currentTimeMillis() - requestEndTime);
                EventTracker.getInstance().logEvent("Engine.SearchBook", dt);
            }
            try {
                AppUtils.BinaryReader reader = new AppUtils.BinaryReader(response);
                // Books are read as string triples until the data ends; any exception, such as a
                // truncated triple, turns the result into FAIL_EXCEPTION, so books parsed so far
                // are not shown.
                while (!reader.isEnd()) {
                    AppUtils.BookInfo book = new AppUtils.BookInfo();
                    book.name = reader.readString();
                    book.author = reader.readString();
                    book.brief = reader.readString();
                    if (ApiHelper.isBookOffShelf(book.name, book.author, null)) continue;
                    list.add(book);
                }
            } catch (Exception e) {
                error = Downloader.FetchError.FAIL_EXCEPTION;
            }
        } else {
            EventTracker.getInstance().logEvent("Engine.SearchBookFailed");
            // Retries need a remaining attempt, an unstable or slow network and an error other
            // than FAIL_LOGIC_ERROR; the early return skips all UI updates, leaving the loading
            // panel visible for the retry.
            if (retryCount < 2 && (AppUtils.isNetworkUnstable() || AppUtils.isNetworkSlow()) && error != Downloader.FetchError.FAIL_LOGIC_ERROR) {
                needRetry = true;
                return true;
            }
        }
        if (error != Downloader.FetchError.SUCCESS) {
            final int messageRes;
            // NEED_HIGHLEVEL_VERSION takes precedence; otherwise engineState 0 means a plain
            // search failure and any other value an engine start failure.
            if (error == Downloader.FetchError.NEED_HIGHLEVEL_VERSION) {
                messageRes = R.string.toast_need_highlevel;
            } else {
                if (AppMain.engineState == 0) {
                    messageRes = R.string.toast_search_fail;
                } else {
                    messageRes = R.string.toast_engine_start_failed;
                }
            }

            owner.runOnUi(new AppUtils.UiTask() {
                @Override
                public void execute() {
                    View loading = owner.findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);
                    AppUtils.showToast(messageRes);
                    View empty = owner.findViewById(R.id.layoutEmpty);
                    ((TextView) empty.findViewById(R.id.tvTips)).setText(messageRes);
                    empty.setVisibility(View.VISIBLE);
                    int subTips;
                    // Maps engineState to the sub-tip; any value not listed falls to the
                    // unknown-failure text.
                    switch (AppMain.engineState) {
                        case 22:
                            subTips = R.string.toast_engine_start_failed_illegitimacy;
                            break;
                        case 0:
                            subTips = R.string.label_search_result_subtip;
                            break;
                        case -11:
                            subTips = R.string.toast_engine_start_failed_illegal;
                            break;
                        case -1:
                            subTips = R.string.toast_engine_start_failed_net_denied;
                            break;
                        case -3:
                            subTips = R.string.toast_engine_start_failed_miss_so;
                            break;
                        default:
                            subTips = R.string.toast_engine_start_failed_unknown;
                            break;
                    }
                    ((TextView) owner.findViewById(R.id.tvSubTips)).setText(subTips);
                }
            });
        } else {
            // The adapter is updated even for an empty list, which also shows the empty view; the
            // success toast appears in both cases.
            owner.runOnUi(new AppUtils.UiTask() {
                @Override
                public void execute() {
                    View loading = owner.findViewById(R.id.loading);
                    loading.setVisibility(View.GONE);
                    ListView lv = (ListView) owner.findViewById(R.id.gvSearchResultList);
                    // The cast relies on onCreate having set a BookListAdapter on this list view.
                    ActBookSearchResult.BookListAdapter adp = (ActBookSearchResult.BookListAdapter) lv.getAdapter();
                    adp.updateBooks(list);
                    if (list.isEmpty()) {
                        View empty = owner.findViewById(R.id.layoutEmpty);
                        ((TextView) empty.findViewById(R.id.tvTips)).setText(AppMain.engineState == 0 ? R.string.label_search_result_empty : R.string.toast_engine_start_failed);
                        empty.setVisibility(View.VISIBLE);
                        int subTips;
                        switch (AppMain.engineState) {
                            case 22:
                                subTips = R.string.toast_engine_start_failed_illegitimacy;
                                break;
                            case 0:
                                subTips = R.string.label_search_result_subtip;
                                break;
                            case -11:
                                subTips = R.string.toast_engine_start_failed_illegal;
                                break;
                            case -1:
                                subTips = R.string.toast_engine_start_failed_net_denied;
                                break;
                            case -3:
                                subTips = R.string.toast_engine_start_failed_miss_so;
                                break;
                            default:
                                subTips = R.string.toast_engine_start_failed_unknown;
                                break;
                        }
                        ((TextView) owner.findViewById(R.id.tvSubTips)).setText(subTips);
                    }
                    AppUtils.showToast(R.string.toast_search_success);
                }
            });
        }

        // Returns true on every path, including the retry branch.
        return true;
    }

    @Override
    public void onFinished(CacheBase.ChapterListResult[] results) {
        // Sleeps one second on the calling thread before the retry is posted to the UI thread.
        if (needRetry) {
            try {
                NamedThread.sleep(1000);
            } catch (Exception e) {

            }
            // Shows the retry toast and enqueues the new request on the UI thread, with the new
            // callback handling its reply.
            class RetryTask extends AppUtils.UiTask {
                SearchCallback callback;
                @Override
                public void execute() {
                    AppUtils.showToast(R.string.toast_search_retry);
                    AppMain.getInstance().getDownloader().enqueue(callback.request, callback, false, false, false, 0, Downloader.Priority.HIGH);
                }
            }
            RetryTask task = new RetryTask();
            task.callback = new SearchCallback(owner);
            task.callback.retryCount = retryCount + 1;
            // A new result object is built from the old URL instead of reusing the finished
            // request.
            task.callback.request = new CacheBase.ChapterListResult(request.url);
            owner.runOnUi(task);
        }
    }
}
