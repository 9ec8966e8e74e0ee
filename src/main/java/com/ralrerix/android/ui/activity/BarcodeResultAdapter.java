/*
 * Turns a list of barcode strings into rows that each show a text and a delete button. Each row's
 * text is either the raw string or, when name display is on, the name of a model built from that
 * string parsed as JSON. Clicking delete passes the row's item to the owning
 * BarcodeCaptureActivity's removeBarcode and then asks the list to redraw.
 */
package com.ralrerix.android.ui.activity;

import app.util.JsonParser;

import logging.DebugLogger;

import app.res.ResourceIds;

import model.ModelFactory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

class BarcodeResultAdapter extends ArrayAdapter<String> {
    private BarcodeCaptureActivity activity;
    private boolean showNames = false;

    public BarcodeResultAdapter(Context context, ArrayList<String> items) {
        super(context, ResourceIds.barcodeListItem, items);
        // The cast throws ClassCastException unless the adapter is created with a
        // BarcodeCaptureActivity as its context.
        this.activity = (BarcodeCaptureActivity) context;
    }

    public boolean isShowNames() {
        return this.showNames;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        // A recycled view is reused only when its class is exactly LinearLayout; any other view,
        // including a subclass, is replaced by a freshly inflated row.
        if (view == null || view.getClass() != LinearLayout.class) {
            view = layoutInflater.inflate(ResourceIds.barcodeListItem, parent, false);
        }
        TextView textView = view.findViewById(ResourceIds.barcodeText);
        ImageButton imageButton = view.findViewById(ResourceIds.deleteButton);
        // Recycled rows move between positions, so the current position is stored as a tag for the
        // click listener to read back.
        imageButton.setTag(Integer.valueOf(position));
        textView.setTag(Integer.valueOf(position));
        String item = getItem(position);
        if (isShowNames()) {
            try {
                // If parsing throws JSONException, it is logged and the raw string is shown
                // instead.
                item = ModelFactory.getInstance().create(JsonParser.parse(item)).getName();
            } catch (JSONException e) {
                DebugLogger.logException(e);
            }
        }
        textView.setText(item);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The item is looked up by the tagged position at click time rather than captured
                // from this call.
                int clickedPosition = (Integer) clicked.getTag();
                BarcodeResultAdapter.this.activity.removeBarcode(BarcodeResultAdapter.this.getItem(clickedPosition));
                BarcodeResultAdapter.this.notifyDataSetChanged();
            }
        });
        return view;
    }
}
