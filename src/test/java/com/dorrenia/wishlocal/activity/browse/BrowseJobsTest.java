package com.dorrenia.wishlocal.activity.browse;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.location.LocationManager;
import com.dorrenia.wishlocal.ui.grid.StaggeredGridView;
import com.dorrenia.wishlocal.ui.loading.LoadingFooterView;
import com.dorrenia.wishlocal.util.IntentUtil;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.dorrenia.wishlocal.activity.product.FeedTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the browse feed by location, category tabs, paging and picking a location; the rules it
 * rests on: the end of paging, and the sort and distance choice kept across a restart.
 */
public class BrowseJobsTest extends AppTestCase {

	@Test
	public void feedOfCurrentLocationWithTabsPagingAndPickedLocation() {
		WishLocation here = newPlace();
		WishLocation there = newPlace();
		signUp("Sam");
		String image = uploadImage();
		for (int i = 0; i < 26; i++) {
			makeItem("Chair " + i, 10 + i, i < 3 ? "furniture" : "electronics", here, image);
		}
		makeItem("Faraway Kayak", 300, "sports", there, image);
		WishLocation threeMiles = new WishLocation("Near", "Near", "Near", "TS", "US", here.getLatitude() + 0.04, here.getLongitude());
		makeItem("Stool Three Miles Off", 8, "electronics", threeMiles, image);
		signUp("Bea");
		setDeviceLocation(here);

		BrowseActivity browse = launch(BrowseActivity.class, new Intent());
		waitForItems(browse, 24);
		String screen = screenText(browse);
		assertTrue(screen, screen.contains("Chair 25") && screen.contains("Electronics") && screen.contains("Furniture"));
		assertTrue(screen, screen.contains("Within 25 miles") && !screen.contains("Within Within"));

		// The Furniture tab shows the category's items alone. Back on All, scrolling down loads the
		// next page and then the farther distance bands (the stool, then the kayak), to the end.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) browse.findViewById(R.id.base_product_feed_fragment_tab_strip)).getChildAt(0);
		assertEquals("Furniture", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(2).performClick();
		settlePager(browse);
		waitForItems(browse, 3);
		tabs.getChildAt(0).performClick();
		settlePager(browse);
		scrollToFeedEnd(browse);
		assertEquals(28, currentGrid(browse).getAdapter().getCount());
		screen = screenText(browse);
		assertTrue(screen, screen.contains("Chair 0") && screen.contains("Stool Three Miles Off") && screen.contains("Faraway Kayak"));

		// Another place from the location picker replaces the feed.
		browse.findViewById(R.id.base_product_feed_fragment_simplified_filters_container).performClick();
		Intent picker = shadowOf(browse).getNextStartedActivity();
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		Intent result = new Intent();
		IntentUtil.putParcelableExtra(result, LocationPickerActivity.EXTRA_LOCATION, there);
		shadowOf(browse).receiveResult(picker, Activity.RESULT_OK, result);
		waitForItems(browse, 25);
		assertTrue(screenText(browse).startsWith("$300\nFaraway Kayak\n"));
		assertTrue(screenText(browse).contains("Near " + there.getMostPreciseName()));
		// Down among the items of the farthest band, the label names that band.
		scrollToEnd(browse);
		screen = screenText(browse);
		assertTrue(screen, screen.contains("Items over 25 miles from " + there.getMostPreciseName()));
	}

	@Test
	public void pagingEndsAndOptionChoiceIsKeptAcrossRestart() {
		WishLocation here = newPlace();
		signUp("Tom");
		String image = uploadImage();
		for (int i = 0; i < 25; i++) {
			makeItem("Lamp " + i, 5 + i, "home_garden", here, image);
		}
		// A place picked before, as the location picker stores it.
		LocationManager.getInstance().storeLocalLocationPreference(here);

		BrowseActivity browse = launch(BrowseActivity.class, new Intent());
		waitForItems(browse, 24);
		StaggeredGridView grid = currentGrid(browse);
		scrollToFeedEnd(browse);
		assertEquals(25, grid.getAdapter().getCount());
		// The back-fill options show at the end, by the latest when the user scrolls to it again.
		grid.scrollTo(0, 0);
		settle(400);
		scrollToEnd(browse);
		settle(400);
		assertTrue(browse.findViewById(R.id.base_product_feed_fragment_floating_filter_area).isShown());
		scrollToEnd(browse);
		settle(300);
		assertEquals(25, grid.getAdapter().getCount());

		// Sort and distance chosen in the filter panel are stored and read back by a new screen.
		browse.findViewById(R.id.base_product_feed_fragment_floating_filter_button).performClick();
		settle(400);
		clickOption(browse, R.id.base_product_feed_fragment_sort_option_container, "Price: Low to High");
		clickOption(browse, R.id.base_product_feed_fragment_distance_option_container, "5 miles");
		browse.findViewById(R.id.base_product_feed_fragment_filter_apply_button).performClick();
		settle(400);
		assertEquals("sort_price_low", PreferenceUtil.getString(BrowseFragment.PREFERENCE_NAME_SORT));
		browse.finish();

		BrowseActivity restarted = launch(BrowseActivity.class, new Intent());
		waitForItems(restarted, 24);
		String screen = screenText(restarted);
		assertTrue(screen, screen.contains("Sort by Price: Low to High") && screen.contains("Within 5 miles"));
		// The feed is in that order: the cheapest lamp, listed first, comes on the first page.
		assertTrue(screen, screen.startsWith("$5\nLamp 0\n"));
	}

	@Test
	public void feedGoesOnToTheNextBandWhenABandBringsNoItems() {
		WishLocation here = newPlace();
		signUp("Ada");
		WishLocation threeMiles = new WishLocation("Near", "Near", "Near", "TS", "US", here.getLatitude() + 0.04, here.getLongitude());
		makeItem("Desk Three Miles Off", 20, "furniture", threeMiles, uploadImage());
		LocationManager.getInstance().storeLocalLocationPreference(here);

		// The nearest band holds nothing: the feed goes on by itself, with no scroll to start it.
		BrowseActivity browse = launch(BrowseActivity.class, new Intent());
		waitForItems(browse, 1);
		assertTrue(screenText(browse).contains("Desk Three Miles Off"));
	}

	// ---- helpers

	/** A fresh fix of the device, newer than the app's cached one (kept ten minutes). */
	private static void setDeviceLocation(WishLocation place) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(place.getLatitude());
		location.setLongitude(place.getLongitude());
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	/** The grid of the page the feed's pager shows. */
	private static StaggeredGridView currentGrid(Activity browse) {
		ViewPager pager = (ViewPager) browse.findViewById(R.id.base_product_feed_fragment_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				return findGrid(page);
			}
		}
		return null;
	}

	private static StaggeredGridView findGrid(View view) {
		if (view instanceof StaggeredGridView) {
			return (StaggeredGridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				StaggeredGridView grid = findGrid(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	private static void waitForItems(final Activity browse, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				StaggeredGridView grid = currentGrid(browse);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
			}
		});
	}

	private static void scrollToEnd(Activity browse) {
		StaggeredGridView grid = currentGrid(browse);
		grid.scrollTo(0, grid.getChildAt(0).getHeight());
		settle(100);
	}

	/**
	 * Runs the feed pager's page change animation to its end, as the frames drawn on a device would
	 * (the test host draws none).
	 */
	private static void settlePager(Activity browse) {
		ViewPager pager = (ViewPager) browse.findViewById(R.id.base_product_feed_fragment_view_pager);
		for (int i = 0; i < 40; i++) {
			pager.computeScroll();
			settle(20);
		}
	}

	/** Scrolls down until the feed has no more items; each scroll loads a page or distance band. */
	private static void scrollToFeedEnd(Activity browse) {
		LoadingFooterView footer = (LoadingFooterView) currentGrid(browse).getFooterView();
		for (int i = 0; i < 6 && footer.getState() != LoadingFooterView.State.NO_MORE_ITEMS; i++) {
			scrollToEnd(browse);
			settle(300);
		}
		assertEquals(LoadingFooterView.State.NO_MORE_ITEMS, footer.getState());
	}

	private static void clickOption(Activity browse, int containerId, String title) {
		ViewGroup container = (ViewGroup) browse.findViewById(containerId);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (((TextView) container.getChildAt(i)).getText().toString().equals(title)) {
				container.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no option " + title);
	}
}
