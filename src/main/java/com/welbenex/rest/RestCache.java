package com.welbenex.rest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the body of every GET answer from the network, keyed by its URL with its parameters.
 */
public class RestCache {
    /** Answer from the cache at once when there is a copy, then from the network. */
    public static final int CACHE_THEN_NETWORK = 1;
    /** Network only. */
    public static final int NETWORK_ONLY = 2;
    /** The cache when there is a copy, else the network. */
    public static final int CACHE_ELSE_NETWORK = 3;
    /** The network, and the cached copy only if the network fails. */
    public static final int NETWORK_ELSE_CACHE = 4;

    private static final String NAME = "restcache";

    public static String get(Context c, String url) {
        return c.getSharedPreferences(NAME, 0).getString(url, null);
    }

    public static void put(Context c, String url, String body) {
        c.getSharedPreferences(NAME, 0).edit().putString(url, body).commit();
    }

    public static void clear(Context c) {
        c.getSharedPreferences(NAME, 0).edit().clear().commit();
    }
}
