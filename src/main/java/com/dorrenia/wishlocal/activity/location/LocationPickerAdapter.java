/*
 * List adapter for the location picker's place results that doubles as a loading indicator. While
 * its place list is empty it reports one row showing a progress bar; otherwise it shows one row
 * per place with its name and address. Callers replace the whole list with updateResults or empty
 * it with showLoadingView, and both refresh the attached view.
 */
package com.dorrenia.wishlocal.activity.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.GooglePlace;

import java.util.ArrayList;
import java.util.List;

public class LocationPickerAdapter extends BaseAdapter {
    private LocationPickerActivity mBaseActivity;
    private LocationPickerFragment mFragment;
    private ArrayList<GooglePlace> mPlaces;

    public LocationPickerAdapter(LocationPickerActivity baseActivity, LocationPickerFragment fragment) {
        this.mBaseActivity = baseActivity;
        this.mFragment = fragment;
        this.mPlaces = new ArrayList<>() ;
    }

    @Override
    public int getCount() {
        // An empty list still yields a count of 1 so the loading row has a slot: 0 places gives 1,
        // and 3 places gives 3.
        return mPlaces.size() == 0 ? 1 : mPlaces.size();
    }
    
    /**
     * Returns the live backing list, so edits made through it change what the adapter shows.
     */
    public ArrayList<GooglePlace> getItems() {
		return mPlaces;
	}

    @Override
    public GooglePlace getItem(int index) {
        // Returns null for the placeholder row at index 0 while the list is empty.
        return index < mPlaces.size()
                ? mPlaces.get(index) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    static class ItemRowHolder{
        TextView rowMainText;
        TextView rowSubtitleText;
        ProgressBar rowLoadingView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        View row = view;
        ItemRowHolder holder;

        if (row == null) {
            LayoutInflater inflater = mBaseActivity.getLayoutInflater();
            holder = new ItemRowHolder();
            row = inflater.inflate(R.layout.location_picker_fragment_suggestion_row, viewGroup, false);
            holder.rowMainText = (TextView) row.findViewById(R.id.location_picker_fragment_suggestion_row_text);
            holder.rowSubtitleText = (TextView) row.findViewById(R.id.location_picker_fragment_suggestion_row_subtitle);
            holder.rowLoadingView = (ProgressBar) row.findViewById(R.id.location_picker_fragment_suggestion_row_loading_view);

            row.setTag(holder);
        } else {
            holder = (ItemRowHolder) row.getTag();
        }

        // Every child is hidden first because a recycled row keeps the visibility it had for its
        // previous position.
        holder.rowLoadingView.setVisibility(View.GONE);
        holder.rowMainText.setVisibility(View.GONE);
        holder.rowSubtitleText.setVisibility(View.GONE);

        if (i == 0 && mPlaces.size() == 0) {
            holder.rowLoadingView.setVisibility(View.VISIBLE);
        } else {
            GooglePlace place = getItem(i);

            if (place != null) {
                holder.rowMainText.setVisibility(View.VISIBLE);
                holder.rowSubtitleText.setVisibility(View.VISIBLE);

                holder.rowMainText.setText(place.getName());
                holder.rowSubtitleText.setText(place.getAddress());
            }
        }

        return row;
    }
    
    public void updateResults(List<GooglePlace> places) {
        mPlaces.clear();
        mPlaces.addAll(places);
        notifyDataSetChanged();
    }

    public void showLoadingView(){
        // Clearing the list makes getCount report the single loading row.
        mPlaces.clear();
        notifyDataSetChanged();
    }
}
