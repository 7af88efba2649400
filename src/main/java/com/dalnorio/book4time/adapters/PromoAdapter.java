package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.MarketingMessages;

/**
 * BaseAdapter class to display the promotion message content into a list.
 */
public class PromoAdapter extends BaseAdapter {
	// caller activity
	private final MainActivity mParent;
	private final LayoutInflater mInflater;
	/**
	 * The array is kept as given, so the row count is fixed at construction.
	 */
	private final MarketingMessages.MarketingMessage[] mData;
	
	/**
	 * BaseAdapter to display the given data into a list.
	 * 
	 * @param inflater LayoutInflater for the adapter to use
	 * @param data array of MarketingMessage objects
	 * @param parent MainActivity parent activity
	 */
	public PromoAdapter(LayoutInflater inflater, MarketingMessages.MarketingMessage[] data, MainActivity parent) {
        this.mInflater = inflater;
        this.mData = data;
        this.mParent = parent;
    }
	
	public int getCount() {
        return mData.length;
    }
	
	@Override
	public Object getItem(int position) {
		return mData[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the view for the given position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PromoListItem listItem;
		// Recycled rows reuse the holder stored in the tag instead of looking the views up again.
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_promo, parent, false);

			listItem =  new PromoListItem();
			listItem.title = (TextView)view.findViewById(R.id.promo_item_title);
			listItem.subtitle = (TextView)view.findViewById(R.id.promo_item_subtitle);
			view.setTag(listItem);

		} else {
			listItem = (PromoListItem)view.getTag();
		}
		
		// Positions past the end or null entries leave the row unbound.
		if (mData.length > position && mData[position] != null) {
			final MarketingMessages.MarketingMessage promo = mData[position];
			listItem.title.setText(promo.title);
			listItem.subtitle.setText(promo.subtitle);
			// The listener is reset on every bind so a recycled row opens the promo it currently
			// shows. The promo is handed to the parent before its detail sub view is displayed.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mParent.setPromo(promo);
					mParent.showSubView(MainActivity.INDEX_PROMO_DETAIL);
				}
			});
		}
		return view;
	}

	// -----------------------------
	// list item helper class
	// -----------------------------
	private class PromoListItem {
		public TextView title;
		public TextView subtitle;
	}
}
