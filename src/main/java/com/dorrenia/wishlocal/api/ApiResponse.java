/*
 * Wraps a server reply made of an integer "code", an optional "msg" string and an optional "data"
 * object. A code of 0 means success, and any other code is treated as an error.
 */
package com.dorrenia.wishlocal.api;

import com.dorrenia.wishlocal.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	private static final String KEY_RESPONSE_CODE = "code";
	private static final String KEY_RESPONSE_MESSAGE = "msg";
	private static final String KEY_RESPONSE_DATA = "data";
	
	private static final int VALUE_SUCCESS_RESPONSE_CODE = 0;
	private static final int VALUE_DEFAULT_RESPONSE_CODE = -1;

	private JSONObject mData;
	private String mMessage;
	private int mCode;

	/**
	 * A missing or non-integer "code" throws JSONException, which sets the code to -1 and the
	 * message and data to null, so hasData is false. Otherwise a missing "data" object becomes an
	 * empty object, so hasData is true.
	 */
	public ApiResponse(JSONObject responseObject) {
		try {
			mMessage = JsonUtil.optString(responseObject, KEY_RESPONSE_MESSAGE);
			mCode = responseObject.getInt(KEY_RESPONSE_CODE);
			mData = responseObject.optJSONObject(KEY_RESPONSE_DATA);
			if (mData == null) {
				mData = new JSONObject();
			}
		} catch (JSONException e) {
			mMessage = null;
			mCode = VALUE_DEFAULT_RESPONSE_CODE;
			mData = null;
		}
	}
	
	public JSONObject getData() {
		return mData;
	}
	
	public boolean hasData() {
		return (mData != null);
	}
	
	public int getCode() {
		return mCode;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * The -1 set for an unparseable reply also counts as an error.
	 */
	public boolean isErrorResponse() {
		return (mCode != VALUE_SUCCESS_RESPONSE_CODE);
	}
}
