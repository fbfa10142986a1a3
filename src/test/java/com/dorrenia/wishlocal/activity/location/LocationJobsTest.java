/*
 * Exercises the location picker, the location search, the map viewer, the image viewer and the
 * buyer picker. openPickerAt sets a last known GPS fix, launches the picker and waits until it
 * lists nearby places and its address bar shows the fix's address; the picker tests rely on that
 * state. Results between screens are passed on by hand: the test reads a screen's result through
 * its shadow and hands it to the caller with receiveResult, as the system would. Several helpers
 * come from the static ProfileTestSupport import.
 */
package com.dorrenia.wishlocal.activity.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.image.ImageViewerActivity;
import com.dorrenia.wishlocal.activity.location.search.LocationSearchActivity;
import com.dorrenia.wishlocal.activity.map.MapViewerActivity;
import com.dorrenia.wishlocal.activity.picker.UserListPickerActivity;
import com.dorrenia.wishlocal.activity.product.details.MarkProductSoldActivity;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.profile.ProfileTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location picker, location search, map viewer, image viewer and user list picker jobs.
 */
public class LocationJobsTest extends AppTestCase {
	@Test
	public void pickTheDeviceLocationOrANearbyPlace() {
		signUp("Ola");
		LocationPickerActivity picker = openPickerAt(37.7605, -122.4195);
		ListView nearby = (ListView) picker.findViewById(R.id.location_picker_fragment_listview);
		// The first nearby row shows the place name and its address, each followed by a newline
		// from visibleTexts.
		assertEquals("Mission Hardware Supply\n2300 Mission St, San Francisco\n", visibleTexts(nearby.getChildAt(0)));

		// Tapping the second row moves the address bar to that place; the menu click below then
		// ends the picker, whose result is read back from the shadow.
		nearby.performItemClick(nearby.getChildAt(1), 1, 1);
		waitForAddress(picker, "Valencia Street Books");
		shadowOf(picker).clickMenuItem(-3001);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		WishLocation picked = (WishLocation) IntentUtil.getParcelableExtra(shadowOf(picker).getResultIntent(),
				LocationPickerActivity.EXTRA_LOCATION);
		assertEquals("Valencia Street Books", picked.getName());
		// Coordinates are compared within 0.0001 degrees.
		assertEquals(37.7612, picked.getLatitude(), 0.0001);
		assertEquals("San Francisco", picked.getCity());
	}

	@Test
	public void searchAnAddressByNameNearTheMap() {
		signUp("Ola");
		LocationPickerActivity picker = openPickerAt(37.7605, -122.4195);
		picker.findViewById(R.id.location_picker_fragment_pick_address_text).performClick();
		Intent searchIntent = shadowOf(picker).getNextStartedActivity();
		LocationSearchActivity search = launch(LocationSearchActivity.class, searchIntent);
		TextView query = (TextView) search.findViewById(R.id.location_search_fragment_text);
		final ListView results = (ListView) search.findViewById(R.id.location_search_fragment_listview);

		// A query with no park match leaves the list starting with the Current location row and
		// showing no park; settle gives the search time to run.
		query.setText("zzqx");
		settle(500);
		assertTrue(visibleTexts(results), visibleTexts(results).startsWith("Current location\n"));
		assertTrue(visibleTexts(results), !visibleTexts(results).contains("Park"));

		// Matching results arrive asynchronously, so the test polls until a park appears.
		query.setText("park");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(results).contains("Park");
			}
		});
		// Biased to the map: the park nearest to it comes first.
		assertTrue(visibleTexts(results), visibleTexts(results).startsWith("Current location\nMission Dolores Park"));
		// Row 0 is the Current location entry, so index 1 is the first search result.
		results.performItemClick(results.getChildAt(1), 1, 1);
		waitFor(finishing(search));
		GooglePlace place = (GooglePlace) IntentUtil.getParcelableExtra(shadowOf(search).getResultIntent(),
				LocationSearchActivity.EXTRA_LOCATION);
		assertEquals(37.7596, place.getLatitude(), 0.0001);

		// The search screen's result is handed to the picker by hand, which then shows the chosen
		// place's name.
		shadowOf(picker).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitForAddress(picker, "Mission Dolores Park");
	}

	@Test
	public void addressBarTappedBeforeTheMapArrivesOpensTheSearch() {
		signUp("Ola");
		// Only created, started and resumed, so the address bar is tapped before the map is ready;
		// the search intent then carries no map bounds.
		ActivityController<LocationPickerActivity> controller = Robolectric.buildActivity(LocationPickerActivity.class,
				new Intent().putExtra(LocationPickerActivity.EXTRA_SUGGESTION_ALLOWED, true)).create().start().resume();
		LocationPickerActivity picker = controller.get();
		picker.findViewById(R.id.location_picker_fragment_pick_address_text).performClick();
		Intent searchIntent = shadowOf(picker).getNextStartedActivity();
		assertEquals(LocationSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
		assertFalse(searchIntent.hasExtra(LocationSearchActivity.EXTRA_MAP_BOUNDS));
		// This controller was not built through launch, so AppTestCase's cleanup does not close it
		// and the test destroys it itself.
		controller.pause().stop().destroy();
	}

	@Test
	public void viewALocationOnTheMap() throws Exception {
		WishLocation location = sanFrancisco();
		Intent intent = new Intent();
		IntentUtil.putParcelableExtra(intent, MapViewerActivity.EXTRA_LOCATION, location);
		// An exact location shows a marker with its info window open and centres the camera on it
		// at zoom 15.
		GoogleMap map = mapOf(launch(MapViewerActivity.class, intent));
		assertEquals("Mission", map.getMarkers().get(0).getTitle());
		assertTrue(map.getMarkers().get(0).isInfoWindowShown());
		assertEquals(37.7749, map.getCameraPosition().target.latitude, 0.0001);
		assertEquals(15, map.getCameraPosition().zoom, 0.01);

		// The same intent relaunched with the vague flag shows a circle of the vague radius and no
		// marker, at zoom 13.
		intent.putExtra(MapViewerActivity.EXTRA_VAGUE_LOCATION, true);
		map = mapOf(launch(MapViewerActivity.class, intent));
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(WishLocation.VAGUE_LOCATION_RADIUS, map.getCircles().get(0).getRadius(), 0.01);
		assertEquals(13, map.getCameraPosition().zoom, 0.01);
	}

	@Test
	public void viewAnItemsImagesFullScreen() throws Exception {
		signUp("Sam");
		WishProduct lamp = listProduct("Desk Lamp", 20);
		ArrayList<WishImage> images = new ArrayList<WishImage>();
		// The first image's address cannot be loaded, so only the item's own image can finish
		// downloading.
		images.add(new WishImage("https://127.0.0.1:1/missing.jpg"));
		images.add(lamp.getImages().get(0));
		// Start index 1 makes the pager open on the item's image, as the checks below expect.
		Intent intent = new Intent().putExtra(ImageViewerActivity.EXTRA_START_INDEX, 1);
		IntentUtil.putParcelableArrayListExtra(intent, ImageViewerActivity.EXTRA_IMAGES, images);

		ImageViewerActivity viewer = launch(ImageViewerActivity.class, intent);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_viewer_fragment_view_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
		// The first image cannot be had: the page showing a downloaded image is the item's.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++) {
					// Succeeds once any page holds a downloaded bitmap rather than a placeholder
					// drawable.
					if (((NetworkImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void pickTheBuyerFromTheUserList() throws Exception {
		// Sam lists the lamp, Ola messages about it, and Sam signs back in, so the buyer choices
		// come from that conversation.
		WishUser sam = signUp("Sam");
		WishProduct lamp = listProduct("Desk Lamp", 20);
		signUp("Ola");
		sendMessage(lamp, "I'll take it");
		signIn(sam);

		Intent intent = new Intent();
		IntentUtil.putParcelableExtra(intent, MarkProductSoldActivity.EXTRA_PRODUCT, lamp);
		MarkProductSoldActivity markSold = launch(MarkProductSoldActivity.class, intent);
		final TextView buyer = (TextView) markSold.findViewById(R.id.mark_product_sold_fragment_buyer_text);
		// The buyer field shows only after the screen has loaded its data, so the tap waits for
		// it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buyer.isShown();
			}
		});
		buyer.performClick();
		Intent pickerIntent = shadowOf(markSold).getNextStartedActivity();
		UserListPickerActivity picker = launch(UserListPickerActivity.class, pickerIntent);
		ListView users = (ListView) picker.findViewById(R.id.user_list_picker_fragment_listview);
		// The picker lists the user who messaged, followed by the fixed option for a sale made
		// outside the app.
		assertEquals("Ola\nI sold it outside of WishLocal\n", visibleTexts(users));

		users.performItemClick(users.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back to the mark-sold screen, which then
		// shows the chosen buyer.
		shadowOf(markSold).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle(50);
		assertEquals("Ola", buyer.getText().toString());
	}

	private static LocationPickerActivity openPickerAt(double latitude, double longitude) {
		// Permission and the last known fix are set before launch, so the picker can read the fix
		// when it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location device = new Location(android.location.LocationManager.GPS_PROVIDER);
		device.setLatitude(latitude);
		device.setLongitude(longitude);
		device.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, device);

		LocationPickerActivity picker = launch(LocationPickerActivity.class,
				new Intent().putExtra(LocationPickerActivity.EXTRA_SUGGESTION_ALLOWED, true));
		final ListView nearby = (ListView) picker.findViewById(R.id.location_picker_fragment_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than one row is required, so the first place alone is not enough to go on.
				return nearby.isShown() && nearby.getChildCount() > 1;
			}
		});
		waitForAddress(picker, "2300 Mission St");
		return picker;
	}

	private static void waitForAddress(LocationPickerActivity picker, final String address) {
		final TextView text = (TextView) picker.findViewById(R.id.location_picker_fragment_pick_address_text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// contentEquals compares the whole text, so a longer address containing this one
				// does not match.
				return address.contentEquals(text.getText());
			}
		});
	}

	private static GoogleMap mapOf(MapViewerActivity viewer) {
		final AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
		((MapView) viewer.findViewById(R.id.map_viewer_fragment_map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map.set(googleMap);
			}
		});
		return await(map);
	}
}
