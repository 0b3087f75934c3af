/*
 * Lists one folder at a time in a ListView through the inner adapter. currentPath is the shared
 * state: loadDirectory sets it, and goUp, the up label, the back key and the linearLayout2 path
 * picker all read it. Tapping a folder row loads that folder, and tapping a file row checks it
 * against FileDriver.fileFilter. An optional "tips" string extra fills an info panel, which is
 * hidden when the extra is missing or empty. Paths are kept as absolute strings with no trailing
 * slash and are compared against AppUtils.rootDir and rootDirSlash.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Driver.FileDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.FolderPickerDialog;

import java.io.File;

/**
 * Browses folders under AppUtils.rootDir. The screen closes with result 106 only when
 * FileDriver.fileFilter accepts a tapped file.
 */
public class ActExplorer extends ActivityEx
{
    /**
     * Created with the activity and set on the ListView in onCreate. loadDirectory swaps its files
     * array and then notifies the list.
     */
    private FileListAdapter adapter = new FileListAdapter();
    /**
     * An absolute folder path with no trailing slash. Every use assumes it starts with
     * AppUtils.rootDir.
     */
    private String currentPath;
    /**
     * Milliseconds of the last back press at the root that showed the toast. Climbs don't update
     * it.
     */
    private long lastBackPressTime;

    public ActExplorer()
    {
        super(ActExplorer.class.getName());
    }

    /**
     * Shows the entries of path. An empty folder and a folder listFiles can't read (null) both
     * show the empty notice.
     */
    private void loadDirectory(String path)
    {
        // Stored first because the up-label check and the caption below read currentPath.
        currentPath = path;
        // listFiles returns null for a path that isn't a readable folder, and getCount turns null
        // into zero rows, so the old entries are cleared.
        adapter.files = (new File(path)).listFiles();
        adapter.notifyDataSetChanged();
        View emptyNotice = findViewById(R.id.layoutEmpty);
        emptyNotice.setVisibility(adapter.files != null && adapter.files.length != 0 ? View.GONE : View.VISIBLE);
        // The up label is visible only below the root. INVISIBLE hides it but keeps its space.
        findViewById(R.id.labelUpFolder).setVisibility(currentPath.length() > AppUtils.rootDirSlash.length() ? View.VISIBLE : View.INVISIBLE);
        // With rootDir "/sdcard" and currentPath "/sdcard/Books", the caption is the root label
        // followed by "/Books".
        String caption = getString(R.string.label_file_sdroot) + currentPath.substring(AppUtils.rootDir.length());
        ((TextView)findViewById(R.id.labelCaption)).setText(caption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_explorer);
        // TextUtils.isEmpty covers both a missing extra (null) and "".
        String tips = getIntent().getStringExtra("tips");
        if(TextUtils.isEmpty(tips))
            findViewById(R.id.layoutInfo).setVisibility(View.GONE);
        else
        {
            TextView tvDeclare = findViewById(R.id.tvDeclare);
            tvDeclare.setText(tips);
        }
        ListView lvFileList = findViewById(R.id.lvFileList);
        lvFileList.setAdapter(adapter);
        String root = AppUtils.rootDirSlash;
        // Drops the trailing slash, so "/sdcard/" becomes "/sdcard". That matches the form goUp
        // produces and the getAbsolutePath tags on folder rows.
        loadDirectory(root.substring(0, root.length() - 1));
        findViewById(R.id.labelUpFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // goUp returns false at the root, and that result is ignored here.
                goUp();
            }
        });
        findViewById(R.id.linearLayout2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Reads the palette's accent colour, and 0xffff8080 is used when the theme doesn't
                // set it. The array is recycled right after the read.
                TypedArray array = ActExplorer.this.obtainStyledAttributes(R.styleable.palette);
                int color = array.getColor(R.styleable.palette_color_accent, 0xffff8080);
                array.recycle();
                // For "/sdcard/Books/Sci" with rootDir "/sdcard", parts are "", "Books", "Sci".
                // The loop builds the options "/Books" and "/Books/Sci".
                String[] parts = currentPath.substring(AppUtils.rootDir.length()).split("/");
                String path = "";
                FolderPickerDialog.SelectDialogParams params = new FolderPickerDialog.SelectDialogParams();
                params.context = ActExplorer.this;
                params.listener = new FolderPickerDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(Dialog dialog, int level, String folder)
                    {
                        // loadDirectory needs an absolute path, so the picked folder is appended
                        // to rootDir.
                        loadDirectory(AppUtils.rootDir + folder);
                        dialog.dismiss();
                    }
                };
                params.color = color;
                FolderPickerDialog.OptionGroup group = new FolderPickerDialog.OptionGroup();
                // One option per level of the current path, from the root down
                for(int j = 0; j < parts.length; j++)
                {
                    // The leading "" from the split gets no option. It also makes the first real
                    // option level 1, not 0.
                    if(parts[j].isEmpty())
                    {
                        continue;
                    }
                    path = path + "/" + parts[j];
                    group.items.add(new FolderPickerDialog.OptionItem(j, path, false, -1, false));
                }

                // At the root, parts is [""], so the group is added with no options.
                params.groups.add(group);
                (new FolderPickerDialog(params)).show();
            }
        });
        super.initCaption((LinearLayout)findViewById(R.id.caption));
    }

    /**
     * Back climbs one folder. At the root, a first press only shows a toast, and a second press
     * within 1000 ms closes the screen. lastBackPressTime starts at 0, so the first root press
     * always only shows the toast.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            long now = System.currentTimeMillis();
            // goUp both tests and performs the climb, so below the root one press moves up one
            // level and the key counts as handled.
            if(!goUp())
            {
                long sinceLastPress = now - lastBackPressTime;
                // With presses at 5000 and 5600 ms, the first only toasts and the second, 600 ms
                // later, finishes. With presses at 5000 and 6200 ms, the second toasts again and
                // resets the time.
                if(sinceLastPress > 1000L)
                {
                    lastBackPressTime = now;
                    AppUtils.showToast(R.string.toast_cur_is_root);
                    return false;
                } else
                {
                    finish();
                    return true;
                }
            } else
            {
                return true;
            }
        } else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Cuts currentPath at its last "/". With rootDirSlash "/sdcard/", "/sdcard/a" (9 chars > 8)
     * becomes "/sdcard", while "/sdcard" (7 chars) returns false.
     */
    private boolean goUp()
    {
        if(currentPath.length() > AppUtils.rootDirSlash.length())
        {
            int lastSlash = currentPath.lastIndexOf("/");
            loadDirectory(currentPath.substring(0, lastSlash));
            return true;
        } else
        {
            return false;
        }
    }


    private class FileClickListener
        implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            // The tag is the absolute path set in getView.
            String path = (String)view.getTag();
            // With a null filter, or a file the filter rejects, the tap does nothing.
            if(FileDriver.fileFilter != null && FileDriver.fileFilter.accept(new File(path)))
            {
                setResult(106);
                finish();
            }
        }
    }


    private class FolderClickListener
        implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            String path = (String)view.getTag();
            loadDirectory(path);
        }
    }


    private class FileListAdapter extends BaseAdapter
    {

        /**
         * One listener of each kind is shared by every row, and the row's tag tells it which entry
         * was tapped.
         */
        private FolderClickListener folderListener;
        private FileClickListener fileListener;
        /**
         * Null until the first load, and null again when listFiles fails.
         */
        private File files[];

        @Override
        public int getCount()
        {
            if(files == null)
                return 0;
            else
                return files.length;
        }

        @Override
        public Object getItem(int position)
        {
            // No item objects are handed out. getView binds rows straight from files by position.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A recycled row may have shown the other kind of entry, so every field below is
            // rewritten for both kinds.
            if(view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(ActExplorer.this);
                view = inflater.inflate(R.layout.item_file, null);
            }
            View folderIcon = view.findViewById(R.id.icon_folder);
            View fileIcon = view.findViewById(R.id.icon_file);
            // Anything that isn't a regular file is shown as a folder.
            boolean isFile = files[position].isFile();
            folderIcon.setVisibility(isFile ? View.INVISIBLE : View.VISIBLE);
            fileIcon.setVisibility(isFile ? View.VISIBLE : View.INVISIBLE);
            String time = ApiHelper.formatTime(files[position].lastModified());
            String type;
            // "novel.txt" gives "txt" followed by the file label. "README" gives the file label
            // alone, and ".hidden" gives "hidden" followed by the label.
            if(isFile)
            {
                type = files[position].getName();
                if(type.lastIndexOf(".") != -1)
                    type = type.substring(type.lastIndexOf(".") + 1) + getString(R.string.label_file_type_file);
                else
                    type = getString(R.string.label_file_type_file);
            } else
            if(files[position].list() == null || files[position].list().length == 0)
                type = getString(R.string.label_file_type_empty_folder);
            else
                type = getString(R.string.label_file_type_folder);
            if(isFile)
            {
                long length = files[position].length();
                String size;
                // Thresholds are 1 GB or more, over 1 MB, and over 1 KB. So 1536 bytes shows "1.50
                // KB", exactly 1024 shows "1024 B", and exactly 1048576 shows "1024.00 KB".
                // String.format uses the default locale, so the decimal separator may be a comma.
                if(length >= 1024L * 1024 * 1024)
                    size = String.format("%.2f GB", length / (1024D * 1024 * 1024));
                else
                if(length > 1024L * 1024)
                    size = String.format("%.2f MB", length / (1024D * 1024));
                else
                if(length > 1024L)
                    size = String.format("%.2f KB", length / 1024D);
                else
                    size = String.format("%d B", length);
                ((TextView)view.findViewById(R.id.labelSize)).setText(size);
            }
            // Folders leave labelSize unset, and hiding this row keeps a recycled file row's old
            // size from showing.
            View sizeLayout = view.findViewById(R.id.layoutSize);
            // The size row is gone for folders.
            sizeLayout.setVisibility(isFile ? View.VISIBLE : View.GONE);
            ((TextView)view.findViewById(R.id.tvName)).setText(files[position].getName());
            ((TextView)view.findViewById(R.id.labelFileType)).setText(type);
            ((TextView)view.findViewById(R.id.labelLastModifyTime)).setText(time);
            // The listener is picked by entry kind. Both listeners read the absolute path from the
            // tag set on the next line.
            view.setOnClickListener(isFile ? fileListener : folderListener);
            view.setTag(files[position].getAbsolutePath());
            return view;
        }

        private FileListAdapter()
        {
            super();
            folderListener = new FolderClickListener();
            fileListener = new FileClickListener();
        }

    }

}
