/*
 * Shows each row of an item cursor on a rounded background drawable chosen by the row's type
 * column. The base adapter binds the mapped columns, and getView then swaps the wrapper's
 * background.
 */
package com.welbenex.sprinter.libraries;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.welbenex.sprinter.R;

import java.util.HashMap;

/**
 * The main purpose of this is to present the items with a different background color (depending on type)
 *
 */
public class MyItemsAdapter extends SimpleCursorAdapter {
    /**
     * Filled once in the constructor with the four item types this adapter knows: story, task,
     * defect and test.
     */
    private HashMap<String,Integer> layoutColors = new HashMap<String,Integer>();

    public MyItemsAdapter(Activity context, MatrixCursor c, String[] from, int[] to) {
        super(context, R.layout.listitem_item_layout, c, from, to);
        this.layoutColors.put("story", R.drawable.story_rounded_edges);
        this.layoutColors.put("task", R.drawable.task_rounded_edges);
        this.layoutColors.put("defect", R.drawable.defect_rounded_edges);
        this.layoutColors.put("test", R.drawable.test_rounded_edges);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        LinearLayout wrapper = (LinearLayout) v.findViewById(R.id.listitemItemWrapper);
        MatrixCursor c = (MatrixCursor) getItem(position);
        // The row's type must be one of the four mapped keys, because the looked-up drawable id is
        // unboxed to an int.
        wrapper.setBackgroundResource(layoutColors.get(c.getString(c.getColumnIndex("type"))));
        return v;
    }
}
