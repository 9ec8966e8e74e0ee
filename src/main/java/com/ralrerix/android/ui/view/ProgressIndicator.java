/*
 * A ProgressBar built from code that switches itself to indeterminate mode, so it animates without
 * a progress value.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Indeterminate progress spinner.
 */
public class ProgressIndicator extends ProgressBar {

    public ProgressIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
