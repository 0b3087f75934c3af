/*
 * Handles a pull on the shelf's book list. If AppMain reports busy, the pull is ended at once.
 * Otherwise a ShelfRefreshThread starts unless one is already recorded in the static
 * ActBookShelf.refreshThread. The thread clears that field when its run returns, which lets a
 * later pull start a new one.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;

class ShelfRefreshListener implements PullToRefreshListView.PullToRefreshListener
{
    final ActBookShelf shelf;
    final AppMain main;

    ShelfRefreshListener(ActBookShelf shelf, AppMain main)
    {
        this.shelf = shelf;
        this.main = main;
    }

    @Override
    public void onRefresh()
    {
        PullToRefreshListView bookList = shelf.findViewById(R.id.lvBookList);
        if(main.isBusy())
        {
            bookList.stopRefresh();
            return;
        }
        // A non-null refreshThread marks a running refresh thread; any pull during that time
        // starts nothing.
        if(ActBookShelf.refreshThread == null)
        {
            // The thread gets this listener, which gives it access to the shelf and AppMain, and
            // the list view whose indicator it stops.
            ActBookShelf.refreshThread = new ShelfRefreshThread(this, "ThreadShelfRefresh", bookList);
            ActBookShelf.refreshThread.start();
            return;
        } else
        {
            return;
        }
    }
}
