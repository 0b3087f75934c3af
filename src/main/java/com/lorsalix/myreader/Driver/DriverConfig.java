/*
 * Plain stand-in for the remote "search engine" and promotion config (an ad service, not rebuilt):
 * no source, no event and no APT are configured, so the shelf and the search results list only
 * books and the banner falls through to its other notices. The pager places and loads rows for
 * whatever sources a caller adds.
 */
package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DriverConfig {
    private static final DriverConfig instance = new DriverConfig();

    public static boolean aptEnabled;
    public static boolean eventClicked;
    public static String eventTitle;
    public static String eventToast;
    public static String alipayToken;
    public static String payUrl;
    public static String payParams;
    public static String groupLink;

    public final SearchSession searchSession = new SearchSession();

    public static DriverConfig getInstance() {
        return instance;
    }

    /** Whether the config service answered; refresh asks it again (no service here). */
    public static boolean isAvailable(boolean refresh) {
        return false;
    }

    /** Whether a promotion event runs; onlyOpen leaves out one that has ended. */
    public static boolean hasEvent(boolean onlyOpen) {
        return !TextUtils.isEmpty(eventTitle) && (!onlyOpen || !TextUtils.isEmpty(payUrl) || !TextUtils.isEmpty(groupLink));
    }

    public static class SourceEntry {
        public boolean enabled;
        public String name;
        public String url;
    }

    public static class SearchSession {
        public final List<SourceEntry> sources = new ArrayList<>();
    }

    /** One inserted row: its place in the list and the source it shows. */
    public static class ListRowInfo {
        public SourceEntry source;
    }

    public static class SearchResultItem extends ListRowInfo {
        public int position;
    }

    public interface SearchPagerListener {
        void onItemLoaded(SearchResultItem item);

        View createView(View convertView, ListRowInfo rowInfo, int layoutResId, int viewType);
    }

    /** Puts one row of the enabled sources after every INTERVAL books, loading it when shown. */
    public static class SearchPager {
        static final int INTERVAL = 5;
        final Activity owner;
        final String tag;
        final List<SourceEntry> sources = new ArrayList<>();
        final SearchPagerListener listener;
        final Map<Integer, SearchResultItem> loaded = new HashMap<>();

        public SearchPager(Activity owner, String tag, SearchSession session, SearchPagerListener listener) {
            this.owner = owner;
            this.tag = tag;
            this.listener = listener;
            for (SourceEntry s : session.sources)
                if (s.enabled)
                    sources.add(s);
        }

        public boolean isRowAt(int position) {
            return !sources.isEmpty() && position > 0 && position % (INTERVAL + 1) == INTERVAL;
        }

        public SearchResultItem createRow(int position) {
            if (!isRowAt(position))
                return null;
            SearchResultItem item = new SearchResultItem();
            item.position = position;
            item.source = sources.get(position / (INTERVAL + 1) % sources.size());
            return item;
        }

        public synchronized void loadPage(int position) {
            if (!isRowAt(position) || loaded.containsKey(position))
                return;
            final SearchResultItem item = createRow(position);
            loaded.put(position, item);
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onItemLoaded(item);
                }
            });
        }

        /** Loads the rows near a visible position. */
        public void preload(int position) {
            for (int p = position; p <= position + INTERVAL; p++)
                loadPage(p);
        }

        public View getRowView(View convertView, int position, SearchResultItem item, AtomicInteger outViewType) {
            if (item == null || item.source == null)
                return null;
            int layout = android.R.layout.simple_list_item_1;
            outViewType.set(layout);
            View v = listener.createView(convertView, item, layout, layout);
            ((TextView) v.findViewById(android.R.id.text1)).setText(item.source.name);
            return v;
        }
    }
}
