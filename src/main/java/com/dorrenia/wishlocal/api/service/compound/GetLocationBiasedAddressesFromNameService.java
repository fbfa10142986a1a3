/*
 * Looks up addresses that match a name in up to three passes and merges them, nearest areas first.
 * With a location, three GetAddressesFromNameService instances run at once: a box of 0.25 degrees
 * around it, a box of 1 degree, and a worldwide search; without one, only the worldwide search
 * runs. Each success stores its list and calls checkForCompletion, which reports once all three
 * slots are filled, while any failure cancels everything and reports that failure instead.
 * cancelAllRequests resets all slots, so a new requestService discards earlier results.
 */
package com.dorrenia.wishlocal.api.service.compound;

import android.location.Address;

import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.standalone.GetAddressesFromNameService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GetLocationBiasedAddressesFromNameService {
	/**
	 * Null means that level has not answered yet; an empty list means it answered with nothing or
	 * was skipped.
	 */
	private List<Address> mLevelOneResults;
	private List<Address> mLevelTwoResults;
	private List<Address> mLevelThreeResults;
	private GetAddressesFromNameService mGetAddressesFromNameServiceLevelOne;
	private GetAddressesFromNameService mGetAddressesFromNameServiceLevelTwo;
	private GetAddressesFromNameService mGetAddressesFromNameServiceLevelThree;
	/**
	 * Output list handed to the success callback, filled in level order one, two, three.
	 */
	private List<Address> mResults;

	public GetLocationBiasedAddressesFromNameService() {
		mResults = new ArrayList<Address>();
		mGetAddressesFromNameServiceLevelOne = new GetAddressesFromNameService();
		mGetAddressesFromNameServiceLevelTwo = new GetAddressesFromNameService();
		mGetAddressesFromNameServiceLevelThree = new GetAddressesFromNameService();
	}

	public void cancelAllRequests() {
		// A new list, as the last one was handed to onSuccess and the caller may keep it.
		mResults = new ArrayList<Address>();
		mLevelOneResults = null;
		mLevelTwoResults = null;
		mLevelThreeResults = null;
		mGetAddressesFromNameServiceLevelOne.cancelAllRequests();
		mGetAddressesFromNameServiceLevelTwo.cancelAllRequests();
		mGetAddressesFromNameServiceLevelThree.cancelAllRequests();
	}
	
	/**
	 * resultCount is split by integer division: for 12 with a location, level one asks for 2,
	 * level two for 4 and worldwide for 6; for 5 they get 0, 1 and 2.
	 */
	public void requestService(String name, int resultCount, LatLng currentLocation,
	                           final GetAddressesFromNameService.SuccessCallback successCallback,
	                           final ApiService.DefaultFailureCallback failureCallback) {
		cancelAllRequests();

		// Empty lists mark levels one and two as done, so completion waits only on the worldwide
		// pass.
		if (currentLocation == null) {
			mLevelOneResults = new ArrayList<Address>();
			mGetAddressesFromNameServiceLevelOne.cancelAllRequests();
			mLevelTwoResults = new ArrayList<Address>();
			mGetAddressesFromNameServiceLevelTwo.cancelAllRequests();
		} else {
			// first pass is a bounded area of 0.25 degrees around the location
			double lowerLeftLongitude = Math.max(-180.0, currentLocation.longitude - .25);
			// Edges are clamped rather than wrapped: at latitude 89.9 the upper-right latitude
			// becomes 90.0, and at longitude 179.9 the upper-right longitude becomes 180.0.
			double upperRightLongitude = Math.min(180.0, currentLocation.longitude + .25);
			double upperRightLatitude = Math.min(90.0, currentLocation.latitude + .25);
			double lowerLeftLatitude = Math.max(-90.0, currentLocation.latitude - .25);
			mGetAddressesFromNameServiceLevelOne.requestService(name, resultCount / 6,
					lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude,
					new GetAddressesFromNameService.SuccessCallback() {
				@Override
				public void onSuccess(List<Address> addresses) {
					mLevelOneResults = addresses;
					checkForCompletion(successCallback);
				}
			}, new ApiService.DefaultFailureCallback() {
				@Override
				public void onFailure(String errorMessage) {
					prepareForFailure(errorMessage, failureCallback);
				}
			});

			// second pass is a bounded area of 1 degree around the location
			lowerLeftLongitude = Math.max(-180.0, currentLocation.longitude - 1.0);
			// Same clamping with a 1-degree margin, so this box contains the first one.
			upperRightLongitude = Math.min(180.0, currentLocation.longitude + 1.0);
			upperRightLatitude = Math.min(90.0, currentLocation.latitude + 1.0);
			lowerLeftLatitude = Math.max(-90.0, currentLocation.latitude - 1.0);
			mGetAddressesFromNameServiceLevelTwo.requestService(name, resultCount / 3,
					lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude,
					new GetAddressesFromNameService.SuccessCallback() {
				@Override
				public void onSuccess(List<Address> addresses) {
					mLevelTwoResults = addresses;
					checkForCompletion(successCallback);
				}
			}, new ApiService.DefaultFailureCallback() {
				@Override
				public void onFailure(String errorMessage) {
					prepareForFailure(errorMessage, failureCallback);
				}
			});
		}

		// third pass is an unbounded area anywhere worldwide
		int worldwideResultCount = resultCount;
		// Without a location this pass is the only one, so it gets the whole resultCount.
		if (currentLocation != null) {
			worldwideResultCount = resultCount / 2;
		}
		mGetAddressesFromNameServiceLevelThree.requestService(name, worldwideResultCount,
				new GetAddressesFromNameService.SuccessCallback() {
			@Override
			public void onSuccess(List<Address> addresses) {
				mLevelThreeResults = addresses;
				checkForCompletion(successCallback);
			}
		}, new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				prepareForFailure(errorMessage, failureCallback);
			}
		});
	}

	/**
	 * Duplicates are found with List.contains, which relies on Address equality and scans mResults
	 * once per item.
	 */
	private void dedupAddResults(List<Address> items) {
		for (Address item : items) {
			if (!mResults.contains(item)) {
				mResults.add(item);
			}
		}
	}

	private void checkForCompletion(GetAddressesFromNameService.SuccessCallback successCallback) {
		// Answers can arrive in any order; only the last of the three to arrive triggers the
		// merge, and the merge order keeps nearer matches ahead of farther ones.
		if (mLevelOneResults != null && mLevelTwoResults != null && mLevelThreeResults != null) {
			dedupAddResults(mLevelOneResults);
			dedupAddResults(mLevelTwoResults);
			dedupAddResults(mLevelThreeResults);

			if (successCallback != null) {
				successCallback.onSuccess(mResults);
			}
		}
	}

	private void prepareForFailure(String errorMessage, ApiService.DefaultFailureCallback failureCallback) {
		// Cancels the other levels and resets the slots before reporting, so answers from those
		// levels cannot complete a merge after the failure.
		cancelAllRequests();

		if (failureCallback != null) {
			failureCallback.onFailure(errorMessage);
		}
	}
}
