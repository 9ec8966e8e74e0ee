/*
 * Relative layout that holds a subsection controller, tells that controller about each touch-down
 * and then passes the event on to the normal touch handling. Binding a display view hands the
 * view, this layout and the controller to a helper.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralrerix.android.ui.controller.SubsectionViewerController;

import binding.ViewUtils;

public class SubsectionViewer extends SimplifiedRelativeLayout implements SubsectionHost
{
	SubsectionViewerController controller;
	
	public SubsectionViewer(Context context, SubsectionViewerController controller) {
		super(context);

		this.controller = controller;
        setContentDescription("SubsectionViewer");
	}

	@Override
	public void refresh() {
		
	}
	
	@Override
	public void bindTo(DisplayView aView) {
		// Passes the current controller, so a replacement set through the setter is used for later
		// bindings.
		ViewUtils.attachView(aView, this, getSubsectionViewerController());
	}
	
	public SubsectionViewerController getSubsectionViewerController() {
		return controller;
	}
	
	public void setSubsectionViewerController(SubsectionViewerController controller) {
		this.controller = controller;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the down action is reported; the controller must be non-null at that point.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            controller.onTouchDown();
        return super.onTouchEvent(event);
    }	
}
