package com.dorrenia.wishlocal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.crosspromo.CrossPromoActivity;
import com.dorrenia.wishlocal.activity.messages.MessagesActivity;
import com.dorrenia.wishlocal.activity.notifications.NotificationsActivity;
import com.dorrenia.wishlocal.activity.product.sell.SellProductActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger;
import com.dorrenia.wishlocal.analytics.WishAnalyticsLogger.WishAnalyticsEvent;
import com.dorrenia.wishlocal.api.datacenter.ConfigDataCenter;
import com.dorrenia.wishlocal.api.model.WishSettingItem;
import com.dorrenia.wishlocal.link.DeepLink;
import com.dorrenia.wishlocal.link.DeepLinkManager;
import com.dorrenia.wishlocal.util.IntentUtil;

import java.util.ArrayList;

/**
 * A screen with the side navigation to the top-level screens: browse, sell, messages,
 * notifications, the own profile, invite, the settings the server lists, other apps and sign out.
 */
public abstract class DrawerActivity extends BaseActivity {
	/**
	 * One entry: it opens its intent, or else its deep link, or else signs out.
	 */
	private static class DrawerItem {
		private String mTitle;
		private WishAnalyticsEvent mEvent;
		private Intent mIntent;
		private String mDeepLink;

		private DrawerItem(String title, WishAnalyticsEvent event, Intent intent, String deepLink) {
			mTitle = title;
			mEvent = event;
			mIntent = intent;
			mDeepLink = deepLink;
		}

		@Override
		public String toString() {
			return mTitle;
		}
	}

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected int getContentLayoutResourceId() {
		return R.layout.drawer_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_activity_drawer_layout);
		if (mDrawerLayout == null) {
			// sent to the login screen before the content was set
			return;
		}
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerList = (ListView) findViewById(R.id.drawer_activity_list);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleDrawerItemClick((DrawerItem) parent.getItemAtPosition(position));
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume, since the settings and the invite come with the server config.
		if (mDrawerList != null) {
			mDrawerList.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.drawer_activity_row,
					R.id.drawer_activity_row_text, createDrawerItems()));
		}
	}

	private ArrayList<DrawerItem> createDrawerItems() {
		ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
		Intent browseIntent = createIntent(BrowseActivity.class);
		browseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		items.add(new DrawerItem(getString(R.string.browse), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_BROWSE, browseIntent, null));
		items.add(new DrawerItem(getString(R.string.sell), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_SELL,
				createIntent(SellProductActivity.class), null));
		items.add(new DrawerItem(getString(R.string.drawer_messages), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_MESSAGES,
				createIntent(MessagesActivity.class), null));
		items.add(new DrawerItem(getString(R.string.drawer_notifications), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_NOTIFICATIONS,
				createIntent(NotificationsActivity.class), null));
		items.add(new DrawerItem(getString(R.string.drawer_profile), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_PROFILE,
				createIntent(ProfileActivity.class), null));

		ConfigDataCenter config = ConfigDataCenter.getInstance();
		if (config.getInviteMessage() != null) {
			String inviteText = config.getInviteMessage();
			if (config.getInviteDeepLink() != null) {
				inviteText += " " + config.getInviteDeepLink();
			}
			items.add(new DrawerItem(getString(R.string.drawer_invite), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_INVITE,
					IntentUtil.getShareIntent(getString(R.string.app_name), inviteText), null));
		}
		for (WishSettingItem setting : config.getSettings()) {
			if (setting.getTarget() != null) {
				items.add(new DrawerItem(setting.getName(), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_SETTINGS, null, setting.getTarget()));
			}
		}
		items.add(new DrawerItem(getString(R.string.more_apps), WishAnalyticsEvent.CLICK_MOBILE_SIDE_NAV_OTHER_APPS,
				createIntent(CrossPromoActivity.class), null));
		items.add(new DrawerItem(getString(R.string.drawer_sign_out), null, null, null));
		return items;
	}

	private Intent createIntent(Class<?> activityClass) {
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		return intent;
	}

	private void handleDrawerItemClick(DrawerItem item) {
		mDrawerLayout.closeDrawer(GravityCompat.START);
		if (item.mEvent != null) {
			WishAnalyticsLogger.trackEvent(item.mEvent);
		}
		if (item.mIntent != null) {
			startActivity(item.mIntent);
		} else if (item.mDeepLink != null) {
			DeepLinkManager.processDeepLink(this, new DeepLink(item.mDeepLink));
		} else if (getServiceFragment() != null) {
			getServiceFragment().logout();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		super.onBackPressed();
	}
}
