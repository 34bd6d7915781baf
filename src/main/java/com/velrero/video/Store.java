/*
 * Keeps parse history as a JSON array string under one preferences key, newest first. Each entry
 * holds a ts and the Media encoded by MediaCodec. Every public method is synchronized and does a
 * full read-modify-write, so two concurrent calls can't interleave. ts serves as the record id for
 * remove, and all decodes each entry into an Item for display.
 */
package com.velrero.video;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 解析记录：SharedPreferences 里的一个 JSON 数组，新的在前。 */
public final class Store {
    private static final String PREFS = "history", KEY = "items";

    private Store() {}

    public static final class Item {
        public String cover, title, platform;
        public boolean video;
        public List<String> images;
        public long ts;
        /**
         * The encoded Media string; toMedia decodes it afresh on each call.
         */
        private String media;

        public Media toMedia() { return MediaCodec.decode(media); }
    }

    /** ts 记为当前时间，且总比已有最新一条大，删除时靠它区分记录。 */
    public static synchronized void add(Context c, Media m) {
        JSONArray old = read(c), arr = new JSONArray();
        long ts = System.currentTimeMillis();
        // Entry 0 is the newest, so bumping past its ts keeps timestamps unique and descending;
        // e.g. two adds in the same millisecond 1000 get 1000 and 1001.
        if (old.length() > 0) ts = Math.max(ts, old.optJSONObject(0).optLong("ts") + 1);
        try {
            // If building the entry throws, the new record is skipped but the old records are
            // still written back.
            arr.put(new JSONObject().put("ts", ts).put("media", MediaCodec.encode(m)));
        } catch (Exception ignored) { }
        // The new entry goes first, followed by the old entries in their existing order.
        for (int i = 0; i < old.length(); i++) arr.put(old.opt(i));
        write(c, arr);
    }

    public static synchronized List<Item> all(Context c) {
        JSONArray arr = read(c);
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            Item it = new Item();
            // Missing fields fall back to 0 and "" through the opt getters.
            it.ts = o.optLong("ts");
            it.media = o.optString("media");
            Media m = it.toMedia();
            it.cover = m.cover;
            it.title = m.title;
            it.platform = m.platform;
            it.video = m.isVideo();
            it.images = m.images;
            list.add(it);
        }
        return list;
    }

    public static synchronized void remove(Context c, long ts) {
        JSONArray old = read(c), arr = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            // Every entry with a matching ts is dropped and all others are kept in order.
            if (old.optJSONObject(i).optLong("ts") != ts) arr.put(old.opt(i));
        }
        write(c, arr);
    }

    public static synchronized void clear(Context c) { write(c, new JSONArray()); }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context c) {
        try {
            // A missing key reads as "[]", and unparsable stored text falls back to an empty
            // array.
            return new JSONArray(prefs(c).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void write(Context c, JSONArray arr) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process sees the new array.
        prefs(c).edit().putString(KEY, arr.toString()).apply();
    }
}
