package com.dorrenia.wishlocal.application;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton. Hands app-wide events (a data center's data changed) to the callbacks added for an
 * event type and id, on the main thread. Callbacks are held weakly, so a fragment that goes away
 * is dropped without removing itself.
 */
public class ApplicationEventManager {
	public enum EventType {
		DATA_CENTER_UPDATED
	}

	public interface ApplicationEventCallback {
		void onApplicationEventReceived(EventType eventType, String dataCenterKey, ApplicationEventBundle annotationBundle);
	}

	/**
	 * Extra data an event may carry; the events sent so far carry none.
	 */
	public static class ApplicationEventBundle {
	}

	private static ApplicationEventManager sInstance = new ApplicationEventManager();

	public static ApplicationEventManager getInstance() {
		return sInstance;
	}

	private final HashMap<String, ArrayList<WeakReference<ApplicationEventCallback>>> mCallbacks =
			new HashMap<String, ArrayList<WeakReference<ApplicationEventCallback>>>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private ApplicationEventManager() {
	}

	/**
	 * For a data center, id is its class name (getClass().toString()).
	 */
	public synchronized void addCallback(EventType eventType, String id, ApplicationEventCallback callback) {
		String key = eventType + ":" + id;
		ArrayList<WeakReference<ApplicationEventCallback>> callbacks = mCallbacks.get(key);
		if (callbacks == null) {
			callbacks = new ArrayList<WeakReference<ApplicationEventCallback>>();
			mCallbacks.put(key, callbacks);
		}
		callbacks.add(new WeakReference<ApplicationEventCallback>(callback));
	}

	public void triggerEvent(final EventType eventType, final String id, final ApplicationEventBundle bundle) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					triggerEvent(eventType, id, bundle);
				}
			});
			return;
		}
		ArrayList<ApplicationEventCallback> liveCallbacks = new ArrayList<ApplicationEventCallback>();
		synchronized (this) {
			ArrayList<WeakReference<ApplicationEventCallback>> callbacks = mCallbacks.get(eventType + ":" + id);
			if (callbacks == null) {
				return;
			}
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				ApplicationEventCallback callback = callbacks.get(i).get();
				if (callback == null) {
					callbacks.remove(i);
				} else {
					liveCallbacks.add(0, callback);
				}
			}
		}
		for (ApplicationEventCallback callback : liveCallbacks) {
			callback.onApplicationEventReceived(eventType, id, bundle);
		}
	}
}
