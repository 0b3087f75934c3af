/*
 * Posted when a refresh finds no book to load. It stops the indicator on the list view the thread
 * holds and shows the completion toast when consumeRefreshState(true) returns true. Unlike
 * ShelfRefreshCompleteTask, it doesn't refresh the book list.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;

class ShelfRefreshEmptyTask extends AppUtils.UiTask
{
    final ShelfRefreshThread thread;

    ShelfRefreshEmptyTask(ShelfRefreshThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void execute()
    {
        thread.view.stopRefresh();
        if (ApiHelper.consumeRefreshState(true))
            AppUtils.showToast(R.string.toast_refresh_complete);
    }
}
