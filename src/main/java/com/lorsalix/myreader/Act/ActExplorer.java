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
    private FileListAdapter adapter = new FileListAdapter();
    private String currentPath;
    private long lastBackPressTime;

    public ActExplorer()
    {
        super(ActExplorer.class.getName());
    }

    /**
     * Shows the entries of s. An empty folder and a folder listFiles can't read (null) both show
     * the empty notice.
     */
    private void loadDirectory(String s)
    {
        currentPath = s;
        adapter.files = (new File(s)).listFiles();
        adapter.notifyDataSetChanged();
        View view = findViewById(R.id.layoutEmpty);
        int byte0;
        // 8 hides the empty notice when there are entries, and 0 shows it otherwise.
        if(adapter.files != null && adapter.files.length != 0)
            byte0 = 8;
        else
            byte0 = 0;
        view.setVisibility(byte0);
        // The up label is visible (0) only below the root. 4 hides it but keeps its space.
        findViewById(R.id.labelUpFolder).setVisibility(currentPath.length() > AppUtils.rootDirSlash.length() ? 0 : 4);
        String s1 = getString(R.string.label_file_sdroot) + currentPath.substring(AppUtils.rootDir.length());
        ((TextView)findViewById(R.id.labelCaption)).setText(s1);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.act_explorer);
        String tips = getIntent().getStringExtra("tips");
        if(TextUtils.isEmpty(tips))
            findViewById(R.id.layoutInfo).setVisibility(8);
        else
        {
            TextView textview = (TextView)findViewById(R.id.tvDeclare);
            textview.setText(tips);
        }
        ListView listview = (ListView)findViewById(R.id.lvFileList);
        listview.setAdapter(adapter);
        String s = AppUtils.rootDirSlash;
        // Starts at rootDirSlash without its trailing slash.
        loadDirectory(s.substring(0, s.length() - 1));
        findViewById(R.id.labelUpFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                goUp();
            }
        });
        findViewById(R.id.linearLayout2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Reads colour index 2 of the palette style, and 0xffff8080 is used when the theme
                // doesn't set it. The array is recycled right after the read.
                TypedArray array = ActExplorer.this.obtainStyledAttributes(R.styleable.palette);
                int i = array.getColor(2, 0xffff8080);
                array.recycle();
                String[] parts = currentPath.substring(AppUtils.rootDir.length()).split("/");
                String s1 = "";
                FolderPickerDialog.SelectDialogParams selectdialogparams = new FolderPickerDialog.SelectDialogParams();
                selectdialogparams.context = ActExplorer.this;
                selectdialogparams.listener = new FolderPickerDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(Dialog dialog, int i, String s)
                    {
                        loadDirectory(AppUtils.rootDir + s);
                        dialog.dismiss();
                    }
                };
                selectdialogparams.color = i;
                FolderPickerDialog.OptionGroup optiongroup = new FolderPickerDialog.OptionGroup();
                // One option per level of the current path, from the root down
                for(int j = 0; j < parts.length; j++)
                {
                    if(parts[j].isEmpty())
                    {
                        continue;
                    }
                    s1 = s1 + "/" + parts[j];
                    optiongroup.items.add(new FolderPickerDialog.OptionItem(j, s1, false, -1, false));
                }

                selectdialogparams.groups.add(optiongroup);
                (new FolderPickerDialog(selectdialogparams)).show();
            }
        });
        super.initCaption((LinearLayout)findViewById(R.id.caption));
    }

    /**
     * Key 4 is KEYCODE_BACK. Back climbs one folder. At the root, a first press only shows a
     * toast, and a second press within 1000 ms closes the screen. lastBackPressTime starts at 0,
     * so the first root press always only shows the toast.
     */
    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        if(i == 4)
        {
            long l1 = System.currentTimeMillis();
            if(!goUp())
            {
                long l = l1 - lastBackPressTime;
                if(l > 1000L)
                {
                    lastBackPressTime = l1;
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
            return super.onKeyUp(i, keyevent);
        }
    }

    /**
     * Drops the last path segment while the path is longer than rootDirSlash, so "/x/a/b" becomes
     * "/x/a". It returns false at the root so onKeyUp can decide whether to exit.
     */
    private boolean goUp()
    {
        if(currentPath.length() > AppUtils.rootDirSlash.length())
        {
            int i = currentPath.lastIndexOf("/");
            loadDirectory(currentPath.substring(0, i));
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
            // The tag holds the absolute path set in getView. With no picker, or if the picker
            // refuses the file, the screen stays open.
            String s = (String)view.getTag();
            if(FileDriver.fileFilter != null && FileDriver.fileFilter.accept(new File(s)))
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
            String s = (String)view.getTag();
            loadDirectory(s);
        }
    }


    /**
     * Rows are built straight from files. A null array (unreadable folder) counts as zero rows.
     */
    private class FileListAdapter extends BaseAdapter
    {

        private FolderClickListener folderListener;
        private FileClickListener fileListener;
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
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return (long)i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup)
        {
            if(view == null)
            {
                LayoutInflater layoutinflater = LayoutInflater.from(ActExplorer.this);
                view = layoutinflater.inflate(R.layout.item_file, null);
            }
            View view1 = view.findViewById(R.id.icon_folder);
            View view2 = view.findViewById(R.id.icon_file);
            // Anything that is not a plain file is shown as a folder.
            boolean flag = files[i].isFile();
            int byte0;
            if(flag)
                byte0 = 4;
            else
                byte0 = 0;
            view1.setVisibility(byte0);
            int byte1;
            if(flag)
                byte1 = 0;
            else
                byte1 = 4;
            view2.setVisibility(byte1);
            String time = ApiHelper.formatTime(files[i].lastModified());
            String s;
            if(flag)
            {
                s = files[i].getName();
                // Uses the text after the last dot, so "book.txt" gives "txt" plus the file-type
                // label. A name without a dot gets the label alone.
                if(s.lastIndexOf(".") != -1)
                    s = s.substring(s.lastIndexOf(".") + 1) + getString(R.string.label_file_type_file);
                else
                    s = getString(R.string.label_file_type_file);
            } else
            if(files[i].list() == null || files[i].list().length == 0)
                s = getString(R.string.label_file_type_empty_folder);
            else
                s = getString(R.string.label_file_type_folder);
            if(flag)
            {
                long l = files[i].length();
                String s1;
                // From 1 GiB up it shows GB, above 1 MiB it shows MB, and above 1024 bytes it
                // shows KB. For example, 1536 bytes gives "1.50 KB", exactly 1024 gives "1024 B",
                // and exactly 1048576 gives "1024.00 KB".
                if(l >= 0x40000000L)
                    s1 = String.format("%.2f GB", new Object[] {
                        Double.valueOf((double)l / 1073741824D)
                    });
                else
                if(l > 0x100000L)
                    s1 = String.format("%.2f MB", new Object[] {
                        Double.valueOf((double)l / 1048576D)
                    });
                else
                if(l > 1024L)
                    s1 = String.format("%.2f KB", new Object[] {
                        Double.valueOf((double)l / 1024D)
                    });
                else
                    s1 = String.format("%d B", new Object[] {
                        Long.valueOf(l)
                    });
                ((TextView)view.findViewById(R.id.labelSize)).setText(s1);
            }
            View sizeLayout = view.findViewById(R.id.layoutSize);
            // byte0 is reused here, so the size row is gone (8) for folders.
            if(!flag)
                byte0 = 8;
            else
                byte0 = 0;
            sizeLayout.setVisibility(byte0);
            ((TextView)view.findViewById(R.id.tvName)).setText(files[i].getName());
            ((TextView)view.findViewById(R.id.labelFileType)).setText(s);
            ((TextView)view.findViewById(R.id.labelLastModifyTime)).setText(time);
            View.OnClickListener onclicklistener;
            if(flag)
                onclicklistener = fileListener;
            else
                onclicklistener = folderListener;
            view.setOnClickListener(onclicklistener);
            // The click listeners read this absolute path back from the tag.
            view.setTag(files[i].getAbsolutePath());
            return view;
        }

        /**
         * One listener of each kind is shared by every row, so the row's tag is what tells them
         * apart.
         */
        private FileListAdapter()
        {
            super();
            folderListener = new FolderClickListener();
            fileListener = new FileClickListener();
        }

    }

}
