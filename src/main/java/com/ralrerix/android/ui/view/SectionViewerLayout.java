/*
 * A relative layout that hosts a section's child views on the simplified layout path. The
 * constructor flags it as a layout viewer when the given context object is a
 * LayoutViewerController or a subclass. That flag sets the content description and decides whether
 * getLayoutViewerControllerIfItIs casts or returns null.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;

import util.ViewUtils;
import com.ralrerix.android.ui.controller.DocumentContext;
import com.ralrerix.android.ui.controller.LayoutViewerController;
import com.ralrerix.android.ui.controller.SectionControllerBase;

public class SectionViewerLayout extends SimplifiedRelativeLayout implements SubsectionHost
{
    boolean layoutViewer;
    
    DocumentContext viewerController;
    
    public SectionViewerLayout(Context context, DocumentContext viewerController)
    {
        super(context);
        this.viewerController = viewerController;
        
        // 标记为layoutviewer
        if (viewerController != null && LayoutViewerController.class.isAssignableFrom(viewerController.getClass()))
        {
            // A null context or any other context type leaves the flag false, giving the
            // description SectionViewer with no suffix.
            setLayoutViewer(true);
        }
        setContentDescription(String.format("SectionViewer%s",
                isLayoutViewer() ? "(LayoutViewer)" : ""));
    }
        /**
         * Delegates to ViewUtils with the context cast to SectionControllerBase. A non-null
         * context of any other type makes that cast throw ClassCastException.
         */
        @Override
        public void addChildView(DisplayView childView)
    {
        // 获得参数并添加子视图
   
        ViewUtils.addChildView(childView, this, (SectionControllerBase) getViewerController());
    }
    
    @Override
    public void onReset()
    {
        
    }
    
    public LayoutViewerController getLayoutViewerControllerIfItIs()
    {
        if (isLayoutViewer())
        {
            return (LayoutViewerController)getViewerController();
        }
        else
        {
            return null;
        }
    }
    
    public DocumentContext getViewerController()
    {
        return viewerController;
    }
    public boolean isLayoutViewer()
    {
        return layoutViewer;
    }
    
    public void setLayoutViewer(boolean layoutViewer)
    {
        this.layoutViewer = layoutViewer;
    }

    public void setViewerController(DocumentContext viewerController)
    {
        this.viewerController = viewerController;
    }
    
}
