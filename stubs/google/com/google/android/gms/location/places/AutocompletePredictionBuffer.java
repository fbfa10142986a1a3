package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * Stand-in for Google Play services' AutocompletePredictionBuffer: the predictions of one
 * autocomplete request with its status.
 */
public final class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> implements Result {
	private final Status mStatus;

	public AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
		super(predictions);
		mStatus = status;
	}

	@Override
	public Status getStatus() {
		return mStatus;
	}
}
