/*
 * Shows the services in a cart as list rows, each with name, price, duration and, outside edit
 * mode, a radio list of its add-ons. Picking an add-on stores it on the service and asks the
 * parent activity to refresh its total line. In edit mode, row taps build a selection list that
 * the click handlers, selectAll and deleteSelected all share. Each change to that list reports the
 * selected count to the parent, which also serves as the listener. deleteSelected removes the
 * chosen services from both the cart manager and the adapter's data.
 */
package com.dalnorio.book4time.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.CartActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.CartManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BaseAdapter class for displaying the cart options in a list.
 */
public class CartAdapter extends BaseAdapter {
	// caller activity
	private final CartActivity mParent;
	/**
	 * Set to the parent activity in the constructor and told the selected count after every
	 * selection change.
	 */
	private final CartAdapterSelectionChangeListener mListener;
	private final LayoutInflater mInflater;
	private final ArrayList<ServiceType> mData;
	/**
	 * When true, add-ons are hidden and row taps toggle selection; rows pick up a change only when
	 * getView runs for them again.
	 */
	private boolean mEditMode;
	/**
	 * Services chosen in edit mode; deleteSelected and selectAll empty it by replacing the list
	 * rather than clearing it.
	 */
	private ArrayList<ServiceType> mSelected;

	/**
	 * Creates a BaseAdapter class with the provided data.
	 * 
	 * @param inflater LayoutInflater to use for this BaseAdapter
	 * @param data Collection of ServiceType objects in the cart
	 * @param parent Cart Activity that has triggered this adapter
	 */
	public CartAdapter(LayoutInflater inflater, ArrayList<ServiceType> data, CartActivity parent) {
		this.mInflater = inflater;
		this.mData = data;
		this.mParent = parent;
		this.mEditMode = false;
		this.mSelected = new ArrayList<ServiceType>();
		this.mListener = parent;
	}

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

	/**
	 * Adds each service's price plus its selected add-on's price, if any. For example, a 50.00
	 * service with a 10.00 add-on and a 30.00 service without one give 90.00. An empty cart gives
	 * 0.0.
	 */
	public double getTotalPrice() {
		double totalPrice = 0.0;
		for (ServiceType service : mData) {
			totalPrice += service.price;
			if (service.selectedAddon != null)
				totalPrice += service.selectedAddon.price;
		}
		return totalPrice;
	}

	/**
	 * Returns the view for the given position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		CartListItem listItem;
		// A new row is inflated and its views are looked up once, then kept in a CartListItem tag;
		// recycled rows reuse that tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_cart_service, parent, false);
			listItem =  new CartListItem();
			listItem.background = (LinearLayout)view.findViewById(R.id.cart_item_bg);
			listItem.name = (TextView)view.findViewById(R.id.cart_item_treatment_name);
			listItem.price = (TextView)view.findViewById(R.id.cart_item_price);
			listItem.duration = (TextView)view.findViewById(R.id.cart_item_duration);
			listItem.addonTitle = (TextView)view.findViewById(R.id.cart_item_addon_title);
			listItem.addonDivider = view.findViewById(R.id.cart_item_addon_divider);
			listItem.addonGroup = (RadioGroup)view.findViewById(R.id.cart_item_addon_group);
			listItem.selected = false;
			view.setTag(listItem);

		} else {
			listItem = (CartListItem)view.getTag();
		}

		// A position past the data or a null entry leaves the row unbound, as inflated or
		// recycled.
		if (mData.size() > position && mData.get(position) != null) {
			final ServiceType service = mData.get(position);
			NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
			listItem.name.setText(service.name);
			listItem.price.setText(currencyFormatter.format(service.price));
			listItem.duration.setText(mParent.getString(R.string.cart_item_duration_text, service.duration));
			
			// Add-ons are shown only when the service has some and edit mode is off; otherwise the
			// whole add-on block is hidden.
			if (service.addons.size() > 0 && !mEditMode) {
				// A recycled row drops the radio rows of the service it showed before. Rows are
				// added only while the group is empty, so rebinding the same view to the same
				// service does not stack duplicate radio rows.
				if (listItem.addonService != service)
					listItem.addonGroup.removeAllViews();
				listItem.addonService = service;
				if (listItem.addonGroup.getChildCount() == 0) {
					for (int i=0; i<service.addons.size(); i++) {
						final ServiceType addon = service.addons.get(i);
						LinearLayout cartRadioItem = (LinearLayout)mInflater.inflate(R.layout.radio_item_addon, parent, false);
						final RadioButton radioButton = ((RadioButton)cartRadioItem.findViewById(R.id.cart_radio_item_name));
						TextView addonPrice = ((TextView)cartRadioItem.findViewById(R.id.cart_radio_item_price));
						radioButton.setText(addon.name);
						addonPrice.setText(currencyFormatter.format(addon.price));
						// The stored add-on is matched by name, so any add-on with the same name
						// shows as checked.
						if (service.selectedAddon != null && service.selectedAddon.name.contentEquals(addon.name))
							radioButton.setChecked(true);
						final CartListItem item = listItem;
						cartRadioItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The checked state is read before every button is cleared.
								// Tapping the checked add-on again unselects it and leaves the
								// service with no add-on, while tapping another one moves the
								// choice there.
								boolean selected = radioButton.isChecked();
								for (int i=0; i<item.addonGroup.getChildCount(); i++)
									if (item.addonGroup.getChildAt(i) instanceof LinearLayout)
										((RadioButton)((LinearLayout)item.addonGroup.getChildAt(i))
												.findViewById(R.id.cart_radio_item_name))
												.setChecked(false);
								if (selected)
									service.selectedAddon = null;
								else {
									radioButton.setChecked(true);
									service.selectedAddon = addon;
								}
								// The total depends on selectedAddon, so the parent refreshes it
								// after each change.
								mParent.refreshTotalLine();
							}
							
						});
						listItem.addonGroup.addView(cartRadioItem, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					}
				}
				listItem.addonTitle.setVisibility(View.VISIBLE);
				listItem.addonDivider.setVisibility(View.VISIBLE);
				listItem.addonGroup.setVisibility(View.VISIBLE);
			} else {
				listItem.addonTitle.setVisibility(View.GONE);
				listItem.addonDivider.setVisibility(View.GONE);
				listItem.addonGroup.setVisibility(View.GONE);
			}
			
			// Reset on each bind because a recycled row may still carry an earlier row's state;
			// membership is tested by id.
			listItem.selected = false;
			for (ServiceType selected : mSelected)
				if (selected.id == service.id)
					listItem.selected = true;
			if (listItem.selected && mEditMode)
				listItem.background.setBackgroundColor(
						mParent.getResources().getColor(R.color.cart_service_selected_bg));
			else
				listItem.background.setBackgroundColor(
						mParent.getResources().getColor(R.color.cart_service_unselected_bg));

			final CartListItem item = listItem;
			// Outside edit mode, taps do nothing here. In edit mode, a tap flips the row's flag
			// and color, adds or removes the service, and then reports the new count.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mEditMode) {
						if (item.selected) {
							item.selected = false;
							item.background.setBackgroundColor(
									mParent.getResources().getColor(R.color.cart_service_unselected_bg));
							mSelected.remove(service);
						} else {
							item.selected = true;
							item.background.setBackgroundColor(
									mParent.getResources().getColor(R.color.cart_service_selected_bg));
							mSelected.add(service);
						}
						mListener.onSelectionChanged(mSelected.size());
					}
				}
			});
		}

		return view;
	}

	public void setEditMode(boolean mode) {
		mEditMode = mode;
	}

	/**
	 * With an empty selection nothing happens and the listener is not called.
	 */
	public void deleteSelected() {
		if (mSelected.size() > 0) {
			for (ServiceType service : mSelected) {
				CartManager.getInstance().deleteService(service.id);
				mData.remove(service);
				// log event stats
				Map<String, String> params = new HashMap<String, String>();
				params.put(mParent.getString(R.string.flurry_event_param_cart_service_name), service.name);
				params.put(mParent.getString(R.string.flurry_event_param_cart_service_cost),
						String.valueOf(service.price));
				FlurryAgent.logEvent(mParent.getString(R.string.flurry_event_cart_remove), params);
			}
			// After all removals the selection is emptied, the listener is told 0, and the list is
			// redrawn so the removed rows disappear.
			mSelected = new ArrayList<ServiceType>();
			mListener.onSelectionChanged(mSelected.size());
			notifyDataSetChanged();
		}
	}

	public void selectAll() {
		// Acts as a toggle: if the counts match, everything is unselected; otherwise every service
		// becomes selected. For example, with 2 of 3 selected the result is 3.
		if (mSelected.size() == mData.size()) {
			mSelected = new ArrayList<ServiceType>();
		} else {
			mSelected = new ArrayList<ServiceType>();
			for (ServiceType service : mData) {
				mSelected.add(service);
			}
		}
		mListener.onSelectionChanged(mSelected.size());
		notifyDataSetChanged();
	}

	// -----------------------------
	// list item helper class
	// -----------------------------
	private class CartListItem {
		public LinearLayout background;
		public TextView name;
		public TextView price;
		public TextView duration;
		public TextView addonTitle;
		public View addonDivider;
		public RadioGroup addonGroup;
		// the service whose add-ons addonGroup holds
		public ServiceType addonService;
		/**
		 * Mirrors whether the row's service is in mSelected, so the click handler knows which way
		 * to toggle.
		 */
		public boolean selected;
	}

	// -----------------------------
	// interfaces
	// -----------------------------
	public interface CartAdapterSelectionChangeListener {
		/**
		 * Receives the number of selected services, which is 0 after a delete or when selectAll
		 * unselects everything.
		 */
		public void onSelectionChanged(int selectedCount);
	}
}
