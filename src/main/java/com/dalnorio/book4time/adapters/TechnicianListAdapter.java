/*
 * Backs the technician picker list, whose entries are string pairs of row type and label. Header
 * rows show plain text; main and gender rows are selectable and share one selected position, so
 * choosing any of them clears the check from the others once notifyDataSetChanged redraws the
 * list. Each type has its own layout and holder class, and a recycled view is reused only when its
 * tag matches the type needed, otherwise a new row is inflated.
 */
package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.fragments.TechnicianPickerFragment;

import java.util.ArrayList;

public class TechnicianListAdapter extends BaseAdapter {

    /**
     * Row type markers, compared case-insensitively against the first element of each data entry.
     */
    public static final String TYPE_HEADER = "tech_list_header";
    public static final String TYPE_MAIN = "tech_list_main";
    public static final String TYPE_GENDER = "tech_list_gender";

    private final LayoutInflater mInflater;
    /**
     * Each entry is a type followed by a label, so it must have at least two elements.
     */
    private final ArrayList<String[]> mData;
    private final TechAdapterSelectionChangeListener mListener;
    /**
     * One position shared by main and gender rows; it starts at 0, so if the first entry is a
     * header no check shows until a tap.
     */
    private int mSelected;

    public TechnicianListAdapter(LayoutInflater layoutInflater, ArrayList<String[]> data, TechnicianPickerFragment parent) {
        mInflater = layoutInflater;
        mData = data;
        mSelected = 0;
        // The fragment is stored as the listener interface, so it must implement
        // TechAdapterSelectionChangeListener.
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
        String itemType, itemLabel;
        TechHeaderListItem header;
        TechMainListItem listItem;

        if (mData.size() < pos || mData.get(pos) == null) {
            return rowView;
        }

        itemType = mData.get(pos)[0];
        itemLabel = mData.get(pos)[1];

        // Header rows get no click listener and never take part in selection.
        if (itemType.equalsIgnoreCase(TYPE_HEADER)) {
            if (convertView != null && convertView.getTag() instanceof TechHeaderListItem) {
                header = (TechHeaderListItem) rowView.getTag();
            } else {
                rowView = mInflater.inflate(R.layout.list_item_tech_picker_header, parent, false);
                header = new TechHeaderListItem();
                header.header = (TextView) rowView.findViewById(R.id.tech_picker_header_text);
                rowView.setTag(header);
            }

            header.header.setText(itemLabel);
        } else if (itemType.equalsIgnoreCase(TYPE_MAIN)) {
            if (convertView != null && convertView.getTag() instanceof TechMainListItem) {
                listItem = (TechMainListItem) rowView.getTag();
            } else {
                rowView = mInflater.inflate(R.layout.list_item_tech_picker_main, parent, false);
                listItem = new TechMainListItem();
                listItem.label = (TextView) rowView.findViewById(R.id.tech_picker_main_text);
                listItem.check = (ImageView) rowView.findViewById(R.id.tech_picker_main_check);
                listItem.selected = false;
                rowView.setTag(listItem);
            }

            // Recomputed on every bind because a recycled holder may still hold the check state of
            // another position.
            listItem.selected = (pos == mSelected);
            listItem.label.setText(itemLabel);

            if (listItem.selected) {
                listItem.check.setVisibility(View.VISIBLE);
            } else {
                listItem.check.setVisibility(View.INVISIBLE);
            }
            final TechMainListItem item = listItem;

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is checked at once; the redraw from notifyDataSetChanged then
                    // hides the check on the previously selected row, whichever type it was.
                    if (pos != mSelected) {
                        item.selected = true;
                        item.check.setVisibility(View.VISIBLE);
                        mSelected = pos;
                        mListener.onSelectionChanged(mSelected);
                        TechnicianListAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }

        TechGenderListItem genderListItem;
        // A separate if rather than else-if, but the type markers differ, so at most one branch
        // binds the row; an entry of unknown type binds nothing and returns convertView as given.
        if (itemType.equalsIgnoreCase(TYPE_GENDER)) {
            if (convertView != null && convertView.getTag() instanceof TechGenderListItem) {
                genderListItem = (TechGenderListItem) rowView.getTag();
            } else {
                rowView = mInflater.inflate(R.layout.list_item_tech_picker_gender, parent, false);
                genderListItem = new TechGenderListItem();
                genderListItem.label = (TextView) rowView.findViewById(R.id.tech_picker_gender_text);
                genderListItem.check = (ImageView) rowView.findViewById(R.id.tech_picker_gender_check);
                genderListItem.selected = false;
                rowView.setTag(genderListItem);
            }

            // Same selection rule as main rows: the row is checked only when pos equals the shared
            // mSelected.
            genderListItem.selected = (pos == mSelected);
            genderListItem.label.setText(itemLabel);

            if (genderListItem.selected) {
                genderListItem.check.setVisibility(View.VISIBLE);
            } else {
                genderListItem.check.setVisibility(View.INVISIBLE);
            }
            final TechGenderListItem item = genderListItem;

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pos != mSelected) {
                        item.selected = true;
                        item.check.setVisibility(View.VISIBLE);
                        mSelected = pos;
                        mListener.onSelectionChanged(mSelected);
                        TechnicianListAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }

        return rowView;
    }

    public interface TechAdapterSelectionChangeListener {
        public void onSelectionChanged(int newIndex);
    }

    /**
     * Holder classes for the three layouts; their types are what the instanceof checks use to
     * decide whether a recycled view fits.
     */
    private class TechHeaderListItem {
        public TextView header;
    }

    private class TechMainListItem {
        public TextView label;
        public ImageView check;
        public boolean selected;
    }

    private class TechGenderListItem {
        public TextView label;
        public ImageView check;
        public boolean selected;
    }
}
