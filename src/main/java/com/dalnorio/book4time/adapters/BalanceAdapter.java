/*
 * Flattens an array of packages into one precomputed text row per package line and shows them in a
 * single-layout list. All formatting happens once in the constructor, so getView only copies
 * strings into a recycled view holder.
 */
package com.dalnorio.book4time.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.PackageLine;

import java.text.NumberFormat;
import java.util.ArrayList;

public class BalanceAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<Balance> mData;

    public BalanceAdapter(LayoutInflater inflater, com.dalnorio.book4time.model.Package[] data, Resources res) {
        this.mInflater = inflater;
        this.mData = new ArrayList<Balance>();

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

        // Packages with null or empty lines add no rows, and every line shows its own package's
        // number through the balance_item_id string. For example, a package with two lines
        // followed by one with none yields two rows, both labelled with the first package's
        // number. A null data array throws NullPointerException here.
        for (com.dalnorio.book4time.model.Package spaPack : data) {
            if (spaPack.lines != null && spaPack.lines.length > 0) {
                for (PackageLine line : spaPack.lines) {
                    Balance balance = new Balance();
                    balance.treatment = line.productName;
                    balance.id = res.getString(R.string.balance_item_id, spaPack.number);
                    balance.quantity = String.valueOf(line.balanceQuantity);
                    // balanceAmount goes through the default-locale currency formatter, while
                    // balanceQuantity is shown in its plain String.valueOf form.
                    balance.balance = currencyFormatter.format(line.balanceAmount);
                    mData.add(balance);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        return (mData.size() > position) ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        BalanceListItem listitem;
        // There is only one row layout, so any non-null convertView can be reused as it is.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.list_item_balance, parent, false);
            listitem = new BalanceListItem();
            listitem.treatment = (TextView)v.findViewById(R.id.balance_item_treatment);
            listitem.id = (TextView)v.findViewById(R.id.balance_item_id);
            listitem.balance = (TextView)v.findViewById(R.id.balance_item_balance);
            listitem.quantity = (TextView)v.findViewById(R.id.balance_item_qty);
            v.setTag(listitem);
        } else {
            listitem = (BalanceListItem)v.getTag();
        }
        if (mData.size() > position && mData.get(position) != null) {
            Balance balance = mData.get(position);
            listitem.treatment.setText(balance.treatment);
            listitem.id.setText(balance.id);
            listitem.balance.setText(balance.balance);
            listitem.quantity.setText(balance.quantity);
        }
        return v;
    }

    private class BalanceListItem {
        public TextView treatment;
        public TextView id;
        public TextView quantity;
        public TextView balance;
    }

    /**
     * Display-ready strings for one package line, built in the constructor.
     */
    private class Balance {
        public String treatment;
        public String id;
        public String quantity;
        public String balance;
    }


}
