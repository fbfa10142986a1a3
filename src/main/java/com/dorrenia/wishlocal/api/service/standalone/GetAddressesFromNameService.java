/*
 * Forward-geocodes a place name with the platform Geocoder as a local task, in two forms: one
 * unrestricted and one limited to a latitude/longitude rectangle. Both overloads follow the same
 * pattern: processRequest returns the Geocoder's list or null. processResult then sends a non-null
 * list to the success callback and null to the failure callback with a null message.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import android.location.Address;
import android.location.Geocoder;

import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;

import java.io.IOException;
import java.util.List;

public class GetAddressesFromNameService extends LocalApiService<List<Address>> {
	
	public interface SuccessCallback {
		void onSuccess(List<Address> addresses);
	}
	
	/**
	 * resultCount caps how many addresses the Geocoder may return.
	 */
	public void requestService(final String searchQuery, final int resultCount, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		
		startService(new LocalApiCallback<List<Address>>() {

			@Override
			public List<Address> processRequest() {
				Geocoder geocoder = new Geocoder(WishLocalApplication.getInstance());
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocationName(searchQuery, resultCount);
				} catch (IOException e) { }
				return addresses;
			}

			@Override
			public void processResult(List<Address> result) {
				if (result != null) {
					if (successCallback != null) {
						successCallback.onSuccess(result);
					}
				} else {
					if (failureCallback != null) {
						failureCallback.onFailure(null);
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as the unrestricted overload, but the Geocoder searches only inside the box from
	 * the lower-left corner to the upper-right corner.
	 */
	public void requestService(final String searchQuery, final int resultCount, final double lowerLeftLatitude, final double lowerLeftLongitude,
			final double upperRightLatitude, final double upperRightLongitude, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		
		startService(new LocalApiCallback<List<Address>>() {

			@Override
			public List<Address> processRequest() {
				Geocoder geocoder = new Geocoder(WishLocalApplication.getInstance());
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocationName(searchQuery, resultCount, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
				} catch (IOException e) { }
				return addresses;
			}

			@Override
			public void processResult(List<Address> result) {
				if (result != null) {
					if (successCallback != null) {
						successCallback.onSuccess(result);
					}
				} else {
					if (failureCallback != null) {
						failureCallback.onFailure(null);
					}
				}
			}
		});
	}
}
