/*
 * Horizontal bar with one single-line title that ends in an ellipsis when it is too long. The
 * title can be set directly or formatted from a property set through a helper, which uses the
 * controller's context. The controller can be replaced by a setter.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ViewUtils;
import model.PropertySet;
import com.ralrerix.android.ui.controller.TitleBarController;

public class TitleBarViewer extends LinearLayout implements DisplayView
{
	TitleBarController controller;
	private TextView titleView;

	public TitleBarViewer(Context context, TitleBarController controller){
		super(context);
		this.controller = controller;
		setOrientation(LinearLayout.HORIZONTAL);

		titleView = new TextView(context);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();

		// Zero width with weight one lets the title take all the remaining horizontal space.
		LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		addView(titleView, lp);

        setContentDescription("TitleBarViewer");
	}

	@Override
	public void refresh() {		
	}

    public void bindTitle(PropertySet title)
	{
		// Uses the controller's context, so the controller must be set before binding; the final
		// argument is passed as zero.
		ViewUtils.applyTextFormat(controller.getContext(), title,
				titleView, 0);
	}		

	public TitleBarController getTitleBarViewerController() {
		return controller;
	}

	public void setTitleBarViewerController(TitleBarController controller) {
		this.controller = controller;
	}

    public void setTitleGravity(final int gravity) {
        titleView.setGravity(gravity);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

}
