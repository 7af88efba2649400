/*
 * Binds a mixed list of String section headers and LocationStub spa rows to a list view; tapping a
 * spa row toggles its checkmark and reports the change to an AddSpaDatabaseHandler. Each bind asks
 * the handler whether the spa is already selected, so the checkmark and flag follow the handler's
 * state rather than whatever a recycled view last showed.
 */
package com.dalnorio.book4time.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.database.LocationStub;

import java.util.ArrayList;

public class AddSpaAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<Object> mData;
    private final Resources mRes;
    private final AddSpaDatabaseHandler mDbHandler;

    public AddSpaAdapter(LayoutInflater inflater, ArrayList<Object> data, Resources res, AddSpaDatabaseHandler listener) {
        this.mInflater = inflater;
        this.mData = data;
        this.mRes = res;
        this.mDbHandler = listener;
    }

    /**
     * Supplied by the list's owner: containsSpaById sets the initial check on every bind, and row
     * taps call the add and remove methods.
     */
    public interface AddSpaDatabaseHandler {
        boolean containsSpaById(int id);
        void addSpaToTempList(LocationStub spa);
        void removeSpaFromTempList(int id);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        Object object = mData.get(position);

        if (object instanceof String) {
            AddSpaHeader header;
            // A recycled view is reused only when its tag is a header holder; otherwise a fresh
            // header layout is inflated, because the list may hand back a spa row view here.
            if (convertView == null || !(convertView.getTag() instanceof AddSpaHeader)) {
                v = mInflater.inflate(R.layout.list_item_add_spa_header, parent, false);
                header = new AddSpaHeader();
                header.header = (TextView)v.findViewById(R.id.add_spa_item_header);
                v.setTag(header);
            } else {
                header = (AddSpaHeader)v.getTag();
            }
            if (mData.size() > position && mData.get(position) != null)
                header.header.setText((String)object);
        } else if (object instanceof LocationStub) {
            final AddSpaItem listitem;
            if (convertView == null || !(convertView.getTag() instanceof AddSpaItem)) {
                v = mInflater.inflate(R.layout.list_item_add_spa, parent, false);
                listitem = new AddSpaItem();
                listitem.checked = false;
                listitem.spa = (TextView)v.findViewById(R.id.add_spa_item_spa_name);
                listitem.range = (TextView)v.findViewById(R.id.add_spa_item_spa_range);
                listitem.check = (ImageView)v.findViewById(R.id.add_spa_item_check);
                v.setTag(listitem);
            } else {
                listitem = (AddSpaItem)v.getTag();
            }
            if (mData.size() > position && mData.get(position) != null) {
                final LocationStub location = (LocationStub)object;
                listitem.spa.setText(location.getName());
                listitem.range.setText(location.getStreet());

                // Checking if the spa is already in our cart or not
                if (mDbHandler.containsSpaById(location.getId())) {
                    listitem.check.setImageDrawable(mRes.getDrawable(R.drawable.ic_checkmark_white_acitve));
                    listitem.checked = true;
                } else {
                    listitem.check.setImageDrawable(mRes.getDrawable(R.drawable.ic_checkmark_white_inactive));
                    listitem.checked = false;
                }

                // Setting checkbox onClick listener
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listitem.checked) {
                            listitem.check.setImageDrawable(mRes.getDrawable(R.drawable.ic_checkmark_white_inactive));
                            listitem.checked = false;
                            mDbHandler.removeSpaFromTempList(location.getId());
                        } else {
                            listitem.check.setImageDrawable(mRes.getDrawable(R.drawable.ic_checkmark_white_acitve));
                            listitem.checked = true;
                            mDbHandler.addSpaToTempList(location);
                        }
                    }
                });
            }
        }
        return v;
    }

    /**
     * View holder kept in the row's tag; checked mirrors which checkmark drawable is showing.
     */
    private class AddSpaItem {
        public TextView spa;
        public TextView range;
        public ImageView check;

        boolean checked;
    }

    private class AddSpaHeader {
        public TextView header;
    }

}
