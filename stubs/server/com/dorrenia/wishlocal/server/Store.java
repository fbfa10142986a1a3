package com.dorrenia.wishlocal.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API server: the in-memory data and every /api/&lt;method&gt; call. Accounts
 * with passwords (or a Facebook / Google id), products with owner, price, category, location,
 * images, saves and sold / removed state, the feed filtered by category and distance and sorted by
 * the chosen option, message threads per product and buyer with offers and their acceptance,
 * notifications made by messages, offers and sales, ratings, reports, blocks and uploaded images.
 * Settings that are data (categories, feed options, tips, app version...) come from config.json.
 * Replies use the keys the app's api.model classes read; every answer is computed from what was
 * stored.
 */
public class Store {
	private static final int ERROR = 1;
	private static final int ERROR_NOT_SIGNED_IN = 2;
	private static final int ERROR_ALREADY_DONE = 10;
	private static final int ERROR_ALREADY_BLOCKED = 11;
	private static final int ERROR_ALREADY_UNBLOCKED = 12;
	private static final int ERROR_GONE = 21;

	private static final int STATE_PRICE_ACCEPTED = 1;
	private static final int STATE_LOCATION_ACCEPTED = 2;
	private static final int STATE_TIME_ACCEPTED = 3;

	private static final String[] IMAGE_SIZES = { "small", "medium", "large" };
	private static final int[] IMAGE_SIZE_PIXELS = { 240, 480, 960 };

	/** A refused call: its code and message go into the envelope. */
	public static class ApiError extends RuntimeException {
		public final int code;
		public final Object data;

		ApiError(int code, String message) {
			this(code, message, null);
		}

		ApiError(int code, String message, Object data) {
			super(message);
			this.code = code;
			this.data = data;
		}
	}

	/** One API call: its parameters and session user in, a sign-in or sign-out out. */
	public static class Call {
		public Params params;
		public String userId;
		public String baseUrl;
		public String signedInUserId;
		public boolean signOut;
	}

	public static class Image {
		public byte[] bytes;
		public String contentType;
		int width = -1;
		int height = -1;
		final Map<String, Image> resized = new HashMap<String, Image>();
	}

	private static class Loc {
		String name, city, state, countryCode;
		double lat, lng;
	}

	private static class User {
		String id, firstName, lastName, email, password, facebookId, googleId, gender, imageUrl;
		Loc location;
		boolean deleted;
		final Set<String> blocked = new HashSet<String>();
		final List<String> saved = new ArrayList<String>();
	}

	private static class Product {
		String id, ownerId, name, description, tagId, currency, buyerId;
		double price;
		Double soldPrice;
		Loc location;
		List<String> imageUrls = new ArrayList<String>();
		boolean sold, removed;
		long created, updated, seq;
	}

	private static class Conversation {
		String id, productId, buyerId;
		final List<Message> messages = new ArrayList<Message>();
		final Map<String, Integer> seen = new HashMap<String, Integer>();
		int state;
		boolean numberShared;
		long updated;
	}

	private static class Message {
		String id, threadId, senderId, type, text, imageUrl, currency;
		Double offerValue;
		boolean counterOffer;
		Loc location, suggestedLocation;
		Long suggestedTime;
		long timestamp;
	}

	private static class Notification {
		int number;
		String message, target, imageUrl, actionButtonText;
		long timestamp;
		boolean viewed, clicked;
	}

	private static class Rating {
		String authorId, userId, comment;
		int rating;
		long timestamp;
	}

	private final Map<String, Object> mData;
	private final Map<String, Object> mConfig;
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private final Map<String, Conversation> mThreads = new LinkedHashMap<String, Conversation>();
	private final Map<String, List<Notification>> mNotifications = new HashMap<String, List<Notification>>();
	private final List<Rating> mRatings = new ArrayList<Rating>();
	private final List<Map<String, Object>> mReports = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mLog = new ArrayList<Map<String, Object>>();
	private final Map<String, Image> mImages = new HashMap<String, Image>();
	private long mNextId;

	@SuppressWarnings("unchecked")
	public Store(Map<String, Object> data) {
		mData = data;
		mConfig = (Map<String, Object>) data.get("config");
	}

	public synchronized Object call(String method, Call call) {
		Params p = call.params;
		if (method.equals("local/user/signup")) {
			return signUp(call);
		} else if (method.equals("local/user/login/email")) {
			return loginEmail(call);
		} else if (method.equals("local/user/login/facebook")) {
			return loginExternal(call, true, p.get("fb_uid"), p.get("fb_access_token"));
		} else if (method.equals("local/user/login/google")) {
			return loginExternal(call, false, p.get("google_id"), p.get("google_access_token"));
		} else if (method.equals("local/user/logout")) {
			call.signOut = true;
			return Json.obj();
		} else if (method.equals("local/user/reset-password")) {
			User user = findByEmail(p.get("email"));
			if (user == null) {
				throw new ApiError(ERROR, "No account exists for this email address.");
			}
			return Json.obj("message", "We sent instructions for resetting your password to " + user.email + ".");
		} else if (method.equals("local/config/get")) {
			return Json.obj("config", mConfig, "experiments", mData.get("experiments"));
		} else if (method.equals("mobile/app/version")) {
			return Json.obj("version", mData.get("app_version"));
		} else if (method.equals("mobile/log")) {
			mLog.add(Json.obj("user_id", call.userId, "event_type", p.get("event_type"), "param", p.get("param"), "timestamp", now()));
			return Json.obj();
		}

		User me = mUsers.get(call.userId == null ? "" : call.userId);
		if (me == null || me.deleted) {
			throw new ApiError(ERROR_NOT_SIGNED_IN, "Please sign in to continue.");
		}
		String base = call.baseUrl;
		if (method.equals("local/user/change-password")) {
			if (me.password != null && !me.password.equals(p.get("old_password"))) {
				throw new ApiError(ERROR, "Your current password is incorrect.");
			}
			me.password = require(p.get("new_password"), "Please enter a new password.");
			return Json.obj();
		} else if (method.equals("local/status/get")) {
			return status(me);
		} else if (method.equals("local/product/feed/categories")) {
			List<Object> categories = new ArrayList<Object>();
			categories.add(Json.obj("option_id", "all", "title", "All", "is_default", true));
			for (Object tag : tags()) {
				Map<?, ?> tagMap = (Map<?, ?>) tag;
				categories.add(Json.obj("option_id", tagMap.get("tag_id"), "title", tagMap.get("name")));
			}
			return Json.obj("categories", categories);
		} else if (method.equals("local/product/feed/get")) {
			return feed(me, p, base);
		} else if (method.equals("local/product/get")) {
			return Json.obj("product", productJson(visibleProduct(p.get("product_id")), me, base));
		} else if (method.equals("local/product/submit")) {
			return Json.obj("product", productJson(submit(me, p), me, base));
		} else if (method.equals("local/product/report") || method.equals("local/user/report")) {
			boolean isProduct = method.equals("local/product/report");
			String targetId = isProduct ? product(p.get("product_id")).id : user(p.get("user_id")).id;
			mReports.add(Json.obj("kind", isProduct ? "product" : "user", "target_id", targetId,
					"reporter_id", me.id, "comment", p.get("comment"), "timestamp", now()));
			return Json.obj();
		} else if (method.equals("local/product/buyer-list")) {
			Product product = ownProduct(me, p.get("product_id"));
			List<Object> users = new ArrayList<Object>();
			for (Conversation thread : threadsByUpdate()) {
				if (thread.productId.equals(product.id)) {
					users.add(userJson(mUsers.get(thread.buyerId), me, base));
				}
			}
			return Json.obj("users", users);
		} else if (method.equals("local/product/mark-sold")) {
			return Json.obj("product", productJson(markSold(me, p, base), me, base));
		} else if (method.equals("local/product/remove")) {
			Product product = ownProduct(me, p.get("product_id"));
			product.removed = true;
			product.updated = now();
			return Json.obj("product", productJson(product, me, base));
		} else if (method.equals("local/user/update")) {
			me.firstName = p.get("first_name") != null ? p.get("first_name") : me.firstName;
			me.lastName = p.get("last_name") != null ? p.get("last_name") : me.lastName;
			me.gender = p.get("gender") != null ? p.get("gender") : me.gender;
			if (p.has("location_latitude") && p.has("location_longitude")) {
				me.location = readLoc(p);
			}
			return Json.obj("user", userJson(me, me, base));
		} else if (method.equals("local/user/upload-profile-image")) {
			me.imageUrl = base + "/images/" + storeImage(p) + ".jpg";
			return Json.obj("user", userJson(me, me, base));
		} else if (method.equals("local/image/upload")) {
			String imageName = storeImage(p) + ".jpg";
			return Json.obj("image_url", base + "/images/" + imageName, "image_name", imageName);
		} else if (method.equals("local/user/get-selling") || method.equals("local/user/get-saved")) {
			User user = p.get("user_id") != null ? user(p.get("user_id")) : me;
			List<Product> products = new ArrayList<Product>();
			if (method.equals("local/user/get-selling")) {
				for (Product product : mProducts.values()) {
					if (product.ownerId.equals(user.id) && !product.removed) {
						products.add(0, product);
					}
				}
			} else {
				for (String productId : user.saved) {
					if (!mProducts.get(productId).removed) {
						products.add(0, mProducts.get(productId));
					}
				}
			}
			return page(products, p, me, base);
		} else if (method.equals("local/user/block")) {
			User other = user(p.get("blockee_id"));
			if (other == me) {
				throw new ApiError(ERROR, "You can't block yourself.");
			}
			boolean block = p.getBoolean("should_block");
			if (block == me.blocked.contains(other.id)) {
				throw new ApiError(block ? ERROR_ALREADY_BLOCKED : ERROR_ALREADY_UNBLOCKED,
						block ? "You already blocked this user." : "This user is not blocked.",
						Json.obj("user", userJson(other, me, base)));
			}
			if (block) {
				me.blocked.add(other.id);
			} else {
				me.blocked.remove(other.id);
			}
			return Json.obj("user", userJson(other, me, base));
		} else if (method.equals("local/ratings/get")) {
			User user = user(p.get("user_id"));
			List<Object> results = new ArrayList<Object>();
			for (Rating rating : mRatings) {
				if (rating.userId.equals(user.id)) {
					results.add(0, ratingJson(rating, me, base));
				}
			}
			return pageOf(results, p);
		} else if (method.equals("local/ratings/get-single")) {
			User user = visibleUser(p.get("user_id"));
			Rating rating = findRating(me.id, user.id);
			return Json.obj("user", userJson(user, me, base), "rating", rating == null ? null : ratingJson(rating, me, base));
		} else if (method.equals("local/ratings/submit")) {
			User user = visibleUser(p.get("user_id"));
			int stars = p.getInt("rating", 0);
			if (user == me) {
				throw new ApiError(ERROR, "You can't rate yourself.");
			} else if (stars < 1 || stars > 5) {
				throw new ApiError(ERROR, "Please choose a rating from 1 to 5 stars.");
			}
			Rating rating = findRating(me.id, user.id);
			if (rating == null) {
				rating = new Rating();
				rating.authorId = me.id;
				rating.userId = user.id;
			} else {
				mRatings.remove(rating);
			}
			mRatings.add(rating);
			rating.rating = stars;
			rating.comment = p.get("comment");
			rating.timestamp = now();
			return Json.obj();
		} else if (method.equals("local/profile/get")) {
			return Json.obj("user", userJson(visibleUser(p.get("user_id")), me, base));
		} else if (method.equals("local/message/view")) {
			Conversation thread = thread(me, p.get("message_thread_id"));
			int index = messageIndex(thread, p.get("last_seen_id"));
			Integer seen = thread.seen.get(me.id);
			thread.seen.put(me.id, Math.max(seen == null ? 0 : seen, index + 1));
			return Json.obj();
		} else if (method.equals("local/message/get-tips")) {
			return Json.obj("tips", mData.get("tips"));
		} else if (method.equals("local/message/thread/get")) {
			return threadMessages(me, p, base);
		} else if (method.equals("local/message/thread/get-list")) {
			boolean asBuyer = "buyer".equals(p.get("list_type"));
			List<Object> results = new ArrayList<Object>();
			for (Conversation thread : threadsByUpdate()) {
				boolean isBuyer = thread.buyerId.equals(me.id);
				boolean isSeller = mProducts.get(thread.productId).ownerId.equals(me.id);
				if (asBuyer ? isBuyer : isSeller) {
					results.add(threadJson(thread, me, base, true));
				}
			}
			return pageOf(results, p);
		} else if (method.startsWith("local/message/send/")) {
			return send(me, method.substring(19).replace('-', '_'), p, base);
		} else if (method.equals("notification/get")) {
			return notifications(me, p.getInt("bucket_num", 0), base);
		} else if (method.equals("notification/viewed") || method.equals("notification/clicked")) {
			Notification notification = null;
			for (Notification candidate : notificationsOf(me.id)) {
				if (String.valueOf(candidate.number).equals(p.get("notification_num"))) {
					notification = candidate;
				}
			}
			if (notification == null) {
				throw new ApiError(ERROR, "This notification could not be found.");
			}
			notification.viewed = true;
			notification.clicked |= method.equals("notification/clicked");
			return Json.obj();
		} else if (method.equals("contest/enter") || method.equals("user/profile/hide/contest")) {
			boolean save = method.equals("contest/enter");
			Product product = visibleProduct(save ? p.get("contest_id") : p.get("cid"));
			if (save == me.saved.contains(product.id)) {
				throw new ApiError(ERROR_ALREADY_DONE, save ? "You already saved this item." : "This item is not saved.");
			}
			if (save) {
				me.saved.add(product.id);
			} else {
				me.saved.remove(product.id);
			}
			return Json.obj();
		} else if (method.equals("account/delete")) {
			me.deleted = true;
			for (Product product : mProducts.values()) {
				if (product.ownerId.equals(me.id)) {
					product.removed = true;
				}
			}
			call.signOut = true;
			return Json.obj();
		} else if (method.equals("local/get-sell-advertising")) {
			Product sold = null;
			for (Product product : mProducts.values()) {
				if (product.sold && !product.removed && !product.imageUrls.isEmpty()
						&& (sold == null || product.updated >= sold.updated)) {
					sold = product;
				}
			}
			if (sold == null) {
				return Json.obj();
			}
			User seller = mUsers.get(sold.ownerId);
			double amount = sold.soldPrice != null ? sold.soldPrice : sold.price;
			return Json.obj("sold_item", Json.obj(
					"message", seller.firstName + " sold " + sold.name + " for " + money(amount, sold.currency) + ". What will you sell?",
					"image_url", sold.imageUrls.get(0),
					"seller_profile_url", seller.imageUrl));
		}
		throw new ApiError(ERROR, "Unknown API method: " + method);
	}

	/** The more-apps page the app shows in a WebView, listing config.json's "more_apps". */
	public String moreAppsPage() {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>More apps</title></head><body><h1>More apps</h1>");
		List<?> apps = (List<?>) mData.get("more_apps");
		if (apps.isEmpty()) {
			html.append("<p>No other apps yet.</p>");
		}
		for (Object app : apps) {
			Map<?, ?> entry = (Map<?, ?>) app;
			html.append("<p><a href=\"").append(escape(entry.get("url"))).append("\">").append(escape(entry.get("name")))
					.append("</a><br>").append(escape(entry.get("description"))).append("</p>");
		}
		return html.append("</body></html>").toString();
	}

	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- accounts

	private Object signUp(Call call) {
		Params p = call.params;
		String firstName = require(p.get("first_name"), "Please enter your first name.");
		String lastName = require(p.get("last_name"), "Please enter your last name.");
		String email = require(p.get("email"), "Please enter your email address.").trim();
		String password = require(p.get("password"), "Please enter a password.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new ApiError(ERROR, "Please enter a valid email address.");
		}
		if (findByEmail(email) != null) {
			throw new ApiError(ERROR, "An account with this email address already exists.");
		}
		User user = newUser(firstName, lastName, email);
		user.password = password;
		return signedIn(call, user, true);
	}

	private Object loginEmail(Call call) {
		String email = require(call.params.get("email"), "Please enter your email address.");
		String password = require(call.params.get("password"), "Please enter your password.");
		User user = findByEmail(email);
		if (user == null) {
			throw new ApiError(ERROR, "No account exists for this email address.");
		} else if (user.password == null || !user.password.equals(password)) {
			throw new ApiError(ERROR, "The password is incorrect.");
		}
		return signedIn(call, user, false);
	}

	private Object loginExternal(Call call, boolean facebook, String externalId, String accessToken) {
		String service = facebook ? "Facebook" : "Google";
		if (externalId == null || accessToken == null) {
			throw new ApiError(ERROR, service + " sign-in failed. Please try again.");
		}
		User user = null;
		for (User candidate : mUsers.values()) {
			if (!candidate.deleted && externalId.equals(facebook ? candidate.facebookId : candidate.googleId)) {
				user = candidate;
			}
		}
		String email = call.params.get("email");
		if (user == null && email != null) {
			user = findByEmail(email);
		}
		boolean isNew = user == null;
		if (isNew) {
			String name = call.params.get("name") != null ? call.params.get("name").trim() : service + " user";
			int space = name.indexOf(' ');
			user = newUser(space > 0 ? name.substring(0, space) : name, space > 0 ? name.substring(space + 1) : null,
					email != null ? email.trim() : null);
		}
		if (facebook) {
			user.facebookId = externalId;
		} else {
			user.googleId = externalId;
		}
		return signedIn(call, user, isNew);
	}

	private User newUser(String firstName, String lastName, String email) {
		User user = new User();
		user.id = nextId("u");
		user.firstName = firstName;
		user.lastName = lastName;
		user.email = email;
		mUsers.put(user.id, user);
		return user;
	}

	private Object signedIn(Call call, User user, boolean isNew) {
		call.signedInUserId = user.id;
		return Json.obj("user", userJson(user, user, call.baseUrl), "new_user", isNew, "config", mConfig,
				"experiments", mData.get("experiments"));
	}

	private User findByEmail(String email) {
		for (User user : mUsers.values()) {
			if (!user.deleted && email != null && email.trim().equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	private User user(String userId) {
		User user = userId != null ? mUsers.get(userId) : null;
		if (user == null) {
			throw new ApiError(ERROR, "This user could not be found.");
		}
		return user;
	}

	private User visibleUser(String userId) {
		User user = user(userId);
		if (user.deleted) {
			throw new ApiError(ERROR_GONE, "This user has deleted their account.");
		}
		return user;
	}

	private Rating findRating(String authorId, String userId) {
		for (Rating rating : mRatings) {
			if (rating.authorId.equals(authorId) && rating.userId.equals(userId)) {
				return rating;
			}
		}
		return null;
	}

	private Object status(User me) {
		int buyer = 0;
		int seller = 0;
		for (Conversation thread : mThreads.values()) {
			int unviewed = unviewedCount(thread, me);
			if (thread.buyerId.equals(me.id)) {
				buyer += unviewed;
			} else if (mProducts.get(thread.productId).ownerId.equals(me.id)) {
				seller += unviewed;
			}
		}
		int notifications = 0;
		for (Notification notification : notificationsOf(me.id)) {
			notifications += notification.viewed ? 0 : 1;
		}
		return Json.obj("unviewed_buyer_message_count", buyer, "unviewed_seller_message_count", seller,
				"unviewed_notification_count", notifications);
	}

	// ---- products and the feed

	private Product product(String productId) {
		Product product = productId != null ? mProducts.get(productId) : null;
		if (product == null) {
			throw new ApiError(ERROR, "This item could not be found.");
		}
		return product;
	}

	private Product visibleProduct(String productId) {
		Product product = product(productId);
		if (product.removed) {
			throw new ApiError(ERROR_GONE, "This item has been removed.");
		}
		return product;
	}

	private Product ownProduct(User me, String productId) {
		Product product = product(productId);
		if (!product.ownerId.equals(me.id)) {
			throw new ApiError(ERROR, "Only the seller can change this item.");
		}
		return product;
	}

	private Product submit(User me, Params p) {
		Product product;
		if (p.get("product_id") != null) {
			product = ownProduct(me, p.get("product_id"));
		} else {
			product = new Product();
			product.id = nextId("p");
			product.ownerId = me.id;
			product.created = now();
		}
		String name = require(p.get("name"), "Please enter a name for your item.");
		double price = p.getDouble("price", -1);
		if (price < 0) {
			throw new ApiError(ERROR, "Please enter a price.");
		}
		String tagId = p.get("tag_id");
		if (tagId != null && tagName(tagId) == null) {
			throw new ApiError(ERROR, "Please choose a category.");
		}
		if (!p.has("location_latitude") || !p.has("location_longitude")) {
			throw new ApiError(ERROR, "Please choose a location.");
		}
		product.name = name.trim();
		product.description = p.get("description");
		product.tagId = tagId;
		product.price = price;
		product.currency = (String) mConfig.get("currency_code");
		product.location = readLoc(p);
		product.imageUrls = p.getList("image_urls");
		product.updated = now();
		product.seq = ++mNextId;
		mProducts.put(product.id, product);
		return product;
	}

	private Product markSold(User me, Params p, String base) {
		Product product = ownProduct(me, p.get("product_id"));
		if (product.removed) {
			throw new ApiError(ERROR_GONE, "This item has been removed.");
		}
		User buyer = p.get("buyer_id") != null ? visibleUser(p.get("buyer_id")) : null;
		if (buyer == me) {
			throw new ApiError(ERROR, "You can't sell an item to yourself.");
		}
		product.sold = true;
		product.buyerId = buyer != null ? buyer.id : null;
		product.soldPrice = p.has("selling_price") ? Double.valueOf(p.getDouble("selling_price", product.price)) : null;
		product.updated = now();
		if (buyer != null) {
			notify(buyer.id, me.firstName + " marked " + product.name + " as sold to you.",
					"wishlocal://profile/" + me.id, firstImage(product), "View " + me.firstName + "'s profile");
		}
		return product;
	}

	private Object feed(User me, Params p, String base) {
		double[] center = null;
		if (p.has("latitude") && p.has("longitude")) {
			center = new double[] { p.getDouble("latitude", 0), p.getDouble("longitude", 0) };
		} else if (p.has("_last_known_location")) {
			try {
				Map<?, ?> location = (Map<?, ?>) Json.parse(p.get("_last_known_location"));
				center = new double[] { ((Number) location.get("latitude")).doubleValue(),
						((Number) location.get("longitude")).doubleValue() };
			} catch (RuntimeException e) {
				center = null;
			}
		}
		double maxMeters = distanceMeters(p.get("distance_option_id"), Double.MAX_VALUE);
		double minMeters = distanceMeters(p.get("min_distance_option_id"), -1);

		String requestId = p.get("request_id");
		String tagId = requestId == null || requestId.equals("all") ? null : requestId;
		String excludedId = null;
		if (requestId != null && requestId.startsWith("related_")) {
			excludedId = requestId.substring(8);
			tagId = mProducts.containsKey(excludedId) ? mProducts.get(excludedId).tagId : null;
		}

		final Map<Product, Double> distances = new HashMap<Product, Double>();
		List<Product> products = new ArrayList<Product>();
		for (Product product : mProducts.values()) {
			User owner = mUsers.get(product.ownerId);
			if (product.removed || product.sold || product.id.equals(excludedId) || owner.deleted
					|| me.blocked.contains(owner.id) || owner.blocked.contains(me.id)
					|| (tagId != null && !tagId.equals(product.tagId))) {
				continue;
			}
			double distance = center == null ? 0 : distanceMeters(center[0], center[1], product.location.lat, product.location.lng);
			if (distance > maxMeters || distance <= minMeters) {
				continue;
			}
			distances.put(product, distance);
			products.add(product);
		}

		String sort = p.get("sort_option_id");
		if (sort == null) {
			for (Object option : (List<?>) mConfig.get("feed_sort_options")) {
				if (Boolean.TRUE.equals(((Map<?, ?>) option).get("is_default"))) {
					sort = (String) ((Map<?, ?>) option).get("option_id");
				}
			}
		}
		final String sortId = sort == null ? "" : sort;
		Collections.sort(products, new Comparator<Product>() {
			@Override
			public int compare(Product a, Product b) {
				int result = 0;
				if (sortId.equals("sort_closest")) {
					result = Double.compare(distances.get(a), distances.get(b));
				} else if (sortId.equals("sort_price_low")) {
					result = Double.compare(a.price, b.price);
				} else if (sortId.equals("sort_price_high")) {
					result = Double.compare(b.price, a.price);
				} else if (sortId.equals("sort_newest")) {
					result = Long.compare(b.created, a.created);
				}
				return result != 0 ? result : Long.compare(b.seq, a.seq);
			}
		});
		return page(products, p, me, base);
	}

	/** The radius of a distance option in meters (config "distance_meters"; null there is no limit). */
	private double distanceMeters(String optionId, double fallback) {
		Map<?, ?> meters = (Map<?, ?>) mData.get("distance_meters");
		if (optionId == null || !meters.containsKey(optionId)) {
			return fallback;
		}
		Object value = meters.get(optionId);
		return value == null ? Double.MAX_VALUE : ((Number) value).doubleValue();
	}

	private Object page(List<Product> products, Params p, User me, String base) {
		int offset = Math.max(0, p.getInt("offset", 0));
		int end = Math.min(products.size(), offset + Math.max(1, p.getInt("count", 20)));
		List<Object> results = new ArrayList<Object>();
		for (int i = offset; i < end; i++) {
			results.add(productJson(products.get(i), me, base));
		}
		return Json.obj("results", results, "next_offset", offset + results.size(), "no_more_items", end >= products.size());
	}

	private Object pageOf(List<Object> items, Params p) {
		int offset = Math.max(0, p.getInt("offset", 0));
		int end = Math.min(items.size(), offset + Math.max(1, p.getInt("count", 20)));
		List<Object> results = new ArrayList<Object>(items.subList(Math.min(offset, end), end));
		return Json.obj("results", results, "next_offset", offset + results.size(), "no_more_items", end >= items.size());
	}

	// ---- messages

	private Conversation thread(User me, String threadId) {
		Conversation thread = threadId != null ? mThreads.get(threadId) : null;
		if (thread == null || !(thread.buyerId.equals(me.id) || mProducts.get(thread.productId).ownerId.equals(me.id))) {
			throw new ApiError(ERROR, "This conversation could not be found.");
		}
		return thread;
	}

	private int messageIndex(Conversation thread, String messageId) {
		for (int i = 0; i < thread.messages.size(); i++) {
			if (thread.messages.get(i).id.equals(messageId)) {
				return i;
			}
		}
		throw new ApiError(ERROR, "This message could not be found.");
	}

	private Object threadMessages(User me, Params p, String base) {
		Conversation thread = thread(me, p.get("message_thread_id"));
		int count = Math.max(1, p.getInt("count", 20));
		int low = p.get("after_id") != null ? messageIndex(thread, p.get("after_id")) + 1 : 0;
		int high = p.get("before_id") != null ? messageIndex(thread, p.get("before_id")) : thread.messages.size();
		List<Object> results = new ArrayList<Object>();
		boolean noMoreItems;
		if (p.get("after_id") != null && p.get("before_id") == null) {
			// newer messages, oldest first
			int end = Math.min(high, low + count);
			for (int i = low; i < end; i++) {
				results.add(messageJson(thread.messages.get(i), me, base));
			}
			noMoreItems = end >= high;
		} else {
			// earlier messages, newest first
			int start = Math.max(low, high - count);
			for (int i = high - 1; i >= start; i--) {
				results.add(messageJson(thread.messages.get(i), me, base));
			}
			noMoreItems = start <= low;
		}
		Map<String, Object> data = Json.obj("results", results, "no_more_items", noMoreItems);
		if (p.getBoolean("request_thread_details")) {
			data.put("message_thread", threadJson(thread, me, base, false));
		}
		return data;
	}

	private Object send(User me, String type, Params p, String base) {
		Product product = visibleProduct(p.get("product_id"));
		Conversation thread;
		if (p.get("message_thread_id") != null) {
			thread = thread(me, p.get("message_thread_id"));
			if (!thread.productId.equals(product.id)) {
				throw new ApiError(ERROR, "This conversation is about another item.");
			}
		} else if (product.ownerId.equals(me.id)) {
			throw new ApiError(ERROR, "You can't start a conversation about your own item.");
		} else {
			thread = null;
			for (Conversation candidate : mThreads.values()) {
				if (candidate.productId.equals(product.id) && candidate.buyerId.equals(me.id)) {
					thread = candidate;
				}
			}
		}
		User other = mUsers.get(thread == null || thread.buyerId.equals(me.id) ? product.ownerId : thread.buyerId);
		if (other.deleted || other.blocked.contains(me.id) || me.blocked.contains(other.id)) {
			throw new ApiError(ERROR, "You can't send messages to this user.");
		}

		Message message = new Message();
		message.type = type;
		message.senderId = me.id;
		message.text = p.get("text");
		String notice = me.firstName + " sent you a message about " + product.name + ".";
		if (type.equals("text") || type.equals("phone_number")) {
			require(message.text, type.equals("text") ? "Please enter a message." : "Please enter your phone number.");
		} else if (type.equals("image")) {
			message.imageUrl = require(p.get("image_url"), "Please choose an image.");
		} else if (type.equals("location")) {
			message.location = readLoc(p);
		} else if (type.equals("location_suggestion")) {
			message.suggestedLocation = readLoc(p);
		} else if (type.equals("time_suggestion")) {
			message.suggestedTime = parseTime(p.get("time_suggestion"));
		} else if (type.equals("offer")) {
			if (product.sold) {
				throw new ApiError(ERROR, "This item has already been sold.");
			}
			message.offerValue = p.getDouble("offer_value", 0);
			if (message.offerValue <= 0) {
				throw new ApiError(ERROR, "Please enter an offer.");
			}
			message.currency = p.get("currency_code") != null ? p.get("currency_code") : product.currency;
			message.counterOffer = p.getBoolean("is_counter_offer");
			notice = me.firstName + (message.counterOffer ? " made a counter offer of " : " offered ")
					+ money(message.offerValue, message.currency) + " for " + product.name + ".";
		} else if (type.startsWith("accept_")) {
			String accepted = type.substring(7);
			Message suggestion = null;
			for (Message candidate : thread != null ? thread.messages : new ArrayList<Message>()) {
				if (candidate.senderId.equals(other.id) && candidate.type.equals(accepted.equals("offer") ? "offer" : accepted + "_suggestion")) {
					suggestion = candidate;
				}
			}
			if (suggestion == null) {
				throw new ApiError(ERROR, "There is no " + accepted + " to accept.");
			}
			message.type = accepted + "_accept";
			message.offerValue = suggestion.offerValue;
			message.currency = suggestion.currency;
			message.suggestedLocation = suggestion.suggestedLocation;
			message.suggestedTime = suggestion.suggestedTime;
			int state = accepted.equals("offer") ? STATE_PRICE_ACCEPTED : accepted.equals("location") ? STATE_LOCATION_ACCEPTED : STATE_TIME_ACCEPTED;
			thread.state = Math.max(thread.state, state);
			notice = me.firstName + (accepted.equals("offer") ? " accepted your offer for " : " confirmed the meeting "
					+ (accepted.equals("location") ? "place" : "time") + " for ") + product.name + ".";
		} else {
			throw new ApiError(ERROR, "Unknown message type: " + type);
		}

		if (thread == null) {
			thread = new Conversation();
			thread.id = nextId("t");
			thread.productId = product.id;
			thread.buyerId = me.id;
			mThreads.put(thread.id, thread);
		}
		if (type.equals("phone_number")) {
			thread.numberShared = true;
		}
		message.id = nextId("m");
		message.threadId = thread.id;
		message.timestamp = now();
		thread.messages.add(message);
		thread.seen.put(me.id, thread.messages.size());
		thread.updated = ++mNextId;
		notify(other.id, notice, "wishlocal://conversation/" + thread.id, firstImage(product), "Reply");
		return Json.obj("message_thread_id", thread.id);
	}

	private List<Conversation> threadsByUpdate() {
		List<Conversation> threads = new ArrayList<Conversation>(mThreads.values());
		Collections.sort(threads, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				return Long.compare(b.updated, a.updated);
			}
		});
		return threads;
	}

	private int unviewedCount(Conversation thread, User me) {
		Integer seen = thread.seen.get(me.id);
		int unviewed = 0;
		for (int i = seen == null ? 0 : seen; i < thread.messages.size(); i++) {
			unviewed += thread.messages.get(i).senderId.equals(me.id) ? 0 : 1;
		}
		return unviewed;
	}

	private static long parseTime(String text) {
		if (text == null) {
			throw new ApiError(ERROR, "Please choose a time.");
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(text.trim()).getTime() / 1000;
			} catch (ParseException parseError) {
				throw new ApiError(ERROR, "Please choose a valid time.");
			}
		}
	}

	// ---- notifications

	private List<Notification> notificationsOf(String userId) {
		List<Notification> list = mNotifications.get(userId);
		if (list == null) {
			list = new ArrayList<Notification>();
			mNotifications.put(userId, list);
		}
		return list;
	}

	private void notify(String userId, String message, String target, String imageUrl, String actionButtonText) {
		List<Notification> list = notificationsOf(userId);
		Notification notification = new Notification();
		notification.number = list.size() + 1;
		notification.message = message;
		notification.target = target;
		notification.imageUrl = imageUrl;
		notification.actionButtonText = actionButtonText;
		notification.timestamp = now();
		list.add(notification);
	}

	private Object notifications(User me, int bucket, String base) {
		List<Notification> list = notificationsOf(me.id);
		int size = ((Number) mData.get("notification_bucket_size")).intValue();
		List<Object> results = new ArrayList<Object>();
		for (int i = list.size() - 1 - bucket * size; i >= 0 && i >= list.size() - (bucket + 1) * size; i--) {
			Notification notification = list.get(i);
			results.add(Json.obj("notification_num", notification.number, "bucket_num", bucket,
					"message", notification.message, "image", imageJson(notification.imageUrl),
					"action_button_text", notification.actionButtonText, "target", notification.target,
					"timestamp", notification.timestamp, "is_new", !notification.viewed,
					"is_viewed", notification.viewed, "is_clicked", notification.clicked));
		}
		return Json.obj("notifications", results, "bucket_count", (list.size() + size - 1) / size);
	}

	// ---- images

	private String storeImage(Params p) {
		byte[] bytes = p.getFirstFile();
		if (bytes == null || bytes.length == 0) {
			throw new ApiError(ERROR, "Please choose an image.");
		}
		Image image = new Image();
		image.bytes = bytes;
		image.contentType = p.getFirstFileType() != null ? p.getFirstFileType() : "image/jpeg";
		try {
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
			if (decoded != null) {
				image.width = decoded.getWidth();
				image.height = decoded.getHeight();
			}
		} catch (IOException e) {
			// size stays unknown
		}
		String id = nextId("i");
		mImages.put(id, image);
		return id;
	}

	/** "&lt;id&gt;.jpg" or "&lt;size&gt;/&lt;id&gt;.jpg"; a size is scaled down on first use. */
	public synchronized Image getImage(String path) {
		String[] parts = path.split("/");
		String id = parts[parts.length - 1].replaceAll("\\..*$", "");
		Image image = mImages.get(id);
		if (image == null || parts.length == 1) {
			return image;
		}
		int size = -1;
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			size = IMAGE_SIZES[i].equals(parts[0]) ? IMAGE_SIZE_PIXELS[i] : size;
		}
		if (size < 0 || image.width <= size && image.height <= size) {
			return size < 0 ? null : image;
		}
		if (!image.resized.containsKey(parts[0])) {
			try {
				BufferedImage source = ImageIO.read(new ByteArrayInputStream(image.bytes));
				double scale = (double) size / Math.max(image.width, image.height);
				BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.width * scale)),
						Math.max(1, (int) (image.height * scale)), BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = scaled.createGraphics();
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				graphics.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
				graphics.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(scaled, "jpg", out);
				Image resized = new Image();
				resized.bytes = out.toByteArray();
				resized.contentType = "image/jpeg";
				image.resized.put(parts[0], resized);
			} catch (IOException e) {
				image.resized.put(parts[0], image);
			}
		}
		return image.resized.get(parts[0]);
	}

	/** The stored image a URL of this server names, or null. */
	private Image imageOf(String url) {
		int at = url != null ? url.lastIndexOf("/images/") : -1;
		return at < 0 ? null : mImages.get(url.substring(at + 8).replaceAll("\\..*$", ""));
	}

	private Object imageJson(String url) {
		if (url == null) {
			return null;
		}
		Map<String, Object> json = Json.obj("url", url);
		if (imageOf(url) != null) {
			int at = url.lastIndexOf("/images/") + 8;
			for (String size : IMAGE_SIZES) {
				json.put(size + "_url", url.substring(0, at) + size + "/" + url.substring(at));
			}
		}
		return json;
	}

	private static String firstImage(Product product) {
		return product.imageUrls.isEmpty() ? null : product.imageUrls.get(0);
	}

	// ---- JSON of the models

	private Object userJson(User user, User viewer, String base) {
		double total = 0;
		int count = 0;
		for (Rating rating : mRatings) {
			if (rating.userId.equals(user.id)) {
				total += rating.rating;
				count++;
			}
		}
		int selling = 0;
		for (Product product : mProducts.values()) {
			selling += product.ownerId.equals(user.id) && !product.removed && !product.sold ? 1 : 0;
		}
		int wishes = 0;
		for (String productId : user.saved) {
			wishes += mProducts.get(productId).removed ? 0 : 1;
		}
		return Json.obj("user_id", user.id, "first_name", user.firstName, "last_name", user.lastName,
				"email", user == viewer ? user.email : null, "gender", user.gender,
				"profile_image", imageJson(user.imageUrl), "default_location", locJson(user.location),
				"average_rating", count == 0 ? 0 : total / count, "rating_count", count,
				"selling_count", selling, "wishes_count", wishes, "is_blocked", viewer.blocked.contains(user.id));
	}

	private Object productJson(Product product, User viewer, String base) {
		List<Object> images = new ArrayList<Object>();
		for (String url : product.imageUrls) {
			images.add(imageJson(url));
		}
		Image main = product.imageUrls.isEmpty() ? null : imageOf(product.imageUrls.get(0));
		String tagName = product.tagId != null ? tagName(product.tagId) : null;
		return Json.obj("product_id", product.id, "name", product.name, "description", product.description,
				"price", Json.obj("value", product.price, "currency_code", product.currency),
				"images", images, "main_image_width", main != null ? main.width : -1,
				"main_image_height", main != null ? main.height : -1,
				"last_update_timestamp", product.updated, "location", locJson(product.location),
				"seller", userJson(mUsers.get(product.ownerId), viewer, base),
				"tag", tagName != null ? Json.obj("tag_id", product.tagId, "name", tagName) : null,
				"share_url", "wishlocal://product/" + product.id,
				"related_product_request_id", "related_" + product.id,
				"is_active", !product.removed, "is_sold", product.sold, "is_saved", viewer.saved.contains(product.id));
	}

	private Object messageJson(Message message, User viewer, String base) {
		return Json.obj("message_id", message.id, "message_thread_id", message.threadId, "type", message.type,
				"user", userJson(mUsers.get(message.senderId), viewer, base), "text", message.text,
				"timestamp", message.timestamp, "image_url", message.imageUrl, "location", locJson(message.location),
				"offer_value", message.offerValue == null ? null : Json.obj("value", message.offerValue, "currency_code", message.currency),
				"is_counter_offer", message.counterOffer,
				"suggested_meeting_location", locJson(message.suggestedLocation),
				"suggested_meeting_time", message.suggestedTime);
	}

	private Object threadJson(Conversation thread, User viewer, String base, boolean withLastMessage) {
		Product product = mProducts.get(thread.productId);
		Message last = thread.messages.isEmpty() ? null : thread.messages.get(thread.messages.size() - 1);
		return Json.obj("message_thread_id", thread.id, "product", productJson(product, viewer, base),
				"buyer", userJson(mUsers.get(thread.buyerId), viewer, base),
				"seller", userJson(mUsers.get(product.ownerId), viewer, base),
				"state", thread.state, "number_shared", thread.numberShared,
				"last_message", withLastMessage && last != null ? messageJson(last, viewer, base) : null,
				"is_viewed", unviewedCount(thread, viewer) == 0);
	}

	private Object ratingJson(Rating rating, User viewer, String base) {
		return Json.obj("user", userJson(mUsers.get(rating.userId), viewer, base),
				"author", userJson(mUsers.get(rating.authorId), viewer, base),
				"rating", rating.rating, "comment", rating.comment, "timestamp", rating.timestamp);
	}

	private static Object locJson(Loc loc) {
		if (loc == null) {
			return null;
		}
		return Json.obj("latitude", loc.lat, "longitude", loc.lng, "name", loc.name, "city", loc.city,
				"state", loc.state, "country_code", loc.countryCode);
	}

	// ---- helpers

	private static Loc readLoc(Params p) {
		if (!p.has("location_latitude") || !p.has("location_longitude")) {
			throw new ApiError(ERROR, "Please choose a location.");
		}
		Loc loc = new Loc();
		loc.name = p.get("location_name");
		loc.city = p.get("location_city");
		loc.state = p.get("location_state");
		loc.countryCode = p.get("location_country_code");
		loc.lat = p.getDouble("location_latitude", 0);
		loc.lng = p.getDouble("location_longitude", 0);
		return loc;
	}

	private List<?> tags() {
		return (List<?>) mConfig.get("top_level_tags");
	}

	private String tagName(String tagId) {
		for (Object tag : tags()) {
			if (tagId.equals(((Map<?, ?>) tag).get("tag_id"))) {
				return (String) ((Map<?, ?>) tag).get("name");
			}
		}
		return null;
	}

	private static String require(String value, String message) {
		if (value == null || value.trim().isEmpty()) {
			throw new ApiError(ERROR, message);
		}
		return value;
	}

	private static String money(double value, String currencyCode) {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		try {
			format.setCurrency(java.util.Currency.getInstance(currencyCode));
		} catch (RuntimeException e) {
			return value + " " + currencyCode;
		}
		if (value == Math.rint(value)) {
			format.setMaximumFractionDigits(0);
		}
		return format.format(value);
	}

	private String nextId(String prefix) {
		return prefix + (++mNextId);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Great-circle (haversine) distance in meters. */
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
