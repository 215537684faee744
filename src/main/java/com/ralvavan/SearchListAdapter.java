/*
 * Turns a list of string maps into rows of the search results list, reusing recycled rows. Each
 * map's "type" decides whether the row is drawn as a header or as a result. The list is held by
 * reference, so changes to it appear after the adapter is notified.
 */
package com.ralvavan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of the search results box: "header" rows show "title", "result" rows show "name" and
 * "address".
 */
public class SearchListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Map<String, String>> data;

    SearchListAdapter(Context context, List<Map<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id points at a different row once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.search_list_item, parent, false);
        TextView title = row.findViewById(R.id.searchItemTitle);
        TextView subtitle = row.findViewById(R.id.searchItemSubtitle);
        Map<String, String> item = data.get(position);

        // A recycled row may have been either kind, so each branch resets typeface and subtitle
        // visibility; any type other than header, including a missing one, is drawn as a result.
        if ("header".equals(item.get("type"))) {
            title.setText(item.get("title"));
            title.setTypeface(null, Typeface.BOLD);
            subtitle.setVisibility(View.GONE);
        } else {
            title.setText(item.get("name"));
            title.setTypeface(null, Typeface.NORMAL);
            subtitle.setText(item.get("address"));
            subtitle.setVisibility(View.VISIBLE);
        }
        return row;
    }
}
