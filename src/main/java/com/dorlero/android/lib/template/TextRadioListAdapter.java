/*
 * Adapts a list of TextRadioItem to ListView rows. Each row shows the item's text in the view
 * given by id_text_radio_text, and recycled rows are reused. Count and lookup read the adapter's
 * own mItems rather than the storage in ArrayAdapter.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextRadioListAdapter extends ArrayAdapter<TextRadioItem>{
    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list, kept by reference, so
     * outside changes to that list show here.
     */
    private List<TextRadioItem> mItems = new ArrayList<TextRadioItem>();
    private int layoutResourceId;
    private int id_text_radio_text;

    public TextRadioListAdapter(Context context, int layoutResourceId,
                                List<TextRadioItem> data, int id_text_radio_text) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        this.mItems = data;
        this.id_text_radio_text = id_text_radio_text;
    }

    /**
     * Does not call notifyDataSetChanged, so the list on screen updates only when the caller
     * notifies.
     */
    public void addItem(TextRadioItem item) {
        mItems.add(item);
    }

    /**
     * Only mItems changes; ArrayAdapter still holds the list given to the constructor.
     */
    public void setItems(List<TextRadioItem> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TextRadioItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The cast requires mContext to be an Activity; any other Context throws
            // ClassCastException here.
            row = ((Activity) mContext).getLayoutInflater().inflate(
                    layoutResourceId, parent, false);
        }

        TextRadioItem item = mItems.get(position);

        TextView text = (TextView) row.findViewById(id_text_radio_text);
        text.setText(item.getText());

        return row;
    }
}
