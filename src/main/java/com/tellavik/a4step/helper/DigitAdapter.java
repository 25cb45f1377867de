/*
 * Serves suggestions to an auto-complete field. It keeps its own copy of all items and a separate
 * list of the items shown. The filter runs off the UI thread to choose the items whose number
 * starts with the typed text, then replaces the shown list and notifies. The count, the items and
 * the rows all come from the shown list, so nothing is offered before the first filter run.
 */
package com.tellavik.a4step.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.tellavik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion adapter of the digit fields: shows the numbers that start with what was typed.
 */
public class DigitAdapter extends ArrayAdapter<NumberItem> {

    private final int layoutRes;
    private final List<NumberItem> allItems;
    private final List<NumberItem> shownItems;

    public DigitAdapter(Context context, int layoutRes, ArrayList<NumberItem> items) {
        // ArrayAdapter's own list stays empty; getCount and getItem are overridden to read
        // shownItems instead.
        super(context, layoutRes);
        this.layoutRes = layoutRes;
        // Copied, so later changes to the caller's list do not change the suggestions.
        this.allItems = new ArrayList<>(items);
        this.shownItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public NumberItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A new row is inflated only when no recycled view is passed in; the layout must
            // contain tv_number.
            view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        TextView number = (TextView) view.findViewById(R.id.tv_number);
        number.setText(shownItems.get(position).getNumber());
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<NumberItem> matches = new ArrayList<>();
            // A null constraint yields no matches, which empties the suggestions.
            if (constraint != null) {
                String prefix = constraint.toString().trim();
                for (NumberItem item : allItems) {
                    // The prefix "1" matches "1", "12" and "120" but not "21"; a blank constraint
                    // trims to "" and matches every item.
                    if (item.getNumber().startsWith(prefix)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so shownItems changes only there while the matching itself
            // works on allItems.
            shownItems.clear();
            if (results != null && results.values != null) {
                shownItems.addAll((List<NumberItem>) results.values);
            }
            // An empty result invalidates the data set; otherwise the rows are told the data
            // changed.
            if (shownItems.isEmpty()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // This text is what goes into the field when a suggestion is picked.
            return ((NumberItem) resultValue).getNumber();
        }
    };
}
