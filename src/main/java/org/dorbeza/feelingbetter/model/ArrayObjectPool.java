/*
 * Caches objects built by a factory, keyed by the content of the argument array, so equal argument
 * lists return the same instance. Entries are grouped by Arrays.hashCode and matched with
 * Arrays.equals within a group, and a miss creates, stores and returns a new object.
 */
package org.dorbeza.feelingbetter.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayObjectPool<T> {
	public static interface Factory<T> {
		public T create(Object... args);
	}

	protected Factory<T> factory;

	public ArrayObjectPool(Factory<T> factory) {
		this.factory = factory;
	}

	protected Map<Integer, List<Pair<Object[], T>>> map = new HashMap<>();

	protected void dropCache() {
		map.clear();
	}

	public T get(Object... args) {
		int hash = Arrays.hashCode(args);
		T res = findInCache(hash, args);
		// A null from the factory is stored but never found, so the factory runs again on each
		// such call.
		if (res == null)
			res = putInCache(hash, args);
		return res;
	}

	protected T putInCache(int hash, Object... args) {
		List<Pair<Object[], T>> list = map.get(hash);
		if (list == null) {
			list = new ArrayList<>(2);
			map.put(hash, list);// TODO fix concurrency ?
		}
		T res = factory.create(args);
		list.add(Pair.of(args, res));
		return res;
	}

	protected T findInCache(int hash, Object... args) {
		if (map.get(hash) != null) {
			// hash collision, compare arrays
			for (Pair<Object[], T> e : map.get(hash)) {
				if (Arrays.equals(args, e.getFirst())) {
					return e.getSecond();
				}
			}
		}
		return null;
	}
}
