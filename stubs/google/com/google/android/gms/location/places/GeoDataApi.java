/*
 * Answers place queries by blocking HTTP calls to Google's web place service in await, not through
 * Play services; any failed reply or exception empties the buffer and sets an error Status.
 */
package com.google.android.gms.location.places;

import android.location.Location;

import com.dorrenia.wishlocal.http.ServerConfig;
import com.dorrenia.wishlocal.http.WishHttpClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' Places GeoDataApi. Autocomplete and place details are asked of
 * the Google web place endpoints at ServerConfig's Google host
 * (https://<googleHost>/maps/api/place/autocomplete/json and .../details/json), in Google's JSON
 * formats. A reply with status "OK" or "ZERO_RESULTS" is a success.
 */
public final class GeoDataApi {

	GeoDataApi() {
	}

	/**
	 * With bounds, the predictions are biased to the circle through the corners of the bounds. No
	 * filter kind is supported; pass null.
	 */
	public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
			final String query, final LatLngBounds bounds, Object filter) {
		return new PendingResult<AutocompletePredictionBuffer>() {
			@Override
			public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
				ArrayList<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
				HttpUrl.Builder url = placeUrl("autocomplete").addQueryParameter("input", query);
				if (bounds != null) {
					// The bias centre is the plain average of the two corners, so bounds that
					// cross the antimeridian give a centre on the far side of the globe.
					LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
							(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
					url.addQueryParameter("location", center.latitude + "," + center.longitude);
					float[] radius = new float[1];
					Location.distanceBetween(center.latitude, center.longitude,
							bounds.northeast.latitude, bounds.northeast.longitude, radius);
					url.addQueryParameter("radius", String.valueOf(Math.round(radius[0])));
				}
				Status status = client.isConnected() ? null : new Status(Status.API_NOT_CONNECTED, "client not connected");
				if (status == null) {
					try {
						// The time limits connect and each read separately, so unlike Play
						// services' await it does not bound the whole call, and getPlaceById
						// starts it again for each id.
						JSONObject reply = fetch(url.build(), unit.toMillis(time));
						status = toStatus(reply);
						JSONArray results = reply.optJSONArray("predictions");
						for (int i = 0; status.isSuccess() && results != null && i < results.length(); i++) {
							JSONObject prediction = results.getJSONObject(i);
							predictions.add(new AutocompletePrediction(prediction.getString("description"),
									prediction.getString("place_id")));
						}
					} catch (Exception e) {
						status = toStatus(e);
					}
				}
				if (!status.isSuccess()) {
					predictions.clear();
				}
				return new AutocompletePredictionBuffer(status, predictions);
			}
		};
	}

	public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
		return new PendingResult<PlaceBuffer>() {
			@Override
			public PlaceBuffer await(long time, TimeUnit unit) {
				ArrayList<Place> places = new ArrayList<Place>();
				Status status = client.isConnected() ? new Status(Status.SUCCESS, null)
						: new Status(Status.API_NOT_CONNECTED, "client not connected");
				for (int i = 0; status.isSuccess() && i < placeIds.length; i++) {
					try {
						JSONObject reply = fetch(placeUrl("details").addQueryParameter("placeid", placeIds[i]).build(),
								unit.toMillis(time));
						status = toStatus(reply);
						JSONObject result = reply.optJSONObject("result");
						if (status.isSuccess() && result != null) {
							JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
							places.add(new Place(result.getString("place_id"), result.optString("name", null),
									result.optString("formatted_address", null),
									new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
						}
					} catch (Exception e) {
						status = toStatus(e);
					}
				}
				if (!status.isSuccess()) {
					places.clear();
				}
				return new PlaceBuffer(status, places);
			}
		};
	}

	private static HttpUrl.Builder placeUrl(String endpoint) {
		return HttpUrl.parse("https://" + ServerConfig.getInstance().getGoogleHost()
				+ "/maps/api/place/" + endpoint + "/json").newBuilder();
	}

	/**
	 * A timeout above 0 replaces the client's connect and read timeouts for this request.
	 */
	private static JSONObject fetch(HttpUrl url, long timeoutMillis) throws IOException, JSONException {
		OkHttpClient client = WishHttpClient.getInstance().getClient();
		if (timeoutMillis > 0) {
			client = client.clone();
			client.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
			client.setReadTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
		}
		Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
		String body = response.body().string();
		if (!response.isSuccessful()) {
			throw new IOException("HTTP " + response.code() + " from " + url.encodedPath());
		}
		return new JSONObject(body);
	}

	private static Status toStatus(JSONObject reply) {
		String status = reply.optString("status");
		if ("OK".equals(status) || "ZERO_RESULTS".equals(status)) {
			return new Status(Status.SUCCESS, status);
		}
		return new Status(Status.ERROR, status + " " + reply.optString("error_message"));
	}

	private static Status toStatus(Exception e) {
		if (e instanceof SocketTimeoutException) {
			return new Status(Status.TIMEOUT, e.toString());
		} else if (e instanceof IOException) {
			return new Status(Status.NETWORK_ERROR, e.toString());
		}
		return new Status(Status.INTERNAL_ERROR, e.toString());
	}
}
