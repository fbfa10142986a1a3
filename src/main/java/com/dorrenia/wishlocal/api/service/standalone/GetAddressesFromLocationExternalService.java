/*
 * Reverse-geocodes a coordinate by calling the Google Geocoding web API over HTTPS and turning the
 * first result into an android.location.Address. requestService builds the URL and
 * ExternalJsonApiService runs it. handleSuccess parses the JSON and handleFailure forwards the
 * error, and both post their callback through postRunnable.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import android.location.Address;

import com.dorrenia.wishlocal.api.service.ExternalJsonApiService;
import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.util.JsonUtil;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressesFromLocationExternalService extends ExternalJsonApiService {
	
	public interface SuccessCallback {
		void onSuccess(List<Address> addresses);
	}
	
	public void requestService(double latitude, double longitude, final SuccessCallback successCallback, final DefaultFailureCallback failureCallback) {
		// Locale.US keeps a dot as the decimal separator, so 37.42199999 becomes "37.422000"; a
		// locale that uses a comma for decimals would break the "lat,lng" pair.
		String formattedLatitude = String.format(Locale.US, "%.6f", latitude);
		String formattedLongitude = String.format(Locale.US, "%.6f", longitude);
		Request request = new Request.Builder()
		.url("https://" + ServerConfig.getInstance().getGoogleHost() + "/maps/api/geocode/json?latlng=" + formattedLatitude + "," + formattedLongitude + "&sensor=false")
		.build();
		
		startService(request, new ExternalJsonApiCallback() {
			
			@Override
			public void handleFailure(final String errorMessage) {
				if (failureCallback != null) {
					postRunnable(new Runnable() {
						
						@Override
						public void run() {
							failureCallback.onFailure(errorMessage);
						}
					});
				}
			}
			
			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				final ArrayList<Address> addresses = new ArrayList<Address>();
				// Missing or empty results still reach onSuccess, with an empty list rather than a
				// failure.
				if (JsonUtil.hasValue(response, "results")) {
					JSONArray results = response.getJSONArray("results");
					if (results.length() > 0) {
						// Only the first result is converted, so the list holds at most one
						// Address.
						JSONObject result = results.getJSONObject(0);
						String formattedAddress = JsonUtil.optString(result, "formatted_address");
						if (formattedAddress != null) {
							Address address = new Address(Locale.getDefault());
							String [] addressLines = formattedAddress.split(",");
							for (int i = 0; i < addressLines.length; i++) {
								address.setAddressLine(i, addressLines[i].trim());
							}
							if (JsonUtil.hasValue(result, "address_components")) {
								JSONArray addressComponents = result.getJSONArray("address_components");
								for (int i = 0; i < addressComponents.length(); i++) {
									JSONObject addressComponent = addressComponents.getJSONObject(i);
									String longName = JsonUtil.optString(addressComponent, "long_name");
									String shortName = JsonUtil.optString(addressComponent, "short_name");
									if (JsonUtil.hasValue(addressComponent, "types")) {
										JSONArray types = addressComponent.getJSONArray("types");
										// A component may have several types, and each matching
										// type sets its field; a later component of the same type
										// overwrites an earlier one.
										for (int j = 0; j < types.length(); j++) {
											if (types.getString(j).equalsIgnoreCase("locality") && longName != null) {
												address.setLocality(longName);
											} else if (types.getString(j).equalsIgnoreCase("administrative_area_level_1") && longName != null) {
												address.setAdminArea(longName);
											} else if (types.getString(j).equalsIgnoreCase("country")) {
												if (shortName != null) {
													address.setCountryCode(shortName);
												}
												if (longName != null) {
													address.setCountryName(longName);
												}
											}
										}
									}
								}
							}
							addresses.add(address);
						}
					}
				}
				
				if (successCallback != null) {
					postRunnable(new Runnable() {
						
						@Override
						public void run() {
							successCallback.onSuccess(addresses);
						}
					});
				}
			}
		});
	}
	
}
