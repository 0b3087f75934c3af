/*
 * Background refresh for the book shelf. It reads the books from AppMain.getBooks(true, null) and
 * drops any updated in the last two minutes. If none are left, it waits one second and posts
 * ShelfRefreshEmptyTask. Otherwise it loads the first book with a ShelfRefreshChain that carries
 * the rest. The finally block clears ActBookShelf.refreshThread whenever run returns, including
 * after an exception.
 */
package com.lorsalix.myreader.Act;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;
import com.lorsalix.myreader.support.NamedThread;

import java.util.ArrayList;
import java.util.List;

class ShelfRefreshThread extends NamedThread
{
    final ShelfRefreshListener listener;
    final PullToRefreshListView view;

    ShelfRefreshThread(ShelfRefreshListener listener, String name, PullToRefreshListView view)
    {
        super(name);
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run()
    {
        try
        {
            // Books updated within the last two minutes are left out
            long staleBefore = System.currentTimeMillis() - 2 * 60 * 1000L;
            List<AppUtils.BookInfo> list = listener.main.getBooks(true, null);
            // Walks backwards so that remove(i) doesn't shift entries not yet checked. A book with
            // updateTime now minus 60000 is after staleBefore and is removed.
            for(int i = list.size() - 1; i >= 0; i--)
                if(list.get(i).updateTime > staleBefore)
                    list.remove(i);

            if (list.isEmpty())
            {
                try
                {
                    // An interruption of the pause is swallowed, and the empty task is posted
                    // anyway.
                    sleep(1000L);
                }
                catch(Exception exception) { }
                listener.shelf.runOnUi(new ShelfRefreshEmptyTask(this));
                return;
            }
            ShelfRefreshChain chain = new ShelfRefreshChain(this);
            chain.items = new ArrayList<>();
            // With list [A, B, C], A is loaded now and the chain carries [B, C].
            for(int i = 1; i < list.size(); i++)
            {
                chain.items.add(list.get(i));
            }
            listener.main.loadBook(list.get(0), chain);
        } finally
        {
            ActBookShelf.refreshThread = null;
        }
    }
}
