/*
 * Waits for a page renderer and then queues RenderRunnable on it. The activity, the shared
 * SparseArray of page bitmaps and the page fragment are kept on this callback, which
 * RenderRunnable receives.
 */
package com.ralrerix.android.ui.activity;

import android.util.SparseArray;

import pages.PageFragment;
import pages.PageRenderer;
import pages.RenderCallback;

class DocumentRenderCallback implements RenderCallback {
    final DocumentViewerActivity activity;
    final SparseArray bitmaps;
    final PageFragment fragment;

    DocumentRenderCallback(DocumentViewerActivity activity, SparseArray bitmaps, PageFragment fragment) {
        this.activity = activity;
        this.bitmaps = bitmaps;
        this.fragment = fragment;
    }

    @Override
    public void onRendererReady(PageRenderer renderer) {
        renderer.runWhenReady(new RenderRunnable(this));
    }
}
