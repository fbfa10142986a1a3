package com.dorrenia.wishlocal.api.datacenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorrenia.wishlocal.application.ApplicationEventManager;
import com.dorrenia.wishlocal.application.WishLocalApplication;
import com.dorrenia.wishlocal.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Base of the singletons that hold data from the server. Each one saves its data as JSON (to a
 * file when it names one, otherwise to preferences) and restores it at start, and announces each
 * change with a DATA_CENTER_UPDATED event whose id is its class name.
 */
public abstract class DataCenter {
	/**
	 * MANUAL data changes only through the data center's own setters. AUTOMATIC data is also
	 * refreshed from the server when it is restored at start.
	 */
	public enum RefreshMode {
		MANUAL,
		AUTOMATIC
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSerializationPending;

	protected abstract JSONObject getSerializationData();

	protected abstract boolean processSerializedData(JSONObject data, Bundle extraInformation);

	protected abstract void clearData();

	protected abstract boolean canDeserialize();

	protected abstract String getSerializationPreferenceName();

	protected abstract String getSerializationFileName();

	protected abstract RefreshMode getRefreshMode();

	protected abstract void cancelAllRequests();

	public abstract void refresh();

	/**
	 * Every data center, in the order they are restored.
	 */
	private static DataCenter[] getAll() {
		return new DataCenter[] {
				AuthenticationDataCenter.getInstance(),
				ConfigDataCenter.getInstance(),
				ExperimentDataCenter.getInstance(),
				ProfileDataCenter.getInstance(),
				StatusDataCenter.getInstance()
		};
	}

	/**
	 * Restores every data center from what it saved, then, for a signed-in user, refreshes the
	 * AUTOMATIC ones. Called once when the application starts.
	 */
	public static void restoreAll() {
		for (DataCenter dataCenter : getAll()) {
			dataCenter.restore();
		}
		if (AuthenticationDataCenter.getInstance().isLoggedIn()) {
			for (DataCenter dataCenter : getAll()) {
				if (dataCenter.getRefreshMode() == RefreshMode.AUTOMATIC) {
					dataCenter.refresh();
				}
			}
		}
	}

	/**
	 * Empties every data center and its saved copy, as on sign-out.
	 */
	public static void clearAll() {
		for (DataCenter dataCenter : getAll()) {
			dataCenter.clear();
		}
	}

	private void clear() {
		cancelAllRequests();
		clearData();
		synchronized (this) {
			mSerializationPending = false;
		}
		if (getSerializationFileName() != null) {
			getSerializationFile().delete();
		} else {
			PreferenceUtil.remove(getSerializationPreferenceName());
		}
		triggerUpdateEvent();
	}

	/**
	 * Loads the saved data unless canDeserialize says no. Data that cannot be processed is
	 * dropped, leaving the data center empty.
	 */
	public void restore() {
		if (!canDeserialize()) {
			return;
		}
		JSONObject data = null;
		try {
			String json;
			if (getSerializationFileName() != null) {
				json = readFile(getSerializationFile());
			} else {
				json = PreferenceUtil.getString(getSerializationPreferenceName());
			}
			if (json != null) {
				data = new JSONObject(json);
			}
		} catch (Throwable t) {
			data = null;
		}
		if (data != null && !processSerializedData(data, null)) {
			clearData();
		}
	}

	/**
	 * Saves the data soon, on the main thread; several marks in a row save once.
	 */
	protected void markForSerialization() {
		synchronized (this) {
			if (mSerializationPending) {
				return;
			}
			mSerializationPending = true;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (DataCenter.this) {
					if (!mSerializationPending) {
						return;
					}
					mSerializationPending = false;
				}
				serialize();
			}
		});
	}

	private void serialize() {
		JSONObject data = getSerializationData();
		if (data == null) {
			return;
		}
		if (getSerializationFileName() != null) {
			try {
				OutputStream out = new FileOutputStream(getSerializationFile());
				try {
					out.write(data.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// kept in memory only until the next change
			}
		} else {
			PreferenceUtil.setString(getSerializationPreferenceName(), data.toString());
		}
	}

	private File getSerializationFile() {
		return new File(WishLocalApplication.getInstance().getFilesDir(), getSerializationFileName());
	}

	private static String readFile(File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			while (offset < bytes.length) {
				int read = in.read(bytes, offset, bytes.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
			return new String(bytes, 0, offset, "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Sends the DATA_CENTER_UPDATED event on the main thread, whichever thread changed the data.
	 */
	protected void triggerUpdateEvent() {
		Runnable trigger = new Runnable() {
			@Override
			public void run() {
				ApplicationEventManager.getInstance().triggerEvent(ApplicationEventManager.EventType.DATA_CENTER_UPDATED,
						DataCenter.this.getClass().toString(), null);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			trigger.run();
		} else {
			mHandler.post(trigger);
		}
	}
}
