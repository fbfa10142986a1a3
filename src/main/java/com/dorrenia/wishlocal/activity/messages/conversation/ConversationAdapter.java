/*
 * Binds the fragment's message list to chat rows. Each row is inflated once, and its subviews are
 * cached in an ItemRowHolder kept as the view tag. getView hides every optional part of a row,
 * then shows only what the message type needs: text, an image, a static map, offer prices or one
 * or two action buttons. It places the bubble and avatar by whether the sender is the logged-in
 * user, and its button, image, map and avatar taps call back into the fragment. The other public
 * methods walk the list's attached children to release, restore, refresh or destroy the images and
 * maps in their holders.
 */
package com.dorrenia.wishlocal.activity.messages.conversation;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.api.model.WishImage;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishMessageThread;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.ui.image.NetworkImageView;
import com.dorrenia.wishlocal.util.DateUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ConversationAdapter extends BaseAdapter {
    private ConversationActivity mBaseActivity;
    /**
     * Source of the message list, thread state and product, and target of every row click; the
     * adapter keeps no data of its own, so getCount and getItem read the fragment's current list
     * on each call.
     */
    private ConversationFragment mFragment;

    public ConversationAdapter(ConversationActivity baseActivity, ConversationFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mFragment.getMessages().size();
    }

    @Override
    public WishMessage getItem(int i) {
        // Returns null for any index at or beyond the list size rather than throwing; getView uses
        // the result without a null check, so it relies on position being below getCount.
        return i < mFragment.getMessages().size() ? mFragment.getMessages().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift when a message is inserted ahead of a row.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // With a single view type any recycled row may have shown any message type, which is why
        // getView resets every optional view before filling it.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ItemRowHolder holder;

        // First use of this row view: inflate it and cache every subview in a holder stored as the
        // tag, so later binds of a recycled row skip the lookups.
        if (row == null) {
            LayoutInflater inflater = mBaseActivity.getLayoutInflater();

            holder = new ItemRowHolder();

            row = inflater.inflate(R.layout.conversation_fragment_row, parent, false);

            holder.rowText = (TextView) row.findViewById(R.id.conversation_fragment_row_text);
            holder.rowTimestamp = (TextView) row.findViewById(R.id.conversation_fragment_row_timestamp);
            holder.rowName = (TextView) row.findViewById(R.id.conversation_fragment_row_name);

            holder.offerText = (TextView) row.findViewById(R.id.conversation_fragment_row_offer_text);
            holder.askingPriceText = (TextView) row.findViewById(R.id.conversation_fragment_row_asking_price_text);

            holder.leftSpacer = row.findViewById(R.id.conversation_fragment_row_left_spacer);
            holder.rightSpacer = row.findViewById(R.id.conversation_fragment_row_right_spacer);

            holder.rowMapView = (MapView) row.findViewById(R.id.conversation_fragment_row_map);
            try {
                // Runs once per inflated row with no saved state; a failure leaves the row
                // buildable, and restoreMap's own guard covers later map use.
                holder.rowMapView.onCreate(null);
            } catch (Throwable throwable) {
                // map initialization failures are ignored
            }
            holder.background = row.findViewById(R.id.conversation_fragment_row_background);
            holder.leftImage = (NetworkImageView) row.findViewById(R.id.conversation_fragment_row_left_image);
            holder.leftImage.setCircleCrop(true);
            // Both avatars are circle-cropped and show a 50 by 50 placeholder circle in the
            // placeholder colour until the profile image loads.
            holder.leftImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 50, 50));
            holder.leftImage.disableTouchEvents();
            holder.rightImage = (NetworkImageView) row.findViewById(R.id.conversation_fragment_row_right_image);
            holder.rightImage.setCircleCrop(true);
            holder.rightImage.setPlaceholder(NetworkImageView.createCircleDrawable(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_background), 50, 50));
            holder.rightImage.disableTouchEvents();
            holder.rowImage = (NetworkImageView) row.findViewById(R.id.conversation_fragment_row_image);
            holder.rowImage.setPlaceholderColor(WishLocalApplication.getInstance().getResources().getColor(R.color.image_placeholder_light_background));

            holder.offerActions = (LinearLayout) row.findViewById(R.id.conversation_fragment_row_offer_actions);
            holder.topButton = (TextView) row.findViewById(R.id.conversation_fragment_row_top_button);
            holder.bottomButton = (TextView) row.findViewById(R.id.conversation_fragment_row_bottom_button);

            row.setTag(holder);
        } else {
            holder = (ItemRowHolder) row.getTag();
        }

        // Captured as final so the listeners below act on this row's message; they are replaced on
        // every bind, so a recycled row never fires for its earlier message.
        final WishMessage item = getItem(position);

        holder.topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.handleTopButtonClicked(item);
            }
        });

        holder.bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.handleBottomButtonClicked(item);
            }
        });

        // Stored so updateTimestamp can later find this row's message without being given a
        // position.
        holder.rowIndex = position;
        // Built fresh on each bind: fillParam stretches the bubble across the row for maps, images
        // or buttons, and wrapParam hugs the content, with its gravity set from the sender side
        // below.
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams wrapParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final WishUser user = item.getUser();
        View activeProfileImageView;
        // The logged-in user's messages sit on the right with the right avatar and no name; others
        // sit on the left with the left avatar and first name. Clearing the unused avatar keeps a
        // recycled row from showing the other sender's picture.
        if (user.isLoggedInUser()) {
            holder.leftSpacer.setVisibility(View.VISIBLE);
            holder.rightSpacer.setVisibility(View.GONE);

            holder.leftImage.setImage(null);
            holder.leftImage.setVisibility(View.GONE);
            holder.rightImage.setImage(item.getUser().getProfileImage());
            holder.rightImage.setVisibility(View.VISIBLE);
            holder.rowName.setVisibility(View.GONE);
            wrapParam.gravity = Gravity.RIGHT;
            activeProfileImageView = holder.rightImage;
        } else {
            holder.leftSpacer.setVisibility(View.GONE);
            holder.rightSpacer.setVisibility(View.VISIBLE);

            holder.leftImage.setImage(item.getUser().getProfileImage());
            holder.leftImage.setVisibility(View.VISIBLE);
            holder.rightImage.setImage(null);
            holder.rightImage.setVisibility(View.GONE);
            holder.rowName.setVisibility(View.VISIBLE);
            wrapParam.gravity = Gravity.LEFT;
            activeProfileImageView = holder.leftImage;
        }

        // Only the visible avatar gets a listener here; tapping it opens the sender's profile.
        activeProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.showProfile(user);
            }
        });

        holder.rowName.setText(item.getUser().getFirstName());
        // Reset every optional part to hidden and the background to the standalone drawable, since
        // a recycled row may carry state from any earlier message type.
        holder.rowMapView.setVisibility(View.GONE);
        holder.rowText.setVisibility(View.GONE);
        holder.rowImage.setVisibility(View.GONE);
        holder.offerText.setVisibility(View.GONE);
        holder.offerActions.setVisibility(View.GONE);
        holder.topButton.setVisibility(View.GONE);
        holder.bottomButton.setVisibility(View.GONE);
        holder.askingPriceText.setVisibility(View.GONE);
        holder.rowTimestamp.setVisibility(View.GONE);
        holder.rowImage.setImage(null);
        holder.background.setLayoutParams(wrapParam);
        int backgroundId = R.drawable.standalone_row_background;

        // Each branch needs its payload to be non-null. A Location message without a location, for
        // example, matches none of the later types and falls through to the plain-text branch at
        // the end.
        if (item.getType() == WishMessage.MessageType.Location &&
                item.getLocation() != null) {
            holder.rowMapView.setVisibility(View.VISIBLE);
            holder.mapLocation = item.getLocation();
            // mapLocation must be set first, because restoreMap does nothing while it is null;
            // restoreMap then reuses the holder's map or requests one asynchronously.
            holder.restoreMap(mFragment);

            holder.rowText.setVisibility(View.VISIBLE);
            holder.rowText.setText(item.getLocation().getMostPreciseName());
            holder.background.setLayoutParams(fillParam);
        } else if (item.getType() == WishMessage.MessageType.Image &&
                item.getImageUrl() != null) {
            final WishImage image = new WishImage(item.getImageUrl());
            holder.rowImage.setVisibility(View.VISIBLE);
            holder.rowImage.setImage(image);
            holder.rowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.showImageViewer(image);
                }
            });
            holder.background.setLayoutParams(fillParam);
        } else if (item.getType() == WishMessage.MessageType.Offer &&
                item.getOfferValue() != null) {
            holder.rowText.setVisibility(View.VISIBLE);
            if (item.isCounterOffer()) {
                holder.rowText.setText(WishLocalApplication.getInstance().getString(R.string.counter_offer_sent_header));
            } else {
                holder.rowText.setText(WishLocalApplication.getInstance().getString(R.string.offer_sent_header));
            }
            holder.askingPriceText.setVisibility(View.VISIBLE);
            // The asking price comes from the fragment's product, not from the message.
            holder.askingPriceText.setText(WishLocalApplication.getInstance().getString(R.string.asking_price, mFragment.getProduct().getPrice().toFormattedString()));
            holder.offerText.setVisibility(View.VISIBLE);
            holder.offerText.setText(item.getOfferValue().toFormattedString());

            // Accept and counter-offer buttons appear only on offers received from the other user
            // while the thread is in the DEFAULT state; once the state moves on, earlier offers
            // render without buttons.
            if (!user.isLoggedInUser() && mFragment.getMessageThread().getState() == WishMessageThread.WishMessageThreadState.DEFAULT.getValue()) {
                holder.offerActions.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.bottomButton.setVisibility(View.VISIBLE);
                holder.topButton.setText(mBaseActivity.getString(R.string.accept));
                holder.bottomButton.setText(mBaseActivity.getString(R.string.counter_offer));
                holder.background.setLayoutParams(fillParam);
            }
        } else if (item.getType() == WishMessage.MessageType.OfferAccept) {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.rowText.setText(item.getText());

            // The choose-location button appears for either sender, but only while the thread is
            // PRICE_ACCEPTED.
            if (mFragment.getMessageThread().getState() ==
                    WishMessageThread.WishMessageThreadState.PRICE_ACCEPTED.getValue()) {
                holder.offerActions.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.topButton.setText(mBaseActivity.getString(R.string.chat_choose_location));
            }
        } else if (item.getType() == WishMessage.MessageType.LocationSuggestion &&
                item.getSuggestedMeetingLocation() != null) {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.background.setLayoutParams(fillParam);

            holder.rowMapView.setVisibility(View.VISIBLE);
            holder.mapLocation = item.getSuggestedMeetingLocation();
            holder.restoreMap(mFragment);

            // The receiver gets the suggest-location text and, while PRICE_ACCEPTED, yes and
            // reject buttons; the sender only gets the location-suggested text.
            if (!user.isLoggedInUser()) {
                holder.rowText.setText(mBaseActivity.getString(R.string.chat_suggest_location,
                        item.getSuggestedMeetingLocation().getMostPreciseName()));

                if (mFragment.getMessageThread().getState() ==
                        WishMessageThread.WishMessageThreadState.PRICE_ACCEPTED.getValue()) {
                    holder.offerActions.setVisibility(View.VISIBLE);
                    holder.topButton.setVisibility(View.VISIBLE);
                    holder.bottomButton.setVisibility(View.VISIBLE);
                    holder.topButton.setText(mBaseActivity.getString(R.string.yes));
                    holder.bottomButton.setText(mBaseActivity.getString(R.string.chat_reject_location));
                }
            } else {
                holder.rowText.setText(mBaseActivity.getString(R.string.chat_location_suggested,
                        item.getSuggestedMeetingLocation().getMostPreciseName()));
            }
        } else if (item.getType() == WishMessage.MessageType.LocationAccept) {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.background.setLayoutParams(fillParam);
            holder.rowText.setText(item.getText());

            // The choose-date button appears for either sender, and only while the thread is
            // LOCATION_ACCEPTED.
            if (mFragment.getMessageThread().getState() ==
                    WishMessageThread.WishMessageThreadState.LOCATION_ACCEPTED.getValue()) {
                holder.offerActions.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.topButton.setText(mBaseActivity.getString(R.string.chat_choose_date));
            }
        } else if (item.getType() == WishMessage.MessageType.TimeSuggestion &&
                item.getSuggestedMeetingTime() != null) {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.rowText.setText(item.getText());

            // Yes and reject-date buttons appear only for a time suggested by the other user while
            // the thread is LOCATION_ACCEPTED; otherwise the bubble keeps its wrapped width.
            if (!user.isLoggedInUser() && mFragment.getMessageThread().getState() ==
                    WishMessageThread.WishMessageThreadState.LOCATION_ACCEPTED.getValue()) {
                holder.offerActions.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.bottomButton.setVisibility(View.VISIBLE);

                holder.topButton.setText(mBaseActivity.getString(R.string.yes));
                holder.bottomButton.setText(mBaseActivity.getString(R.string.chat_reject_date));
                holder.background.setLayoutParams(fillParam);
            }
        } else if (item.getType() == WishMessage.MessageType.TimeAccept) {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.rowText.setText(item.getText());

            // Offers a share-phone-number button on TimeAccept messages until the thread reports
            // the number as shared, whatever the sender or thread state.
            if (!mFragment.getMessageThread().numberShared()) {
                holder.offerActions.setVisibility(View.VISIBLE);
                holder.topButton.setVisibility(View.VISIBLE);
                holder.topButton.setText(mBaseActivity.getString(R.string.chat_share_phone_number));
                holder.background.setLayoutParams(fillParam);
            }
        } else {
            holder.rowText.setVisibility(View.VISIBLE);
            holder.rowText.setText(item.getText());
        }

        // The bubble background follows what is shown: buttons with a map get the middle drawable,
        // buttons alone the top one, a map alone the bottom one, and anything else stays
        // standalone. A received location suggestion in PRICE_ACCEPTED, for example, has both a
        // map and buttons, so it uses the middle background.
        if (holder.offerActions.getVisibility() == View.VISIBLE &&
                holder.rowMapView.getVisibility() == View.VISIBLE) {
            backgroundId = R.drawable.standalone_row_middle_background;
        } else if (holder.offerActions.getVisibility() == View.VISIBLE) {
            backgroundId = R.drawable.standalone_row_top_background;
        } else if (holder.rowMapView.getVisibility() == View.VISIBLE) {
            backgroundId = R.drawable.standalone_row_bottom_background;
        }

        // With two buttons the top one gets the plain bordered selector and the bottom one the
        // rounded selector; a lone top button gets the rounded selector, so the rounded style
        // always sits on the last button.
        if (holder.offerActions.getVisibility() == View.VISIBLE) {
            if (holder.bottomButton.getVisibility() == View.VISIBLE) {
                holder.topButton.setBackgroundResource(R.drawable.chat_bordered_button_selector);
                holder.bottomButton.setBackgroundResource(R.drawable.chat_bordered_round_button_selector);
            } else {
                holder.topButton.setBackgroundResource(R.drawable.chat_bordered_round_button_selector);
            }
        }

        // Only the last row shows a timestamp: with 5 messages only position 4 passes 4 >= 4, and
        // the other rows keep the timestamp hidden by the reset above.
        if (position >= getCount() - 1) {
            updateTimestamp(holder);
            holder.rowTimestamp.setVisibility(View.VISIBLE);
        }

        holder.background.setBackgroundResource(backgroundId);

        return row;
    }

    private void updateTimestamp(ItemRowHolder holder) {
        // Reads the message through rowIndex, so it depends on the last getView for this holder
        // having used a position that is still in the list.
        WishMessage message = this.getItem(holder.rowIndex);
        holder.rowTimestamp.setText(DateUtil.getFuzzyDateFromNow(message.getTimestamp()));
    }

    /**
     * Acts only on rows attached to the list. Clearing each map and setting its type to NONE drops
     * the drawn content but keeps the GoogleMap for restoreMap to reuse.
     */
    public void releaseImages(ListView listView) {
        for (int i = 0 ; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;

                holder.leftImage.releaseImages();
                holder.rightImage.releaseImages();
                holder.rowImage.releaseImages();
                holder.releaseMap();
            }
        }
    }
    /**
     * Undoes releaseImages for attached rows; restoreMap reuses each holder's map and mapLocation
     * to redraw the marker.
     */
    public void restoreImages(ListView listView) {
        for (int i = 0 ; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;

                holder.leftImage.restoreImages();
                holder.rightImage.restoreImages();
                holder.rowImage.restoreImages();
                holder.restoreMap(mFragment);
            }
        }
    }

    /**
     * Only re-reads the fuzzy relative timestamps so they stay current; visibility is left alone,
     * so rows other than the last keep theirs hidden.
     */
    public void refreshViews(ListView listView) {
        for (int i = 0 ; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;

                updateTimestamp(holder);
            }
        }
    }

    /**
     * Does what releaseImages does for each attached row, updates its timestamp, and also ends the
     * row's MapView with onDestroy.
     */
    public void onDestroy(ListView listView) {
        for (int i = 0 ; i < listView.getChildCount(); i++) {
            Object viewTag = listView.getChildAt(i).getTag();
            if (viewTag != null && viewTag instanceof ItemRowHolder) {
                ItemRowHolder holder = (ItemRowHolder) viewTag;

                updateTimestamp(holder);
                holder.leftImage.releaseImages();
                holder.rightImage.releaseImages();
                holder.rowImage.releaseImages();
                holder.releaseMap();
                holder.rowMapView.onDestroy();
            }
        }
    }

    /**
     * Works on a single row view; views whose tag is not an ItemRowHolder are ignored, and the
     * image views are recycled rather than released.
     */
    public void recycleView(View view) {
        Object viewTag = view.getTag();
        if (viewTag != null && viewTag instanceof ItemRowHolder) {
            ItemRowHolder holder = (ItemRowHolder) viewTag;
            holder.leftImage.recycle();
            holder.rightImage.recycle();
            holder.rowImage.recycle();
            holder.releaseMap();
        }
    }

    /**
     * Cached subviews of one row plus its map state; rowMap is filled by the asynchronous map
     * callback and kept across later binds of the same view.
     */
    static class ItemRowHolder {
        int rowIndex;
        View background;
        TextView rowText;
        TextView rowName;
        TextView rowTimestamp;
        NetworkImageView leftImage;
        NetworkImageView rightImage;
        NetworkImageView rowImage;
        GoogleMap rowMap;
        WishLocation mapLocation;
        MapView rowMapView;

        TextView offerText;
        TextView askingPriceText;

        View leftSpacer;
        View rightSpacer;

        LinearLayout offerActions;
        TextView topButton;
        TextView bottomButton;

        /**
         * Does nothing until a map has been delivered to this holder.
         */
        public void releaseMap() {
            if (rowMap != null) {
                rowMap.clear();
                rowMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
        }

        /**
         * With a map already held it is reconfigured at once; otherwise one is requested and set
         * up in the callback. setupMap reads the mapLocation field when it runs, so a callback
         * arriving after the row was rebound shows the holder's current location.
         */
        public void restoreMap(final ConversationFragment fragment) {
            if (mapLocation != null) {
                if (rowMap != null) {
                    setupMap(fragment);
                } else {
                    try {
                        rowMapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                rowMap = googleMap;
                                setupMap(fragment);
                            }
                        });
                    } catch (Throwable throwable) {
                        // map loading failures are ignored
                    }
                }
            }
        }

        /**
         * Makes a static, non-interactive map: gestures, buttons and toolbar off, earlier markers
         * cleared, one marker at mapLocation and the camera at zoom 15.
         */
        public void setupMap(final ConversationFragment fragment) {
            if (rowMap != null && mapLocation != null) {
                rowMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                rowMap.getUiSettings().setMyLocationButtonEnabled(false);
                rowMap.getUiSettings().setAllGesturesEnabled(false);
                rowMap.getUiSettings().setMapToolbarEnabled(false);

                rowMap.setMyLocationEnabled(false);

                rowMap.clear();

                LatLng position = new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude());
                rowMap.addMarker(new MarkerOptions().position(position));

                rowMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

                rowMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // mapLocation is read at tap time, so a rebound row opens its current
                        // location.
                        fragment.showMapViewer(mapLocation);
                    }
                });

                rowMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        fragment.showMapViewer(mapLocation);
                        // Returning true marks the tap as handled, so the map's default marker
                        // behaviour does not run.
                        return true;
                    }
                });
            }
        }
    }
}
