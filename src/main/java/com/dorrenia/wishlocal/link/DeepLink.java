package com.dorrenia.wishlocal.link;

import android.net.Uri;

import java.util.List;

/**
 * A link into the app: wishlocal://product/<productId>, wishlocal://conversation/<threadId>,
 * wishlocal://profile[/<userId>], wishlocal://notifications, wishlocal://browse[/<categoryId>],
 * wishlocal://settings/change_password, wishlocal://settings/data_control and
 * wishlocal://settings/delete_account; the same with the scheme fbwishlocal, which links opened
 * from Facebook carry (FacebookDeepLinkActivity hands them on unchanged). Anything else is UNKNOWN.
 */
public class DeepLink {
	public static final String SCHEME = "wishlocal";
	public static final String FACEBOOK_SCHEME = "fbwishlocal";

	public enum TargetType {
		PRODUCT,
		CONVERSATION,
		PROFILE,
		NOTIFICATIONS,
		BROWSE,
		CHANGE_PASSWORD,
		DATA_CONTROL,
		DELETE_ACCOUNT,
		UNKNOWN
	}

	private TargetType mTargetType;
	private String mTargetId;

	public DeepLink(String link) {
		mTargetType = TargetType.UNKNOWN;
		Uri uri = link != null ? Uri.parse(link.trim()) : null;
		if (uri == null || !(SCHEME.equalsIgnoreCase(uri.getScheme()) || FACEBOOK_SCHEME.equalsIgnoreCase(uri.getScheme()))
				|| uri.getHost() == null) {
			return;
		}
		List<String> segments = uri.getPathSegments();
		mTargetId = segments.isEmpty() ? null : segments.get(0);
		String host = uri.getHost().toLowerCase();
		if (host.equals("product")) {
			mTargetType = TargetType.PRODUCT;
		} else if (host.equals("conversation")) {
			mTargetType = TargetType.CONVERSATION;
		} else if (host.equals("profile")) {
			mTargetType = TargetType.PROFILE;
		} else if (host.equals("notifications")) {
			mTargetType = TargetType.NOTIFICATIONS;
		} else if (host.equals("browse")) {
			mTargetType = TargetType.BROWSE;
		} else if (host.equals("settings") && "change_password".equals(mTargetId)) {
			mTargetType = TargetType.CHANGE_PASSWORD;
		} else if (host.equals("settings") && "data_control".equals(mTargetId)) {
			mTargetType = TargetType.DATA_CONTROL;
		} else if (host.equals("settings") && "delete_account".equals(mTargetId)) {
			mTargetType = TargetType.DELETE_ACCOUNT;
		}
	}

	public TargetType getTargetType() {
		return mTargetType;
	}

	/**
	 * The id after the target name (product, thread, user or category id); null when there is none.
	 */
	public String getTargetId() {
		return mTargetId;
	}
}
