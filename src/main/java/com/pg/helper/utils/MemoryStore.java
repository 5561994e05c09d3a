/*
 * Shares objects across threads through one static ConcurrentHashMap. add replaces any value under
 * the same key, get returns null for a missing key, and a null key or value passed to add throws
 * NullPointerException.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// process-wide key/value store shared by the jobs
public class MemoryStore {

	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static Object get(String key) {
		return STORE.get(key);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
