package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;

class ShelfRefreshListener implements PullToRefreshListView.PullToRefreshListener
{
    final ActBookShelf shelf;
    final AppMain main;

    ShelfRefreshListener(ActBookShelf actbookshelf, AppMain appmain)
    {
        shelf = actbookshelf;
        main = appmain;
    }

    @Override
    public void onRefresh()
    {
        PullToRefreshListView pulltorefreshlistview = (PullToRefreshListView)shelf.findViewById(R.id.lvBookList);
        // While the app is busy, the pull is cancelled at once and no thread starts.
        if(main.isBusy())
        {
            pulltorefreshlistview.stopRefresh();
            return;
        }
        // A non-null sharedSettings marks a running refresh thread; any pull during that time
        // starts nothing.
        if(ActBookShelf.sharedSettings == null)
        {
            ActBookShelf.sharedSettings = new ShelfRefreshThread(this, "ThreadShelfRefresh", pulltorefreshlistview);
            ActBookShelf.sharedSettings.start();
            return;
        } else
        {
            return;
        }
    }
}
