/*
 * Shows one location on a Google Map under a translucent toolbar whose back button finishes the
 * host activity. initialize copies the location and the vague flag from MapViewerActivity, sets up
 * the toolbar, creates the MapView and asks for the map asynchronously. When the map is ready, it
 * draws either a filled circle at zoom 13 or a titled marker at zoom 15, then centres the camera
 * there. The lifecycle overrides pass resume, pause, destroy and low-memory events on to the
 * MapView, and each one swallows any throwable.
 */
package com.dorrenia.wishlocal.activity.map;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapViewerFragment extends UiFragment<MapViewerActivity> {
    private Toolbar mToolbar;
    private MapView mMapView;
    private GoogleMap mMap;
    private WishLocation mLocation;
    private boolean mUseVagueLocation;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.map_viewer_fragment;
    }

    @Override
    public void restoreImages() {

    }

    @Override
    public void releaseImages() {

    }

    @Override
    protected void initialize() {
        // These fields are set once, before getMapAsync, because the map-ready callback reads them
        // later.
        mLocation = getBaseActivity().getLocation();
        mUseVagueLocation = getBaseActivity().showLocationAsVague();

        mToolbar = (Toolbar) findViewById(R.id.map_viewer_fragment_toolbar);
        mToolbar.setNavigationIcon(R.drawable.action_bar_back);
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        mToolbar.setBackgroundColor(getResources().getColor(R.color.dark_translucent_toolbar));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finish goes through withActivity so that it acts on the host
                // MapViewerActivity.
                withActivity(new BaseFragment.ActivityTask<MapViewerActivity>() {
                    @Override
                    public void performTask(MapViewerActivity baseActivity) {
                        baseActivity.finishActivity();
                    }
                });
            }
        });

        mMapView = (MapView) findViewById(R.id.map_viewer_fragment_map);
        // MapView needs onCreate passed on before use; passing null gives it no saved state, so
        // the map starts fresh after recreation.
        mMapView.onCreate(null);

        // mMap stays null until this callback fires, which is why onDestroy checks it before use.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                withActivity(new BaseFragment.ActivityTask<MapViewerActivity>() {
                    @Override
                    public void performTask(MapViewerActivity baseActivity) {
                        mMap = googleMap;
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        mMap.getUiSettings().setMapToolbarEnabled(true);
                        // This shows the device's own position while the built-in recentre button
                        // stays hidden; the Maps SDK requires location permission for this call.
                        mMap.setMyLocationEnabled(true);

                        int defaultZoomLevel;
                        LatLng pos = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                        // The vague mode draws a borderless filled circle of VAGUE_LOCATION_RADIUS
                        // metres and no marker, so no exact point appears. Each zoom step halves
                        // the scale, so zoom 13 shows an area four times wider per side than zoom
                        // 15.
                        if (mUseVagueLocation) {
                            defaultZoomLevel = 13;
                            int vagueLocationFillColor = WishLocalApplication.getInstance().getResources().getColor(R.color.main_translucent_very_dark);
                            CircleOptions circleOptions = new CircleOptions()
                                    .center(pos)
                                    .radius(WishLocation.VAGUE_LOCATION_RADIUS)
                                    .fillColor(vagueLocationFillColor)
                                    .strokeWidth(0);
                            mMap.addCircle(circleOptions);
                        } else {
                            defaultZoomLevel = 15;
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(mLocation.getMostPreciseName()));
                            // This opens the title bubble without waiting for the user to tap the
                            // marker.
                            marker.showInfoWindow();
                        }
                        // The camera jumps to the point rather than animating, so the screen opens
                        // already centred.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, defaultZoomLevel));
                    }
                });
            }
        });
    }

    @Override
    public void handleResume() {
        super.handleResume();

        // This null check covers a resume that arrives before initialize has looked up the view.
        if (mMapView != null) {
            try {
                mMapView.onResume();
            } catch (Throwable e) {

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            try {
                mMapView.onPause();
            } catch (Throwable e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMap != null) {
            try {
                // Clearing the overlays and switching to MAP_TYPE_NONE stops map drawing before
                // the MapView below is destroyed.
                mMap.clear();
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } catch (Throwable e) {

            }
        }

        if (mMapView != null) {
            try {
                mMapView.onDestroy();
            } catch (Throwable e) {

            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The low-memory signal is passed on so the map view can release its own cached resources.
        if (mMapView != null) {
            try {
                mMapView.onLowMemory();
            } catch (Throwable e) {

            }
        }
    }
}
