/*
 * Waits for a page renderer and queues PageRenderRunnable on it. The activity, the target width
 * and height, the shared SparseArray of page bitmaps and the page fragment are kept on this
 * callback, which PageRenderRunnable receives.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import pages.PageFragment;
import pages.PageRenderer;
import pages.RenderCallback;

class PageRenderCallback implements RenderCallback {
    final DocumentViewerActivity activity;
    final float width;
    final float height;
    final SparseArray bitmaps;
    final PageFragment fragment;

    PageRenderCallback(DocumentViewerActivity activity, float width, float height, SparseArray bitmaps, PageFragment fragment) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.bitmaps = bitmaps;
        this.fragment = fragment;
    }

    @Override
    public void onRendererReady(PageRenderer renderer) {
        renderer.runWhenReady(new PageRenderRunnable(this));
    }
}
