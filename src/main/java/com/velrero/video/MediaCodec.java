/*
 * Turns a Media into a JSON string so it can travel as an Intent extra, and rebuilds a Media from
 * that string.
 */
package com.velrero.video;

import org.json.JSONArray;
import org.json.JSONObject;

/** 解析结果的序列化（跨页面传递）。 */
public final class MediaCodec {
    private MediaCodec() {}

    /**
     * On any JSON error it returns "{}", which decode turns into an empty Media.
     */
    public static String encode(Media m) {
        try {
            JSONObject o = new JSONObject();
            o.put("platform", m.platform);
            o.put("title", m.title);
            o.put("author", m.author);
            o.put("cover", m.cover);
            o.put("pageUrl", m.pageUrl);
            o.put("videoUrl", m.videoUrl);
            o.put("referer", m.referer);
            JSONArray arr = new JSONArray();
            for (String s : m.images) arr.put(s);
            o.put("images", arr);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Decoding never throws. Missing keys come back as empty strings from optString. Malformed
     * input stops at the point of failure, leaving the fields set so far and defaults for the
     * rest.
     */
    public static Media decode(String s) {
        Media m = new Media();
        try {
            JSONObject o = new JSONObject(s);
            m.platform = o.optString("platform");
            m.title = o.optString("title");
            m.author = o.optString("author");
            m.cover = o.optString("cover");
            m.pageUrl = o.optString("pageUrl");
            m.videoUrl = o.optString("videoUrl");
            m.referer = o.optString("referer");
            JSONArray arr = o.optJSONArray("images");
            if (arr != null) {
                // Image entries keep their order; an entry that is not a string is stored as its
                // string form by optString.
                for (int i = 0; i < arr.length(); i++) m.images.add(arr.optString(i));
            }
        } catch (Exception ignored) { }
        return m;
    }
}
