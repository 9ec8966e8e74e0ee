package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.MstrApplication;

/**
 * The startup screen's marker view; it holds the app it was made for.
 */
public class StartupLoadingView extends View {

    public MstrApplication app;

    public StartupLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
