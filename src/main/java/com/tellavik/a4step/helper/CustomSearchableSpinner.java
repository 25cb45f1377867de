/*
 * Replaces the spinner's drop-down with a search dialog built afresh on each tap. The labels are
 * read from the current adapter. filter() rebuilds two parallel lists, the shown labels and their
 * spinner positions, and the dialog's list shows the labels. A tap on a row turns its row index
 * back into a spinner position before selecting it. setTitle and setPositiveButton are read only
 * when the dialog is built, so they must be called before the tap they should affect.
 */
package com.tellavik.a4step.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.tellavik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A spinner whose tap opens a dialog instead of the drop-down: the adapter's items are listed under a
 * search box that filters them, and choosing one selects it in the spinner.
 */
public class CustomSearchableSpinner extends AppCompatSpinner {

    /**
     * Read each time the dialog is built, so a change applies from the next tap.
     */
    private String title;
    /**
     * When null, the dialog gets no button and is closed by choosing an item or by the usual
     * dialog dismissal.
     */
    private String positiveButton;

    public CustomSearchableSpinner(Context context) {
        super(context);
    }

    public CustomSearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The dialog's title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The text of the button that closes the dialog without a choice. */
    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    @Override
    public boolean performClick() {
        // super is not called, so the default drop-down never opens; returning true marks the
        // click as handled.
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        // the labels of the adapter's items, each with its position in the spinner
        final List<String> labels = new ArrayList<>();
        SpinnerAdapter adapter = getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // String.valueOf turns each item into its toString text, and a null item into
                // "null".
                labels.add(String.valueOf(adapter.getItem(i)));
            }
        }
        // Kept parallel to shownLabels: entry k is the spinner position of the label in row k.
        final List<Integer> shownPositions = new ArrayList<>();
        final List<String> shownLabels = new ArrayList<>();
        // The list adapter wraps shownLabels itself, so filter() can clear and refill it in place
        // and a notify redraws the rows.
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, shownLabels);

        View view = View.inflate(getContext(), R.layout.view_searchable_spinner, null);
        EditText searchText = view.findViewById(R.id.ed_search);
        ListView listView = view.findViewById(R.id.lv_items);
        listView.setAdapter(listAdapter);
        // An empty query keeps every label, since every string contains "", so the dialog opens on
        // the full list.
        filter(labels, "", shownPositions, shownLabels);
        listAdapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setView(view);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Created before the listeners so that an item click can dismiss this dialog.
        final AlertDialog dialog = builder.create();

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With labels "Alpha", "Beta" and "Gamma", typing "ma" leaves only "Gamma", and
                // shownPositions becomes [2].
                filter(labels, s.toString(), shownPositions, shownLabels);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // In the example above, tapping row 0 selects spinner position 2.
                setSelection(shownPositions.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Keeps the labels that contain the query (ignoring case), with their positions. */
    private static void filter(List<String> labels, String query, List<Integer> shownPositions, List<String> shownLabels) {
        // The query is trimmed and both sides are lower-cased with the same default locale, so "
        // AL" matches "Alpha".
        String q = query.trim().toLowerCase(Locale.getDefault());
        // Both lists are cleared together so they stay the same length and in step.
        shownPositions.clear();
        shownLabels.clear();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).toLowerCase(Locale.getDefault()).contains(q)) {
                shownPositions.add(i);
                shownLabels.add(labels.get(i));
            }
        }
    }
}
