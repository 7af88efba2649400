/*
 * Shows booking search results as selectable rows, where each row holds one result per requested
 * service and lists them as stacked sub items. getView rebuilds a row's sub items on every bind,
 * labelling the i-th result with the i-th service name, and marks the row checked when its
 * position equals mSelected. A tap on another row records the new position, reports it through
 * ResultsSelectionChangeListener and calls notifyDataSetChanged so every visible row redraws and
 * the old choice loses its check.
 */
package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.BookingSearchResult;
import com.dalnorio.book4time.utils.DatetimeUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ResultsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String[] mServices;
    /**
     * Each entry is one booking option; index i of an entry's array must line up with index i of
     * mServices, which names its treatment.
     */
    private final ArrayList<BookingSearchResult[]> mData;
    private final ResultsSelectionChangeListener mListener;
    /**
     * Position of the single chosen row; it starts at 0, so the first option is selected before
     * any tap.
     */
    private int mSelected;

    public ResultsAdapter(LayoutInflater layoutInflater, String[] services, ArrayList<BookingSearchResult[]> data, ResultsSelectionChangeListener parent) {
        mInflater = layoutInflater;
        mServices = services;
        mData = data;
        mSelected = 0;
        mListener = parent;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ResultsListItem listItem;

        if (mData.size() < pos || mData.get(pos) == null) {
            return rowView;
        }

        final BookingSearchResult[] result = mData.get(pos);
        // A recycled view is reused only if its tag is this adapter's holder; otherwise a new row
        // is inflated.
        if (convertView != null && convertView.getTag() instanceof ResultsListItem) {
            listItem = (ResultsListItem) rowView.getTag();
        } else {
            rowView = mInflater.inflate(R.layout.list_item_results, parent, false);
            listItem = new ResultsListItem();
            listItem.subItemContainer = (LinearLayout) rowView.findViewById(R.id.results_sub_item_container);
            listItem.check = (ImageView) rowView.findViewById(R.id.results_item_check);
            listItem.selected = false;

            rowView.setTag(listItem);
        }

        // Rebuild the sub items so a recycled row shows this position's results
        listItem.subItemContainer.removeAllViews();

        BookingSearchResult item;
        View subView;
        TextView start, end, treatment, price, technician;
        ImageView bottomDivider;
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        // Null results are skipped, so a row can show fewer sub items than its array length.
        for (int i = 0; i < result.length; i++) {
            item = result[i];
            if (item != null) {
                subView = mInflater.inflate(R.layout.list_item_results_sub_item, parent, false);
                start = (TextView) subView.findViewById(R.id.results_sub_item_start);
                end = (TextView) subView.findViewById(R.id.results_sub_item_end);
                treatment = (TextView) subView.findViewById(R.id.results_sub_item_treatment);
                price = (TextView) subView.findViewById(R.id.results_sub_item_price);
                technician = (TextView) subView.findViewById(R.id.results_sub_item_technician);
                bottomDivider = (ImageView) subView.findViewById(R.id.results_sub_item_bottom_divider);

                start.setText(DatetimeUtils.formatTime(item.startTime));
                // The end time is derived as start plus duration, in the same units as startTime,
                // before formatting.
                end.setText(DatetimeUtils.formatTime(item.startTime + item.duration));
                treatment.setText(mServices[i]);
                price.setText(formatter.format(item.price));
                technician.setText(item.technician.firstName);

                // Only the sub item at the last array index hides its divider, and INVISIBLE keeps
                // its space so row height stays even; sub views are freshly inflated, so no reset
                // is needed.
                if (i >= result.length - 1) {
                    bottomDivider.setVisibility(View.INVISIBLE);
                }
                listItem.subItemContainer.addView(subView);
            }
        }

        // Selection is recomputed from mSelected on each bind because a recycled holder may have
        // been checked for another position.
        listItem.selected = (pos == mSelected);
        if (listItem.selected) {
            listItem.check.setImageResource(R.drawable.ic_checkmark_active);
            rowView.setBackgroundResource(R.drawable.results_list_item_selected);
        } else {
            listItem.check.setImageResource(R.drawable.ic_checkmark_inactive);
            rowView.setBackgroundResource(R.drawable.results_list_item_unselected);
        }
        final ResultsListItem selectedItem = listItem;

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the already selected row does nothing. Otherwise the tapped row is
                // updated at once, then the listener is told and the whole list redraws, which is
                // what clears the previous row's check.
                if (pos != mSelected) {
                    selectedItem.selected = true;
                    selectedItem.check.setImageResource(R.drawable.ic_checkmark_active);
                    view.setBackgroundResource(R.drawable.results_list_item_selected);
                    mSelected = pos;
                    mListener.onSelectionChanged(mSelected);
                    ResultsAdapter.this.notifyDataSetChanged();
                }
            }
        });

        return rowView;
    }

    /**
     * Receives the adapter position of each newly chosen option; it must be supplied non-null
     * because onClick calls it directly.
     */
    public interface ResultsSelectionChangeListener {
        public void onSelectionChanged(int newIndex);
    }

    private class ResultsListItem {
        public LinearLayout subItemContainer;
        public ImageView check;
        public boolean selected;
    }
}
