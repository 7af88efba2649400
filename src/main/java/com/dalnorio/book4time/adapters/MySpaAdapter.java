package com.dalnorio.book4time.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BaseAdapter class for displaying spas in a list.
 */
public class MySpaAdapter extends BaseAdapter {
	// there is a function button which can be set to one of the following
	public static final int MY_SPA_FUNCTION_TYPE_NONE = 0;	// no button will be shown
	public static final int MY_SPA_FUNCTION_TYPE_CART = 1;	// shows the cart icon if in cart
	public static final int MY_SPA_FUNCTION_TYPE_FAV = 2;	// shows the favourite toggle button

	// caller activity
	private final Activity mParent;
	/**
	 * Optional; while it is null, favourite changes trigger no callbacks.
	 */
	private SpaFavouriteListener mFavListener;
	private final LayoutInflater mInflater;
	private final ArrayList<LocationStub> mData;
	private final MySpaDBHandler mDb;
	private final int mFunction;

	public interface SpaFavouriteListener {
		void spaFavourited();
		void spaUnfavourited();
	}

	/**
	 * Creates a BaseAdapter class with the provided data and no function button
	 *
	 * @param inflater LayoutInflater for the adapter to use.
	 * @param data Collection of LocationStub objects.
	 * @param parent Activity that has triggered this adapter.
	 */
	public MySpaAdapter(LayoutInflater inflater, ArrayList<LocationStub> data, Activity parent) {
		this(inflater, data, parent, MY_SPA_FUNCTION_TYPE_NONE);
	}

	/**
	 * Creates a BaseAdapter class with the provided data and function button.
	 *
	 * @param inflater LayoutInflater for the adapter to use.
	 * @param data Collection of LocationStub objects.
	 * @param parent Activity that has triggered this adapter.
	 * @param functionType MY_SPA_FUNCTION_TYPE value to determine how the function button is displayed.
	 * Values:
	 *        MY_SPA_FUNCTION_TYPE_NONE:	no button
	 *        MY_SPA_FUNCTION_TYPE_CART:	only show if in cart
	 *        MY_SPA_FUNCTION_TYPE_FAV:		always show and set favourite status of spa
	 */
	public MySpaAdapter(LayoutInflater inflater, ArrayList<LocationStub> data, Activity parent, int functionType) {
		this.mInflater = inflater;
		this.mData = data;
		this.mParent = parent;
		this.mFunction = functionType;
		// Uses the application context so the handler does not hold on to the activity.
		this.mDb = new MySpaDBHandler(mParent.getApplicationContext());
		this.mFavListener = null;

		// preload images
		for (LocationStub location : data) {
			if (location.getImageUrl() != null)
				ImageStore.getInstance().preload(location.getImageUrl());
		}
	}

	public void setFavListener(SpaFavouriteListener listener) {
		this.mFavListener = listener;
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
	 * Returns the view for the given position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call. Each closure below therefore captures views that
		// belong only to its own row.
		View view = mInflater.inflate(R.layout.list_item_spa, parent, false);
		final SpaListItem listItem = new SpaListItem();
		listItem.background = (ImageView)view.findViewById(R.id.spa_item_background);
		listItem.range = (TextView)view.findViewById(R.id.spa_item_range);
		listItem.name = (TextView)view.findViewById(R.id.spa_item_name);
		listItem.address = (TextView)view.findViewById(R.id.spa_item_address);
		listItem.functionButton = (ImageView)view.findViewById(R.id.spa_item_function_button);
		listItem.functionCounter = (TextView)view.findViewById(R.id.spa_item_function_button_counter);

		if (mData.size() > position && mData.get(position) != null) {
			final LocationStub location = mData.get(position);

			if (location.getImageUrl() != null)
				ImageStore.getInstance().load(location.getImageUrl(), R.drawable.spa_image_placeholder, listItem.background);
			else
				listItem.background.setImageResource(R.drawable.spa_image_placeholder);

			// The range is shown as a whole number, so 2.6 displays as "3". A range of zero or
			// less hides the text but keeps its space.
			if (location.getRange() > 0)
				listItem.range.setText(mParent.getResources().getString(R.string.add_spas_range,
						String.valueOf((int)Math.round(location.getRange()))));
			else
				listItem.range.setVisibility(View.INVISIBLE);
			listItem.name.setText(location.getName());
			listItem.address.setText(location.getStreet());

			// The cart badge appears only when the cart belongs to this spa and holds at least one
			// service. Otherwise the button keeps its layout visibility.
			if (mFunction == MY_SPA_FUNCTION_TYPE_CART) {
				if (CartManager.getInstance().getLocation() != null &&
						CartManager.getInstance().getLocation().id == location.getId() &&
						CartManager.getInstance().getCount() > 0) {
					listItem.functionButton.setVisibility(View.VISIBLE);
					listItem.functionCounter.setText(String.valueOf(CartManager.getInstance().getCount()));
					listItem.functionCounter.setVisibility(View.VISIBLE);
				}
			} else if (mFunction == MY_SPA_FUNCTION_TYPE_FAV) {
				listItem.functionButton.setImageResource(R.drawable.ic_menu_myspas_white);
				listItem.functionButton.setVisibility(View.VISIBLE);
				// notifyDataSetChanged rebinds the row, which swaps in the unfavourite listener
				// because containsSpaById now finds the spa.
				View.OnClickListener favouriteSpa = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDb.addSpa(location);
						listItem.functionButton.setAlpha(1.0f);
						// log event stats
						Map<String, String> params = new HashMap<String, String>();
						params.put(mParent.getString(R.string.flurry_event_param_fav_spa_id),
								String.valueOf(location.getId()));
						params.put(mParent.getString(R.string.flurry_event_param_fav_spa_name),
								location.getName());
						FlurryAgent.logEvent(mParent.getString(R.string.flurry_event_add_fav), params);
						if (mFavListener != null)
							mFavListener.spaFavourited();
						notifyDataSetChanged();
					}
				};
				// Mirrors favouriteSpa: deletes by id, dims the button and rebinds so the
				// favourite listener returns.
				View.OnClickListener unfavouriteSpa = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDb.deleteSpa(location.getId());
						listItem.functionButton.setAlpha(0.5f);
						// log event stats
						Map<String, String> params = new HashMap<String, String>();
						params.put(mParent.getString(R.string.flurry_event_param_fav_spa_id),
								String.valueOf(location.getId()));
						params.put(mParent.getString(R.string.flurry_event_param_fav_spa_name),
								location.getName());
						FlurryAgent.logEvent(mParent.getString(R.string.flurry_event_del_fav), params);
						if (mFavListener != null)
							mFavListener.spaUnfavourited();
						notifyDataSetChanged();
					}
				};
				// check whether this location is already saved in my spas
				if (containsSpaById(location.getId())) {
					listItem.functionButton.setOnClickListener(unfavouriteSpa);
					// Full opacity marks a saved spa; 0.5 marks one that is not saved.
					listItem.functionButton.setAlpha(1.0f);
				} else {
					listItem.functionButton.setOnClickListener(favouriteSpa);
					listItem.functionButton.setAlpha(0.5f);
				}
			}

			// Opens details directly when the cart has no location, belongs to this spa, or is
			// empty. Only a non-empty cart for another spa asks first, and confirming clears that
			// cart before opening.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// check for cart conflict
					if (CartManager.getInstance().getLocation() != null &&
							CartManager.getInstance().getLocation().id != location.getId()) {
						if (CartManager.getInstance().getCount() == 0) {
							loadSpaDetails(location.getId());
						} else {
							// The negative button has no handler, so it only closes the dialog and
							// leaves the cart intact.
							new AlertDialog.Builder(mParent)
								.setTitle(mParent.getString(R.string.my_spas_cart_check_title))
								.setMessage(mParent.getString(R.string.my_spas_cart_check_message))
								.setNegativeButton(R.string.my_spas_cart_check_no, null)
								.setPositiveButton(R.string.my_spas_cart_check_yes,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// clear the current cart, new spa clicked
										CartManager.getInstance().clearServices();
										// spa details screen
										loadSpaDetails(location.getId());
									}
								}).show();
						}
					} else {
						loadSpaDetails(location.getId());
					}
				}
			});
		}

		return view;
	}

	private void loadSpaDetails(int locationId) {
		// spa details screen
		Intent intent = new Intent(mParent, SpaDetailsActivity.class);
		// The location id travels as an int extra under this key.
		intent.putExtra(SpaDetailsActivity.INTENT_EXTRA_LOCID, locationId);
		mParent.startActivity(intent);
	}

	/**
	 * Reads the full saved list from the database on each call, once per favourite-mode row.
	 * Returns false when nothing is saved.
	 */
	private boolean containsSpaById(int id) {
		boolean result = false;
		ArrayList<LocationStub> savedSpas = mDb.getMySpas();
		for (LocationStub spa : savedSpas) {
			if (spa.getId() == id) {
				result = true;
				break;
			}
		}
		return result;
	}

	// -----------------------------
	// list item helper class
	// -----------------------------
	private class SpaListItem {
		public ImageView background;
		public TextView range;
		public TextView name;
		public TextView address;
		public ImageView functionButton;
		public TextView functionCounter;
	}
}
