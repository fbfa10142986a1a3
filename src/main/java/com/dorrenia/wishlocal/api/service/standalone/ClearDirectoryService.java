/*
 * Deletes everything inside a directory as a local task. FileUtil's Boolean result goes to the
 * success callback on true, or to the failure callback with a null message on false.
 */
package com.dorrenia.wishlocal.api.service.standalone;

import com.dorrenia.wishlocal.api.service.ApiService;
import com.dorrenia.wishlocal.api.service.LocalApiService;
import com.dorrenia.wishlocal.util.FileUtil;

import java.io.File;

public class ClearDirectoryService extends LocalApiService<Boolean> {
	
	public void requestService(final File directory, final ApiService.DefaultSuccessCallback successCallback, final ApiService.DefaultFailureCallback failureCallback) {
		startService(new LocalApiCallback<Boolean>() {

			@Override
			public Boolean processRequest() {
				return FileUtil.recursivelyDeleteContents(directory);
			}

			@Override
			public void processResult(Boolean result) {
				// A false result carries no reason, so the failure callback always gets a null
				// message.
				if (result) {
					if (successCallback != null) {
						successCallback.onSuccess();
					}
				} else {
					if (failureCallback != null) {
						failureCallback.onFailure(null);
					}
				}
			}
		});
	}
}
