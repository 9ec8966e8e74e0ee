/*
 * Collects one bitmap per page before a whole-document image is built. It polls every 100 ms until
 * the shared SparseArray holds as many entries as pageIds, then posts BitmapFragmentUpdater to the
 * UI thread to merge them. An interrupt ends the wait early. If a page bitmap is available, it
 * posts WholeDocumentBitmapPoster when a callback exists; if none is, it calls
 * finishWholeDocumentBitmap directly.
 */
package com.ralrerix.android.ui.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

class WholeDocumentBitmapCollector implements Runnable {
    final DocumentViewerActivity activity;
    final SparseArray bitmaps;
    final List pageIds;
    /**
     * One-element holder for the output bitmap, written here on interrupt and by
     * BitmapFragmentUpdater while merging.
     */
    final Bitmap[] result;
    final DocumentViewerActivity.BitmapCallback callback;
    final float width;
    final float height;

    WholeDocumentBitmapCollector(DocumentViewerActivity activity, SparseArray bitmaps, List pageIds, Bitmap[] result, DocumentViewerActivity.BitmapCallback callback, float width, float height) {
        this.activity = activity;
        this.bitmaps = bitmaps;
        this.pageIds = pageIds;
        this.result = result;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    public void run() {
        boolean interrupted = false;
        Log.i("DocumentView", "starting new runnable");

        // waits until every page has delivered its bitmap
        pageWait:
        while(this.bitmaps.size() < this.pageIds.size()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.e("DocumentView", "getWholeDocumentBitmap interrupted");

                // On interrupt, the first non-null bitmap becomes the result and the map is
                // cleared, and the wait ends. The interrupt flag is restored for the caller.
                for(int i = 0; i < this.bitmaps.size(); ++i) {
                    Bitmap bitmap = (Bitmap)this.bitmaps.valueAt(i);
                    if (bitmap != null) {
                        this.result[0] = bitmap;
                        this.bitmaps.clear();
                        Thread.currentThread().interrupt();
                        interrupted = true;
                        break pageWait;
                    }
                }

                // This is reached only when no non-null bitmap was found, such as an interrupt
                // before any page reported, so result[0] is unchanged here.
                DocumentViewerActivity.finishWholeDocumentBitmap(this.activity, this.callback, this.width, this.height, this.result);
                return;
            }
        }

        // After an interrupt with no callback, nothing is posted.
        if (!interrupted) {
            this.activity.runOnUiThread(new BitmapFragmentUpdater(this));
        } else if (this.callback != null) {
            this.activity.runOnUiThread(new WholeDocumentBitmapPoster(this));
        }

    }
}
