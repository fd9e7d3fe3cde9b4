package jp.selvania.chirami5.utils;

import android.text.Spanned;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Built image spans of the log and arrival lists, keyed by the image path or URL. The list
 * screens fill it from worker threads, so it is a concurrent map.
 */
public final class SpannedCache {

    private static final ConcurrentHashMap<String, SpannedObj> sCache = new ConcurrentHashMap<String, SpannedObj>();

    private SpannedCache() {
    }

    /**
     * There is no remove, so a key once present stays present, and a getSpanned after true finds
     * an entry.
     */
    public static boolean hasSpanned(String key) {
        return sCache.containsKey(key);
    }

    public static SpannedObj getSpanned(String key) {
        return sCache.get(key);
    }

    public static void setSpanned(String key, SpannedObj obj) {
        // A second put for the same key replaces the first.
        sCache.put(key, obj);
    }

    /**
     * One span with the size its view is given.
     */
    public static class SpannedObj {
        public Spanned spanned;
        public int width;
        public int height;
    }
}
