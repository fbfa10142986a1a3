/*
 * Tests the messaging screens with a seller and a buyer account: private helpers call the API
 * services directly to sign up, list items, send texts and offers, and sign in. Each helper blocks
 * in waitFor until a callback fills an AtomicReference, and any failure callback fails the test.
 * Screens are launched with a product or thread intent, and every check waits on visible text,
 * dialog text or list contents, because server replies arrive asynchronously. Switching sides
 * signs the other account in and relaunches the conversation with the same intent. Results of
 * child screens such as pickers, offer, share and sold forms are passed back by hand with
 * receiveResult, using the started intent and the child's result code.
 */
package com.dorrenia.wishlocal.activity.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseActivity;
import com.dorrenia.wishlocal.activity.actionbar.ActionBarItem;
import com.dorrenia.wishlocal.activity.location.LocationPickerActivity;
import com.dorrenia.wishlocal.activity.messages.ask.AskQuestionActivity;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.activity.messages.offer.MakeOfferActivity;
import com.dorrenia.wishlocal.activity.messages.phonenumber.SharePhoneNumberActivity;
import com.dorrenia.wishlocal.activity.product.details.MarkProductSoldActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.activity.profile.rating.RateUserActivity;
import com.dorrenia.wishlocal.api.datacenter.StatusDataCenter;
import com.dorrenia.wishlocal.api.model.WishLocation;
import com.dorrenia.wishlocal.api.model.WishMessage;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.compound.AuthenticationService;
import com.dorrenia.wishlocal.api.service.standalone.GetUserProductsSellingService;
import com.dorrenia.wishlocal.api.service.standalone.SendOfferMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SendTextMessageService;
import com.dorrenia.wishlocal.api.service.standalone.SubmitProductService;
import com.dorrenia.wishlocal.dialog.PromptDialogFragment;
import com.dorrenia.wishlocal.util.IntentUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7-9: ask a question, make an offer, the messages list and the conversation, with a seller
 * and a buyer account against the server stand-in.
 */
public class MessagesJobsTest extends AppTestCase {

	/**
	 * Asks about a listing as the buyer, checks the empty-message refusal, then follows the sent
	 * question into the conversation on both sides.
	 */
	@Test
	public void askQuestionOpensConversation() {
		// Signing up makes the new account the current user, so the item made next is listed by
		// the seller.
		WishUser seller = signUp("Sally");
		WishProduct product = makeItem("Lamp", 20);
		// The second sign-up switches the current user to the buyer for the rest of the test.
		signUp("Bob");

		AskQuestionActivity ask = launch(AskQuestionActivity.class, productIntent(product));
		// An empty message is refused; OK dismisses the dialog so the later send gets its own.
		click(ask, R.id.ask_question_fragment_send_button);
		assertTrue(dialogText(ask).contains(ask.getString(R.string.fill_in_all_fields)));
		choose(ask, ask.getString(R.string.dialog_ok));

		((EditText) ask.findViewById(R.id.ask_question_fragment_message_text)).setText("Still available?");
		click(ask, R.id.ask_question_fragment_send_button);
		// Sending is asynchronous, so the success dialog is awaited rather than read.
		waitForDialog(ask, ask.getString(R.string.question_sent));
		// Choosing to view the message starts the conversation screen, which openNext then
		// launches.
		choose(ask, ask.getString(R.string.view_message));

		ConversationActivity conversation = openNext(ask, ConversationActivity.class);
		waitForText(conversation, "Still available?");
		assertTrue(visibleTexts(root(conversation)).contains("Lamp"));
		// The seller, signed in on the same intent, must see the same question.
		waitForText(reopenAs(seller, conversation), "Still available?");
	}

	/**
	 * Shows that an offer needs a price above zero, then that a valid offer gives the seller
	 * answer buttons the buyer does not get.
	 */
	@Test
	public void makeOfferRefusesEmptyAndZeroPrice() {
		WishUser seller = signUp("Sam");
		WishProduct product = makeItem("Bike", 80);
		signUp("Bea");

		MakeOfferActivity offer = launch(MakeOfferActivity.class, productIntent(product));
		EditText price = (EditText) offer.findViewById(R.id.make_offer_fragment_offer_value_text);
		// The offer field starts at the asking price, 80 here.
		assertEquals("80", price.getText().toString());
		price.setText("");
		click(offer, R.id.make_offer_fragment_make_offer_button);
		assertTrue(dialogText(offer).contains(offer.getString(R.string.fill_in_all_fields)));
		choose(offer, offer.getString(R.string.dialog_ok));
		// Zero is refused with its own message, distinct from the empty-field one.
		price.setText("0");
		click(offer, R.id.make_offer_fragment_make_offer_button);
		assertTrue(dialogText(offer).contains(offer.getString(R.string.enter_valid_price)));
		choose(offer, offer.getString(R.string.dialog_ok));

		price.setText("65");
		click(offer, R.id.make_offer_fragment_make_offer_button);
		waitForDialog(offer, offer.getString(R.string.offer_sent));
		choose(offer, offer.getString(R.string.view_message));
		ConversationActivity buyerView = openNext(offer, ConversationActivity.class);
		// The sent offer is shown as a dollar amount, here 65.
		waitForText(buyerView, "$65");
		// The buyer's own offer has no answer buttons; the seller gets accept and counter offer.
		assertFalse(visibleTexts(root(buyerView)).contains(buyerView.getString(R.string.counter_offer)));

		signIn(seller);
		// The buyer's intent already names the thread, so the seller opens the same conversation.
		ConversationActivity sellerView = launch(ConversationActivity.class, buyerView.getIntent());
		waitForText(sellerView, sellerView.getString(R.string.counter_offer));
		assertTrue(visibleTexts(root(sellerView)).contains(sellerView.getString(R.string.accept)));
	}

	/**
	 * Under a locale that writes decimals with a comma, an untouched asking price of 19.5 must
	 * still be accepted as the offer.
	 */
	@Test
	public void untouchedFractionalAskingPriceIsOfferedWhereDecimalsTakeAComma() {
		signUp("Sam");
		WishProduct product = makeItem("Lamp", 19.5);
		signUp("Bea");
		Locale locale = Locale.getDefault();
		// The default locale is process-wide; the finally block restores it so later tests are
		// unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			MakeOfferActivity offer = launch(MakeOfferActivity.class, productIntent(product));
			click(offer, R.id.make_offer_fragment_make_offer_button);
			waitForDialog(offer, offer.getString(R.string.offer_sent));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * One question must appear on the buyer's buying list and, for the seller, on the selling
	 * list, from which the thread opens.
	 */
	@Test
	public void messagesListShowsBuyingAndSellingThreads() {
		WishUser seller = signUp("Sue");
		WishProduct product = makeItem("Desk", 40);
		signUp("Ben");
		// The thread is created through the API, not through the screens.
		sendText(product, "Is the desk oak?");

		MessagesActivity buying = launch(MessagesActivity.class, new Intent());
		waitForText(buying, "Is the desk oak?");
		String shown = visibleTexts(root(buying));
		assertTrue(shown.contains("Sue") && shown.contains("Desk"));

		signIn(seller);
		// Waiting for the unviewed count means the list screen finds the unread question when it
		// starts.
		waitForUnviewedSellerCount(1);
		MessagesActivity selling = launch(MessagesActivity.class, new Intent());
		// An unread question opens the selling tab.
		assertTrue(selling.findViewById(R.id.messages_fragment_selling_button).isSelected());
		waitForText(selling, "Ben");
		// Tapping the row with the buyer's name opens that thread.
		clickRow(selling, "Ben");
		ConversationActivity conversation = openNext(selling, ConversationActivity.class);
		waitForText(conversation, "Is the desk oak?");
	}

	/**
	 * Covers paging, sending text, image and location, receiving a reply by polling, opening the
	 * sender's profile, and the seller seeing all of it in order.
	 */
	@Test
	public void conversationLoadsAndSendsTextImageAndLocation() throws Exception {
		WishUser seller = signUp("Sid");
		WishProduct product = makeItem("Sofa", 120);
		WishUser buyer = signUp("Bo");
		// No thread id is given, so this send creates the thread; its id is reused for the other
		// 44 texts, 45 messages in all.
		String threadId = sendText(product, "m1");
		for (int i = 2; i <= 45; i++) {
			sendText(product, "m" + i);
		}

		ConversationActivity conversation = launch(ConversationActivity.class, threadIntent(threadId));
		// m45 is the newest message, so its presence shows the first page loaded.
		waitForText(conversation, "m45");
		final ListView list = (ListView) conversation.findViewById(R.id.conversation_fragment_listview);
		// A page holds 40 messages; the top of the list loads the earlier ones.
		list.setSelection(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 46;
			}
		});
		assertEquals("m1", messageAt(list, 1).getText());

		((EditText) conversation.findViewById(R.id.conversation_fragment_message_text)).setText("Can you deliver?");
		click(conversation, R.id.conversation_fragment_send_button);
		waitForText(conversation, "Can you deliver?");

		click(conversation, R.id.conversation_fragment_send_image_button);
		// A real 40 by 30 JPEG on disk stands as the picked photo, returned as the result of the
		// intent the image button started.
		File jpeg = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpeg)));
		// The image is sent after an upload, so the test waits until the last row is an image
		// message.
		waitForLast(list, WishMessage.MessageType.Image);

		click(conversation, R.id.conversation_fragment_send_location_button);
		sendLocation(conversation, "Central Park");
		waitForText(conversation, "Central Park");

		// A reply of the seller arrives with the next poll.
		signIn(seller);
		sendText(product, threadId, "Yes, on Sunday");
		signIn(buyer);
		// Running the main looper for 10 seconds lets the conversation's poll fire and fetch the
		// reply.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitForText(conversation, "Yes, on Sunday");
		// A tap on the sender's picture opens the sender's profile.
		tap(row(conversation, "Yes, on Sunday").findViewById(R.id.conversation_fragment_row_left_image));
		// The profile screen is opened for the sender, the seller.
		assertEquals(seller.getUserId(), openNext(conversation, ProfileActivity.class).getIntent().getStringExtra(ProfileActivity.EXTRA_USER_ID));

		signIn(seller);
		conversation = launch(ConversationActivity.class, threadIntent(threadId));
		waitForText(conversation, "Central Park");
		ListView sellerList = (ListView) conversation.findViewById(R.id.conversation_fragment_listview);
		// The seller's last four rows, from last minus 3 to last, must be the buyer's text, image
		// and place, then the reply.
		int last = sellerList.getCount() - 1;
		assertEquals("Can you deliver?", messageAt(sellerList, last - 3).getText());
		assertEquals(WishMessage.MessageType.Image, messageAt(sellerList, last - 2).getType());
		assertEquals("Central Park", messageAt(sellerList, last - 1).getLocation().getName());
		assertEquals("Yes, on Sunday", messageAt(sellerList, last).getText());
	}

	/**
	 * Walks a whole deal: offer, counter offer, acceptance, meeting place, meeting time, phone
	 * number, sale and the rating prompt.
	 */
	@Test
	public void dealFlowFromOfferToPhoneNumberAndSale() {
		WishUser seller = signUp("Sal");
		WishProduct product = makeItem("Piano", 300);
		WishUser buyer = signUp("Bill");
		// The buyer offers 250 on an item asking 300.
		String threadId = sendOffer(product, 250);

		signIn(seller);
		ConversationActivity view = launch(ConversationActivity.class, threadIntent(threadId));
		waitForText(view, "$250");
		// Only the seller's header offers marking sold and removing the listing.
		assertTrue(shown(view, R.id.conversation_fragment_header_mark_sold_button));
		assertTrue(shown(view, R.id.conversation_fragment_header_remove_listing_button));
		clickText(view, view.getString(R.string.counter_offer));
		// The counter-offer intent is kept, because its result must be handed back to the
		// conversation.
		Intent counterIntent = shadowOf(view).getNextStartedActivity();
		MakeOfferActivity counter = launch(MakeOfferActivity.class, counterIntent);
		((EditText) counter.findViewById(R.id.make_offer_fragment_offer_value_text)).setText("280");
		click(counter, R.id.make_offer_fragment_make_offer_button);
		waitFor(finished(counter));
		// The counter screen's result code goes back to the conversation with no data; the
		// conversation then shows the counter-offer header.
		shadowOf(view).receiveResult(counterIntent, shadowOf(counter).getResultCode(), null);
		waitForText(view, view.getString(R.string.counter_offer_sent_header));

		// The buyer accepts the counter offer and suggests a place.
		view = reopenAs(buyer, view);
		assertTrue(shown(view, R.id.conversation_fragment_header_report_user_button));
		assertFalse(shown(view, R.id.conversation_fragment_header_mark_sold_button));
		clickText(view, view.getString(R.string.accept));
		// The accept prompt must name the countered price, 280, not the original offer.
		assertTrue(dialogText(view).contains("$280"));
		choose(view, view.getString(R.string.yes));
		waitForDialog(view, view.getString(R.string.offer_accepted));
		choose(view, view.getString(R.string.dialog_ok));
		waitForText(view, view.getString(R.string.chat_where_to_meet));
		// An accepted price leaves no offer open to answer.
		assertFalse(visibleTexts(root(view)).contains(view.getString(R.string.counter_offer)));
		click(view, R.id.conversation_fragment_suggestion_view);
		sendLocation(view, "Union Station");
		// The chat line is the formatted string with the place name filled in.
		waitForText(view, view.getString(R.string.chat_location_suggested, "Union Station"));

		// The seller takes the place and suggests a time: a date, then a time.
		view = reopenAs(seller, view);
		clickText(view, view.getString(R.string.yes));
		waitForDialog(view, view.getString(R.string.chat_location_confirmed));
		choose(view, view.getString(R.string.dialog_ok));
		waitForText(view, view.getString(R.string.chat_when_to_meet));
		click(view, R.id.conversation_fragment_suggestion_view);
		// The meeting time is chosen in two dialogs, the date picker first, then the time picker.
		pickerOk(view, "datePicker");
		pickerOk(view, "timePicker");
		ListView list = (ListView) view.findViewById(R.id.conversation_fragment_listview);
		waitForLast(list, WishMessage.MessageType.TimeSuggestion);
		// The pickers start at the present date and time, which the suggestion carries.
		long suggested = messageAt(list, list.getCount() - 1).getSuggestedMeetingTime().getTime();
		// The suggested time must lie within 120000 ms, two minutes, of now.
		assertTrue(Math.abs(suggested - System.currentTimeMillis()) < 120000);

		// The buyer takes the time and shares a phone number.
		view = reopenAs(buyer, view);
		clickText(view, view.getString(R.string.yes));
		waitForDialog(view, view.getString(R.string.chat_date_confirmed));
		choose(view, view.getString(R.string.dialog_ok));
		waitForText(view, view.getString(R.string.chat_get_in_touch));
		click(view, R.id.conversation_fragment_suggestion_view);
		Intent shareIntent = shadowOf(view).getNextStartedActivity();
		SharePhoneNumberActivity share = launch(SharePhoneNumberActivity.class, shareIntent);
		// Done with an empty number must keep the share screen open.
		click(share, R.id.share_phone_number_done_button);
		assertFalse(share.isFinishing());
		((EditText) share.findViewById(R.id.share_phone_number_number_text)).setText("555-0100");
		click(share, R.id.share_phone_number_done_button);
		// The entered number reaches the conversation only through the result handed back here.
		shadowOf(view).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		waitForText(view, view.getString(R.string.chat_reach_me, "555-0100"));
		// Once a number is shared, no further suggestion is offered.
		assertFalse(shown(view, R.id.conversation_fragment_suggestion_view));

		// The seller sees the number, marks the item sold to the buyer and may then rate them.
		view = reopenAs(seller, view);
		waitForText(view, "555-0100");
		click(view, R.id.conversation_fragment_header_mark_sold_button);
		Intent soldIntent = shadowOf(view).getNextStartedActivity();
		MarkProductSoldActivity sold = launch(MarkProductSoldActivity.class, soldIntent);
		// Continue on the first prompt moves to the buyer choice, where the buyer's name must
		// appear.
		choose(sold, sold.getString(R.string.continue_text));
		waitForText(sold, "Bill");
		((EditText) sold.findViewById(R.id.mark_product_sold_fragment_selling_price_text)).setText("280");
		click(sold, R.id.mark_product_sold_fragment_mark_sold_button);
		waitForDialog(sold, sold.getString(R.string.dialog_ok));
		choose(sold, sold.getString(R.string.dialog_ok));
		waitFor(finished(sold));
		// The sold result goes back to the conversation, which then hides the mark-sold button.
		shadowOf(view).receiveResult(soldIntent, shadowOf(sold).getResultCode(), shadowOf(sold).getResultIntent());
		settle(50);
		assertFalse(shown(view, R.id.conversation_fragment_header_mark_sold_button));
		click(view, R.id.conversation_fragment_header_rate_user_button);
		// The rating screen is started for the buyer of the sold item.
		assertEquals(buyer.getUserId(), shadowOf(view).getNextStartedActivity().getStringExtra(RateUserActivity.EXTRA_USER_ID));
	}

	/**
	 * Checks the seller's tools in a thread: viewed marking, the tips pager, blocking and
	 * unblocking the buyer, and removing the listing.
	 */
	@Test
	public void sellerSeesTipsMarksViewedBlocksAndRemovesListing() {
		WishUser seller = signUp("Sia");
		WishProduct product = makeItem("Chair", 15);
		WishUser buyer = signUp("Bram");
		String threadId = sendText(product, "Hello");
		signIn(seller);
		waitForUnviewedSellerCount(1);
		ConversationActivity view = launch(ConversationActivity.class, threadIntent(threadId));
		waitForText(view, "Hello");
		// Opening the conversation marks its last message viewed.
		waitForUnviewedSellerCount(0);

		waitForText(view, view.getString(R.string.label_tips_intro));
		click(view, R.id.conversation_fragment_tips_button);
		assertTrue(shown(view, R.id.conversation_fragment_tips_view));
		assertTrue(visibleTexts(root(view)).contains("Meet in a public place"));
		// Three steps right through the tips close the tips view.
		for (int i = 0; i < 3; i++) {
			click(view, R.id.conversation_fragment_tips_right_button);
		}
		assertFalse(shown(view, R.id.conversation_fragment_tips_view));

		clickAction(view, view.getString(R.string.block_user_action));
		waitForDialog(view, "Bram is blocked");
		choose(view, view.getString(R.string.dialog_ok));
		view = reopenAs(buyer, view);
		((EditText) view.findViewById(R.id.conversation_fragment_message_text)).setText("Hello?");
		click(view, R.id.conversation_fragment_send_button);
		// While blocked, the buyer's send is refused with this message.
		waitForDialog(view, "You can't send messages to this user.");

		view = reopenAs(seller, view);
		clickAction(view, view.getString(R.string.unblock_user_action));
		waitForDialog(view, "Bram is unblocked");
		choose(view, view.getString(R.string.dialog_ok));
		// Removing the listing asks for confirmation; afterwards the header offers a rating
		// instead.
		click(view, R.id.conversation_fragment_header_remove_listing_button);
		choose(view, view.getString(R.string.yes));
		waitForText(view, view.getString(R.string.rate_user));
		assertTrue(shown(view, R.id.conversation_fragment_header_report_user_button));
		assertFalse(shown(view, R.id.conversation_fragment_header_remove_listing_button));
	}

	// ---- helpers

	private static WishProduct makeItem(String name, double price) {
		// Submits a listing, then fetches a one-item page of the seller's items from offset 0;
		// each test lists one item per fresh seller, so that single product, with its server id,
		// is the one just submitted.
		final AtomicReference<WishProduct> product = new AtomicReference<WishProduct>();
		WishLocation location = new WishLocation("Main Street", "Springfield", "Springfield", "IL", "US", 39.78, -89.65);
		new SubmitProductService().requestService(null, name, "Good shape", new ArrayList<String>(), null, price,
				location, new ApiService.DefaultSuccessCallback() {
					@Override
					public void onSuccess() {
						new GetUserProductsSellingService().requestService(null, 0, 1, new GetUserProductsSellingService.SuccessCallback() {
							@Override
							public void onSuccess(ArrayList<WishProduct> products, int nextOffset, boolean noMoreItems) {
								product.set(products.get(0));
							}
						}, failOnError());
					}
				}, failOnError());
		return awaitValue(product);
	}

	/**
	 * A null thread id makes the send start a new thread.
	 */
	private static String sendText(WishProduct product, String text) {
		return sendText(product, null, text);
	}

	/**
	 * Returns the thread id the server reports, so callers can open or extend the thread.
	 */
	private static String sendText(WishProduct product, String messageThreadId, String text) {
		final AtomicReference<String> threadId = new AtomicReference<String>();
		new SendTextMessageService().requestService(product.getProductId(), messageThreadId, text, new SendTextMessageService.SuccessCallback() {
			@Override
			public void onSuccess(String messageThreadId) {
				threadId.set(messageThreadId);
			}
		}, failOnError());
		return awaitValue(threadId);
	}

	/**
	 * Sends an offer in USD on a new thread and returns the thread id.
	 */
	private static String sendOffer(WishProduct product, double value) {
		final AtomicReference<String> threadId = new AtomicReference<String>();
		new SendOfferMessageService().requestService(product.getProductId(), null, "USD", value, false, new SendOfferMessageService.SuccessCallback() {
			@Override
			public void onSuccess(String messageThreadId) {
				threadId.set(messageThreadId);
			}
		}, failOnError());
		return awaitValue(threadId);
	}

	/** Signs the other account in and opens the same conversation for it. */
	private static ConversationActivity reopenAs(WishUser user, ConversationActivity previous) {
		signIn(user);
		ConversationActivity view = launch(ConversationActivity.class, previous.getIntent());
		final ListView list = (ListView) view.findViewById(R.id.conversation_fragment_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 1;
			}
		});
		return view;
	}

	/**
	 * Builds a waitFor condition that holds once the activity has begun finishing.
	 */
	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Waits until the status singleton reports exactly this many unviewed seller messages.
	 */
	private static void waitForUnviewedSellerCount(final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StatusDataCenter.getInstance().getUnviewedSellerMessageCount() == count;
			}
		});
	}

	/**
	 * Finds the action bar item by title and clicks it through the menu; fails the test if no item
	 * has that title.
	 */
	private static void clickAction(BaseActivity activity, String title) {
		for (ActionBarItem item : activity.getActionBarManager().getActionBarItems()) {
			if (title.equals(item.getTitle())) {
				shadowOf(activity).clickMenuItem(item.getActionId());
				settle(50);
				return;
			}
		}
		fail("no action " + title);
	}

	private static boolean shown(Activity activity, int viewId) {
		// isShown is true only when the view and every ancestor are visible, so hidden headers
		// count as not shown.
		return activity.findViewById(viewId).isShown();
	}

	/** Clicks the shown view whose text is exactly this. */
	private static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root(activity).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
				view.performClick();
				settle(50);
				return;
			}
		}
		fail("no " + text + " shown");
	}

	/** Presses OK on the date or time picker the conversation shows. */
	private static void pickerOk(Activity activity, String tag) {
		settle(50);
		android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
	}

	/**
	 * Signs in by email with the fixed password; a refusal fails the test through failOnError.
	 */
	private static void signIn(WishUser user) {
		final AtomicReference<WishUser> signedIn = new AtomicReference<WishUser>();
		new AuthenticationService().requestService(AuthenticationService.LoginMode.EMAIL, user.getEmail(), "secret1",
				new AuthenticationService.SuccessCallback() {
					@Override
					public void onSuccess(WishUser loggedIn, boolean isNewUser) {
						signedIn.set(loggedIn);
					}
				}, failOnError());
		awaitValue(signedIn);
	}

	/**
	 * Blocks until a callback sets the reference, then returns the value.
	 */
	private static <T> T awaitValue(final AtomicReference<T> value) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return value.get() != null;
			}
		});
		return value.get();
	}

	/**
	 * Any failure reported by a service fails the test with the server's message.
	 */
	private static ApiService.DefaultFailureCallback failOnError() {
		return new ApiService.DefaultFailureCallback() {
			@Override
			public void onFailure(String errorMessage) {
				fail(errorMessage);
			}
		};
	}

	/**
	 * The product goes in under the ask screen's extra key; the offer screen is launched with the
	 * same intent here.
	 */
	private static Intent productIntent(WishProduct product) {
		Intent intent = new Intent();
		IntentUtil.putParcelableExtra(intent, AskQuestionActivity.EXTRA_PRODUCT, product);
		return intent;
	}

	private static Intent threadIntent(String threadId) {
		return new Intent().putExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID, threadId);
	}

	private static WishMessage messageAt(ListView list, int position) {
		// Rows are read as adapter items, so checks see message fields, not the views.
		return (WishMessage) list.getItemAtPosition(position);
	}

	/**
	 * Waits until the newest row holds a message of the given type.
	 */
	private static void waitForLast(final ListView list, final WishMessage.MessageType type) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messageAt(list, list.getCount() - 1).getType() == type;
			}
		});
	}

	/** Answers the location picker the conversation opened with a picked place. */
	private static void sendLocation(Activity conversation, String name) {
		Intent picker = shadowOf(conversation).getNextStartedActivity();
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		Intent result = new Intent();
		IntentUtil.putParcelableExtra(result, "ExtraLocation", new WishLocation(name, "Springfield", "Springfield", "IL", "US", 39.8, -89.6));
		shadowOf(conversation).receiveResult(picker, Activity.RESULT_OK, result);
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Returns the last shown prompt dialog in fragment order, or null when none has a view.
	 */
	private static PromptDialogFragment dialog(FragmentActivity activity) {
		PromptDialogFragment shown = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PromptDialogFragment && fragment.getView() != null) {
				shown = (PromptDialogFragment) fragment;
			}
		}
		return shown;
	}

	/**
	 * An empty string when no dialog is shown lets waitForDialog keep polling.
	 */
	private static String dialogText(FragmentActivity activity) {
		PromptDialogFragment shown = dialog(activity);
		return shown == null ? "" : visibleTexts(shown.getView());
	}

	private static void waitForDialog(final FragmentActivity activity, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogText(activity).contains(text);
			}
		});
	}

	private static void waitForText(final Activity activity, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(root(activity)).contains(text);
			}
		});
	}

	/** Clicks the dialog's choice with this title. */
	private static void choose(FragmentActivity activity, String title) {
		ViewGroup choices = (ViewGroup) dialog(activity).getView().findViewById(R.id.prompt_dialog_fragment_choices);
		for (int i = 0; i < choices.getChildCount(); i++) {
			if (title.equals(((TextView) choices.getChildAt(i)).getText().toString())) {
				choices.getChildAt(i).performClick();
				settle(50);
				return;
			}
		}
		fail("no choice " + title + " in " + dialogText(activity));
	}

	/**
	 * Asserts that the view had a click handler, then lets the screen settle.
	 */
	private static void click(Activity activity, int viewId) {
		assertTrue(activity.findViewById(viewId).performClick());
		settle(50);
	}

	/** The list row that shows this text. */
	private static View row(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root(activity).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Clicks the list row that shows this text. */
	private static void clickRow(Activity activity, String text) {
		View view = row(activity, text);
		ListView list = (ListView) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		settle(50);
	}

	/** A finger's tap on the view, as the touch screen delivers it. */
	private static void tap(View view) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle(50);
	}

	/**
	 * Drains all intents the activity started and launches the last one for the wanted class, so
	 * other starts in the queue are skipped; fails when none matches.
	 */
	private static <T extends Activity> T openNext(Activity from, Class<T> type) {
		Intent wanted = null;
		for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
			wanted = type.getName().equals(next.getComponent().getClassName()) ? next : wanted;
		}
		assertNotNull("no " + type.getSimpleName() + " started", wanted);
		return launch(type, wanted);
	}
}
