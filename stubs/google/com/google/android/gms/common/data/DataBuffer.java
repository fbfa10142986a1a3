package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' data buffers: a list of entries that can no longer be read
 * once released.
 */
public abstract class DataBuffer<T> implements Iterable<T> {
	private final ArrayList<T> mEntries;

	protected DataBuffer(List<T> entries) {
		mEntries = new ArrayList<T>(entries);
	}

	public int getCount() {
		return mEntries.size();
	}

	public T get(int position) {
		return mEntries.get(position);
	}

	@Override
	public Iterator<T> iterator() {
		return mEntries.iterator();
	}

	public void release() {
		mEntries.clear();
	}
}
