/*
 * Builds and caches a title bar view from a title's format, along with the title's height.
 * getTitleView creates the viewer on first use through createTitleView, which applies any stored
 * title, binds the title format, combines horizontal and vertical gravity and sets the background.
 * Heights come from the title format, default to 19 model units, and are scaled by the context
 * ratio. refreshTitle rebinds the format on the cached or newly created viewer.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.TitleBarViewer;

import model.ObjectNode;
import model.ObjectProperties;
import model.PropertySet;
import app.util.ViewUtils;

import org.json.JSONObject;

public class TitleBarController
{
    DocumentContext context;
    ObjectNode model;
    String title;
    TitleBarViewer titleView;

    public TitleBarController(ObjectNode model, DocumentContext context)
    {
        this.model = model;
        this.context = context;
    }

    /**
     * Returns 19 when the model, its format or its title format is missing.
     */
    public static int getDefaultHeight(ObjectNode model)
    {
        int modelHeight = 19;
        if (model != null)
        {
            ObjectProperties objectProperties = model.getProperties();
            if (objectProperties.getFormat() != null)
            {
                PropertySet format = objectProperties.getFormat();
                if (format.getTitleFormat() != null)
                {
                    modelHeight = format.getTitleFormat().getHeight();
                }
            }

        }
        return modelHeight;
    }

    /**
     * Modes 1, 2 and 3 map to start, centre and end on the given axis. Any other value, including
     * the 0 that optInt returns for a missing key, gives LEFT, even for the vertical axis.
     */
    private int toGravity(int mode, boolean isVertical)
    {
        switch (mode)
        {
            case 1:
                return isVertical ? Gravity.TOP : Gravity.LEFT;
            case 2:
                return isVertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
            case 3:
                return isVertical ? Gravity.BOTTOM : Gravity.RIGHT;
            default:
                return Gravity.LEFT;
        }
    }

    public String getTitle()
    {
        return this.title;
    }

    public DocumentContext getContext()
    {
        return context;
    }

    public ObjectNode getModel()
    {
        return model;
    }

    public TitleBarViewer getTitleView()
    {
        if (this.titleView == null)
        {
            this.titleView = createTitleView();
        }
        return this.titleView;
    }

    public int getModelHeight()
    {
        return getDefaultHeight(getModel());
    }

    /**
     * For example, 19 model units at a ratio of 1.5 is 28.5, which rounds to 29 px.
     */
    public int getScaledHeight()
    {
        return Math.round(getModelHeight() * context.getScaleRatio());
    }

    /**
     * The new viewer is cached before it is set up, so calling this directly replaces any earlier
     * cached viewer. Only a title stored by an earlier setTitle is applied.
     */
    public TitleBarViewer createTitleView()
    {
        DocumentViewerActivity act = getContext().getCommander().getDocumentViewerActivity();
        TitleBarViewer titleView = new TitleBarViewer(act, this);
        setTitleView(titleView);

        if (getTitle() != null)
        {
            titleView.setTitle(getTitle());
        }

        ObjectProperties objectProperties = model.getProperties();
        PropertySet titleObj = objectProperties.getFormat().getTitleFormat();

        titleView.bindTitle(titleObj);

        JSONObject titleProps = titleObj.toJSON();

        int horz = titleProps.optInt("Horizontal");
        int vert = titleProps.optInt("Vertical");
        int horzGravity = toGravity(horz, false);
        int vertGravity = toGravity(vert, true);
        // For example, Horizontal 3 and Vertical 2 give RIGHT | CENTER_VERTICAL.
        titleView.setTitleGravity(horzGravity | vertGravity);

        Drawable background = ViewUtils.createBackground(titleObj, act);
        titleView.setBackgroundDrawable(background);

        return titleView;
    }

    /**
     * Creates the viewer first if none is cached yet.
     */
    public void refreshTitle()
    {
        ObjectProperties objectProperties = model.getProperties();
        PropertySet titleObj = objectProperties.getFormat().getTitleFormat();
        getTitleView().bindTitle(titleObj);
    }

    /**
     * Only stores the title; it reaches the viewer when createTitleView runs.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTitleView(TitleBarViewer titleView)
    {
        this.titleView = titleView;
    }
}
