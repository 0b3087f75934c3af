package com.lorsalix.myreader.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A themed dialog whose content view comes from the builder's factory.
 */
public class ConfirmDialog extends Dialog {
    public interface ContentFactory {
        View createView(ConfirmDialog dialog);
    }

    public static class DialogBuilder {
        public Activity activity;
        public int themeRes;
        /** The title and button blocks of the content. */
        public List<Integer> viewIds = new ArrayList<>();
        public ContentFactory contentFactory;
    }

    private final DialogBuilder builder;

    public ConfirmDialog(DialogBuilder builder) {
        super(builder.activity, builder.themeRes);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(builder.contentFactory.createView(this));
    }
}
