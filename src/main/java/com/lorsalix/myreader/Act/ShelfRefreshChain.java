/*
 * Is the callback handed to AppMain.loadBook during a shelf refresh. onLoaded ignores the chapter
 * data. onFinished either loads the head of items, passing a new link that holds the rest, or
 * posts ShelfRefreshCompleteTask to the shelf's UI once nothing is left.
 */
package com.lorsalix.myreader.Act;

import android.util.Pair;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;

import java.util.ArrayList;
import java.util.List;

// Loads the remaining books one after another; each finished load starts the next one.
class ShelfRefreshChain implements AppMain.ShelfRefreshCallback
{
    final ShelfRefreshThread thread;
    /**
     * The books still waiting after the one this link was passed for. Null or empty ends the
     * chain.
     */
    List<AppUtils.BookInfo> items;

    ShelfRefreshChain(ShelfRefreshThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void onLoaded(ArrayList<Pair<String, String>> bookChapters)
    {
    }

    @Override
    public void onFinished()
    {
        if(items == null || items.isEmpty())
        {
            thread.listener.shelf.runOnUi(new ShelfRefreshCompleteTask(this));
            return;
        } else
        {
            ShelfRefreshChain next = new ShelfRefreshChain(thread);
            next.items = new ArrayList<>();
            // With items [B, C], B is loaded with a next link holding [C]. Then C is loaded with
            // [], and then the completion task runs.
            for(int i = 1; i < items.size(); i++)
            {
                next.items.add(items.get(i));
            }

            thread.listener.main.loadBook(items.get(0), next);
            return;
        }
    }
}
