/*
 * Feeds a spinner with the list held by one view-model field, with an extra hint row at position
 * 0. The constructor keeps the control's data-source key. refresh looks that field up in the view
 * model, swaps in its list and resolves the watermark text into the hint. Every list index is
 * shifted by one to make room for the hint row, which the drop-down hides and the closed spinner
 * shows as the hint.
 */
package com.prilavik.one.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilavik.one.R;
import com.prilavik.one.control.DropdownControl;
import com.prilavik.one.util.DateUtils;
import com.prilavik.one.viewmodel.AppDataField;
import com.prilavik.one.viewmodel.ViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter showing the items of a DropdownControl, with the watermark hint as the first row.
 */
public class SelectionSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<?> items;
    private String hint;
    private String key;
    private String displayField;

    /**
     * The gravity applied to every item view.
     */
    private int gravity = Gravity.START;

    public SelectionSpinnerAdapter(DropdownControl dropdownControl, Context context) {
        key = dropdownControl.getDataSource();
        inflater = LayoutInflater.from(context);
    }

    public void refresh(DropdownControl dropdownControl, ViewModel viewModel) {
        displayField = dropdownControl.getDisplayMember();
        // An empty display member counts as null, so view-model items then show empty text.
        displayField = displayField == null || displayField.isEmpty() ? null : displayField;

        boolean changed = false;
        if (DateUtils.isNotEmpty(key)) {
            AppDataField field = viewModel.getField(key);
            // A missing or non-list field returns here, before the hint is resolved, so the hint
            // keeps its previous value.
            if (field == null || !field.isList()) return;

            Object retrievedValue = field.getValue();

            // Lists are compared by reference: a change inside the same list object does not call
            // notifyDataSetChanged.
            if (items != retrievedValue) {
                items = (ArrayList) retrievedValue;
                changed = true;
            }

            if (changed) {
                notifyDataSetChanged();
            }
        }

        if (dropdownControl.getWatermarkText() != null && !dropdownControl.getWatermarkText().isEmpty()) {
            hint = viewModel.resolveBindings(dropdownControl.getWatermarkText());
        }
    }

    /**
     * With three items the count is 4; with no list it is 1, the hint row alone.
     */
    @Override
    public int getCount() {
        // Always add the watermark.
        return (items != null) ? items.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the hint row and yields null; position 2 maps to items.get(1).
        return position == 0 ? null : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets the gravity applied to every item view.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createView(position, convertView, parent, false);
        // Padding is cleared only for the closed spinner's view, not for drop-down rows.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    private View createView(int position,
                            View convertView,
                            ViewGroup parent,
                            boolean hideWatermark) {
        // A new view is inflated on every call; convertView is not reused.
        TextView view = (TextView) inflater.inflate(R.layout.spinner_item, parent, false);
        view.setGravity(gravity);

        String displayValue = "";

        if (position == 0) {
            if (hideWatermark) {
                // In the drop-down the hint row takes no space, so it cannot be picked.
                view.setHeight(0);
                view.setVisibility(View.GONE);
            }

            view.setHint(hint);
        } else {
            // items is non-null here, because getCount gives only the hint row when there is no
            // list.
            Object nullableItem = items.get(position - 1);
            if (nullableItem instanceof String) {
                displayValue = (String) nullableItem;
            } else {
                // Items that are neither a String nor a ViewModel, and ViewModel items without a
                // display field, show empty text.
                if (nullableItem instanceof ViewModel) {
                    if (displayField != null) {
                        displayValue = ((ViewModel)nullableItem).resolveBindings(displayField);
                    }
                }
            }
        }

        view.setText(displayValue);
        return view;
    }
}
