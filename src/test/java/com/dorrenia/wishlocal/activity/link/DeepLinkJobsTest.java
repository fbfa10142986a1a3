/*
 * Checks that links reach the screens they name through the manifest's intent filters. assertOpens
 * resolves each link with the package manager, launches the activity that takes it, checks that it
 * finishes, and returns the intent it started, which the profile case then launches for real.
 * Links in the fbwishlocal scheme resolve to a separate trampoline activity whose forwarded intent
 * goes through DeepLinkActivity the same way. The test signs up first, so the profile link names a
 * real user.
 */
package com.dorrenia.wishlocal.activity.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.activity.browse.BrowseActivity;
import com.dorrenia.wishlocal.activity.messages.conversation.ConversationActivity;
import com.dorrenia.wishlocal.activity.notifications.NotificationsActivity;
import com.dorrenia.wishlocal.activity.product.details.ProductDetailsActivity;
import com.dorrenia.wishlocal.activity.profile.ProfileActivity;
import com.dorrenia.wishlocal.api.model.WishUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: links into the app, direct and from Facebook, open the screen they name.
 */
public class DeepLinkJobsTest extends AppTestCase {
	@Test
	public void linksOpenTheScreensTheyNameAndUnknownOnesTheFeed() {
		WishUser user = signUp("Linda");
		// A path segment after the host becomes the target screen's id extra, for example p7 for a
		// product link.
		assertOpens("wishlocal://product/p7", ProductDetailsActivity.class, ProductDetailsActivity.EXTRA_PRODUCT_ID, "p7");
		assertOpens("wishlocal://conversation/t3", ConversationActivity.class, ConversationActivity.EXTRA_MESSAGE_THREAD_ID, "t3");
		assertOpens("wishlocal://notifications", NotificationsActivity.class, null, null);
		assertOpens("wishlocal://browse/furniture", BrowseActivity.class, BrowseActivity.EXTRA_CATEGORY_ID, "furniture");
		// An unknown host, or a product link with no id, falls back to the feed with no id extra
		// set.
		assertOpens("wishlocal://no-such-screen/1", BrowseActivity.class, BrowseActivity.EXTRA_CATEGORY_ID, null);
		assertOpens("wishlocal://product", BrowseActivity.class, ProductDetailsActivity.EXTRA_PRODUCT_ID, null);
		// The profile link names the account just created, so the launched profile can load it and
		// show its first name once requests settle.
		Intent profile = assertOpens("wishlocal://profile/" + user.getUserId(), ProfileActivity.class,
				ProfileActivity.EXTRA_USER_ID, user.getUserId());
		Activity profileScreen = launch(ProfileActivity.class, profile);
		settle(500);
		assertTrue(visibleTexts(profileScreen.getWindow().getDecorView()).contains("Linda"));

		// From Facebook: the trampoline hands the link on to DeepLinkActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fbwishlocal://product/p9"));
		assertEquals(FacebookDeepLinkActivity.class.getName(), resolve(link));
		FacebookDeepLinkActivity trampoline = launch(FacebookDeepLinkActivity.class, link);
		Intent forwarded = shadowOf(trampoline).getNextStartedActivity();
		// The trampoline finishes after handing on the link, leaving only the forwarded intent.
		assertTrue(trampoline.isFinishing());
		assertEquals(DeepLinkActivity.class.getName(), forwarded.getComponent().getClassName());
		Intent product = shadowOf(launch(DeepLinkActivity.class, forwarded)).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("p9", product.getStringExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID));
	}

	/**
	 * Opens the link as the system does, through the manifest's filter, and checks the screen it
	 * starts.
	 */
	private static Intent assertOpens(String uri, Class<?> screen, String extra, String value) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		assertEquals(DeepLinkActivity.class.getName(), resolve(link));
		DeepLinkActivity activity = launch(DeepLinkActivity.class, link);
		// The router finishes itself once it has started the target screen.
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(uri, screen.getName(), intent.getComponent().getClassName());
		// A null extra name skips the extra check, as for the notifications link.
		if (extra != null) {
			assertEquals(uri, value, intent.getStringExtra(extra));
		}
		return intent;
	}

	private static String resolve(Intent link) {
		// With flags 0 this returns the activity the manifest's filters choose; a link that no
		// filter accepts makes it throw instead of returning null.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
	}
}
