/*
 * Full-screen activity for picking a location that pairs a service fragment with a picker UI
 * fragment. It takes its title from a string resource and is logged as the location picker page.
 * Two intent extras are read back for the fragments: a suggestion-allowed flag and a suggestion
 * text.
 */
package com.dorrenia.wishlocal.activity.location;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.ServiceFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;

public class LocationPickerActivity extends FullScreenActivity {
	public static final String EXTRA_LOCATION = "ExtraLocation";
	public static final String EXTRA_MAP_ERROR_CODE = "ExtraMapErrorCode";
	public static final int RESULT_MAP_ERROR = 1000;

	public static String EXTRA_SUGGESTION_TEXT = "ExtraSuggestionText";
	public static final String EXTRA_SUGGESTION_ALLOWED = "ExtraSuggestionAllowed";

	@Override
	protected ServiceFragment createServiceFragment() {
		return new LocationPickerServiceFragment();
	}

	@Override
	protected UiFragment createMainContentFragment() {
		return new LocationPickerFragment();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.pick_location);
	}

	@Override
	public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
		return GoogleAnalyticsLogger.PageViewType.LOCATION_PICKER;
	}

	public Boolean getSuggestionAllowed(){
		// Defaults to false when the extra is absent, and the primitive result is boxed into a
		// Boolean, so this never returns null.
		return getIntent().getBooleanExtra(EXTRA_SUGGESTION_ALLOWED, false);
	}

	public String getSuggestionText(){
		return getIntent().getStringExtra(EXTRA_SUGGESTION_TEXT);
	}
}
