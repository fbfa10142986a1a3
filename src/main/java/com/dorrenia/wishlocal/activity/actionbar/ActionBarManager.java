/*
 * Keeps one activity's action bar items and sets its support action bar title. Each add or clear
 * invalidates the options menu, so the menu is rebuilt from getActionBarItems.
 */
package com.dorrenia.wishlocal.activity.actionbar;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The title and items of an activity's action bar; the items become its options menu.
 */
public class ActionBarManager {
	private AppCompatActivity mActivity;
	private ArrayList<ActionBarItem> mActionBarItems = new ArrayList<ActionBarItem>();

	public ActionBarManager(AppCompatActivity activity) {
		mActivity = activity;
	}

	public void addActionBarItem(ActionBarItem item) {
		mActionBarItems.add(item);
		mActivity.supportInvalidateOptionsMenu();
	}

	public void clearActionBarItems() {
		mActionBarItems.clear();
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Returns the live list, not a copy; changes made through it do not invalidate the menu.
	 */
	public ArrayList<ActionBarItem> getActionBarItems() {
		return mActionBarItems;
	}

	public void setTitle(String title) {
		if (mActivity.getSupportActionBar() != null) {
			mActivity.getSupportActionBar().setTitle(title);
		}
	}
}
