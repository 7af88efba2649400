/*
 * Turns an array of purchase logs into list rows, one per purchased line item, and binds them to
 * expandable row layouts. The constructor flattens each log's lines into private Transaction
 * records of display-ready strings, so getView only copies text into cached views. Each bind
 * leaves the row collapsed, showing only location and date. Tapping calls showDetails, which
 * reveals the remaining fields and swaps the click listener to hideDetails, so repeated taps
 * toggle between the two states.
 */
package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.TransactionLog;
import com.dalnorio.book4time.model.TransactionLogLine;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PurchaseHistoryAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Filled only in the constructor; the source logs are not kept, so later edits to them never
     * reach the list.
     */
    private final ArrayList<Transaction> mData;

    public PurchaseHistoryAdapter(LayoutInflater layoutInflater, TransactionLog[] data) {
        mInflater = layoutInflater;
        mData = new ArrayList<Transaction>();

        Transaction trans;
        // Prices are formatted once here with the device locale's currency format, so getView
        // never formats numbers.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        // The array itself must be non-null, but null logs and logs with a null or empty lines
        // array are skipped and add no rows.
        for (TransactionLog log : data) {
            if (log != null && log.lines != null && log.lines.length > 0) {
                for (TransactionLogLine line : log.lines) {
                    // A log with two lines yields two rows that repeat the same location and
                    // purchase date, each with its own name, sku, quantity and price.
                    trans = new Transaction();
                    trans.spaName = log.location;
                    trans.date = log.purchaseDate;
                    trans.treatment = line.name;
                    trans.sku = line.sku;
                    trans.count = String.valueOf(line.quantity);
                    trans.price = formatter.format(line.price);
                    mData.add(trans);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end return null instead of throwing.
        return (mData.size() > i ? mData.get(i) : null);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id because rows have no stable key of their own.
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        PurchaseHistoryListItem listItem;
        View rowView = convertView;
        // A fresh row has its views looked up once and the holder stored in the tag, so recycled
        // rows skip findViewById.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.list_item_purchase_history, parent, false);
            listItem = new PurchaseHistoryListItem();
            listItem.expandButton = (ImageView) rowView.findViewById(R.id.history_item_expand_button);
            listItem.spaName = (TextView) rowView.findViewById(R.id.history_item_spa_name);
            listItem.date = (TextView) rowView.findViewById(R.id.history_item_date);
            listItem.treatment = (TextView) rowView.findViewById(R.id.history_item_treatment);
            listItem.itemNumberTitle = (TextView) rowView.findViewById(R.id.history_item_number_title);
            listItem.itemNumber = (TextView) rowView.findViewById(R.id.history_item_number);
            listItem.countTitle = (TextView) rowView.findViewById(R.id.history_item_count_title);
            listItem.count = (TextView) rowView.findViewById(R.id.history_item_count);
            listItem.priceTitle = (TextView) rowView.findViewById(R.id.history_item_price_title);
            listItem.price = (TextView) rowView.findViewById(R.id.history_item_price);
            rowView.setTag(listItem);
        } else {
            listItem = (PurchaseHistoryListItem) rowView.getTag();
        }

        // Out-of-range positions leave the row's views as they were.
        if (mData.size() > pos && mData.get(pos) != null) {
            Transaction trans = mData.get(pos);
            listItem.spaName.setText(trans.spaName);
            listItem.date.setText(trans.date);
            listItem.treatment.setText(trans.treatment);
            listItem.itemNumber.setText(trans.sku);
            listItem.count.setText(trans.count);
            listItem.price.setText(trans.price);
            // Every bind collapses the row and resets its click listener, so a recycled row never
            // carries the expanded state of the item it showed before; expansion is not remembered
            // per position.
            hideDetails(listItem, rowView);
        }

        return rowView;
    }

    /**
     * Reveals the detail fields and points the chevron up, then replaces the row's click listener
     * so the next tap collapses it again.
     */
    private void showDetails(final PurchaseHistoryListItem listItem, final View rowView) {
        listItem.treatment.setVisibility(View.VISIBLE);
        listItem.itemNumberTitle.setVisibility(View.VISIBLE);
        listItem.itemNumber.setVisibility(View.VISIBLE);
        listItem.countTitle.setVisibility(View.VISIBLE);
        listItem.count.setVisibility(View.VISIBLE);
        listItem.priceTitle.setVisibility(View.VISIBLE);
        listItem.price.setVisibility(View.VISIBLE);
        listItem.expandButton.setImageResource(R.drawable.purchase_history_chevron_up);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetails(listItem, rowView);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden fields take no space and the collapsed row
     * shrinks to location and date; the new listener makes the next tap expand.
     */
    private void hideDetails(final PurchaseHistoryListItem listItem, final View rowView) {
        listItem.treatment.setVisibility(View.GONE);
        listItem.itemNumberTitle.setVisibility(View.GONE);
        listItem.itemNumber.setVisibility(View.GONE);
        listItem.countTitle.setVisibility(View.GONE);
        listItem.count.setVisibility(View.GONE);
        listItem.priceTitle.setVisibility(View.GONE);
        listItem.price.setVisibility(View.GONE);
        listItem.expandButton.setImageResource(R.drawable.ic_actionbar_vert_chevron);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetails(listItem, rowView);
            }
        });
    }

    /**
     * View holder kept in the row's tag; the last seven fields are the ones toggled between
     * collapsed and expanded.
     */
    private class PurchaseHistoryListItem {
        public ImageView expandButton;
        public TextView spaName;
        public TextView date;

        public TextView treatment;
        public TextView itemNumberTitle;
        public TextView itemNumber;
        public TextView countTitle;
        public TextView count;
        public TextView priceTitle;
        public TextView price;
    }

    /**
     * Display-ready copy of one line item; count and price are already strings, so binding needs
     * no conversion.
     */
    private class Transaction {
        public String spaName;
        public String date;

        public String treatment;
        public String sku;
        public String count;
        public String price;
    }
}
