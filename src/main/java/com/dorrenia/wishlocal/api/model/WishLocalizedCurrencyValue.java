package com.dorrenia.wishlocal.api.model;

import com.dorrenia.wishlocal.util.JsonUtil;

import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An amount of money in a currency, such as a price or an offer. JSON: value (required) and
 * currency_code (ISO 4217, e.g. "USD").
 */
public class WishLocalizedCurrencyValue {
	private double mValue;
	private String mLocalizedCurrencyCode;

	public WishLocalizedCurrencyValue(JSONObject jsonObject) throws JSONException {
		mValue = jsonObject.getDouble("value");
		mLocalizedCurrencyCode = JsonUtil.optString(jsonObject, "currency_code");
	}

	/**
	 * Formats an amount in the device's locale. With alwaysShowDecimals false a whole amount shows
	 * no decimals ("$25"), any other amount the currency's usual ones ("$19.50"). An unknown
	 * currency code gives the plain number.
	 */
	public static String getFormattedString(String currencyCode, double value, boolean alwaysShowDecimals) {
		NumberFormat format;
		try {
			format = NumberFormat.getCurrencyInstance();
			format.setCurrency(Currency.getInstance(currencyCode));
		} catch (RuntimeException e) {
			format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
		}
		if (!alwaysShowDecimals && value == Math.rint(value)) {
			format.setMinimumFractionDigits(0);
			format.setMaximumFractionDigits(0);
		}
		return format.format(value);
	}

	public double getValue() {
		return mValue;
	}

	public String getLocalizedCurrencyCode() {
		return mLocalizedCurrencyCode;
	}

	public String toFormattedString() {
		return getFormattedString(mLocalizedCurrencyCode, mValue, false);
	}
}
