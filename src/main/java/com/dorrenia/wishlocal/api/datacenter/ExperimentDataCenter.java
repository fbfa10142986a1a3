package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment buckets the server put this user in, by experiment name, e.g.
 * {"mobile_local_sell_one_step": "show"}. An experiment the server did not name counts as not
 * shown.
 */
public class ExperimentDataCenter extends DataCenter {
	private static final String PREFERENCE_SERIALIZATION = "ExperimentDataCenter";

	private static final String BUCKET_SHOW = "show";

	private static ExperimentDataCenter sInstance = new ExperimentDataCenter();

	private HashMap<String, String> mBuckets;

	public static ExperimentDataCenter getInstance() {
		return sInstance;
	}

	private ExperimentDataCenter() {
		clearData();
	}

	/**
	 * Takes the buckets from a JSON object of experiment name to bucket name.
	 */
	public void initializeData(JSONObject experiments) throws JSONException {
		HashMap<String, String> buckets = new HashMap<String, String>();
		Iterator<String> names = experiments.keys();
		while (names.hasNext()) {
			String name = names.next();
			buckets.put(name, experiments.getString(name));
		}
		synchronized (this) {
			mBuckets = buckets;
		}
		triggerUpdateEvent();
		markForSerialization();
	}

	public synchronized boolean isShowBucket(String experimentName) {
		return BUCKET_SHOW.equals(mBuckets.get(experimentName));
	}

	@Override
	public void refresh() {}

	@Override
	protected void cancelAllRequests() {}

	@Override
	protected DataCenter.RefreshMode getRefreshMode() {
		return DataCenter.RefreshMode.MANUAL;
	}

	@Override
	protected String getSerializationPreferenceName() {
		return PREFERENCE_SERIALIZATION;
	}

	@Override
	protected String getSerializationFileName() {
		return null;
	}

	@Override
	protected boolean canDeserialize() {
		return true;
	}

	@Override
	protected synchronized void clearData() {
		mBuckets = new HashMap<String, String>();
	}

	@Override
	protected synchronized JSONObject getSerializationData() {
		return new JSONObject(mBuckets);
	}

	@Override
	protected boolean processSerializedData(JSONObject data, Bundle extraInformation) {
		try {
			initializeData(data);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
