/*
 * Builds the settings screen as a GridView of typed rows, where each row's layout comes from its
 * SettingType and its behaviour from its label resource. onCreate fills the items list in display
 * order, adding some rows only when the user is logged in, when DriverConfig allows it, or in
 * debug mode. SettingAdapter inflates and binds each row and sends every click through one shared
 * listener that branches on labelRes. Switches flip booleans in AppSettings, while the two cache
 * rows open confirmation dialogs that start background threads. Those threads are held in static
 * fields: while either is non-null, onCreate shows the loading overlay again, finish() stays open,
 * and the account, history and statistics rows are blocked.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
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

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.DriverConfig;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PaletteRadioButton;
import com.lorsalix.myreader.util.ChapterKeys;
import com.lorsalix.myreader.cache.CacheManager;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;
import com.lorsalix.myreader.support.UpdateChecker;
import com.lorsalix.myreader.util.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

//==============================================================================
// ActSetting
//------------------------------------------------------------------------------
public class ActSetting extends ActivityEx
{
    /**
     * Selects which row layout getView inflates and which binding branch fills it in. The click
     * listener never looks at the type; it dispatches on the label resource alone.
     */
    private enum SettingType
    {
        LABEL,
        SWITCH,
        ITEM,
        NEXT,
        SELECTOR,
        THEME_PICKER,
    }

    /**
     * Describes one grid row. labelRes is both the text shown and the row's identity: the click
     * listener and the switch binding both branch on it. Two rows sharing a label would therefore
     * behave the same way.
     */
    class SettingItem
    {
        public SettingType  type        = SettingType.LABEL;
        /**
         * A value of -1 tells getView to leave the labelName text alone. The theme picker row is
         * built this way because its content is the palette buttons.
         */
        public int          labelRes    = -1;

        public SettingItem( SettingType type, int labelRes )
        {
            this.type       = type;
            this.labelRes   = labelRes;
        }
    }

    /**
     * A background cache job that remembers which activity it reports to. The field starts as the
     * creating ActSetting. A later onCreate points it at the new instance, and onDestroy sets it
     * to null so run() skips its UI update.
     */
    class CacheThread extends NamedThread
    {
        /**
         * The run() bodies below hide the overlay through this field rather than through
         * ActSetting.this. Reassigning the field therefore sends the final UI update to whichever
         * instance is current.
         */
        protected ActivityEx activity = ActSetting.this;
        public CacheThread( String name ) { super( name ); }
    }

    /**
     * These are static so a running job survives the activity being recreated, for example by
     * recreate() in onActivityResult or a theme change. A non-null value means a job is in
     * progress. The reset thread clears its field at the end of run(). The optimize field is
     * cleared in the fetch's onFinished callback.
     */
    static CacheThread resetCacheThread;
    static CacheThread optimizeCacheThread;

    /**
     * Rows in display order; getView indexes this list by grid position, and getCount returns its
     * size.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();

    /**
     * Passes the class name up to ActivityEx, which receives it as its only constructor argument.
     */
    public ActSetting()
    {
        super( ActSetting.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_setting );

        // After a recreation the new instance takes over any running job, so that job's closing
        // runOnUi hides this instance's overlay instead of the destroyed one's.
        if( resetCacheThread != null )
            resetCacheThread.activity = this;

        if( optimizeCacheThread != null )
            optimizeCacheThread.activity = this;

        // Rows appear in the order they are added. Section LABEL rows only set text, and clicking
        // them matches no branch of the listener.
        items.add( new SettingItem( SettingType.LABEL,          R.string.setting_label_main     ) );
        items.add( new SettingItem( SettingType.NEXT,           R.string.setting_next_my_account    ) );
        // The history row depends on login state at creation time. Returning from the account
        // screen (request 9) calls recreate(), which rebuilds this list, so logging in or out
        // there adds or removes the row.
        if( AccountManager.getInstance().isLoggedIn() )
            items.add( new SettingItem( SettingType.NEXT,           R.string.setting_next_my_read_history    ) );
        items.add( new SettingItem( SettingType.LABEL,          R.string.setting_label_base     ) );
        items.add( new SettingItem( SettingType.THEME_PICKER,   -1                              ) );
        // The APT auto-copy switch is listed only when DriverConfig.isAvailable(false) and
        // DriverConfig.aptEnabled are both true at creation time.
        if (DriverConfig.isAvailable(false) && DriverConfig.aptEnabled)
            items.add(new SettingItem(SettingType.SWITCH, R.string.setting_switch_APT_auto_copy));
        items.add( new SettingItem( SettingType.SWITCH,         R.string.setting_switch_accnetworkonlywifi ) );
        items.add( new SettingItem( SettingType.SWITCH,         R.string.setting_switch_autocacheunderwifi ) );
        items.add( new SettingItem( SettingType.SWITCH,         R.string.setting_switch_show_tips  ) );
        items.add( new SettingItem( SettingType.ITEM,           R.string.menu_update            ) );
        items.add( new SettingItem( SettingType.ITEM,           R.string.setting_item_optimizecache            ) );
        items.add( new SettingItem( SettingType.ITEM,           R.string.setting_item_resetcache        ) );
        items.add( new SettingItem( SettingType.NEXT,           R.string.setting_label_reading_habit ) );
        // The statistics row and the developer section are added only if AppUtils.debugMode is set
        // when the activity is created. Toggling debug mode below does not change the list until
        // the screen is rebuilt.
        if( AppUtils.debugMode )
        {
            items.add( new SettingItem( SettingType.ITEM,       R.string.setting_item_statistics         ) );
            items.add( new SettingItem( SettingType.LABEL,      R.string.setting_label_developer        ) );
            items.add( new SettingItem( SettingType.SWITCH,     R.string.setting_switch_debugmode       ) );
            items.add( new SettingItem( SettingType.SWITCH,     R.string.setting_switch_perfmode        ) );
        }

        TextView title = (TextView)findViewById( R.id.labelCaption );
        if( title != null )
            title.setText( getResources().getString( R.string.act_setting_name ) );

        // The overlay starts hidden. Its request-failure tips child is also hidden, because this
        // screen only uses the overlay's tvLoading text.
        View loadingView = findViewById( R.id.loading );
        loadingView.setVisibility( View.GONE );
        loadingView.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

        GridView setting = (GridView)findViewById( R.id.gvItems );
        setting.setAdapter( new SettingAdapter() );

        // Caption setup is left to ActivityEx.initCaption and runs after the grid adapter has been
        // attached.
        super.initCaption( (LinearLayout)findViewById( R.id.caption ) );

        // A job started by an earlier instance may still be running. In that case the overlay is
        // shown again with the job's row label. When both fields are non-null, the optimize label
        // wins because it is tested first.
        if( optimizeCacheThread != null || resetCacheThread != null )
        {
            findViewById( R.id.loading ).setVisibility( View.VISIBLE );
            TextView tv = (TextView)findViewById( R.id.loading ).findViewById( R.id.tvLoading );
            tv.setGravity( Gravity.CENTER );

            if( optimizeCacheThread != null )
                tv.setText( R.string.setting_item_optimizecache );
            else if( resetCacheThread != null )
                tv.setText( R.string.setting_item_resetcache );
        }
    }

    /**
     * Request codes match the startActivityForResult calls in the click listener. Code 9 (account)
     * and code 10 (read history) recreate the screen so the account name, the history row and the
     * last-read label are rebuilt. Code 11 (reading habit) is not matched and leaves the screen as
     * it is.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        switch( requestCode )
        {
        case 9:
        case 10:
            this.recreate();
            break;
        }
    }

    /**
     * Detaches both jobs from this instance and interrupts them. The fields are not nulled, so a
     * recreated instance still sees the job and picks it up in onCreate. interrupt() only sets the
     * thread's flag; whether clear or compact stop early depends on those calls.
     */
    @Override
    protected void onDestroy()
    {
        if( resetCacheThread != null )
        {
            resetCacheThread.activity = null;
            resetCacheThread.interrupt();
        }

        if( optimizeCacheThread != null )
        {
            optimizeCacheThread.activity = null;
            optimizeCacheThread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * Leaving is refused while a cache job runs, and a toast explains why. The back key reaches
     * this method through onKeyUp, so the guard applies there too. When both jobs exist, only the
     * reset toast is shown.
     */
    @Override
    public void finish()
    {
        if( resetCacheThread != null )
            AppUtils.showToast( R.string.toast_cache_reset_hadbegan );
        else if( optimizeCacheThread != null )
            AppUtils.showToast( R.string.toast_cache_optimize_hadbegan );
        else super.finish();
    }

    /**
     * Reads a colour swatch from a style without applying that style to the activity. A fresh
     * Theme is built from the style resource, the palette attribute is resolved from it, and the
     * colour goes to the button. 0xffff8080 is used when the style leaves palette_color_swatch
     * undefined. recycle() returns the TypedArray to the framework's pool and must come after the
     * read.
     */
    private void applyPaletteTheme( PaletteRadioButton rb, int resId )
    {
        Resources.Theme theme = getResources().newTheme();
        theme.applyStyle( resId, true );
        TypedArray ta = theme.obtainStyledAttributes( R.styleable.palette );
        rb.setPaletteColor( ta.getColor( R.styleable.palette_color_swatch, 0xffff8080 ) );
        ta.recycle();
    }

    /**
     * Back is handled here, not by the default path, so it goes through finish() and its
     * running-job guard. It returns true to consume the event even when finish() refuses to close.
     * Other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        switch( keyCode )
        {
        case KeyEvent.KEYCODE_BACK:
        {
            finish();
            break;
        }
        default:
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Adapts the items list to the grid. getView picks a layout per SettingType and binds the
     * current state from AppSettings, AccountManager and AppUtils. Clicks are handled by the
     * shared clickListener.
     */
    class SettingAdapter extends BaseAdapter
    {
        /**
         * One listener is shared by every row. It reads the SettingItem from the clicked view's
         * tag, which getView sets, and branches on labelRes. Labels that match no branch, such as
         * section headers, do nothing.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final SettingItem item = (SettingItem)v.getTag();
                // Opening the account screen is blocked while a reset or optimize job runs.
                // Otherwise the FunctionState extra asks the account screen to show the account or
                // to sign in, based on current login state. Request code 9 makes onActivityResult
                // recreate this screen afterwards.
                if (item.labelRes == R.string.setting_next_my_account)
                {
                    if( resetCacheThread != null )
                    {
                        AppUtils.showToast(R.string.toast_cache_reset_hadbegan);
                        return;
                    }

                    if( optimizeCacheThread != null )
                    {
                        AppUtils.showToast( R.string.toast_cache_optimize_hadbegan );
                        return;
                    }

                    Intent intent = new Intent( ActSetting.this, ActAccount.class );
                    intent.putExtra( "FunctionState", AccountManager.getInstance().isLoggedIn() ? ActAccount.FunctionState.SHOW.getValue() : ActAccount.FunctionState.SIGN_IN.getValue() );
                    startActivityForResult( intent, 9 );
                }
                else if (item.labelRes == R.string.setting_next_my_read_history)
                {
                    if( resetCacheThread != null )
                    {
                        AppUtils.showToast(R.string.toast_cache_reset_hadbegan);
                        return;
                    }

                    if( optimizeCacheThread != null )
                    {
                        AppUtils.showToast( R.string.toast_cache_optimize_hadbegan );
                        return;
                    }

                    // Request code 10 makes onActivityResult recreate this screen, which refreshes
                    // the last-read label.
                    Intent intent = new Intent( ActSetting.this, ActBookReadHistory.class );
                    startActivityForResult( intent, 10 );
                }
                else if( item.labelRes == R.string.setting_switch_APT_auto_copy )
                {
                    AppSettings appSettings = AppSettings.getInstance();
                    // Toggles the stored value using the same default (true) that getView uses for
                    // display, so the first click always flips what the user sees. Example: if the
                    // key is unset, the read gives true, apt becomes false, false is stored and
                    // the box is unchecked.
                    boolean apt = !appSettings.getBoolean( "AD.APT.AutoCopy",true );
                    appSettings.setBoolean( "AD.APT.AutoCopy", apt );
                    // The checkbox in the clicked row is updated directly, with no adapter
                    // refresh; the next getView reads the same stored value.
                    CheckBox cb = (CheckBox)v.findViewById( R.id.cbtnState );
                    cb.setChecked( apt );
                }
                else if( item.labelRes == R.string.setting_switch_autocacheunderwifi )
                {
                    AppSettings appSettings = AppSettings.getInstance();
                    // The default of true matches the switch binding in getView. Check and uncheck
                    // are logged as separate event names.
                    boolean cache = !appSettings.getBoolean( "UI.CacheUnderWifi",true );
                    if( cache )
                        EventTracker.getInstance().logEvent( "UI.Click.Check.ActSetting.CacheUnderWifi" );
                    else EventTracker.getInstance().logEvent( "UI.Click.Uncheck.ActSetting.CacheUnderWifi" );

                    appSettings.setBoolean( "UI.CacheUnderWifi", cache );
                    CheckBox cb = (CheckBox)v.findViewById( R.id.cbtnState );
                    cb.setChecked( cache );

                    // Switching caching on queues chapter caching for every book on the shelf at
                    // once. getBooks(false, null) is called with no comparator, and each book is
                    // passed by name and author with the same -1, -1, false arguments. Switching
                    // it off queues nothing.
                    if( cache )
                    {
                        AppMain app = AppMain.getInstance();
                        List<AppUtils.BookInfo> books = app.getBooks( false, null );
                        for( AppUtils.BookInfo book : books )
                            app.cacheChapters( book.name, book.author, -1, -1, false );
                    }
                }
                else if( item.labelRes == R.string.setting_switch_accnetworkonlywifi )
                {
                    AppSettings appSettings = AppSettings.getInstance();
                    // The default of false matches getView. After the new value is stored,
                    // Downloader.setWifiOnly applies it straight away rather than waiting for the
                    // next read of the setting.
                    boolean accNetworkOnlyWifi = !appSettings.getBoolean( "UI.AcceNetworkOnlyWifi",false );
                    if( accNetworkOnlyWifi )
                        EventTracker.getInstance().logEvent( "UI.Click.Check.ActSetting.AcceNetworkOnlyWifi" );
                    else EventTracker.getInstance().logEvent( "UI.Click.Uncheck.ActSetting.AcceNetworkOnlyWifi" );

                    appSettings.setBoolean( "UI.AcceNetworkOnlyWifi", accNetworkOnlyWifi );
                    CheckBox cb = (CheckBox)v.findViewById( R.id.cbtnState );
                    cb.setChecked( accNetworkOnlyWifi );
                    Downloader.setWifiOnly( accNetworkOnlyWifi );
                }
                else if( item.labelRes == R.string.setting_switch_show_tips )
                {
                    AppSettings appSettings = AppSettings.getInstance();
                    // The default of false matches the tips switch binding in getView, and one
                    // logEvent call chooses between the check and uncheck event names.
                    boolean showTips = !appSettings.getBoolean( "UI.ShowBookShelfTips",false );

                    EventTracker.getInstance().logEvent( showTips ? "UI.Click.Check.ActSetting.ShowBookShelfTips" : "UI.Click.Uncheck.ActSetting.ShowBookShelfTips" );

                    appSettings.setBoolean( "UI.ShowBookShelfTips", showTips );
                    CheckBox cb = (CheckBox)v.findViewById( R.id.cbtnState );
                    cb.setChecked( showTips );
                }
                else if( item.labelRes == R.string.menu_update )
                {
                    // Nothing happens here if checkNetwork(true) fails. On success, the
                    // new-version badge and its stored flag are cleared before the check begins,
                    // so the dot stays hidden until something sets the flag again.
                    if( ApiHelper.checkNetwork( true ) )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Update" );
                        AppUtils.showToast( R.string.toast_begin_update );
                        v.findViewById( R.id.ivExistNotify ).setVisibility( View.GONE );
                        AppSettings.getInstance().setBoolean( "UI.SelfUpdate.ExistNewVersion", false  );

                        // The provider is asked for an activity each time UpdateChecker needs one.
                        // It returns AppMain's current activity then, not this screen, which may
                        // have closed by that time.
                        new UpdateChecker().checkUpdate( new UpdateChecker.ActivityProvider()
                        {
                            @Override
                            public Activity getActivity()
                            {
                                return AppMain.getInstance().getCurrentActivity();
                            }
                        }, true );
                    }
                }
                else if( item.labelRes == R.string.setting_item_optimizecache )
                {
                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.OptimizeCache" );

                    // The confirmation dialog is built with ConfirmDialog's builder: this
                    // activity, the default dialog theme, the title and button layout ids, and a
                    // factory that inflates the notice body and wires OK and Cancel.
                    ConfirmDialog.DialogBuilder dlgBuilder = new ConfirmDialog.DialogBuilder();
                    dlgBuilder.activity     = ActSetting.this;
                    dlgBuilder.themeRes     = R.style.DialogThemeDefault;
                    dlgBuilder.viewIds.add( R.id.layoutTitle  );
                    dlgBuilder.viewIds.add( R.id.layoutBtns   );
                    dlgBuilder.contentFactory = new ConfirmDialog.ContentFactory()
                    {
                        @Override
                        public View createView( final ConfirmDialog dialog )
                        {
                            View dialogView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.dialog_notice, null );
                            ((TextView)dialogView.findViewById( R.id.tvNoticeText )).setText( R.string.dlg_notice_text_optimizecache );
                            Button btn = (Button)dialogView.findViewById( R.id.btnOK );
                            btn.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View v )
                                {
                                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.OptimizeCacheConfirm" );
                                    // Starting the job is posted through runOnUi, so reading and
                                    // setting optimizeCacheThread happen on the UI thread. There
                                    // they are ordered with onCreate's checks and with the other
                                    // click handlers.
                                    runOnUi( new AppUtils.UiTask()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            // The overlay is shown with the row's label, the same
                                            // text onCreate restores for a job that is still
                                            // running.
                                            findViewById( R.id.loading ).setVisibility( View.VISIBLE );
                                            TextView tv = (TextView)findViewById( R.id.loading ).findViewById( R.id.tvLoading );
                                            tv.setGravity( Gravity.CENTER );
                                            tv.setText( item.labelRes );

                                            // A second confirm while a job exists only shows the
                                            // "already begun" toast; the existing thread is kept.
                                            if( optimizeCacheThread != null )
                                            {
                                                AppUtils.showToast( R.string.toast_cache_optimize_hadbegan );
                                                return;
                                            }
                                            else
                                            {
                                                // run() measures the cache file's length before and
                                                // after compact() to find the freed space. It then
                                                // asks the server for its book list and hides the
                                                // overlay. Last, it shows a toast on whatever screen
                                                // is in front.
                                                optimizeCacheThread = new CacheThread( "CacheOptimizeThread" )
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        final AppMain app = AppMain.getInstance();
                                                        CacheManager cacheMgr = app.getDataManager().getCacheManager();
                                                        File file = new File( cacheMgr.getStorageInfo().path );
                                                        // File.length() returns 0 for a file that does not
                                                        // exist, so a missing cache file gives two zeros and
                                                        // no freed-space suffix.
                                                        long sizeBefore = file.length();
                                                        cacheMgr.compact();
                                                        long sizeAfter = file.length();

                                                        // Books listed by the server but missing on the local shelf are added back.
                                                        CacheBase.ChapterListResult request = ApiHelper.buildRequest( "negnovellist?fmt=ztext", Config.serverUrl );

                                                        // The fetch is made with HIGH priority and a false
                                                        // flag, plus 0L. optimizeCacheThread is cleared in
                                                        // onFinished, not at the end of run(), so the
                                                        // optimize guards stay active until the fetch
                                                        // reports it is finished.
                                                        app.getDataManager().fetch( request, new CacheBase.NetResponseListener() {

                                                            @Override
                                                            public boolean onResponse( CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache )
                                                            {
                                                                // A failed fetch ends this callback at once. All
                                                                // paths through this method return false, including
                                                                // parse failures.
                                                                if( error != Downloader.FetchError.SUCCESS )
                                                                    return false;

                                                                try
                                                                {
                                                                    // Orders books by name and then by author using
                                                                    // ChapterKeys.compare. The same comparator sorts the
                                                                    // shelf list via getBooks and drives binarySearch.
                                                                    // This matters because binarySearch only gives
                                                                    // correct answers on a list sorted by the comparator
                                                                    // it is given.
                                                                    Comparator<AppUtils.BookInfo> comparator = new Comparator<AppUtils.BookInfo>(){

                                                                        @Override
                                                                        public int compare(AppUtils.BookInfo a, AppUtils.BookInfo b)
                                                                        {
                                                                            return compareEntries(a, b);
                                                                        }

                                                                        public int compareEntries(AppUtils.BookInfo en1, AppUtils.BookInfo en2)
                                                                        {
                                                                            int cp = ChapterKeys.compare(en1.name, en2.name);
                                                                            if (cp == 0)
                                                                            {
                                                                                cp = ChapterKeys.compare(en1.author, en2.author);
                                                                            }
                                                                            return cp;
                                                                        }
                                                                    };

                                                                    // One BookInfo object is reused as the search key
                                                                    // for every server entry; its name and author are
                                                                    // overwritten on each pass.
                                                                    AppUtils.BookInfo tempBook = new AppUtils.BookInfo();
                                                                    List<AppUtils.BookInfo> bookArray = app.getBooks(false, comparator);

                                                                    // The unpacked payload is read as strings: first a
                                                                    // decimal count, then one name/author pair per book.
                                                                    // For example, "2" followed by four strings gives
                                                                    // two lookups. A count that is not a number, or data
                                                                    // that runs out, throws. The catch then returns
                                                                    // false, and books added before the failure stay on
                                                                    // the shelf.
                                                                    AppUtils.BinaryReader reader = new AppUtils.BinaryReader(ApiHelper.unpack(data));
                                                                    String value = reader.readString();
                                                                    int count = Integer.parseInt(value);
                                                                    for (int i = 0; i < count; ++i) {
                                                                        tempBook.name = reader.readString();
                                                                        tempBook.author = reader.readString();
                                                                        // A negative binarySearch result means no shelf book
                                                                        // has the same name and author under the comparator.
                                                                        if (Collections.binarySearch(bookArray, tempBook, comparator) < 0) {
                                                                            app.addBook(tempBook);
                                                                        }
                                                                    }

                                                                    return false;
                                                                }
                                                                catch( Exception e )
                                                                {
                                                                    return false;
                                                                }
                                                            }

                                                            @Override
                                                            public void onFinished( CacheBase.ChapterListResult[] requests )
                                                            {
                                                                optimizeCacheThread = null;
                                                            }
                                                        }, false, 0L, Downloader.Priority.HIGH );

                                                        // The overlay is hidden only if an activity is still
                                                        // attached. This may be a recreated instance that
                                                        // took over the job in onCreate, or nothing if
                                                        // onDestroy has run.
                                                        if( activity != null )
                                                        {
                                                            activity.runOnUi( new AppUtils.UiTask()
                                                            {
                                                                @Override
                                                                public void execute()
                                                                {
                                                                    activity.findViewById( R.id.loading ).setVisibility( View.GONE );
                                                                }
                                                            } );
                                                        }

                                                        // Resources come from AppMain, so the toast text can
                                                        // be built even after the screen has gone. Example:
                                                        // sizeBefore 5000000 and sizeAfter 3000000 append
                                                        // toast_freespace plus formatSize(2000000, true,
                                                        // true). Equal sizes, or a file that grew, give only
                                                        // the completion text.
                                                        String s = app.getResources().getString( R.string.toast_cache_optimize_complete );
                                                        if( sizeBefore > sizeAfter )
                                                        {
                                                            s += app.getResources().getString( R.string.toast_freespace )
                                                                    + AppUtils.formatSize( sizeBefore-sizeAfter, true, true );
                                                        }
                                                        AppUtils.showToast( s );
                                                    }
                                                };
                                                // The start toast is shown before the thread starts,
                                                // so it appears before the completion toast posted
                                                // from run().
                                                AppUtils.showToast( R.string.toast_cache_optimize_begin );
                                                optimizeCacheThread.start();
                                            }
                                        }
                                    });
                                    // The dialog is dismissed straight after the task is posted.
                                    // The overlay and the thread start come later, when the UI
                                    // task runs.
                                    dialog.dismiss();
                                }
                            });
                            // Cancel only logs the event and dismisses the dialog; no overlay or
                            // thread is touched.
                            btn = (Button)dialogView.findViewById( R.id.btnCancel );
                            btn.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View v )
                                {
                                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.OptimizeCacheCancel" );
                                    dialog.dismiss();
                                }
                            });
                            return dialogView;
                        }
                    };
                    // The dialog is shown only once the factory has been set, because the builder
                    // carries it into the ConfirmDialog constructor.
                    new ConfirmDialog( dlgBuilder ).show();
                }
                else if( item.labelRes == R.string.setting_item_resetcache )
                {
                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.ResetCache" );

                    // Reset uses a plain Dialog with the dangerous-notice layout instead of
                    // ConfirmDialog. The OK and Cancel listeners must be wired before
                    // setContentView and show.
                    final Dialog dialog = new Dialog( ActSetting.this, R.style.DialogThemeDefault );
                    View dialogView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.dialog_notice_dangerous, null );
                    ((TextView)dialogView.findViewById( R.id.tvNoticeText )).setText( R.string.dlg_notice_text_resetcache );
                    Button btn = (Button)dialogView.findViewById( R.id.btnOK );
                    btn.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            EventTracker.getInstance().logEvent( "UI.Click.ActSetting.ResetCacheOK" );
                            // As with optimize, the duplicate check and creation of
                            // resetCacheThread run inside a UI task, so they are ordered with the
                            // guards in onCreate, finish and the click handlers.
                            runOnUi( new AppUtils.UiTask()
                            {
                                @Override
                                public void execute()
                                {
                                    findViewById( R.id.loading ).setVisibility( View.VISIBLE );
                                    TextView tv = (TextView)findViewById( R.id.loading ).findViewById( R.id.tvLoading );
                                    tv.setGravity( Gravity.CENTER );
                                    tv.setText( item.labelRes );

                                    if (resetCacheThread != null)
                                    {
                                        AppUtils.showToast(R.string.toast_cache_reset_hadbegan);
                                        return;
                                    }
                                    else
                                    {
                                        // Clears the cache and then compacts it, measuring the
                                        // file length before and after both calls, so the
                                        // freed-space figure covers the two steps together.
                                        resetCacheThread = new CacheThread( "CacheCleanThread" )
                                        {
                                            @Override
                                            public void run()
                                            {
                                                AppMain app = AppMain.getInstance();
                                                CacheManager chapterCacheMgr = app.getDataManager().getCacheManager();
                                                File file = new File( chapterCacheMgr.getStorageInfo().path );
                                                long oldSize = file.length();
                                                chapterCacheMgr.clear();
                                                chapterCacheMgr.compact();
                                                long newSize = file.length();

                                                // The overlay is hidden through the current activity
                                                // field, so a recreated instance gets the update. A
                                                // destroyed one, whose field was nulled, gets
                                                // nothing.
                                                if( activity != null )
                                                {
                                                    activity.runOnUi( new AppUtils.UiTask()
                                                    {
                                                        @Override
                                                        public void execute()
                                                        {
                                                            activity.findViewById( R.id.loading ).setVisibility( View.GONE );
                                                        }
                                                    } );
                                                }

                                                // The toast text gets a freed-space suffix only when
                                                // the file shrank. Example: oldSize 8000000 and
                                                // newSize 1000000 append formatSize(7000000, true,
                                                // true).
                                                String s = getResources().getString( R.string.toast_cache_reset_complete );
                                                if( oldSize > newSize )
                                                {
                                                    s += getResources().getString( R.string.toast_freespace )
                                                        + AppUtils.formatSize( oldSize-newSize, true, true );
                                                }
                                                AppUtils.showToast( s );
                                                // The field is cleared last, after the toast, so
                                                // finish() and the navigation guards keep blocking
                                                // until the whole job has finished.
                                                resetCacheThread = null;
                                            }
                                        };
                                        AppUtils.showToast( R.string.toast_cache_reset_begin );
                                        resetCacheThread.start();
                                    }
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    btn = (Button)dialogView.findViewById( R.id.btnCancel );
                    btn.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            EventTracker.getInstance().logEvent( "UI.Click.ActSetting.ResetCacheCancel" );
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView( dialogView );
                    dialog.show();
                }
                else if( item.labelRes == R.string.setting_label_reading_habit )
                {
                    // Unlike the other screens opened here, reading-habit settings are not blocked
                    // by running cache jobs, and request code 11 gets no handling in
                    // onActivityResult.
                    Intent intent = new Intent( ActSetting.this, ActReadBehaviourSetting.class );
                    startActivityForResult( intent, 11 );
                }
                else if( item.labelRes == R.string.setting_item_statistics )
                {
                    // Statistics cannot be opened while a cache job runs. When allowed, it is
                    // opened with startActivity, so no result comes back to this screen.
                    if( resetCacheThread != null )
                    {
                        AppUtils.showToast( R.string.toast_cache_reset_hadbegan );
                        return;
                    }

                    if( optimizeCacheThread != null )
                    {
                        AppUtils.showToast( R.string.toast_cache_optimize_hadbegan );
                        return;
                    }

                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Statistics" );

                    Intent intent = new Intent( ActSetting.this, ActStatistics.class );
                    ActSetting.this.startActivity( intent );
                }
                else if( item.labelRes == R.string.setting_switch_debugmode )
                {
                    // Flips the process-wide debug flag and keeps a marker file named debug in
                    // dataDir in step with it. The file is deleted on disable whether or not
                    // allowDebugFlagFile is set, but created on enable only when that flag allows.
                    // If creating the file fails, the error is ignored and debug mode stays on for
                    // the running process.
                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.DebugMode" );
                    if( AppUtils.debugMode )
                    {
                        AppUtils.debugMode = false;
                        File flag = new File( AppUtils.dataDir+"debug" );
                        if( flag.exists() ) flag.delete();
                        AppUtils.showToast( R.string.toast_debug_mode_closed );
                    }
                    else
                    {
                        AppUtils.debugMode = true;
                        if( AppUtils.allowDebugFlagFile )
                        {
                            File flag = new File( AppUtils.dataDir+"debug" );
                            if( !flag.exists() )
                            {
                                try
                                {
                                    new FileOutputStream( flag ).close();
                                }
                                catch( Exception e )
                                {

                                }
                            }
                        }
                        AppUtils.showToast( R.string.toast_debug_mode_openned );
                    }
                }
                else if( item.labelRes == R.string.setting_switch_perfmode )
                {
                    // Perf mode works like debug mode, with a marker file named perf. Here the
                    // file is created on enable with no allowDebugFlagFile check, and creation
                    // errors are ignored.
                    EventTracker.getInstance().logEvent( "UI.Click.ActSetting.PerfMode" );
                    if( AppUtils.perfMode )
                    {
                        AppUtils.perfMode = false;
                        File flag = new File( AppUtils.dataDir+"perf" );
                        if( flag.exists() ) flag.delete();
                        AppUtils.showToast( R.string.toast_perf_mode_closed );
                    }
                    else
                    {
                        AppUtils.perfMode = true;
                        File flag = new File( AppUtils.dataDir+"perf" );
                        if( !flag.exists() )
                        {
                            try
                            {
                                new FileOutputStream( flag ).close();
                            }
                            catch( Exception e )
                            {

                            }
                        }
                        AppUtils.showToast( R.string.toast_perf_mode_openned );
                    }
                }
            }
        };

        /**
         * The adapter is only created by onCreate, with no arguments; it reads the enclosing items
         * list directly.
         */
        private SettingAdapter() {}

        @Override
        public int getCount()
        {
            // The grid shows exactly as many rows as onCreate added.
            return items.size();
        }

        @Override
        public Object getItem( int position )
        {
            // Returns null for every position; the click listener takes each row's SettingItem
            // from the view tag instead.
            return null;
        }

        @Override
        public long getItemId( int position )
        {
            // Row id is the position; items never change order after onCreate.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            SettingItem item = items.get( position );
            // A recycled view is kept only when its tag equals this row's SettingType. Otherwise
            // the layout for the type is inflated, and the label layout is the fallback.
            if( convertView == null || convertView.getTag() != item.type )
            {
                if( item.type == SettingType.LABEL )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_label, null );
                else if( item.type == SettingType.SWITCH )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_switch, null );
                else if( item.type == SettingType.ITEM )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_item, null );
                else if( item.type == SettingType.NEXT )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_next, null );
                else if( item.type == SettingType.SELECTOR )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_selector, null );
                else if( item.type == SettingType.THEME_PICKER )
                    convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_theme_picker, null );
                else convertView = LayoutInflater.from( ActSetting.this ).inflate( R.layout.item_setting_label, null );
            }

            // The shared listener is attached on every bind, and the tag is replaced with the
            // current SettingItem, so a reused view dispatches for the row it now shows.
            convertView.findViewById( R.id.SettingLayout ).setOnClickListener( clickListener );
            convertView.setTag( item );

            // Rows built with -1 (the theme picker) keep whatever text their layout supplies.
            if( item.labelRes != -1 )
            {
                TextView label = (TextView)convertView.findViewById( R.id.labelName );
                label.setText( getResources().getString( item.labelRes ) );
            }

            if( item.type == SettingType.LABEL )
            {

            }
            else if( item.type == SettingType.SWITCH )
            {
                // Checkbox state is read with the same key and default that each click branch
                // uses, so the displayed state and the toggled state agree. Switch labels with no
                // case here keep their layout's default check state.
                AppSettings appSettings = AppSettings.getInstance();
                switch( item.labelRes )
                {
                case R.string.setting_switch_APT_auto_copy:
                    ((CheckBox)convertView.findViewById( R.id.cbtnState )).setChecked( appSettings.getBoolean( "AD.APT.AutoCopy",true ) );
                    break;

                case R.string.setting_switch_autocacheunderwifi:
                    ((CheckBox)convertView.findViewById( R.id.cbtnState )).setChecked( appSettings.getBoolean( "UI.CacheUnderWifi",true ) );
                    break;
                case R.string.setting_switch_accnetworkonlywifi:
                    ((CheckBox)convertView.findViewById( R.id.cbtnState )).setChecked( appSettings.getBoolean( "UI.AcceNetworkOnlyWifi",false ) );
                    break;
                case R.string.setting_switch_show_tips:
                    ((CheckBox)convertView.findViewById( R.id.cbtnState )).setChecked( appSettings.getBoolean( "UI.ShowBookShelfTips", false ) );
                    break;
                }
            }
            else if( item.type == SettingType.ITEM )
            {
                switch( item.labelRes )
                {
                case R.string.menu_update:
                    // The new-version badge follows the stored flag, which the update click clears
                    // before it checks for updates.
                    boolean existNewVersion = AppSettings.getInstance().getBoolean( "UI.SelfUpdate.ExistNewVersion", false );
                    convertView.findViewById( R.id.ivExistNotify ).setVisibility( existNewVersion ? View.VISIBLE : View.GONE );
                    break;
                }
            }
            else if( item.type == SettingType.NEXT )
            {
                switch( item.labelRes )
                {
                case R.string.setting_label_reading_habit:
                    ((TextView)convertView.findViewById( R.id.label )).setText( R.string.setting_label_more_setting );
                    break;
                case R.string.setting_next_my_account:
                    // The account row shows the user name when logged in and the no-login text
                    // otherwise, both placed in the row's secondary label.
                    AccountManager am = AccountManager.getInstance();
                    if( am.isLoggedIn() )
                        ((TextView)convertView.findViewById( R.id.label )).setText( am.getUserName() );
                    else ((TextView)convertView.findViewById( R.id.label )).setText( R.string.label_no_login );
                    break;
                case R.string.setting_next_my_read_history:
                    // Builds the last-read caption. History entries are copied into a list and
                    // sorted newest first, and the first entry's bookName fills label_last_read. A
                    // null history or no entries leaves the no-read-yet text. Example:
                    // lastReadTime values 100 and 250 put the 250 entry first.
                    ArrayList<AccountManager.HistoryEntry> arrayHistory = new ArrayList<AccountManager.HistoryEntry>();
                    AccountManager.ReadHistory history = AccountManager.getInstance().getReadHistory();
                    if( history != null )
                    {
                        Map<String,AccountManager.HistoryEntry> historyMap = history.getEntries();
                        for( Map.Entry<String,AccountManager.HistoryEntry> entry : historyMap.entrySet() )
                        {
                            arrayHistory.add( entry.getValue() );
                        }

                        // Most recently read first
                        class HistoryComparer implements Comparator<AccountManager.HistoryEntry>
                        {
                            @Override
                            public int compare( AccountManager.HistoryEntry a, AccountManager.HistoryEntry b )
                            {
                                return compareHistory( a, b );
                            }

                            public int compareHistory( AccountManager.HistoryEntry a, AccountManager.HistoryEntry b )
                            {
                                // Returns -1 when a is more recent, which sorts entries in
                                // descending order of lastReadTime; equal times keep the order the
                                // sort is given.
                                if( a.lastReadTime > b.lastReadTime )
                                    return -1;
                                else if( a.lastReadTime < b.lastReadTime )
                                    return 1;
                                else
                                    return 0;
                            }
                        }

                        Collections.sort( arrayHistory,new HistoryComparer() );
                    }

                    String strLabel = getString(R.string.label_no_read_yet);
                    if(!arrayHistory.isEmpty()){
                        strLabel = String.format(getString(R.string.label_last_read), arrayHistory.get(0).bookName);
                    }
                    ((TextView)convertView.findViewById( R.id.label )).setText(strLabel );
                    break;
                }
            }
            else if( item.type == SettingType.SELECTOR )
            {

            }
            else if( item.type == SettingType.THEME_PICKER )
            {
                // Each palette button stores one theme id in both CurrentTheme and
                // LastNotNightTheme, stamps SelectTheme with the current time, and then calls
                // ApiHelper.applyTheme on this activity. The ids written are 0, 2, 3, 4, 5, 6, 7
                // and 8; 1 is not written by this screen. Listeners are attached again on every
                // bind.
                View btn = convertView.findViewById( R.id.btnThemeDefault );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.ThemeDefault" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 0 );
                        appSettings.setInt( "UI.LastNotNightTheme", 0 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme1 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme1" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 2 );
                        appSettings.setInt( "UI.LastNotNightTheme", 2 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme2 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme2" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 3 );
                        appSettings.setInt( "UI.LastNotNightTheme", 3 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme3 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme3" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 4 );
                        appSettings.setInt( "UI.LastNotNightTheme", 4 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme4 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme4" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 5 );
                        appSettings.setInt( "UI.LastNotNightTheme", 5 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme5 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme5" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 6 );
                        appSettings.setInt( "UI.LastNotNightTheme", 6 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme6 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme6" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 7 );
                        appSettings.setInt( "UI.LastNotNightTheme", 7 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );

                btn = convertView.findViewById( R.id.btnTheme7 );
                btn.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EventTracker.getInstance().logEvent( "UI.Click.ActSetting.Theme7" );

                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.setInt( "UI.CurrentTheme", 8 );
                        appSettings.setInt( "UI.LastNotNightTheme", 8 );
                        appSettings.setLong( "UI.SelectTheme", System.currentTimeMillis() );
                        ApiHelper.applyTheme( ActSetting.this );
                    }
                } );


                AppSettings appSettings = AppSettings.getInstance();

                // Exactly one marker view is shown, the one whose id matches the stored
                // CurrentTheme. Unset means 0, so the default marker shows. A stored id outside
                // the set these buttons write hides every marker.
                int id = appSettings.getInt( "UI.CurrentTheme", 0 );
                convertView.findViewById( R.id.vThemeDefault ).setVisibility( id == 0 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme1 ).setVisibility( id == 2 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme2 ).setVisibility( id == 3 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme3 ).setVisibility( id == 4 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme4 ).setVisibility( id == 5 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme5 ).setVisibility( id == 6 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme6 ).setVisibility( id == 7 ? View.VISIBLE : View.GONE );
                convertView.findViewById( R.id.vTheme7 ).setVisibility( id == 8 ? View.VISIBLE : View.GONE );

                // Each button's swatch colour is resolved from its matching AppTheme style through
                // applyPaletteTheme, independent of which theme is active.
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnThemeDefault   ), R.style.AppThemeDefault );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme1         ), R.style.AppTheme1 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme2         ), R.style.AppTheme2 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme3         ), R.style.AppTheme3 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme4         ), R.style.AppTheme4 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme5         ), R.style.AppTheme5 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme6         ), R.style.AppTheme6 );
                applyPaletteTheme( (PaletteRadioButton)convertView.findViewById( R.id.btnTheme7         ), R.style.AppTheme7 );
            }
            return convertView;
        }
    }
}
