/*
 * Drives the notifications screen end to end. One account lists an item, a second sends it 21
 * messages, and the first signs back in to view them. Between UI steps, the test reads server
 * state through GetNotificationsService and polls with waitFor until the first item of each bucket
 * reports viewed, and later clicked. Scrolling to row 19 pulls in the next page, and a tap on the
 * top row must start ConversationActivity with a thread id.
 */
package com.dorrenia.wishlocal.activity.notifications;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.api.model.WishNotification;
import com.dorrenia.wishlocal.api.model.WishProduct;
import com.dorrenia.wishlocal.api.model.WishUser;
import com.dorrenia.wishlocal.api.service.standalone.GetNotificationsService;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.dorrenia.wishlocal.activity.profile.ProfileTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications job: the list with paging, viewed on the server once shown, and a click that
 * opens its target through its deep link.
 */
public class NotificationsJobsTest extends AppTestCase {
	@Test
	public void notificationsPageAreMarkedViewedAndOpenTheirTarget() throws Exception {
		// Sam owns the lamp, so messages about it become notifications in Sam's account; Ola's
		// account sends them, then Sam signs back in to read them.
		WishUser sam = signUp("Sam");
		WishProduct lamp = listProduct("Desk Lamp", 20);
		signUp("Ola");
		// The test later expects bucket 1 to hold items, so 21 messages must spill past the first
		// bucket.
		for (int i = 0; i < 21; i++) {
			sendMessage(lamp, "Question " + i);
		}
		signIn(sam);

		NotificationsActivity screen = launch(NotificationsActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(R.id.notifications_fragment_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 1;
			}
		});
		list.setSelection(0);
		settle(100);
		String texts = visibleTexts(list);
		// The top row must be one of Ola's message notifications, shown with its Reply action.
		assertTrue(texts, texts.startsWith("Ola sent you a message about Desk Lamp.\n") && texts.contains("Reply"));
		// Showing the rows should make the server mark the first notification of bucket 0 as
		// viewed; this is checked by polling the service.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications(0).get(0).isViewed();
			}
		});

		// Selecting row 19, near the end of the loaded rows, makes the list fetch the next bucket.
		list.setSelection(19);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll idles the main looper for 20 ms so that posted paging work runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				// The adapter must hold 22 entries, one more than the 21 notifications, and bucket
				// 1's first item must be viewed.
				return list.getAdapter().getCount() - 1 == 21 && notifications(1).get(0).isViewed();
			}
		});

		list.setSelection(0);
		settle(100);
		// A tap on the row's ripple view passes the click on to the list.
		View row = list.getChildAt(0);
		// A down at time 0 and an up at 50 ms, both at (10,10) inside the row, form a tap.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra(ConversationActivity.EXTRA_MESSAGE_THREAD_ID));
		// Opening the target should also record the click on the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications(0).get(0).isClicked();
			}
		});
	}

	/**
	 * Fetches one bucket straight from the service as the signed-in user, outside the UI. FAIL
	 * fails the test on error, and await blocks until the callback has stored the list.
	 */
	private static ArrayList<WishNotification> notifications(int bucket) {
		final AtomicReference<ArrayList<WishNotification>> found = new AtomicReference<ArrayList<WishNotification>>();
		new GetNotificationsService().requestService(bucket, new GetNotificationsService.SuccessCallback() {
			@Override
			public void onSuccess(ArrayList<WishNotification> notifications, int bucketCount) {
				found.set(notifications);
			}
		}, FAIL);
		return await(found);
	}
}
