/*
 * Reverse-geocodes a coordinate with the platform Geocoder as a local task, asking for at most one
 * address. processRequest does the lookup. processResult sends a non-null list to the success
 * callback, and sends null to the failure callback with a null message.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import android.location.Address;
import android.location.Geocoder;

import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.application.WishLocalApplication;

import java.io.IOException;
import java.util.List;

public class GetAddressesFromLocationService extends LocalApiService<List<Address>> {
	
	public interface SuccessCallback {
		void onSuccess(List<Address> addresses);
	}
	
	public void requestService(final double latitude, final double longitude, final SuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		
		startService(new LocalApiCallback<List<Address>>() {

			@Override
			public List<Address> processRequest() {
				Geocoder geocoder = new Geocoder(WishLocalApplication.getInstance());
				List<Address> addresses = null;
				try {
					// An IOException, such as a network or backend error, leaves addresses null
					// and leads to the failure path; an empty list still counts as success.
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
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
