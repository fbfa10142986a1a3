package com.dorrenia.wishlocal.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google web services the app calls (geocoding, places nearby search,
 * autocomplete and details), part of the app's API server stand-in. Answers in Google's JSON
 * formats from the small gazetteer in gazetteer.json: reverse geocoding gives the nearest
 * entries, nearby search the entries ranked by distance, autocomplete the entries whose name or
 * address holds every typed word, details the entry with the given place id.
 */
public class GoogleWeb {
	private static final int MAX_RESULTS = 20;
	private static final int MAX_PREDICTIONS = 5;

	private final Map<String, Object> mGazetteer;
	private final List<Map<String, Object>> mPlaces;

	@SuppressWarnings("unchecked")
	public GoogleWeb(Map<String, Object> gazetteer) {
		mGazetteer = gazetteer;
		mPlaces = (List<Map<String, Object>>) gazetteer.get("places");
	}

	/** The reply for a /maps/api/... path, or null when the path is not one of these services. */
	public Map<String, Object> handle(String path, Params query) {
		// Google's web services answer REQUEST_DENIED when the key parameter is missing or
		// invalid. This stub never checks a key and answers every request it can route.
		if (path.endsWith("/geocode/json")) {
			return geocode(query);
		} else if (path.endsWith("/place/nearbysearch/json")) {
			return nearbySearch(query);
		} else if (path.endsWith("/place/autocomplete/json")) {
			return autocomplete(query);
		} else if (path.endsWith("/place/details/json")) {
			return details(query);
		}
		return null;
	}

	private Map<String, Object> geocode(Params query) {
		double[] point = parsePoint(query.get("latlng"));
		// Google's Geocoding API also does forward geocoding from an address parameter. This stub
		// reads only latlng, so an address-only request gets INVALID_REQUEST here.
		if (point == null) {
			return Json.obj("results", new ArrayList<Object>(), "status", "INVALID_REQUEST");
		}
		List<Object> results = new ArrayList<Object>();
		for (Map<String, Object> place : byDistance(mPlaces, point)) {
			if (results.size() >= 5) {
				break;
			}
			Map<String, Object> result = Json.obj(
					"address_components", addressComponents(place),
					"formatted_address", formattedAddress(place),
					"geometry", geometry(place),
					"place_id", place.get("place_id"),
					"types", place.get("types"));
			results.add(result);
		}
		return Json.obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private Map<String, Object> nearbySearch(Params query) {
		double[] point = parsePoint(query.get("location"));
		if (point == null) {
			return Json.obj("html_attributions", new ArrayList<Object>(), "results", new ArrayList<Object>(), "status", "INVALID_REQUEST");
		}
		// Google's Nearby Search ranks by prominence unless rankby=distance is given. This stub
		// always ranks by distance, cuts off at the radius, and uses 50000 meters when no radius
		// is sent.
		double radius = query.getDouble("radius", 50000);
		String type = query.get("type");
		String keyword = query.get("keyword");
		List<Object> results = new ArrayList<Object>();
		for (Map<String, Object> place : byDistance(mPlaces, point)) {
			// Google returns at most 20 results per page, plus a next_page_token when more exist.
			// This stub stops at 20 and never returns a token.
			if (results.size() >= MAX_RESULTS || distance(place, point) > radius) {
				break;
			}
			if (type != null && !((List<?>) place.get("types")).contains(type)) {
				continue;
			}
			if (keyword != null && !matches(place, keyword)) {
				continue;
			}
			results.add(Json.obj(
					"geometry", geometry(place),
					"name", place.get("name"),
					"place_id", place.get("place_id"),
					"reference", place.get("place_id"),
					"types", place.get("types"),
					"vicinity", place.get("street") + ", " + place.get("city")));
		}
		return Json.obj("html_attributions", new ArrayList<Object>(), "results", results,
				"status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private Map<String, Object> autocomplete(Params query) {
		String input = query.get("input");
		if (input == null || input.trim().isEmpty()) {
			return Json.obj("predictions", new ArrayList<Object>(), "status", "INVALID_REQUEST");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> place : mPlaces) {
			if (matches(place, input)) {
				found.add(place);
			}
		}
		double[] point = parsePoint(query.get("location"));
		if (point != null) {
			found = byDistance(found, point);
		}
		List<Object> predictions = new ArrayList<Object>();
		for (Map<String, Object> place : found) {
			if (predictions.size() >= MAX_PREDICTIONS) {
				break;
			}
			String secondary = formattedAddress(place);
			String description = place.get("name") + ", " + secondary;
			int matchOffset = Math.max(0, description.toLowerCase(Locale.US).indexOf(input.trim().toLowerCase(Locale.US)));
			predictions.add(Json.obj(
					"description", description,
					"matched_substrings", Collections.singletonList(Json.obj("length", input.trim().length(), "offset", matchOffset)),
					"place_id", place.get("place_id"),
					"reference", place.get("place_id"),
					"structured_formatting", Json.obj("main_text", place.get("name"), "secondary_text", secondary),
					"types", place.get("types")));
		}
		return Json.obj("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private Map<String, Object> details(Params query) {
		// Google's Place Details limits its result to the fields parameter. This stub ignores
		// fields and always returns the same keys.
		String placeId = query.get("placeid") != null ? query.get("placeid") : query.get("place_id");
		for (Map<String, Object> place : mPlaces) {
			if (place.get("place_id").equals(placeId)) {
				Map<String, Object> result = Json.obj(
						"address_components", addressComponents(place),
						"formatted_address", formattedAddress(place),
						"geometry", geometry(place),
						"name", place.get("name"),
						"place_id", placeId,
						"types", place.get("types"),
						"vicinity", place.get("street") + ", " + place.get("city"));
				return Json.obj("html_attributions", new ArrayList<Object>(), "result", result, "status", "OK");
			}
		}
		return Json.obj("html_attributions", new ArrayList<Object>(), "status", placeId == null ? "INVALID_REQUEST" : "NOT_FOUND");
	}

	private boolean matches(Map<String, Object> place, String input) {
		String haystack = (place.get("name") + ", " + formattedAddress(place)).toLowerCase(Locale.US);
		for (String word : input.toLowerCase(Locale.US).split("[\\s,]+")) {
			if (!word.isEmpty() && !haystack.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private String formattedAddress(Map<String, Object> place) {
		return place.get("street") + ", " + place.get("city") + ", " + mGazetteer.get("state_code") + " "
				+ place.get("postal_code") + ", " + mGazetteer.get("country_label");
	}

	private List<Object> addressComponents(Map<String, Object> place) {
		List<Object> components = new ArrayList<Object>();
		components.add(component(place.get("street"), place.get("street"), "route"));
		components.add(component(place.get("city"), place.get("city"), "locality", "political"));
		components.add(component(mGazetteer.get("state"), mGazetteer.get("state_code"), "administrative_area_level_1", "political"));
		components.add(component(mGazetteer.get("country"), mGazetteer.get("country_code"), "country", "political"));
		components.add(component(place.get("postal_code"), place.get("postal_code"), "postal_code"));
		return components;
	}

	private static Map<String, Object> component(Object longName, Object shortName, String... types) {
		List<Object> typeList = new ArrayList<Object>();
		Collections.addAll(typeList, types);
		return Json.obj("long_name", longName, "short_name", shortName, "types", typeList);
	}

	private static Map<String, Object> geometry(Map<String, Object> place) {
		return Json.obj("location", Json.obj("lat", place.get("lat"), "lng", place.get("lng")));
	}

	private static List<Map<String, Object>> byDistance(List<Map<String, Object>> places, final double[] point) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(places);
		Collections.sort(sorted, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(distance(a, point), distance(b, point));
			}
		});
		return sorted;
	}

	private static double distance(Map<String, Object> place, double[] point) {
		return Store.distanceMeters(((Number) place.get("lat")).doubleValue(), ((Number) place.get("lng")).doubleValue(),
				point[0], point[1]);
	}

	/** "lat,lng" as two numbers, or null. */
	private static double[] parsePoint(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
