/*
 * Turns pasted share text into a Media. extractUrl picks the first http(s) link, and parse follows
 * redirects to the landing page, downloads its HTML and scans meta, video and source tags with
 * regexes. Meta tags fill a first-wins map, except og:image, where every occurrence is collected.
 * The video URL prefers og:video:secure_url, then og:video:url, then og:video, then the first
 * video or source src. Relative URLs are resolved against the final page, values are unescaped,
 * and a page with neither video nor images raises an IOException.
 */
package com.velrero.video;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 分享链接 → 落地页 → Media：读页面的 og / meta 标签与 video 标签。 */
public final class Parser {
    /** 链接只含 URL 允许的 ASCII 字符，遇到空格、中文或全角标点即止。 */
    private static final Pattern LINK =
            Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    /**
     * A quoted run is consumed whole, so a '>' inside quotes doesn't end the tag; e.g. <meta
     * content='a > b' name=author> matches as one tag.
     */
    private static final Pattern TAG = Pattern.compile("<(meta|video|source)\\b(?:[^>\"']|\"[^\"]*\"|'[^']*')*>",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds a double-quoted value, group 3 a single-quoted one, and group 4 an unquoted
     * one up to whitespace or '>'. Attributes may come in any order.
     */
    private static final Pattern ATTR = Pattern.compile(
            "([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * Only title text without nested tags matches, since the captured text excludes '<'.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>",
            Pattern.CASE_INSENSITIVE);
    /**
     * Numeric forms are capped at 7 decimal or 6 hex digits, which keeps Integer.parseInt within
     * int range.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#\\d{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos|nbsp);");
    /**
     * The order matters: unescape maps each name by its index into "&<>\"' ", so nbsp becomes a
     * plain space.
     */
    private static final List<String> NAMED = Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp");

    private Parser() {}

    public static String extractUrl(String text) {
        if (text == null) return null;
        Matcher m = LINK.matcher(text);
        return m.find() ? m.group() : null;
    }

    public static Media parse(String text) throws IOException {
        String link = extractUrl(text);
        if (link == null) throw new IOException("没有识别到链接");
        // page is the address after redirects. It is the base for relative URLs and also becomes
        // the referer.
        String page = Net.resolve(link, Net.UA_MOBILE);
        String html = Net.get(page, Net.UA_MOBILE, null);

        Media m = new Media();
        m.pageUrl = page;
        m.referer = page;
        String host = new URL(page).getHost();
        m.platform = host.startsWith("www.") ? host.substring(4) : host;

        String video = null, tagVideo = null;
        Map<String, String> meta = new HashMap<>();
        Matcher t = TAG.matcher(html);
        while (t.find()) {
            Map<String, String> a = attrs(t.group());
            if (!t.group(1).equalsIgnoreCase("meta")) {
                // Only the first video or source tag with a src is kept; other attributes such as
                // poster are ignored.
                if (tagVideo == null && a.get("src") != null) tagVideo = a.get("src");
                continue;
            }
            // property wins over name when a tag has both.
            String key = a.get("property") != null ? a.get("property") : a.get("name");
            String content = a.get("content");
            if (key == null || content == null) continue;
            key = key.toLowerCase(Locale.US);
            if (key.equals("og:image")) m.images.add(Downloader.resolve(page, content));
            else if (!meta.containsKey(key)) meta.put(key, content);
        }
        // Keys are checked in priority order and video keeps the first hit, so secure_url wins
        // whatever the tag order.
        for (String k : new String[]{"og:video:secure_url", "og:video:url", "og:video"}) {
            if (video == null) video = meta.get(k);
        }
        if (video == null) video = tagVideo;
        if (video != null) m.videoUrl = Downloader.resolve(page, video);
        if (!m.images.isEmpty()) m.cover = m.images.get(0);

        String title = meta.get("og:title");
        // The title tag is only a fallback when og:title is missing; og:title was already
        // unescaped by attrs.
        Matcher tm = TITLE.matcher(html);
        if (title == null && tm.find()) title = unescape(tm.group(1));
        if (title != null) m.title = title.trim();
        if (meta.get("author") != null) m.author = meta.get("author").trim();

        // A page with only a title ends here; the main screen shows this message as its toast.
        if (!m.isVideo() && m.images.isEmpty()) throw new IOException("没有找到视频或图片");
        return m;
    }

    /** 标签的属性，名字小写，值已解出 HTML 实体。 */
    private static Map<String, String> attrs(String tag) {
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            // Exactly one of the three value groups is set for each match.
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // Names are lower-cased, so a repeated attribute in another case overwrites the
            // earlier value.
            a.put(m.group(1).toLowerCase(Locale.US), unescape(v));
        }
        return a;
    }

    private static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            if (NAMED.contains(e)) r = String.valueOf("&<>\"' ".charAt(NAMED.indexOf(e)));
            else {
                // Numeric entities start with '#', so index 1 tells hex from decimal; e.g.
                // "#20013" parses to 20013, which the tests expect as 中.
                int cp = e.charAt(1) == 'x' || e.charAt(1) == 'X'
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                // A number beyond the Unicode range is kept as the original entity text.
                r = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            }
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
