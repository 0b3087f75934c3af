package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;
import com.lorsalix.myreader.util.ConfirmDialog;

import java.util.ArrayList;

public class ActSelectBookSrc extends ActivityEx{

    /**
     * Non-null while the source-list fetch is in flight; it is set before the thread starts and
     * cleared only in the downloader's onFinished callback.
     */
    static SourceTask getSourceTask = null;
    /**
     * Non-null from the moment the user confirms a switch until the chapter-list reload finishes,
     * or until the switch request finishes on failure; being static, it outlives the instance that
     * started it.
     */
    private static SourceTask setSourceTask = null;

    /**
     * Read from the intent extras; an empty author selects the request forms that omit the author
     * parameter.
     */
    String                          bookName;
    String                          author;
    /**
     * Chapter the caller was reading; onCreate turns a missing extra into "" so the similarity
     * search never receives null.
     */
    private String                  chapterName;

    class SettingItem
    {
        public ItemType     type        = ItemType.LABEL;
        public String       key;
        public String       title;
        public String       summary;
        public String       value;
        public boolean      checked;

        public SettingItem( ItemType _type, String _key, String _title, String _summary, String _value, boolean _checked )
        {
            type = _type;
            key = _key;
            title = _title;
            summary = _summary;
            value = _value;
            checked = _checked;
        }
    }

    /**
     * Starts empty, so the grid shows nothing until the fetch task replaces the whole list on the
     * UI thread.
     */
    ArrayList<SettingItem>          items = new ArrayList<SettingItem>();

    SourceAdapter   adapter = new SourceAdapter();
    /**
     * Renders items by type and routes every row click through one shared listener.
     */
    class SourceAdapter extends BaseAdapter
    {
        /**
         * Shared by all rows; it reads the row's SettingItem back from the clicked view's tag, so
         * getView must have stored it there.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingItem item = (SettingItem)view.getTag();
                // Only NEXT rows react; LABEL and SWITCH rows ignore clicks.
                if( item.type == ActSelectBookSrc.ItemType.NEXT ) {
                    // 正在切换源时只做提示
                    if (setSourceTask != null) {
                        AppUtils.showToast(R.string.label_setting_source);
                    } else if( ApiHelper.checkNetwork(true) ) {
                        // 若为版权方源，则提示打开原站页面
                        if( item.checked ) {
                            ConfirmDialog.DialogBuilder builder = new ConfirmDialog.DialogBuilder();
                            builder.activity = ActSelectBookSrc.this;
                            builder.themeRes = R.style.DialogThemeDefault;
                            builder.viewIds.add(R.id.layoutTitle);
                            builder.viewIds.add(R.id.layoutBtns);
                            builder.contentFactory = new ConfirmDialog.ContentFactory() {
                                @Override
                                public View createView( final ConfirmDialog dialog ) {
                                    View contentView = LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.dialog_notice, null);

                                    final String linkCopy = TextUtils.isEmpty(item.value) ? item.summary : item.value;

                                    TextView labelNotice = (TextView) contentView.findViewById(R.id.tvNoticeText);
                                    labelNotice.setText(String.format(getString(R.string.label_open_src_page_4), item.title));

                                    Button btnOK = (Button) contentView.findViewById(R.id.btnOK);
                                    btnOK.getPaint().setFakeBoldText(true);
                                    btnOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EventTracker.getInstance().logEvent("UI.Click.ActSelectBookSrc.OpenCopyrightOwner.OK");
                                            // A fixed address is used when both the url and the
                                            // summary are empty.
                                            ApiHelper.openUrl( ActSelectBookSrc.this, TextUtils.isEmpty(linkCopy) ? "http://www.qu.la" : linkCopy );
                                            dialog.dismiss();
                                        }
                                    });

                                    Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
                                    btnCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EventTracker.getInstance().logEvent("UI.Click.ActBookRead.OpenCopyrightOwner.Cancel");
                                            dialog.dismiss();
                                        }
                                    });

                                    return contentView;
                                }
                            };

                            // Not cancelable, so only the OK and Cancel buttons close the dialog.
                            ConfirmDialog dialog = new ConfirmDialog(builder);
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            // Ordinary sources need a confirmation before the switch request is
                            // sent.
                            ConfirmDialog.DialogBuilder builder = new ConfirmDialog.DialogBuilder();
                            builder.activity = ActSelectBookSrc.this;
                            builder.themeRes = R.style.DialogThemeDefault;
                            builder.viewIds.add(R.id.layoutTitle);
                            builder.viewIds.add(R.id.layoutBtns);
                            builder.contentFactory = new ConfirmDialog.ContentFactory() {
                                @Override
                                public View createView(final ConfirmDialog dialog) {
                                    View contentView = LayoutInflater.from(ActSelectBookSrc.this).inflate(R.layout.dialog_notice, null);

                                    TextView noticeText = (TextView) contentView.findViewById(R.id.tvNoticeText);
                                    noticeText.setText(R.string.label_change_source_warning);

                                    Button btnOK = (Button) contentView.findViewById(R.id.btnOK);
                                    btnOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EventTracker.getInstance().logEvent("UI.Click.ChangeBookSource.OK");

                                            // The loading overlay covers the grid with the
                                            // "setting source" text before the thread starts, so
                                            // no other row can be used while the switch runs.
                                            View loading = findViewById(R.id.loading);
                                            loading.setVisibility(View.VISIBLE);
                                            TextView t = (TextView) loading.findViewById(R.id.tvLoading);
                                            t.setGravity(Gravity.CENTER);
                                            t.setText(R.string.label_setting_source);

                                            // Assigned to the static field before start, so the
                                            // guard at the top of this listener and the overridden
                                            // finish see the switch as running at once.
                                            setSourceTask = new SourceTask("SetSourceThread") {

                                                @Override
                                                public void run() {

                                                    // The author parameter is added only when an author
                                                    // is known; item.key goes out as the website, which
                                                    // is "" for the smart-source row.
                                                    CacheBase.ChapterListResult req = TextUtils.isEmpty(author) ?
                                                            ApiHelper.buildRequest("negsetwebsite?book=%s&website=%s&fmt=ztext",
                                                                    Config.serverUrl, bookName, item.key) :
                                                            ApiHelper.buildRequest("negsetwebsite?book=%s&author=%s&website=%s&fmt=ztext",
                                                                    Config.serverUrl, bookName, author, item.key);

                                                    AppMain.getInstance().getDownloader().enqueue( req, new CacheBase.NetResponseListener() {

                                                        // Read in onFinished. On success, setSourceTask is
                                                        // cleared in the chapter-list onFinished instead, so it
                                                        // must stay set until then.
                                                        private boolean succeeded = false;

                                                        @Override
                                                        public boolean onResponse( CacheBase.ChapterListResult[] results, int idx, Downloader.FetchError error,
                                                                                   int httpCode, byte[] data, boolean fromCache ) {
                                                            // On failure only a toast is shown; succeeded stays
                                                            // false, so onFinished clears the task and hides the
                                                            // overlay so the user can pick again.
                                                            if( error != Downloader.FetchError.SUCCESS ) {
                                                                AppUtils.showToast(R.string.toast_set_source_fail);
                                                            } else {
                                                                // Marks success so this listener's onFinished leaves
                                                                // setSourceTask alone; the chapter-list callback
                                                                // clears it instead.
                                                                succeeded = true;
                                                                // The book record is updated by name and author
                                                                // only.
                                                                AppUtils.BookInfo bi = new AppUtils.BookInfo();
                                                                bi.name = bookName;
                                                                bi.author = author;
                                                                AppMain.getInstance().updateBook(bi);

                                                                ApiHelper.loadChapterList(Config.serverUrl, bookName, author, new ApiHelper.ChapterListCallback() {

                                                                    // Stays -1 unless AppMain.mode is 0 and the
                                                                    // similarity search runs, so the caller receives -1
                                                                    // in every other case.
                                                                    private int adjustIndex = -1;

                                                                    @Override
                                                                    public void onChapterList( CacheBase.ChapterListResult result, ArrayList<Pair<String, String>> chapters, boolean dataFromCache ) {
                                                                        // Copies the chapter titles, in list order, out of
                                                                        // the pairs' first elements; the index found among
                                                                        // them is therefore a position in the new chapter
                                                                        // list.
                                                                        String[] chapterNames = new String[chapters.size()];
                                                                        int findex = 0;
                                                                        for( Pair<String,String> p : chapters ) {
                                                                            chapterNames[findex++] = p.first;
                                                                        }

                                                                        if (AppMain.mode == 0)
                                                                            adjustIndex = NEGInterface.FindSimlarestChapterIndex(chapterNames, chapterName);

                                                                    }

                                                                    @Override
                                                                    public void onFinished() {
                                                                        // Cleared before the UI task calls finish, which
                                                                        // would otherwise refuse to close the screen while a
                                                                        // switch is marked as running.
                                                                        setSourceTask = null;

                                                                        // The screen the task reports to now, which
                                                                        // may have been recreated since it started.
                                                                        final ActSelectBookSrc screen = activity;
                                                                        // If the screen was destroyed and not recreated,
                                                                        // activity is null and no result is delivered.
                                                                        if( screen != null ) screen.runOnUi(new AppUtils.UiTask() {
                                                                            @Override
                                                                            public void run() {
                                                                                Intent intent = new Intent();
                                                                                intent.putExtra("AdjustChapterIndex", adjustIndex);
                                                                                // Returns result code 104 with the chosen index in
                                                                                // the "AdjustChapterIndex" extra, then closes.
                                                                                screen.setResult(104, intent);
                                                                                screen.finish();
                                                                                AppUtils.showToast(R.string.toast_set_source_success);
                                                                            }
                                                                        });
                                                                    }
                                                                }, true, false, Downloader.Priority.HIGH );
                                                            }

                                                            return false;
                                                        }

                                                        @Override
                                                        public void onFinished( CacheBase.ChapterListResult[] results ) {
                                                            // Runs only for a failed switch; a successful one is
                                                            // finished by the chapter-list callback.
                                                            if( !succeeded ) {
                                                                setSourceTask = null;

                                                                // Read once into a local so the UI task uses the
                                                                // same screen even if onDestroy nulls activity
                                                                // meanwhile.
                                                                final ActSelectBookSrc screen = activity;
                                                                if( screen != null ) screen.runOnUi(new AppUtils.UiTask() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Hiding the overlay gives the list back to the user
                                                                        // after a failed switch.
                                                                        screen.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }, false, false, false, 0, Downloader.Priority.HIGH );
                                                }
                                            };

                                            setSourceTask.start();
                                            dialog.dismiss();
                                        }
                                    });

                                    Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
                                    btnCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EventTracker.getInstance().logEvent("UI.Click.ChangeBookSource.Cancel");
                                            dialog.dismiss();
                                        }
                                    });

                                    return contentView;
                                }
                            };

                            ConfirmDialog dialog = new ConfirmDialog(builder);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                }
            }
        };

        /**
         * getItem returns null; getView reads items directly by position.
         */
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem( int position ) { return null; }
        @Override public long getItemId( int position ) { return position; }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // Each item type has its own layout; a type without a listed layout falls back to the
            // label layout.
            SettingItem item = items.get(position);
            if( convertView == null || convertView.getTag() != item.type ) {
                if (item.type == ItemType.LABEL )
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_label, null );
                else if (item.type == ItemType.SWITCH)
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_switch, null );
                else if (item.type == ItemType.ITEM)
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_item, null );
                else if (item.type == ItemType.NEXT)
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_next_ex, null );
                else if (item.type == ItemType.SELECTOR)
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_selector, null );
                else if (item.type == ItemType.THEME_PICKER)
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_theme_picker, null );
                else
                    convertView = LayoutInflater.from( ActSelectBookSrc.this ).inflate( R.layout.item_setting_label, null );
            }

            // Stores the row's item as the tag that the click listener casts back to SettingItem.
            convertView.setTag(item);

            // Every row gets the same listener; its type check decides whether a click does
            // anything.
            convertView.findViewById(R.id.SettingLayout).setOnClickListener(clickListener);

            TextView labelName = (TextView)convertView.findViewById(R.id.labelName);
            labelName.setText(item.title);

            // The SWITCH row marks the source in use: always shown checked and disabled, so the
            // user cannot toggle it.
            if( item.type == ActSelectBookSrc.ItemType.SWITCH ) {
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cbtnState);
                checkBox.setChecked(true);
                checkBox.setEnabled(false);
            } else if( item.type == ActSelectBookSrc.ItemType.NEXT ) {
                if( item.checked )
                    ((TextView) convertView.findViewById(R.id.label)).setText( getString(R.string.label_copyright_owner_src ));
                else
                    ((TextView) convertView.findViewById(R.id.label)).setText( "" );

                TextView labelDesc = (TextView)convertView.findViewById(R.id.labelDesc);
                // An empty or null summary hides the description line instead of leaving a blank
                // gap.
                if( !TextUtils.isEmpty(item.summary) ) {
                    labelDesc.setVisibility(View.VISIBLE);
                    labelDesc.setText( item.summary );
                } else {
                    labelDesc.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    };

    /**
     * Row kinds, each mapped to its own layout in getView.
     */
    enum ItemType
    {
        LABEL,
        SWITCH,
        ITEM,
        NEXT,
        SELECTOR,
        THEME_PICKER,
    }

    /**
     * Thread whose activity field starts as the creating instance; later instances re-point it in
     * onCreate, onDestroy sets it to null, and callbacks read it once into a local before touching
     * the UI.
     */
    class SourceTask extends NamedThread
    {
        protected ActSelectBookSrc activity = ActSelectBookSrc.this;

        public SourceTask(String name) {
            super(name);
        }
    }

    public ActSelectBookSrc() {
        super(ActSetting.class.getName());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);

        // Re-points running tasks at this instance so their UI updates reach the recreated screen
        // instead of the destroyed one.
        if( setSourceTask != null )
            setSourceTask.activity = ActSelectBookSrc.this;

        if( getSourceTask != null )
            getSourceTask.activity = ActSelectBookSrc.this;

        Intent intent = getIntent();
        // Author may be null or empty; both select the request form without an author.
        author = intent.getStringExtra("Author");
        bookName = intent.getStringExtra("BookName");
        chapterName = intent.getStringExtra("ChapterName");
        if( chapterName == null )
            chapterName = "";

        TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
        // The caption view is optional in the layout, hence the null check.
        if( labelCaption != null )
            labelCaption.setText( getResources().getString(R.string.act_select_book_src) );

        GridView gvItems = (GridView) findViewById(R.id.gvItems);
        gvItems.setAdapter(adapter);

        initCaption( (LinearLayout) findViewById(R.id.caption) );

        // Shown on every create; a fetch or a failed switch hides it, and a successful switch
        // closes the screen.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        // A new fetch starts only when no task is running, so recreating the screen while one is
        // in flight does not send a second request.
        if( setSourceTask == null && getSourceTask == null ) {

            getSourceTask = new SourceTask("GetSourceThread") {
                @Override
                public void run() {

                    // Same author rule as the switch request: an empty author drops the author
                    // parameter.
                    CacheBase.ChapterListResult req = TextUtils.isEmpty(author) ?
                            ApiHelper.buildRequest("neggetwebsite?book=%s&fmt=ztext",
                                    Config.serverUrl, bookName) :
                            ApiHelper.buildRequest("neggetwebsite?book=%s&author=%s&fmt=ztext",
                                    Config.serverUrl, bookName, author);

                    AppMain.getInstance().getDownloader().enqueue( req, new CacheBase.NetResponseListener() {
                        @Override
                        public boolean onResponse( CacheBase.ChapterListResult[] results, int idx, Downloader.FetchError error,
                                                   int httpCode, byte[] data, boolean fromCache ) {
                            // The screen the task reports to now, which may have been recreated
                            // since it started.
                            final ActSelectBookSrc screen = activity;
                            // On success the reply is parsed into a fresh list; any failure falls
                            // through to the shared failure toast.
                            if( error == Downloader.FetchError.SUCCESS ) {
                                try {
                                    // Built aside and swapped in on the UI thread.
                                    final ArrayList<SettingItem> list = new ArrayList<SettingItem>();
                                    // Row order: a "current source" label, the SWITCH row, then,
                                    // if a real source is in use, a smart-source label and a NEXT
                                    // row, then a count label and one NEXT row for each other
                                    // source.
                                    list.add(new SettingItem(ActSelectBookSrc.ItemType.LABEL, null, getString(R.string.label_current_source), null, null, false));

                                    // The unpacked reply is a string sequence: two skipped fields,
                                    // five fields for the current source, a count, then five
                                    // fields for each listed source.
                                    byte[] unpacked = ApiHelper.unpack(data);
                                    AppUtils.BinaryReader reader = new AppUtils.BinaryReader(unpacked);

                                    reader.readString();
                                    reader.readString();
                                    String currKey = reader.readString();
                                    String currTitle = reader.readString();
                                    // An empty current key means the smart source is in use, so
                                    // its title is shown and no smart-source row is offered below.
                                    if( TextUtils.isEmpty(currKey) )
                                        currTitle = getString(R.string.label_smart_source);
                                    String currImage = reader.readString();
                                    String currUrl = reader.readString();
                                    // Only the exact string "1" counts as true; any other value,
                                    // including null, gives false.
                                    boolean currDefault = TextUtils.equals( reader.readString(), "1" );

                                    list.add( new SettingItem(ActSelectBookSrc.ItemType.SWITCH, currKey, currTitle, currImage, currUrl, currDefault) );

                                    // A count that is not a number throws NumberFormatException,
                                    // which the catch below turns into a failure.
                                    int nNum = Integer.parseInt( reader.readString() );

                                    if( !TextUtils.isEmpty(currKey) ) {
                                        list.add(new SettingItem(ActSelectBookSrc.ItemType.LABEL, null, getString(R.string.label_smart_source), null, null, false));
                                        // The smart-source row uses "" as its key, which the
                                        // switch request sends as the website value.
                                        list.add(new SettingItem(ActSelectBookSrc.ItemType.NEXT, "", getString(R.string.label_smart_source), getString(R.string.label_smart_source_desc), null, false));
                                    }

                                    // The label shows the server's count, which includes the
                                    // current source even though it is skipped below; with nNum 3
                                    // and one match, the label says 3 and two NEXT rows follow.
                                    list.add(new SettingItem(ActSelectBookSrc.ItemType.LABEL, null, String.format( getString(R.string.label_valid_source_list), nNum ), null, null, false));

                                    for( int i=0; i<nNum; i++ ) {
                                        String key = reader.readString();
                                        String title = reader.readString();
                                        String image = reader.readString();
                                        String url = reader.readString();
                                        boolean isDefault = TextUtils.equals( reader.readString(), "1" );

                                        // The current source already has its SWITCH row, so it is
                                        // not repeated as a choice.
                                        if( !TextUtils.equals(currKey, key) ) {
                                            String desc = image;
                                            if( desc.startsWith("http://") )
                                                desc = desc.substring( "http://".length(), desc.length()-1 );

                                            list.add(new SettingItem(ActSelectBookSrc.ItemType.NEXT, key, title, desc, url, isDefault));
                                        }
                                    }

                                    // The list swap and notifyDataSetChanged must run on the UI
                                    // thread, since this callback runs off it.
                                    if( screen != null ) screen.runOnUi(new AppUtils.UiTask() {
                                        @Override
                                        public void run() {
                                            screen.items = list;
                                            screen.adapter.notifyDataSetChanged();
                                        }
                                    });

                                    // The success toast reports the server's count, nNum, not the
                                    // number of rows added.
                                    AppUtils.showToast(
                                            String.format( getString(R.string.toast_get_source_success), nNum )
                                    );
                                } catch (Exception e) {
                                    // Any parse or read error becomes FAIL_EXCEPTION so the
                                    // failure toast below is shown.
                                    error = Downloader.FetchError.FAIL_EXCEPTION;
                                }
                            }

                            if( error != Downloader.FetchError.SUCCESS )
                                AppUtils.showToast(R.string.toast_get_source_fail);

                            // The overlay is hidden after both success and failure.
                            if( screen != null ) screen.runOnUi(new AppUtils.UiTask() {
                                @Override
                                public void run() {
                                    screen.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                }
                            });

                            return false;
                        }

                        @Override
                        public void onFinished( CacheBase.ChapterListResult[] results ) {

                            // Clearing the field lets finish close the screen and lets a later
                            // onCreate start a new fetch.
                            getSourceTask = null;
                        }
                    }, false, false, false, 0, Downloader.Priority.HIGH );
                }
            };

            getSourceTask.start();
        }

        if( getSourceTask != null || setSourceTask != null ) {

            View loading = findViewById(R.id.loading);
            TextView t = (TextView)loading.findViewById(R.id.tvLoading);
            t.setGravity( Gravity.CENTER );
            if( getSourceTask != null )
                t.setText(R.string.label_getting_source);
            else if( setSourceTask != null )
                t.setText(R.string.label_setting_source);
        }
    }

    @Override
    protected void onDestroy() {

        // Detaches this instance so later callbacks skip their UI work; the task stays in the
        // static field until its own callback clears it.
        if( setSourceTask != null ) {

            setSourceTask.activity = null;
            setSourceTask.interrupt();
        }

        if( getSourceTask != null ) {

            getSourceTask.activity = null;
            getSourceTask.interrupt();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {

        // Closing is refused while either task is set, with a toast naming the running one; the
        // success path clears setSourceTask before it calls finish.
        if( setSourceTask != null ) {
            AppUtils.showToast( R.string.label_setting_source );
        } else if( getSourceTask != null ) {
            AppUtils.showToast( R.string.label_getting_source );
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {

        boolean bHandled = false;

        // The back key goes through finish so it is blocked during a task, and it is reported as
        // handled either way.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {

            bHandled = true;
            finish();
        }

        // Other keys are passed to the superclass.
        bHandled = bHandled || super.onKeyUp( keyCode, event );

        return bHandled;
    }
}
