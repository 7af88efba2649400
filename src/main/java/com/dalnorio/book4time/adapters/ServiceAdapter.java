/*
 * Lists a spa's service types with name, price and duration, and opens a service's details when
 * its row is tapped. It works through the SpaDetailsActivity passed in: that activity supplies the
 * duration string resource and, on a tap, receives the chosen service through setCurrentService
 * before showSubView switches to the details sub view.
 */
package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.model.ServiceType;

import java.text.NumberFormat;

public class ServiceAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ServiceType[] mData;
    private final SpaDetailsActivity mParent;

    /**
     * data must be non-null because getCount reads its length; null entries get no text or click
     * listener.
     */
    public ServiceAdapter(LayoutInflater layoutInflater, ServiceType[] data, SpaDetailsActivity parent) {
        mInflater = layoutInflater;
        mData = data;
        mParent = parent;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int i) {
        return mData[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ServiceListItem listItem;
        View rowView = convertView;
        // Inflates the row and caches its three text views in the tag on first use; recycled rows
        // reuse that holder.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.list_item_service, parent, false);
            listItem = new ServiceListItem();
            listItem.name = (TextView) rowView.findViewById(R.id.service_item_name);
            listItem.price = (TextView) rowView.findViewById(R.id.service_item_price);
            listItem.duration = (TextView) rowView.findViewById(R.id.service_item_time);
            rowView.setTag(listItem);
        } else {
            listItem = (ServiceListItem) rowView.getTag();
        }

        if (mData.length > pos && mData[pos] != null) {
            final ServiceType service = mData[pos];
            NumberFormat formatter = NumberFormat.getCurrencyInstance();

            listItem.name.setText(service.name);
            listItem.price.setText(formatter.format(service.price));
            // The duration is passed as the format argument of the service_list_time string
            // resource.
            listItem.duration.setText(mParent.getString(R.string.service_list_time, service.duration));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current service is set first, so the details sub view is shown with this
                    // row's service already stored.
                    mParent.setCurrentService(service);
                    mParent.showSubView(SpaDetailsActivity.INDEX_SERVICE_DETAILS);
                }
            });
        }

        return rowView;
    }

    private class ServiceListItem {
        public TextView name;
        public TextView price;
        public TextView duration;
    }
}
