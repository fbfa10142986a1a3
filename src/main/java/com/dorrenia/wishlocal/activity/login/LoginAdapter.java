/*
 * Supplies the four pages of the login screen's ViewPager. Page 0 is the main splash page, and
 * pages 1 to 3 share one secondary layout whose title, subtitle and image are chosen by position.
 * instantiateItem adds each inflated page to the pager's container and destroyItem removes it. The
 * page view itself is the key object, which isViewFromObject compares by identity. A tap on any
 * page calls back into the owning LoginFragment's handleCreateAccount.
 */
package com.dorrenia.wishlocal.activity.login;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.BitmapUtil;
import com.dorrenia.wishlocal.util.DisplayUtil;
import com.dorrenia.wishlocal.util.ValueUtil;

public class LoginAdapter extends PagerAdapter {
    /**
     * The activity is used only for its layout inflater, and the fragment receives the page taps.
     */
    private LoginActivity mBaseActivity;
    private LoginFragment mFragment;

    public LoginAdapter(LoginActivity baseActivity, LoginFragment fragment) {
        mBaseActivity = baseActivity;
        mFragment = fragment;
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, int position) {
        LayoutInflater inflater = mBaseActivity.getLayoutInflater();

        View layout;
        if (position == 0) {
            // Inflated with attachToRoot false so that the page view itself is returned; the
            // addView call at the end attaches it.
            layout = inflater.inflate(R.layout.login_fragment_main_page, collection, false);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.handleCreateAccount();
                }
            });

            ImageView imageView = (ImageView) layout.findViewById(R.id.login_fragment_main_page_image);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // The width is the smaller of 60% of the display width and 300 dp in pixels. For
            // example, a 1080 px display where 300 dp converts to 900 px gives min(648, 900) = 648
            // px.
            layoutParams.width = Math.min((int) (DisplayUtil.getDisplayWidth() * 0.6), // 60% of page
                    (int) ValueUtil.convertDpToPx(300)); // 300 dp
            imageView.setLayoutParams(layoutParams);
            BitmapUtil.safeSetImageResource(imageView, R.drawable.splash_page_main_page);
        } else {
            layout = inflater.inflate(R.layout.login_fragment_secondary_page, collection, false);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.handleCreateAccount();
                }
            });

            TextView titleText = (TextView) layout.findViewById(R.id.login_fragment_secondary_page_title);
            TextView subtitleText = (TextView) layout.findViewById(R.id.login_fragment_secondary_page_subtitle);
            ImageView imageView = (ImageView) layout.findViewById(R.id.login_fragment_secondary_page_image);
            
            // The layout params are cast to LinearLayout's type, so the image's parent in both
            // page layouts must be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = Math.min((int) (DisplayUtil.getDisplayWidth() * 0.6), // 60% of page
                    (int) ValueUtil.convertDpToPx(300)); // 300 dp
            imageView.setLayoutParams(layoutParams);

            // Any other position would keep the layout's own text and image, but getCount limits
            // the positions to 0 to 3.
            if (position == 1) {
                titleText.setText(WishLocalApplication.getInstance().getString(R.string.local));
                subtitleText.setText(WishLocalApplication.getInstance().getString(R.string.buy_preloved_items));
                BitmapUtil.safeSetImageResource(imageView, R.drawable.splash_page_secondary_page_1);
            } else if (position == 2) {
                titleText.setText(WishLocalApplication.getInstance().getString(R.string.easy));
                subtitleText.setText(WishLocalApplication.getInstance().getString(R.string.snap_to_sell));
                BitmapUtil.safeSetImageResource(imageView, R.drawable.splash_page_secondary_page_2);
            } else if (position == 3) {
                titleText.setText(WishLocalApplication.getInstance().getString(R.string.safe));
                subtitleText.setText(WishLocalApplication.getInstance().getString(R.string.information_is_protected));
                BitmapUtil.safeSetImageResource(imageView, R.drawable.splash_page_secondary_page_3);
            }
        }

        // The pager needs the item added to the container here, and the same view is returned as
        // its key.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem returns the View that it added.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Must match the positions that instantiateItem handles: page 0 plus pages 1 to 3.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
