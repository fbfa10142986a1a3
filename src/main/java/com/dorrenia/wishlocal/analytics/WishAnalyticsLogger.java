/*
 * Sends analytics events to the logging service. Every overload narrows down to an integer event
 * code plus an optional string parameter. The enum maps named events to fixed codes, and each call
 * builds a new LogService and calls requestService on it. For example, trackEvent(CLICK_TIPS_DONE)
 * becomes trackEvent(20038, null), which requests the service with code 20038 and a null
 * parameter.
 */
package com.dorrenia.wishlocal.analytics;

import com.dorrenia.wishlocal.api.service.standalone.LogService;

import java.util.HashMap;

public class WishAnalyticsLogger {
    public static void trackEvent(WishAnalyticsEvent event) {
        // Passes a null parameter, so the event is logged with its code alone.
        trackEvent(event, null);
    }

    public static void trackEvent(WishAnalyticsEvent event, String param) {
        // The enum is converted to its integer code here, so the int overloads do all the actual
        // sending.
        trackEvent(event.getValue(), param);
    }

    public static void trackEvent(int eventType) {
        trackEvent(eventType, null);
    }

    public static void trackEvent(int eventType, String param) {
        // No LogService is shared between calls, so separate events never reuse one service
        // object.
        LogService logService = new LogService();
        logService.requestService(eventType, param, null, null);
    }

    /**
     * This is the only path that forwards a map of extra key/value details. The other overloads
     * call the four-argument requestService instead.
     */
    public static void trackEvent(int eventType, String param, HashMap<String, String> extraInfo) {
        LogService logService = new LogService();
        logService.requestService(eventType, param, extraInfo, null, null);
    }

    /**
     * Each constant carries a fixed integer code that is sent as-is. Changing a number changes the
     * code sent for every caller that uses that constant.
     */
    public enum WishAnalyticsEvent {
        IMPRESSION_MOBILE_FEED_FILTER(173),
        IMPRESSION_MY_PROFILE(246),
        IMPRESSION_OTHER_PROFILE(247),
        
        IMPRESSION_MOBILE_SELL_STEP_ONE(305),
        IMPRESSION_MOBILE_SELL_STEP_TWO(306),
        IMPRESSION_MOBILE_SELL_STEP_THREE(307),
        IMPRESSION_MOBILE_SELL_EDIT_STEP_ONE(308),
        IMPRESSION_MOBILE_SELL_EDIT_STEP_TWO(309),
        IMPRESSION_MOBILE_SELL_EDIT_STEP_THREE(310),

        CLICK_MOBILE_SIDE_NAV_PROFILE(1354),
        CLICK_MOBILE_SIDE_NAV_NOTIFICATIONS(1355),
        CLICK_MOBILE_SIDE_NAV_INVITE(1362),
        CLICK_MOBILE_SIDE_NAV_HELP(1364),
        CLICK_MOBILE_SIDE_NAV_SETTINGS(1365),
        CLICK_MOBILE_SIDE_NAV_SELL(1446),
        CLICK_MOBILE_SELL_ADD_EXTRA_PHOTO(1455),
        CLICK_MOBILE_SPLASH_EMAIL_SIGN_UP(1506),
        CLICK_MOBILE_SPLASH_EMAIL_LOGIN(1507),
        CLICK_MOBILE_EMAIL_UPDATE_PROFILE_NEXT(1511),
        CLICK_MOBILE_EMAIL_UPDATE_PROFILE_SKIP(1512),
        CLICK_MOBILE_EXTRA_PHOTOS(1580),
        CLICK_MOBILE_NATIVE_CATEGORY(1627),
        CLICK_MOBILE_SIDE_NAV_MESSAGES(1792),
        CLICK_MOBILE_SIDE_NAV_BROWSE(1793),
        CLICK_MOBILE_SIDE_NAV_OTHER_APPS(1991),
        CLICK_MOBILE_PICK_LOCATION(20033),

        CLICK_TIPS_DONE(20038),
        CLICK_TIPS_SHOW(20039),
        CLICK_TIPS_NEXT(20040),
        CLICK_FLOATING_SELL(20041),
        CLICK_FLOATING_FILTER(20042),

        CLICK_LOCAL_SELL_EDIT_NAME(20063),
        CLICK_LOCAL_SELL_EDIT_PRICE(20064),
        CLICK_LOCAL_SELL_EDIT_LOCAITON(20065),
        CLICK_LOCAL_SELL_EDIT_CATEGORY(20066),
        CLICK_LOCAL_SELL_EDIT_DESCRIPTION(20067),
        CLICK_LOCAL_SELL_SUBMIT(20068),
        CLICK_LOCAL_NAV_SELL(20069),
        CLICK_LOCAL_START_SELLING_PROFILE(20103)
        ;

        /**
         * This is assigned once by the constructor and read through getValue when an event is
         * tracked.
         */
        private int value;

        WishAnalyticsEvent(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }
}
