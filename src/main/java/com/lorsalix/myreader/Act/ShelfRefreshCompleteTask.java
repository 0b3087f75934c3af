/*
 * Runs as a UI task after the last book in a shelf refresh has loaded. It reaches the shelf
 * through chain.thread.listener, refreshes the book list, stops the pull-to-refresh indicator, and
 * shows the completion toast only when ApiHelper.consumeRefreshState(true) returns true.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;

class ShelfRefreshCompleteTask extends AppUtils.UiTask
{
    final ShelfRefreshChain chain;

    ShelfRefreshCompleteTask(ShelfRefreshChain chain)
    {
        this.chain = chain;
    }

    @Override
    public void execute()
    {
        PullToRefreshListView bookList = chain.thread.listener.shelf.findViewById(R.id.lvBookList);
        chain.thread.listener.shelf.refreshBookList();
        bookList.stopRefresh();
        if (ApiHelper.consumeRefreshState(true))
            AppUtils.showToast(R.string.toast_refresh_complete);
    }
}
