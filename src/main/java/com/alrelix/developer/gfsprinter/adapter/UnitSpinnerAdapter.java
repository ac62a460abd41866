/*
 * Shows unit names in a spinner, using the same row layout for the closed spinner and for its
 * drop-down. getView and getDropDownView both delegate to createItemView, which inflates a fresh
 * row and sets its text to the string at the position in the list given at construction.
 */
package com.alrelix.developer.gfsprinter.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.R;

import java.util.ArrayList;

public class UnitSpinnerAdapter extends ArrayAdapter<String> {

    private Activity activity;

    private LayoutInflater inflater;

    private ArrayList<String> items;

    /**
     * The raw list is passed to ArrayAdapter and kept here as strings for createItemView. The
     * layout argument only reaches ArrayAdapter, since createItemView always inflates row_spinner.
     */
    public UnitSpinnerAdapter(Activity activity, int layout, ArrayList items) {
        super(activity, layout, items);

        this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View createItemView(int position, View convertView, ViewGroup parent){
        // convertView is ignored, so every call inflates a new row.
        final View view = inflater.inflate(R.layout.row_spinner, parent, false);
        TextView nameView = view.findViewById(R.id.tv_item);

        nameView.setText(this.items.get(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return createItemView(position, convertView, parent);
    }
}
