/*
 * Overlay that creates a public label and progress indicator, makes itself clickable so touches
 * landing on it stop here, and passes itself to ViewUtils.configure.
 */
package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ViewUtils;

public class ProgressOverlayView extends RelativeLayout implements DisplayView {

    public TextView label;
    public ProgressIndicator progressIndicator;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressOverlayView(Context context) {
		super(context);

        label = new TextView(context);
        progressIndicator = new ProgressIndicator(context);

        setClickable(true); // Gobble all touches

		ViewUtils.configure(this);
	}
	
	/**
	 * Left empty, so a DisplayView refresh has no effect on this overlay.
	 */
	@Override
	public void refresh() {
		
	}

}
