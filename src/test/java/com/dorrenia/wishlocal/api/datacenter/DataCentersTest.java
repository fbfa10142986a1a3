/*
 * Signs a user up, then checks that the authentication, profile and config data centers hold
 * values from the login reply. It then clears config and profile in memory and calls
 * DataCenter.restoreAll. This shows the saved copies bring back initialization, the default feed
 * sort option and the user id.
 */
package com.dorrenia.wishlocal.api.datacenter;

import com.dorrenia.wishlocal.AppTestCase;
import com.dorrenia.wishlocal.api.model.WishUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataCentersTest extends AppTestCase {
	/**
	 * Sign-in fills the data centers from the login reply, and what they saved restores them after a
	 * restart.
	 */
	@Test
	public void signInFillsTheDataCentersAndTheyRestore() {
		WishUser user = signUp("Grace");

		assertEquals(user.getUserId(), AuthenticationDataCenter.getInstance().getUserId());
		assertEquals("Grace", ProfileDataCenter.getInstance().getFirstName());
		assertTrue(ConfigDataCenter.getInstance().isDataInitialized());
		assertFalse(ConfigDataCenter.getInstance().getTopLevelTags().isEmpty());
		String sortOption = ConfigDataCenter.getInstance().getDefaultFeedSortOption().getOptionId();
		// Gives pending work 100 ms to run before the data is cleared, so what restoreAll reads
		// has been saved first.
		settle(100);

		ConfigDataCenter.getInstance().clearData();
		ProfileDataCenter.getInstance().clearData();
		assertFalse(ConfigDataCenter.getInstance().isDataInitialized());
		// Only config and profile were cleared, so the profile's user id after this must come from
		// the restore.
		DataCenter.restoreAll();

		assertTrue(ConfigDataCenter.getInstance().isDataInitialized());
		assertEquals(sortOption, ConfigDataCenter.getInstance().getDefaultFeedSortOption().getOptionId());
		assertEquals(user.getUserId(), ProfileDataCenter.getInstance().getUserId());
	}
}
