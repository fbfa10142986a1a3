/*
 * Sets up the search screen: a back button, a text field whose edits drive the adapter's mode and
 * queries, and a list whose taps go to the adapter for resolution. The adapter calls back into
 * handlePlaceFound, which returns the chosen place to the caller as an OK result and closes the
 * activity.
 */
package com.dorrenia.wishlocal.activity.location.search;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;
import com.dorrenia.wishlocal.activity.UiFragment;
import com.dorrenia.wishlocal.api.model.GooglePlace;
import com.dorrenia.wishlocal.ui.text.ThemedAutoCompleteTextView;
import com.dorrenia.wishlocal.util.IntentUtil;

public class LocationSearchFragment extends UiFragment<LocationSearchActivity> {

	private ImageButton mBackButton;
	private ThemedAutoCompleteTextView mSearchText;
	private ListView mListView;
	
	private LocationSearchAdapter mAdapter;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.location_search_fragment;
	}

	@Override
	public void restoreImages() { }

	@Override
	public void releaseImages() { }

	@Override
	protected void initialize() {
		mBackButton = (ImageButton) findViewById(R.id.location_search_fragment_backbutton);
		// Closes the screen without setting a result.
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				withActivity(new BaseFragment.ActivityTask<LocationSearchActivity>() {

					@Override
					public void performTask(LocationSearchActivity activity) {
						activity.finishActivity();
					}

				});
			}

		});
		
		mSearchText = (ThemedAutoCompleteTextView) findViewById(R.id.location_search_fragment_text);
		mSearchText.setClearButton(getResources().getDrawable(R.drawable.textview_clear));
		
		mSearchText.addTextChangedListener(new TextWatcher( ) {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			// Clearing the text returns to the default list at once. Any other text switches to
			// autocomplete mode and starts a query, and the list changes only when that query's
			// response arrives.
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mAdapter.setMode(LocationSearchAdapter.Mode.DEFAULT);
					mAdapter.updateList();
				} else {
					mAdapter.setMode(LocationSearchAdapter.Mode.AUTOCOMPLETE);
					mAdapter.searchForPlaces(s.toString());
				}
			}
		});
		
		mListView = (ListView) findViewById(R.id.location_search_fragment_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	mAdapter.handleSelectPlace(position);
            }
        });
		
		// The first updateList draws whichever sources are already loaded, and the location
		// callback refreshes the list again when it fires.
		mAdapter = new LocationSearchAdapter(getBaseActivity(), this);
		mListView.setAdapter(mAdapter);
		
		mAdapter.updateList();
	}
	
	public void handlePlaceFound(final GooglePlace place) {
		withActivity(new BaseFragment.ActivityTask<LocationSearchActivity>() {

			@Override
			public void performTask(LocationSearchActivity activity) {
				Intent intent = new Intent();
				// The place is stored under EXTRA_LOCATION before setResult, so the caller
				// receives it together with RESULT_OK.
				IntentUtil.putParcelableExtra(intent, LocationSearchActivity.EXTRA_LOCATION, place);
				
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finishActivity();
			}
			
		});
	}
}
