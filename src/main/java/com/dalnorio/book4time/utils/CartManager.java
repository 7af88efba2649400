/*
 * Holds one shopping cart for the whole app in static fields reached through getInstance: up to
 * two services told apart by id, the chosen location, the last booked appointment and a
 * fifteen-minute countdown. addService checks capacity before duplicates. The countdown passes
 * each one-second tick, and the final finish, to every registered listener. initialize creates the
 * service and listener lists the other methods use, and getInstance calls it once on first use.
 */
package com.dalnorio.book4time.utils;

import android.os.CountDownTimer;

import com.dalnorio.book4time.model.Appointment;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.ServiceType;

import java.util.ArrayList;

public class CartManager {
	private static CartManager instance;
	
	private static CountDownTimer mTimer;
	private static ArrayList<ServiceType> mServiceList;
    private static Location mLocation;
	private static Appointment mAppt;
	private static ArrayList<CartCountdownListener> mListeners;
	
	/**
	 * addService refuses new services once the list holds this many.
	 */
	private static final int SERVICE_LIMIT = 2;
    /**
     * Countdown length in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final int FIFTEEN_MINUTES = 15 * 60 * 1000;
	private static final int NOTIFICATION_INTERVAL = 1 * 1000;
	
	/**
	 * Results of addService; FULL wins over DUPLICATE when both apply.
	 */
	public static final int CART_ADD_RETURN_CODE_SUCCESS = 1;
	public static final int CART_ADD_RETURN_CODE_DUPLICATE = 2;
	public static final int CART_ADD_RETURN_CODE_FULL = 3;

	public interface CartCountdownListener {
		void onTick(long millisUntilFinished);
		void onFinish();
	}
	
	public static CartManager getInstance() {
		if (instance == null) {
			instance = new CartManager();
			instance.initialize();
		}
		
		return instance;
	}
	
	public void initialize() {
		mServiceList = new ArrayList<ServiceType>();
		mListeners = new ArrayList<CartManager.CartCountdownListener>();
	}

    public void setLocation(Location location) {
        mLocation = location;
    }
	
	/**
	 * Capacity is checked first: with two services already in the cart, adding one of them again
	 * returns FULL, not DUPLICATE.
	 */
	public int addService(ServiceType service) {
        int result;
        if (mServiceList.size() >= SERVICE_LIMIT) {
            result = CART_ADD_RETURN_CODE_FULL;
        }
        else if ( containsService(service) ) {
            result = CART_ADD_RETURN_CODE_DUPLICATE;
        }
        else {
            mServiceList.add(service);
            result = CART_ADD_RETURN_CODE_SUCCESS;
        }

        return result;
	}
	
	/**
	 * Matches by id, not by object, so a different ServiceType instance with the same id counts as
	 * present.
	 */
	public boolean containsService(ServiceType service) {
        boolean found = false;
        for (ServiceType addedService: mServiceList) {
            if (addedService.id == service.id) {
                found = true;
                break;
            }
        }

        return found;
	}
	
	/**
	 * Returns the live list, so the caller's changes change the cart; after clearServices the
	 * caller's list is no longer the cart's.
	 */
	public ArrayList<ServiceType> getAllServices() {
		return mServiceList;
	}
	
	public int getCount() {
		return mServiceList.size();
	}

    public Location getLocation() {
        return mLocation;
    }

    /**
     * The loop has no break, so if several entries share the id the last one wins; null when none
     * match.
     */
    public ServiceType getServiceById(int serviceId) {
        ServiceType returnService = null;
        for(ServiceType service: mServiceList) {
            if ( service.id == serviceId ) {
                returnService = service;
            }
        }

        return returnService;
    }

	public void deleteService(int serviceId) {
        ServiceType service = getServiceById(serviceId);
        if (service != null) {
            mServiceList.remove(service);
        }
	}
	
	/**
	 * Swaps in a new empty list rather than emptying the old one.
	 */
	public void clearServices() {
		mServiceList = new ArrayList<ServiceType>();
	}
	
	public void setRecentlyBookedAppointment(Appointment appt) {
		mAppt = appt;
	}
	
	public Appointment getRecentlyBookedAppointment() {
		return mAppt;
	}
	
	public void registerCartCountdownListener(CartCountdownListener listener) {
		mListeners.add(listener);
	}
	
	public void unregisterCartCountdownListener(CartCountdownListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Cancelling first keeps a single timer running, so a restart begins the full fifteen minutes
	 * again instead of adding a second timer.
	 */
	public void startNewCountdown() {
		cancelCountdown();
		
		mTimer = new CountDownTimer(FIFTEEN_MINUTES, NOTIFICATION_INTERVAL) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Each listener gets the remaining milliseconds, starting near 900000 and falling
				// by about 1000 per tick.
				if (mListeners.size() > 0) {
					for (CartCountdownListener listener : mListeners) {
						listener.onTick(millisUntilFinished);
					}
				}
			}
			
			@Override
			public void onFinish() {
				if (mListeners.size() > 0) {
					for (CartCountdownListener listener : mListeners) {
						listener.onFinish();
					}
				}
			}
		};
		
		mTimer.start();
	}
	
	/**
	 * With no timer running this only clears the field; cancelling never sends onFinish to
	 * listeners.
	 */
	public void cancelCountdown() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		mTimer = null;
	}
}
