package com.lorsalix.myreader.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options in groups; a tap on an option tells the listener its id and text. A
 * highlighted option (such as the heading of a group) shows in the dialog's colour.
 */
public class FolderPickerDialog extends Dialog {
    public interface OnOptionSelectedListener {
        void onOptionSelected(Dialog dialog, int pressId, String text);
    }

    public static class OptionItem {
        final int id;
        final String text;
        final boolean highlight;
        final boolean checked;
        final int color;
        final boolean newDot;

        public OptionItem(int labelRes, boolean highlight) {
            this(labelRes, null, highlight, false, -1, false);
        }

        public OptionItem(int labelRes, boolean highlight, int color) {
            this(labelRes, null, highlight, false, color, false);
        }

        public OptionItem(int labelRes, boolean highlight, int color, boolean newDot) {
            this(labelRes, null, highlight, false, color, newDot);
        }

        public OptionItem(int labelRes, boolean highlight, boolean checked, int color, boolean newDot) {
            this(labelRes, null, highlight, checked, color, newDot);
        }

        public OptionItem(int id, String text, boolean highlight, int color, boolean newDot) {
            this(id, text, highlight, false, color, newDot);
        }

        private OptionItem(int id, String text, boolean highlight, boolean checked, int color, boolean newDot) {
            this.id = id;
            this.text = text;
            this.highlight = highlight;
            this.checked = checked;
            this.color = color;
            this.newDot = newDot;
        }
    }

    public static class OptionGroup {
        public List<OptionItem> items = new ArrayList<>();
    }

    public static class SelectDialogParams {
        public Context context;
        public OnOptionSelectedListener listener;
        /** The colour of highlighted options. */
        public int color = 0xFFFF8080;
        public List<OptionGroup> groups = new ArrayList<>();
    }

    private final SelectDialogParams params;

    public FolderPickerDialog(SelectDialogParams params) {
        super(params.context);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (OptionGroup group : params.groups) {
            for (final OptionItem item : group.items) {
                final TextView tv = new TextView(context);
                String text = item.text != null ? item.text : context.getString(item.id);
                tv.setText((item.checked ? "✓ " : "") + text + (item.newDot ? " ●" : ""));
                tv.setPadding(pad, pad, pad, pad);
                tv.setTextSize(16);
                if (item.highlight) {
                    tv.setTextColor(params.color);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (item.color != -1) {
                    tv.setTextColor(item.color);
                }
                final String selected = text;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        params.listener.onOptionSelected(FolderPickerDialog.this, item.id, selected);
                    }
                });
                list.addView(tv);
            }
            View gap = new View(context);
            gap.setBackgroundColor(0x22000000);
            list.addView(gap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad / 2));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
    }
}
