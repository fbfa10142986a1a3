/*
 * Hosts a full-screen map of one WishLocation, which it reads from its launch intent along with a
 * flag for showing that location only vaguely. MapViewerFragment draws the map and reads both
 * values back through getLocation and showLocationAsVague. The screen has no action bar and needs
 * no sign-in, but it declares that it needs location services.
 */
package com.dorrenia.wishlocal.activity.map;

import com.dorrenia.wishlocal.activity.FullScreenActivity;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.analytics.GoogleAnalyticsLogger;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.util.IntentUtil;

public class MapViewerActivity extends FullScreenActivity {
    public final static String EXTRA_LOCATION = "ExtraLocation";
    public final static String EXTRA_VAGUE_LOCATION = "ExtraVagueLocation";

    @Override
    protected UiFragment createMainContentFragment() {
        return new MapViewerFragment();
    }

    @Override
    public final boolean canHaveActionBar() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * Callers must put a WishLocation under EXTRA_LOCATION, because the fragment reads latitude
     * and longitude from this result.
     */
    public WishLocation getLocation() {
        return (WishLocation) IntentUtil.getParcelableExtra(getIntent(), EXTRA_LOCATION);
    }

    public boolean showLocationAsVague() {
        // Defaults to false, so a precise marker is shown unless EXTRA_VAGUE_LOCATION is set.
        return getIntent().getBooleanExtra(EXTRA_VAGUE_LOCATION, false);
    }

    @Override
    public GoogleAnalyticsLogger.PageViewType getGoogleAnalyticsPageViewType() {
        return GoogleAnalyticsLogger.PageViewType.MAP_VIEWER;
    }

    @Override
    public boolean requiresLocationServices() {
        return true;
    }
}
