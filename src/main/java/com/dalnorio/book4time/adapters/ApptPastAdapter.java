/*
 * Binds a mixed list of String headers and past SingleServiceAppointment rows, showing each
 * appointment's date, price and confirmation text and passing taps to an
 * AppointmentOnClickListener. A recycled view is reused only when its tag holds the matching
 * holder type, so header and appointment layouts are never swapped.
 */
package com.dalnorio.book4time.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.SingleServiceAppointment;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ApptPastAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<Object> mData;
    private final Resources mRes;
    private final AppointmentOnClickListener mListener;

    public ApptPastAdapter(LayoutInflater inflater, ArrayList<Object> data, Resources res, AppointmentOnClickListener listener) {
        this.mInflater = inflater;
        this.mData = data;
        this.mRes = res;
        this.mListener = listener;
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
            ApptHeader header;
            if (convertView == null || !(convertView.getTag() instanceof ApptHeader)) {
                v = mInflater.inflate(R.layout.list_item_appointment_header, parent, false);
                header = new ApptHeader();
                header.header = (TextView)v.findViewById(R.id.appt_header_item_text);
                v.setTag(header);
            } else {
                header = (ApptHeader)v.getTag();
            }
            if (mData.size() > position && mData.get(position) != null)
                header.header.setText((String)object);
        } else if (object instanceof SingleServiceAppointment) {
            final PastApptItem listitem;
            if (convertView == null || !(convertView.getTag() instanceof PastApptItem)) {
                v = mInflater.inflate(R.layout.list_item_appointment_past, parent, false);
                listitem = new PastApptItem();
                listitem.date = (TextView)v.findViewById(R.id.appt_past_item_date);
                listitem.price = (TextView)v.findViewById(R.id.appt_past_item_price);
                listitem.confirmation = (TextView)v.findViewById(R.id.appt_past_item_conf);
                v.setTag(listitem);
            } else {
                listitem = (PastApptItem)v.getTag();
            }
            if (mData.size() > position && mData.get(position) != null) {
                final SingleServiceAppointment appt = (SingleServiceAppointment)object;
                // The date pattern gives the full weekday name, abbreviated month, unpadded day
                // and four-digit year in Canadian English, while the currency formatter follows
                // the device's default locale, so a price of 45.5 shows as $45.50 under a US or
                // Canadian default. Both formatters are created anew on every bind.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.CANADA);
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
                listitem.date.setText(sdf.format(appt.date));
                listitem.price.setText(currencyFormatter.format(appt.price));
                // The appointment id is passed as the format argument of the confirmation string
                // resource.
                listitem.confirmation.setText(mRes.getString(R.string.appointment_past_confirmation, appt.id));

                // The listener is rebound on every bind so a recycled row reports the appointment
                // it now shows, not one it showed earlier.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick(appt);
                    }
                });
            }
        }
        return v;
    }

    /**
     * View holder stored in the row tag so later binds skip the findViewById lookups.
     */
    private class PastApptItem {
        public TextView date;
        public TextView price;
        public TextView confirmation;
    }

    private class ApptHeader {
        public TextView header;
    }

}
