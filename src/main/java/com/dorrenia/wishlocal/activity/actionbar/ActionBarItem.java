package com.dorrenia.wishlocal.activity.actionbar;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;

/**
 * One item of a screen's action bar. A tap goes to the main content fragment's
 * handleActionBarItemSelected with the action id; the sell and search items made here are handled
 * by the activity.
 */
public class ActionBarItem {
	public static final int ACTION_ID_SELL = -1001;
	public static final int ACTION_ID_SEARCH = -1002;

	private String mTitle;
	private int mActionId;
	private int mIconResourceId;

	/**
	 * An item shown as its title.
	 */
	public ActionBarItem(String title, int actionId) {
		this(title, actionId, 0);
	}

	public ActionBarItem(String title, int actionId, int iconResourceId) {
		mTitle = title;
		mActionId = actionId;
		mIconResourceId = iconResourceId;
	}

	/**
	 * Opens the sell screen.
	 */
	public static ActionBarItem createSellActionBarItem() {
		return new ActionBarItem(WishLocalApplication.getInstance().getString(R.string.sell), ACTION_ID_SELL);
	}

	/**
	 * Opens the browse feed, where items are looked for by category.
	 */
	public static ActionBarItem createSearchActionBarItem() {
		return new ActionBarItem(WishLocalApplication.getInstance().getString(R.string.browse), ACTION_ID_SEARCH);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getActionId() {
		return mActionId;
	}

	/**
	 * 0 when the item has no icon.
	 */
	public int getIconResourceId() {
		return mIconResourceId;
	}
}
