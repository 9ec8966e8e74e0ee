/*
 * Shows a widget whose frame is its parent's bounds scaled to the screen. createWidgetView must
 * run before refreshView, which casts contentView to WidgetView and refreshes it.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;

import app.util.ViewUtils;

import com.ralrerix.android.ui.view.DisplayView;
import com.ralrerix.android.ui.view.widget.WidgetView;

public class WidgetController extends WidgetBaseController
{
    public WidgetController(ParentController parent)
    {
        super(parent);
    }

    @Override
    public void refreshView()
    {
        ((WidgetView)this.contentView).refresh();
    }

    @Override
    public DisplayView createWidgetView()
    {
        // Copies the parent's bounds into a new RectF and scales it by the document context.
        frame = ViewUtils.scaleRect(new RectF(this.parentController.getBounds()), this.getDocumentContext());
        this.contentView = new WidgetView(this.viewContext, this);
        return this.contentView;
    }
}
