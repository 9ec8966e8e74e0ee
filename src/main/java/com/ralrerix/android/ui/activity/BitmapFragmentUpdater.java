/*
 * Merges the page bitmaps that WholeDocumentBitmapCollector gathered into one image on the UI
 * thread. It then resets the collector's shared map and list and passes the merged bitmap to its
 * callback, if there is one.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import pages.PageFragment;

import java.util.Iterator;

class BitmapFragmentUpdater implements Runnable {
    final WholeDocumentBitmapCollector collector;

    BitmapFragmentUpdater(WholeDocumentBitmapCollector collector) {
        this.collector = collector;
    }

    public void run() {
        Iterator iterator = this.collector.pageIds.iterator();

        while(iterator.hasNext()) {
            Integer pageId = (Integer)iterator.next();
            PageFragment fragment = (PageFragment)this.collector.activity.getSupportFragmentManager().findFragmentById(pageId);
            Bitmap bitmap = (Bitmap)this.collector.bitmaps.get(pageId);
            // Each pass feeds the previous merge back in, so result[0] builds up the pages in
            // pageIds order.
            this.collector.result[0] = DocumentViewerActivity.mergeBitmap(this.collector.activity, fragment.y0(), bitmap, this.collector.result[0]);
            // The map entry is set to null before recycle, so the map is left holding no recycled
            // bitmap.
            this.collector.bitmaps.put(pageId, null);
            bitmap.recycle();
        }

        this.collector.bitmaps.clear();
        this.collector.pageIds.clear();
        if (this.collector.callback != null) {
            this.collector.callback.onBitmapReady(this.collector.result[0]);
        }

    }
}
